package com.velrirel.airplay.handshake

import java.io.EOFException
import java.io.InputStream

/** 16-bit big-endian length-prefixed packet framing. */
internal class BufferedPacketReader(private val input: InputStream) {
    /** Returns the next packet, an empty array for a zero-length packet, or null at stream end. */
    fun next(): ByteArray? {
        // A clean end before any header byte returns null, which is how callers detect stream end.
        val header = ByteArray(2)
        if (!readFully(header, 0, 2)) return null

        // Big-endian length: bytes 0x01 0x00 give 256.
        val len = ((header[0].toInt() and 0xFF) shl 8) or (header[1].toInt() and 0xFF)
        if (len == 0) return ByteArray(0)
        val body = ByteArray(len)
        // A body cut short by stream end is also reported as null, not as a partial packet.
        if (!readFully(body, 0, len)) return null
        return body
    }

    private fun readFully(buf: ByteArray, off: Int, len: Int): Boolean {
        var read = 0
        while (read < len) {
            val n = try {
                input.read(buf, off + read, len - read)
            } catch (_: EOFException) {
                return false
            }
            if (n < 0) return false
            if (n == 0) continue
            read += n
        }
        return true
    }
}
