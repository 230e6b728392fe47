/*
 * Stand-in for the video sites' bullet-comment hosts (danmaku/Danmaku.kt), which can't be reached
 * here: bilibili (comment.bilibili.com/<cid>.xml), Tencent (dm.video.qq.com/barrage/base and
 * /barrage/segment), iQiyi (cmts.iqiyi.com/bullet/…_300_<n>.z, zlib XML) and MGTV
 * (galaxy.bz.mgtv.com/rdbarrage). One HTTP server on 127.0.0.1:8474 answers each host's paths; the
 * app reaches it when the device property debug.nearbo.danmaku_url is http://127.0.0.1:8474.
 *
 * Nothing is canned: each video asked for gets COUNT comments that name it, one every STEP_MS from
 * the start, in the shape and paging of the host that was asked.
 */
package hosts

import android.util.Log
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.DeflaterOutputStream

object DanmakuHosts {
    const val PORT = 8474
    const val COUNT = 12
    const val STEP_MS = 5_000L
    /** Tencent's and iQiyi's segment length. */
    private const val SEGMENT_MS = 30_000L

    val served = CopyOnWriteArrayList<String>()
    private var server: HttpServer? = null

    @JvmStatic @Synchronized
    fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0).apply {
            createContext("/") { handle(it) }
            executor = Executors.newCachedThreadPool()
            start()
        }
    }

    /** The comments of [video] whose times fall in [from, to). */
    private fun comments(video: String, from: Long = 0, to: Long = Long.MAX_VALUE) =
        (0 until COUNT).map { it * STEP_MS to "$video #${it + 1}" }.filter { it.first in from until to }

    private fun handle(x: HttpExchange) {
        val path = x.requestURI.path
        served += path
        Log.i("DanmakuHosts", "${x.requestMethod} ${x.requestURI}")
        val q = x.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val seg = Regex("""^/bullet/\w+/\w+/(\w+)_300_(\d+)\.z$""").find(path)?.groupValues
        val end = COUNT * STEP_MS
        val body: ByteArray? = when {
            path.endsWith(".xml") -> xml(comments(path.removePrefix("/").removeSuffix(".xml"))) { (ms, t) ->
                "<d p=\"${ms / 1000.0},1,25,16777215,0,0,0,0\">$t</d>" }.toByteArray()
            path.startsWith("/barrage/base/") -> JSONObject().put("segment_index", JSONObject().apply {
                for (s in 0 until end step SEGMENT_MS) put("$s", JSONObject().put("segment_start", "$s")
                    .put("segment_name", "t/v1/$s/${s + SEGMENT_MS}"))
            }).toString().toByteArray()
            path.startsWith("/barrage/segment/") -> {
                val parts = path.removePrefix("/barrage/segment/").split('/')
                val from = parts.getOrNull(3)?.toLongOrNull() ?: 0
                JSONObject().put("barrage_list", JSONArray().apply {
                    comments(parts[0], from, from + SEGMENT_MS).forEach { (ms, t) ->
                        put(JSONObject().put("content", t).put("time_offset", "$ms")
                            .put("content_style", "{\"color\":\"ffffff\",\"position\":1}"))
                    }
                }).toString().toByteArray()
            }
            seg != null -> {
                val n = seg[2].toLong()
                val list = comments(seg[1], (n - 1) * SEGMENT_MS * 10, n * SEGMENT_MS * 10)
                if (list.isEmpty()) null else zlib(xml(list, "danmu") { (ms, t) ->
                    "<bulletInfo><content>$t</content><showTime>${ms / 1000}</showTime><color>ffffff</color></bulletInfo>" })
            }
            path == "/rdbarrage" -> {
                val t = q["time"]?.toLongOrNull() ?: 0
                val page = comments(q["vid"].orEmpty(), t, t + 2 * STEP_MS)
                JSONObject().put("data", JSONObject().put("next", if (t + 2 * STEP_MS < end) t + 2 * STEP_MS else t)
                    .put("items", JSONArray().apply { page.forEach { (ms, c) -> put(JSONObject().put("content", c).put("time", ms)) } }))
                    .toString().toByteArray()
            }
            else -> null
        }
        x.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        x.responseBody.use { if (body != null) it.write(body) }
    }

    private fun xml(list: List<Pair<Long, String>>, root: String = "i", item: (Pair<Long, String>) -> String) =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><$root>" + list.joinToString("") { item(it) } + "</$root>"

    private fun zlib(s: String): ByteArray =
        ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(s.toByteArray()) } }.toByteArray()
}
