/*
 * Turns a stream of encrypted control frames into plain bytes. fill reads each length header and
 * then the body plus tag, decrypts them through the shared HapControlChannel, which advances its
 * read counter, and buffers the plaintext that the read methods hand out.
 */
package com.velrirel.airplay.handshake

import java.io.IOException
import java.io.InputStream

/** Streaming decrypt of HAP control frames (`length + ciphertext + 16-byte tag`). */
internal class HapDecryptingInputStream(
    private val source: InputStream,
    private val channel: HapControlChannel,
) : InputStream() {
    private var plain = ByteArray(0)
    private var plainOffset = 0

    override fun read(): Int {
        if (!fill(1)) return -1
        return plain[plainOffset++].toInt() and 0xFF
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        // Only bytes already buffered are returned, so a caller may get fewer than len.
        if (!fill(1)) return -1
        val copied = minOf(len, plain.size - plainOffset)
        System.arraycopy(plain, plainOffset, b, off, copied)
        plainOffset += copied
        return copied
    }

    /**
     * Counts decrypted bytes only, never undecrypted data still waiting in the source.
     */
    override fun available(): Int = plain.size - plainOffset

    private fun fill(need: Int): Boolean {
        while (plain.size - plainOffset < need) {
            // If the source ends inside a header or frame, fill returns false and the stream
            // reports end rather than an error.
            val header = readFully(2) ?: return false
            val length = (header[0].toInt() and 0xFF) or ((header[1].toInt() and 0xFF) shl 8)
            if (length > HapControlChannel.MAX_INBOUND_FRAME_BYTES) {
                throw IOException("HAP frame length $length exceeds ${HapControlChannel.MAX_INBOUND_FRAME_BYTES}")
            }
            // A zero-length frame decrypts to nothing, so the loop moves on to the next frame.
            val frame = header + (readFully(length + HapControlChannel.TAG_BYTES) ?: return false)
            val decrypted = channel.open(frame)
            // Any leftover plaintext is kept ahead of the new frame, and a drained buffer is
            // simply replaced.
            plain = if (plainOffset == plain.size) decrypted
                    else ByteArray(plain.size - plainOffset + decrypted.size).also {
                        System.arraycopy(plain, plainOffset, it, 0, plain.size - plainOffset)
                        System.arraycopy(decrypted, 0, it, plain.size - plainOffset, decrypted.size)
                    }
            plainOffset = 0
        }
        return true
    }

    private fun readFully(count: Int): ByteArray? {
        val out = ByteArray(count)
        var off = 0
        while (off < count) {
            val n = source.read(out, off, count - off)
            if (n < 0) return null
            off += n
        }
        return out
    }
}
