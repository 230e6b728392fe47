package com.lorrorix.receiver.media

import android.net.Uri
import android.util.Log

import com.velrirel.airplay.StreamStats

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 本地媒体反向代理。
 *
 * 在本机 127.0.0.1 起一个 HTTP 端口，给上游请求注入需要的防盗链头（Referer / UA），
 * 并**跟随 Range 续传接力**：上游提前断开时，用新的 Range 从当前位置重连上游接着送，
 * 播放器读到的仍是一条连续的流。
 *
 * 接入方式：调用方把远端 URL 包成 [proxyUrl] 再喂给播放器；停止时调 [abort]
 * 立刻断开这条代理地址上的播放器连接。
 */
object MediaProxyServer {

    private const val TAG = "MediaProxy"
    private const val PREFERRED_PORT = 48231          // 优先使用的固定端口，不可用时退回系统分配的临时端口
    private const val MAX_ENTRIES = 8                 // proxyUrl 登记表上限（超了删最老的条目）
    private const val MAX_RETRIES = 8
    /**
     * Base delay for linear backoff: attempt n sleeps n × 300 ms, so the eighth attempt waits 2.4
     * s.
     */
    private const val RETRY_BACKOFF_MS = 300L
    private const val SAMPLE_INTERVAL_MS = 500L

    // 诊断采样：由 ensureSamplerStarted 定期折算成吞吐写进 StreamStats。
    internal val totalBytesTransferred = AtomicLong(0L)      // 上游 → 播放器的累计字节
    /**
     * Counts client requests currently inside serve; the sampler treats any value above zero as
     * playback in progress.
     */
    internal val activeConnections = AtomicInteger(0)
    @Volatile private var samplerStarted = false

    /** proxy token(seq) -> 上游 URL + 要注入的请求头（防盗链）。 */
    private data class Upstream(val url: String, val headers: Map<String, String>)
    /**
     * Tokens are decimal strings from seq, so their numeric order is the order in which they were
     * registered.
     */
    private val entries = ConcurrentHashMap<String, Upstream>()
    /** 在办的客户端连接 -> 它属于哪个 token。abort() 据此只断开该 token 的连接。 */
    private val sockets = ConcurrentHashMap<java.net.Socket, String>()
    private val seq = AtomicLong(0L)
    @Volatile private var serverSocket: ServerSocket? = null
    /**
     * SupervisorJob keeps a failing connection coroutine from cancelling the accept loop or the
     * sampler; Dispatchers.IO is used because all socket work blocks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * 把上游远端地址登记成本地代理地址。注入上游防盗链头（Referer / UA）**与调用方额外头**。
     * 若代理起不来，退化返回原 URL。
     */
    fun proxyUrl(url: String, extraHeaders: Map<String, String> = emptyMap()): String {
        // Caller headers are added last, so a key present in both maps takes the caller's value.
        val merged = antiHotlinkHeaders(url) + extraHeaders
        val port = ensureStarted() ?: run {
            Log.w(TAG, "代理没起来，退回直连远端 URL")
            return url
        }
        val token = seq.incrementAndGet().toString()
        entries[token] = Upstream(url, merged)
        // 防内存无界增长：只留最近 MAX_ENTRIES 条，删最老的（新条目总在最后）。
        if (entries.size > MAX_ENTRIES) {
            // Sorting by numeric value matters, because as strings "10" would sort before "9".
            // With 9 entries, only the smallest token is removed.
            entries.keys.sortedBy { it.toLongOrNull() ?: 0L }.take(entries.size - MAX_ENTRIES).forEach { entries.remove(it) }
        }
        // handle strips this same "/m/" prefix to find the entry again.
        return "http://127.0.0.1:$port/m/$token"
    }

