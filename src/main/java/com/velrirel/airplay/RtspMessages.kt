package com.velrirel.airplay

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * The response body exactly as it goes on the wire: raw binary bplist bytes when present, otherwise
 * the UTF-8 [body] string.
 */
fun RtspResponse.wireBody(): ByteArray = bodyBytes ?: body.toByteArray(Charsets.UTF_8)

/** One request from a sender, RTSP or HTTP; header names are kept lower-case. */
class RtspRequest(
    val method: String,
    val uri: String,
    val protocol: String,
    val headers: Map<String, String>,
    val bodyBytes: ByteArray,
) {
    fun header(name: String): String? = headers[name.lowercase()]
    val body: String get() = String(bodyBytes, Charsets.UTF_8)
    val cseq: String? get() = header("CSeq")
    /** The path without scheme, host or query: `rtsp://10.0.0.2/123` gives `/123`. */
    val path: String get() = uri.substringAfter("://", "").let { if (it.isEmpty()) uri else "/" + it.substringAfter('/', "") }
        .substringBefore('?')
    /** A query parameter: `/scrub?position=20.5` gives `20.5` for `position`. */
    fun query(name: String): String? = uri.substringAfter('?', "").split('&')
        .firstOrNull { it.substringBefore('=') == name }?.substringAfter('=', "")

    companion object {
        /** Reads the next request, or null at the end of the stream. */
        fun read(input: InputStream): RtspRequest? {
            var start = readLine(input) ?: return null
            while (start.isEmpty()) start = readLine(input) ?: return null
            val headers = LinkedHashMap<String, String>()
            while (true) {
                val line = readLine(input) ?: return null
                if (line.isEmpty()) break
                val colon = line.indexOf(':')
                if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
            }
            val length = headers["content-length"]?.trim()?.toIntOrNull() ?: 0
            val received = ByteArrayOutputStream()
            val chunk = ByteArray(8192)
            var got = 0
            while (got < length) {
                val n = input.read(chunk, 0, minOf(chunk.size, length - got))
                if (n < 0) return null
                received.write(chunk, 0, n)
                got += n
            }
            val body = received.toByteArray()
            val parts = start.split(' ')
            return RtspRequest(parts[0], parts.getOrElse(1) { "/" }, parts.getOrElse(2) { "RTSP/1.0" }, headers, body)
        }

        private fun readLine(input: InputStream): String? {
            val line = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                if (b < 0) return if (line.size() == 0) null else line.toString("UTF-8")
                if (b == '\n'.code) return line.toString("UTF-8")
                if (b != '\r'.code) line.write(b)
            }
        }
    }
}

/** A reply: [bodyBytes] (a binary plist, artwork) when set, else the text [body]. */
class RtspResponse(
    val status: Int = 200,
    val reason: String = "OK",
    val headers: MutableMap<String, String> = LinkedHashMap(),
    val body: String = "",
    val bodyBytes: ByteArray? = null,
) {
    /** Status line, CSeq echoed, headers and body, as the wire carries them. */
    fun encode(request: RtspRequest): ByteArray {
        val wire = wireBody()
        val head = StringBuilder("${request.responseProtocol()} $status $reason\r\n")
        request.cseq?.let { head.append("CSeq: ").append(it).append("\r\n") }
        headers.forEach { (k, v) -> head.append(k).append(": ").append(v).append("\r\n") }
        head.append("Server: AirTunes/366.0\r\nContent-Length: ").append(wire.size).append("\r\n\r\n")
        return head.toString().toByteArray(Charsets.UTF_8) + wire
    }
}
