/*
 * Stand-in for Bing's wallpaper archive (cn.bing.com), which the launcher's Bing wallpapers
 * (LauncherWallpapers.refreshBing) can't reach here: /HPImageArchive.aspx?format=js&idx=&n= and
 * the images its urlbase names. One HTTP server on 127.0.0.1:8479; the app reaches it when the
 * device property debug.nearbo.bing_url is http://127.0.0.1:8479 (the path and query are kept).
 *
 * Nothing is canned: the archive lists the n days from idx days ago, each with its date, a title
 * and a copyright line that name the day, and each image is a plain JPEG of the size asked, one
 * colour made from the day. `served` records the paths and queries asked, for tests.
 */
package hosts

import android.util.Log
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO

object BingHosts {
    const val PORT = 8479
    private val DAY = DateTimeFormatter.ofPattern("yyyyMMdd")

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

    private fun handle(x: HttpExchange) {
        val path = x.requestURI.path
        served += path + "?" + x.requestURI.rawQuery.orEmpty()
        val q = x.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val (status, type, body) = when (path) {
            "/HPImageArchive.aspx" -> Triple(200, "application/json; charset=utf-8",
                archive(q["idx"]?.toIntOrNull() ?: 0, q["n"]?.toIntOrNull() ?: 1).toByteArray())
            "/th" -> image(q["id"].orEmpty())?.let { Triple(200, "image/jpeg", it) }
                ?: Triple(404, "text/plain", "no such image".toByteArray())
            else -> Triple(404, "text/plain", "not found".toByteArray())
        }
        Log.i("BingHosts", "$status $path ${x.requestURI.rawQuery.orEmpty()} ${body.size} bytes")
        x.responseHeaders.add("Content-Type", type)
        x.sendResponseHeaders(status, body.size.toLong())
        x.responseBody.use { it.write(body) }
    }

    /** The days from [idx] days ago back over [n] days, newest first. */
    private fun archive(idx: Int, n: Int): String {
        val images = JSONArray()
        for (i in 0 until n.coerceIn(1, 8)) {
            val day = LocalDate.now().minusDays((idx + i).toLong()).format(DAY)
            images.put(JSONObject()
                .put("startdate", day)
                .put("title", "Day $day")
                .put("copyright", "Plain colour of $day (© stand-in)")
                .put("urlbase", "/th?id=OHR.Day$day"))
        }
        return JSONObject().put("images", images).toString()
    }

    /** `OHR.Day<yyyyMMdd>_<w>x<h>.jpg`: a JPEG of that size in the day's colour. */
    private fun image(id: String): ByteArray? {
        val m = Regex("""OHR\.Day(\d{8})_(\d+)x(\d+)\.jpg""").matchEntire(id) ?: return null
        val (day, w, h) = m.destructured
        val hue = (day.toLong() % 360) / 360f
        val img = BufferedImage(w.toInt().coerceIn(1, 4096), h.toInt().coerceIn(1, 4096), BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.getHSBColor(hue, 0.45f, 0.55f)
        g.fillRect(0, 0, img.width, img.height)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }
}
