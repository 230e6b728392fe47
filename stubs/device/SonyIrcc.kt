// Stand-in for Sony's IP control on the TV (loopback HTTP on port 80, /sony/system and
// /sony/ircc): it checks the pre-shared key in X-Auth-PSK against [psk] and records each IRCC code
// sent. It reports no codes of its own, so the app keeps its defaults.
package device

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

object SonyIrcc {
    const val PORT = 80

    /** The key set on the TV. */
    @JvmStatic @Volatile var psk = "0000"
    /** The IRCC codes received. */
    @JvmField val codes: MutableList<String> = CopyOnWriteArrayList()
    private var server: HttpServer? = null

    @JvmStatic
    @Synchronized
    fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0).apply {
            createContext("/sony/system") { ex ->
                val body = ex.requestBody.readBytes().decodeToString()
                val id = Regex("\"id\"\\s*:\\s*(\\d+)").find(body)?.groupValues?.get(1) ?: "0"
                if (authorized(ex)) reply(ex, 200, """{"result":[{"bundled":true},[]],"id":$id}""")
                else reply(ex, 403, """{"error":[403,"Forbidden"],"id":$id}""")
            }
            createContext("/sony/ircc") { ex ->
                val body = ex.requestBody.readBytes().decodeToString()
                val code = Regex("<IRCCCode>([^<]+)</IRCCCode>").find(body)?.groupValues?.get(1)
                if (!authorized(ex)) reply(ex, 403, "")
                else if (code == null) reply(ex, 500, "")
                else { codes += code; reply(ex, 200, "") }
            }
            start()
        }
    }

    private fun authorized(ex: HttpExchange) = ex.requestHeaders.getFirst("X-Auth-PSK") == psk

    private fun reply(ex: HttpExchange, status: Int, text: String) {
        val body = text.toByteArray()
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
