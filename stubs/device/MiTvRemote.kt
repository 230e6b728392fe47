// Stand-in for Xiaomi's remote-control service on the TV (loopback HTTP on port 6095): it
// answers the alive check and records each key the app sends, in order. It presses nothing.
package device

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

object MiTvRemote {
    const val PORT = 6095

    /** The key names received. */
    @JvmField val keys: MutableList<String> = CopyOnWriteArrayList()
    private var server: HttpServer? = null

    @JvmStatic
    @Synchronized
    fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0).apply {
            createContext("/request") { ex -> reply(ex, if (query(ex)["action"] == "isalive") 200 else 400) }
            createContext("/controller") { ex ->
                val q = query(ex)
                val key = q["keycode"]
                if (q["action"] == "keyevent" && !key.isNullOrEmpty()) keys += key
                reply(ex, if (key.isNullOrEmpty()) 400 else 200)
            }
            start()
        }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun reply(ex: HttpExchange, status: Int) {
        val body = """{"status":${if (status == 200) 0 else 1}}""".toByteArray()
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
