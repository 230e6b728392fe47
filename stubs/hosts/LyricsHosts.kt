/*
 * Stand-in for the online lyrics hosts (lyrics/OnlineLyrics.kt), which can't be reached here:
 * NetEase's web API (music.163.com/api: song search, song lyric) and LRCLIB (lrclib.net/api/search).
 * One HTTP server on 127.0.0.1:8473 answers both hosts' paths; the app reaches it when the device
 * property debug.nearbo.lyrics_url is http://127.0.0.1:8473 (the path and query are kept).
 *
 * Nothing is canned: a search answers with the songs its words can name (each split of the words
 * into a title and an artist), and the lyric of a song is a timed LRC made from its title and
 * artist, one line every four seconds. `served` records the paths asked, for tests.
 */
package hosts

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

object LyricsHosts {
    const val PORT = 8473
    /** Length of every song, as the hosts report it. */
    private const val DURATION_MS = 200_000L

    val served = CopyOnWriteArrayList<String>()
    /** Songs a search has named, by id: title to artist. */
    private val songs = ConcurrentHashMap<Long, Pair<String, String>>()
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

    /** The song's lyric: its title, its artist, then numbered lines, four seconds apart. */
    fun lrc(title: String, artist: String): String = buildString {
        val lines = listOf(title, artist) + (1..6).map { "$title · line $it" }
        lines.forEachIndexed { i, l -> append("[%02d:%02d.00]%s\n".format(i * 4 / 60, i * 4 % 60, l)) }
    }

    private fun handle(x: HttpExchange) {
        val path = x.requestURI.path
        served += path
        val q = x.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val (status, body) = when (path) {
            "/api/search/get/web" -> 200 to search(q["s"].orEmpty())
            "/api/song/lyric" -> songs[q["id"]?.toLongOrNull()]
                ?.let { 200 to JSONObject().put("lrc", JSONObject().put("lyric", lrc(it.first, it.second))).toString() }
                ?: (404 to "{}")
            "/api/search" -> {
                val title = q["track_name"].orEmpty()
                if (title.isBlank()) 404 to "[]" else 200 to JSONArray().put(JSONObject()
                    .put("duration", DURATION_MS / 1000.0)
                    .put("syncedLyrics", lrc(title, q["artist_name"].orEmpty()))
                    .put("plainLyrics", lrc(title, q["artist_name"].orEmpty()).replace(Regex("""\[[^]]*]"""), ""))).toString()
            }
            else -> 404 to "{}"
        }
        val bytes = body.toByteArray()
        x.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        x.sendResponseHeaders(status, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    /** One song per way of reading the words as "title artist". */
    private fun search(s: String): String {
        val words = s.trim().split(Regex("""\s+""")).filter { it.isNotEmpty() }
        val found = JSONArray()
        for (k in 1..words.size) {
            val title = words.take(k).joinToString(" ")
            val artist = words.drop(k).joinToString(" ")
            val id = (title + "\u0000" + artist).hashCode().toLong() and 0xFFFFFFFFL
            songs[id] = title to artist
            found.put(JSONObject().put("id", id).put("name", title).put("duration", DURATION_MS)
                .put("artists", JSONArray().put(JSONObject().put("name", artist))))
        }
        return JSONObject().put("result", JSONObject().put("songs", found)).toString()
    }
}