    /** 停止播放时调用：注销这条代理地址，并**立刻**断开属于它的播放器连接。 */
    fun abort(proxied: String) {
        // A string without "/m/" gives an empty token and returns with no effect. Removing the
        // entry first makes any later request for this URL get 404 from handle.
        val token = proxied.substringAfter("/m/", "").ifEmpty { return }
        entries.remove(token)
        var killed = 0
        // A ConcurrentHashMap may be modified while it is iterated. Closing a socket makes the
        // blocked read or write in serve throw, which ends that request.
        for ((s, t) in sockets) {
            if (t == token) { sockets.remove(s); runCatching { s.close() }; killed++ }
        }
        if (killed > 0) Log.i(TAG, "已切断 /m/$token 的 $killed 条播放器连接（视频已停止）")
    }

    @Synchronized
    private fun ensureStarted(): Int? {
        // Reuses the existing listener while it is open, so every proxy URL shares one port.
        serverSocket?.let { if (!it.isClosed) return it.localPort }
        // 优先固定端口；被占用等原因绑不上时退回系统分配的临时端口。
        val ss = runCatching {
            ServerSocket().apply {
                reuseAddress = true
                // reuseAddress lets the fixed port bind again while earlier connections are still
                // in TIME_WAIT; 16 is the accept backlog.
                bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), PREFERRED_PORT), 16)
            }
        }.getOrElse {
            Log.w(TAG, "固定端口 $PREFERRED_PORT 不可用（${it.message}），退回系统分配的临时端口")
            runCatching {
                ServerSocket().apply {
                    reuseAddress = true
                    bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 16)
                }
            }.getOrElse {
                Log.e(TAG, "本地取流代理启动失败", it)
                return null
            }
        }
        serverSocket = ss
        // The accept loop blocks on its own IO coroutine until the socket closes.
        scope.launch { acceptLoop(ss) }
        ensureSamplerStarted()
        Log.i(TAG, "本地取流代理监听 127.0.0.1:${ss.localPort}")
        return ss.localPort
    }

    /** 每 500ms 结算一次吞吐写进 StreamStats 诊断字段；整进程只起一个协程，ensureStarted 多次调用幂等。 */
    private fun ensureSamplerStarted() {
        // The check-then-set is not atomic, but this method is only called from the synchronized
        // ensureStarted.
        if (samplerStarted) return
        samplerStarted = true
        scope.launch {
            var lastBytes = totalBytesTransferred.get()
            while (true) {
                delay(SAMPLE_INTERVAL_MS)
                val now = totalBytesTransferred.get()
                val active = activeConnections.get() > 0
                StreamStats.proxyActive = active
                // 空闲时速率归零；播放中按 500ms 窗口折算成「字节/秒」。
                StreamStats.proxyBytesPerSecond = if (active) (now - lastBytes) * 1000L / SAMPLE_INTERVAL_MS else 0L
                lastBytes = now
            }
        }
    }

    /**
     * Each accepted socket is served in its own coroutine. Any accept exception ends the loop; it
     * is logged only while the socket is still open, since closing it is the normal way out.
     */
    private fun acceptLoop(ss: ServerSocket) {
        while (!ss.isClosed) {
            val client = try {
                ss.accept()
            } catch (e: Exception) {
                if (!ss.isClosed) Log.w(TAG, "accept 出错: ${e.message}")
                return
            }
            scope.launch { handle(client) }
        }
    }

    private fun handle(client: Socket) {
        try {
            // The 15 s timeout applies to reads from the player, here mainly the request head.
            client.soTimeout = 15_000
            // 关 Nagle：写进 socket 的每块数据立刻发出，不等凑满一个报文段。
            client.tcpNoDelay = true
            val input = client.getInputStream().buffered()
            // A connection that closes before sending a request line is closed without any
            // response.
            val reqLine = readLine(input) ?: return
            val headers = LinkedHashMap<String, String>()
            while (true) {
                val l = readLine(input) ?: break
                if (l.isEmpty()) break
                val i = l.indexOf(':')
                // Header names are lowercased so the "range" lookup ignores case. Lines without a
                // colon are ignored, and for duplicate names the last value wins.
                if (i > 0) headers[l.substring(0, i).trim().lowercase(Locale.ROOT)] = l.substring(i + 1).trim()
            }
            val parts = reqLine.split(' ')
            val method = parts.getOrNull(0) ?: return
            val rawTarget = parts.getOrNull(1) ?: return   // /m/<token>
            // Any query string stays part of the token, so "/m/5?x" does not match entry "5" and
            // gets 404.
            val token = rawTarget.removePrefix("/m/")
            val up = entries[token] ?: return writeSimple(client.getOutputStream(), 404, "Not Found")

            val rangeHeader = headers["range"]
            val (start, end) = parseRange(rangeHeader)
            Log.i(TAG, "$method $rawTarget range=${rangeHeader ?: "-"} → 上游 ${up.url.take(80)}…")
            // The counters are only raised after the token resolves, and the finally block undoes
            // them, so abort and the sampler never keep a finished connection.
            activeConnections.incrementAndGet()
            sockets[client] = token
            try {
                // wantPartial reflects only whether a Range header was present, even if it could
                // not be parsed.
                serve(client, up, start, end, wantPartial = rangeHeader != null, headOnly = method.equals("HEAD", true))
            } finally {
                activeConnections.decrementAndGet()
                sockets.remove(client)
            }
        } catch (e: Exception) {
            Log.w(TAG, "代理连接出错: ${e.message}")
        } finally {
            runCatching { client.close() }
        }
    }

    /**
     * 把 [start..end] 从上游流给客户端；**上游提前断了就从当前位置带新的 Range 重连续传**，
     * 播放器读到的流里不会出现段边界截断。
     */
    private fun serve(client: Socket, up: Upstream, start: Long, end: Long, wantPartial: Boolean, headOnly: Boolean) {
        // Total resource length once known, or -1; it is used for headers and logs.
        var sentTotal = -1L
        // Stays null until response headers are sent; this decides between replying 502 and
        // silently dropping on upstream failure.
        var writer: java.io.OutputStream? = null
        var pos = start
        var retries = 0
        var resolvedEnd = end
        while (true) {
            // 从当前游标向上游要到请求末尾（resolvedEnd<0 表示到 EOF）。
            val upConn = openUpstream(up, pos, resolvedEnd) ?: run {
                // 还没发出任何响应头就失败 → 502；已发过头就只能断开
                if (writer == null) writeSimple(client.getOutputStream(), 502, "Bad Gateway")
                return
            }
            try {
                // 首次：定总长、写响应头（带上总长，播放器才能显示总时长并 seek）。
                if (writer == null) {
                    // 上游无视 Range 回 200 时，长度从 0 算起
                    sentTotal = totalLengthOf(upConn, if (upConn.responseCode == 200) 0L else pos)
                    // 后缀区间（pos<0）：按总长换算出实际起点
                    if (pos < 0) pos = maxOf(0L, sentTotal + pos)
                    // 客户端要到 EOF 或超出总长：末字节 = 总长-1
                    if (resolvedEnd < 0 || (sentTotal > 0 && resolvedEnd > sentTotal - 1)) {
                        // Example: a request for 1000-9999 with total 5000 is clamped to end 4999.
                        // If the total is unknown (-1), the end becomes -2, which still means read
                        // to EOF.
                        resolvedEnd = sentTotal - 1
                    }
                    val upType = upConn.contentType ?: "video/mp4"
                    writer = client.getOutputStream()
                    writeHeaders(writer!!, pos, resolvedEnd, sentTotal, upType, wantPartial)
                    writer!!.flush()
                    // HEAD requests end after the headers; the finally block still disconnects the
                    // upstream.
                    if (headOnly) return
                }
                val out = writer ?: return
                val inp = upConn.inputStream
                val buf = ByteArray(64 * 1024)
                // 上游无视 Range、回 200 从头发：先丢掉 pos 之前的字节
                var skip = if (upConn.responseCode == 200) pos else 0L
                while (skip > 0) {
                    val n = inp.read(buf, 0, minOf(buf.size.toLong(), skip).toInt())
                    if (n <= 0) break
                    skip -= n
                }
                var eof = false
                while (true) {
                    // Example: pos 4000 and end 4999 give want 1000, so one read asks for 1000
                    // bytes rather than the full 64 KiB buffer.
                    val want = if (resolvedEnd >= 0) (resolvedEnd - pos + 1) else Long.MAX_VALUE
                    if (want <= 0) break
                    val read = try {
                        inp.read(buf, 0, minOf(buf.size.toLong(), want).toInt())
                    } catch (e: Exception) {
                        // 上游读断了：跳出去按 Range 续传
                        Log.w(TAG, "上游读中断于 $pos/$sentTotal：${e.message} — 准备续传")
                        break
                    }
                    // A clean end of stream is recorded so that open-ended requests can finish.
                    if (read <= 0) { eof = true; break }
                    try { out.write(buf, 0, read) } catch (e: Exception) {
                        Log.i(TAG, "下游已关闭于 $pos（播放器 seek/停止），结束本次代理")
                        // A write failure means the player went away, so there is no retry.
                        return
                    }
                    pos += read
                    totalBytesTransferred.addAndGet(read.toLong())
                }
                // pos above resolvedEnd means the last requested byte was written; with an unknown
                // end, only a clean EOF counts as complete.
                if ((resolvedEnd >= 0 && pos > resolvedEnd) || (resolvedEnd < 0 && eof)) {
                    // 正好到 end，搬完
                    runCatching { out.flush() }
                    Log.i(TAG, "代理完成：$start-$resolvedEnd，共 ${pos - start} 字节")
                    return
                }
                // The upstream failed or ended short. The counter is never reset, so MAX_RETRIES
                // limits resumes over the whole request.
                retries++
                if (retries > MAX_RETRIES) {
                    Log.e(TAG, "上游续传 $MAX_RETRIES 次仍失败，停在 $pos/$sentTotal")
                    return
                }
                Log.w(TAG, "上游提前结束于 $pos/$resolvedEnd — 第 $retries 次用 Range 续传")
                Thread.sleep(RETRY_BACKOFF_MS * retries)   // 按次数线性退避
                // 循环顶部带 Range=pos 重连
            } finally {
                // Every attempt, including early returns, releases its upstream connection here.
                runCatching { upConn.disconnect() }
            }
        }
    }

    /** 连到 [from..to] 的上游 Range 连接；失败返回 null。 */
    private fun openUpstream(up: Upstream, from: Long, to: Long = -1): HttpURLConnection? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(up.url).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                connectTimeout = 15_000
                readTimeout = 20_000
                for ((k, v) in up.headers) setRequestProperty(k, v)
                // Each attempt uses a new upstream connection, so a resume never reuses a broken
                // one.
                setRequestProperty("Connection", "close")
                // This produces "bytes=-500" for a suffix, "bytes=1000-4999" for a bounded range,
                // or "bytes=1000-" when the end is open (to is -1 or -2).
                setRequestProperty("Range", if (from < 0) "bytes=$from" else if (to >= from) "bytes=$from-$to" else "bytes=$from-")
            }
            conn.connect()
            val rc = conn.responseCode
            // Any non-2xx status is treated as a connection failure, so serve answers 502 or drops
            // the player.
            if (rc !in 200..299) throw IllegalStateException("上游 HTTP ${conn.responseCode}")
            conn
        } catch (e: Throwable) {
            runCatching { conn?.disconnect() }
            Log.w(TAG, "连上游失败（from=$from）: ${e.message}")
            null
        }
    }

    /** 取总长：优先 Content-Range 的 /total；否则用 Content-Length + from 反推。 */
    private fun totalLengthOf(conn: HttpURLConnection, from: Long): Long {
        val cr = conn.getHeaderField("Content-Range") // "bytes s-e/total"
        cr?.substringAfter('/', "")?.toLongOrNull()?.let { return it }
        val cl = conn.getHeaderField("Content-Length")?.trim()?.toLongOrNull() ?: -1
        // -1 means the total is unknown; serve then reads until EOF.
        return if (cl >= 0) from + cl else -1L
    }

    /** 写响应头：客户端带 Range 且总长已知时回 206，否则回 200。 */
    private fun writeHeaders(out: java.io.OutputStream, start: Long, end: Long, total: Long, contentType: String, wantPartial: Boolean) {
        val sb = StringBuilder()
        // Example: start 4500, end 4999, total 5000 gives "bytes 4500-4999/5000" with length 500.
        // An unknown total falls back to 200.
        if (wantPartial && total > 0 && end >= start) {
            sb.append("HTTP/1.1 206 Partial Content\r\n")
            sb.append("Content-Range: bytes $start-$end/$total\r\n")
            sb.append("Content-Length: ${end - start + 1}\r\n")
        } else {
            sb.append("HTTP/1.1 200 OK\r\n")
            // Without a Range header start is 0, so the full length is declared; with an unknown
            // total no length is sent and the body ends when the connection closes.
            if (total > 0) sb.append("Content-Length: ${total - start}\r\n")
        }
        sb.append("Content-Type: $contentType\r\n")
        sb.append("Accept-Ranges: bytes\r\n")
        sb.append("Connection: close\r\n\r\n")
        out.write(sb.toString().toByteArray())
    }

    /**
     * Write errors are swallowed because the connection is closed right after this call.
     */
    private fun writeSimple(out: java.io.OutputStream, code: Int, msg: String) {
        runCatching {
            out.write("HTTP/1.1 $code $msg\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            out.flush()
        }
    }

    private fun parseRange(header: String?): Pair<Long, Long> {
        if (header == null) return 0L to -1L
        val spec = header.substringAfter("bytes=", "").trim()
        // "bytes=-500" asks for the last 500 bytes and gives -500 to -1.
        if (spec.startsWith("-")) return (spec.toLongOrNull() ?: 0L) to -1L
        // "bytes=100-" gives 100 to -1 and "bytes=100-199" gives 100 to 199. A list such as
        // "0-10,20-30" fails the end parse and becomes 0 to EOF.
        val start = spec.substringBefore('-').toLongOrNull() ?: 0L
        val end = spec.substringAfter('-', "").trim().toLongOrNull() ?: -1L
        return start to end
    }

    /**
     * Reads one byte at a time, mapping each byte straight to a char, and strips a trailing CR. It
     * returns null only at EOF with nothing read, so a last line without a newline is still
     * returned.
     */
    private fun readLine(input: java.io.InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            if (c == -1) return if (sb.isEmpty()) null else sb.toString()
            if (c == '\n'.code) return sb.toString().removeSuffix("\r")
            sb.append(c.toChar())
        }
    }

    /**
     * 按媒体直链的域名注入防盗链头（B 站 / 抖音 CDN）；其它域名不注入。
     */
    fun antiHotlinkHeaders(url: String): Map<String, String> {
        // An unparsable URL or a URL without a host gets no extra headers.
        val host = runCatching { Uri.parse(url).host?.lowercase(Locale.ROOT) }.getOrNull()
            ?: return emptyMap()
        // The path test checks the whole URL string, so it also matches hosts outside the listed
        // domains.
        return when {
            // 有些 B 站 CDN 域名本身不含 bilibili，按路径特征 /upgcxcode/ 识别。
            host.contains("bilivideo.com") || host.contains("bilivideo.cn") ||
                host.endsWith("bilibili.com") || "/upgcxcode/" in url ->
                mapOf(
                    "Referer" to "https://www.bilibili.com/",
                    "User-Agent" to "Mozilla/5.0 BiliDroid/7.62.0 (contact@mail.example)",
                )
            host.contains("douyinvod.com") || host.contains("iesdouyin.com") ->
                mapOf("User-Agent" to "com.ss.android.ugc.aweme/220100 (Linux; U; Android 10; zh_CN; Build/QP1A.190711.020; Cronet/58.0.2991.0)")
            else -> emptyMap()
        }
    }
}
