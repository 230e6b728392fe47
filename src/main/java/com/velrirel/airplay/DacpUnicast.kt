package com.velrirel.airplay

import java.io.ByteArrayOutputStream

/**
 * Unicast DNS query sent to a host's own mDNS responder (port 5353) to discover the
 * port and IPv4 address of a DACP service on that host.
 */
object DacpUnicast {

    /** Returns (port, ipv4) for a DACP service on the given host, or (0, null). */
    fun resolve(host: java.net.InetAddress, name: String): Pair<Int, String?> {
        val q = query(name)
        repeat(3) {
            try {
                java.net.DatagramSocket().use { s ->
                    s.soTimeout = 1000
                    s.send(java.net.DatagramPacket(q, q.size, host, 5353))
                    val buf = ByteArray(1500)
                    val p = java.net.DatagramPacket(buf, buf.size)
                    s.receive(p)
                    val resp = parse(buf.copyOf(p.length))
                    if (resp.first > 0) return resp
                }
            } catch (e: Throwable) {
                // Timeout or socket failure: try again.
            }
        }
        return 0 to null
    }

    fun query(name: String): ByteArray {
        val out = ByteArrayOutputStream()
        fun u16(v: Int) = byteArrayOf((v ushr 8).toByte(), v.toByte())
        out.write(u16(0))           // id
        out.write(u16(0))           // flags
        out.write(u16(1))           // qdcount
        out.write(u16(0))
        out.write(u16(0))
        out.write(u16(0))
        for (label in name.split('.')) {
            if (label.isEmpty()) continue
            val b = label.toByteArray()
            out.write(b.size)
            out.write(b)
        }
        out.write(0)
        out.write(u16(12))          // PTR
        out.write(u16(1))           // IN
        return out.toByteArray()
    }

    fun parse(msg: ByteArray): Pair<Int, String?> {
        if (msg.size < 12) return 0 to null
        val qd = read16(msg, 4)
        val total = read16(msg, 6) + read16(msg, 8) + read16(msg, 10)
        var off = 12
        repeat(qd) {
            off = skipName(msg, off)
            off += 4
        }
        var port = 0
        var ip: String? = null
        // Scan answer, authority and additional records; stop at the first truncated one.
        for (record in 0 until total) {
            off = skipName(msg, off)
            if (off + 10 > msg.size) break
            val type = read16(msg, off)
            val rdLen = read16(msg, off + 8)
            off += 10
            if (off + rdLen > msg.size) break
            if (type == 33 && rdLen >= 6 && port == 0) port = read16(msg, off + 4)
            if (type == 1 && rdLen == 4 && ip == null) {
                ip = (0 until 4).joinToString(".") { (msg[off + it].toInt() and 0xFF).toString() }
            }
            off += rdLen
        }
        return port to ip
    }

    private fun read16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)

    private fun skipName(msg: ByteArray, start: Int): Int {
        var i = start
        while (i < msg.size) {
            val len = msg[i].toInt() and 0xFF
            if (len == 0) return i + 1
            if (len and 0xC0 == 0xC0) return i + 2
            i += 1 + len
        }
        return msg.size
    }
}
