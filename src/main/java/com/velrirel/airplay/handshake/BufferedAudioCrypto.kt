package com.velrirel.airplay.handshake

import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * Buffered audio stream decryption.
 *
 * Packet layout:
 * RTP header (12) + encrypted audio + tag (16) + nonce (8); the trailer is 24 bytes.
 */
object BufferedAudioCrypto {
    const val RTP_HEADER_BYTES = 12
    const val NONCE_BYTES = 8
    const val TAG_BYTES = 16
    const val TRAILER_BYTES = NONCE_BYTES + TAG_BYTES

    data class Packet(
        val sequence: Int,
        val rtpTimestamp: Long,
        val ssrc: Long,
        val payload: ByteArray,
    )

    /**
     * Parses and (if [key] is non-null and non-empty) decrypts one buffered-audio data packet.
     * Returns null when the packet is malformed, the key has the wrong size, or authentication fails.
     */
    fun decrypt(packet: ByteArray, key: ByteArray?): Packet? {
        /**
         * Minimum is 36 bytes (12 header + 24 trailer), which keeps the header reads and the AAD
         * range in bounds.
         */
        if (packet.size < MIN_PACKET_BYTES) return null

        val byte0 = packet[0].toInt()
        // Only RTP version 2
        if (((byte0 ushr 6) and 0x03) != 2) return null

        val sequence = u16(packet, 2)
        val rtpTimestamp = u32(packet, 4)
        val ssrc = u32(packet, 8)

        var payloadStart = RTP_HEADER_BYTES
        // Header extension
        if ((byte0 and 0x10) != 0) {
            // Need 16 bytes to read the extension length at offsets 14-15.
            if (packet.size < payloadStart + 4) return null
            // 16-bit extension length is in 32-bit words, not counting the first 4 bytes
            val extWords = u16(packet, 14)
            // Example: extWords = 2 gives payloadStart = 12 + 4 + 8 = 24.
            payloadStart += 4 + extWords * 4
        }

        var encryptedEnd = packet.size - TRAILER_BYTES
        // Padding: the count sits in the last byte before the trailer
        if ((byte0 and 0x20) != 0 && encryptedEnd > payloadStart) {
            val padding = packet[encryptedEnd - 1].toInt() and 0xff
            // A count of 0, or one larger than the payload, is ignored and the payload is kept
            // whole.
            if (padding in 1..(encryptedEnd - payloadStart)) {
                encryptedEnd -= padding
            }
        }

        /**
         * Rejects an empty payload and an extension that runs into the trailer.
         */
        if (encryptedEnd <= payloadStart) return null

        val encrypted = packet.copyOfRange(payloadStart, encryptedEnd)
        val tag = packet.copyOfRange(packet.size - TRAILER_BYTES, packet.size - NONCE_BYTES)
        val nonce8 = packet.copyOfRange(packet.size - NONCE_BYTES, packet.size)
        // AAD is the 8 RTP bytes starting at offset 4 (timestamp + SSRC)
        val aad = packet.copyOfRange(4, 4 + 8)

        if (key == null || key.isEmpty()) {
            // No key: payload is passed through as is
            return Packet(sequence, rtpTimestamp, ssrc, encrypted)
        }

        /**
         * Any key that is present must be exactly 32 bytes.
         */
        if (key.size != 32) return null

        val plain = decryptPayload(encrypted, tag, nonce8, aad, key) ?: return null
        return Packet(sequence, rtpTimestamp, ssrc, plain)
    }

    /** ChaCha20-Poly1305 with 8-byte nonce and a 16-byte appended tag. */
    fun decryptPayload(
        cipherText: ByteArray,
        tag: ByteArray,
        nonce8: ByteArray,
        aad: ByteArray,
        key: ByteArray,
    ): ByteArray? {
        if (key.size != 32 || nonce8.size != NONCE_BYTES || tag.size != TAG_BYTES) return null
        // BouncyCastle decrypts ciphertext with the tag appended, so the two are joined here.
        val combined = ByteArray(cipherText.size + tag.size).also {
            cipherText.copyInto(it)
            tag.copyInto(it, cipherText.size)
        }
        val aead = ChaCha20Poly1305()
        // The 8-byte nonce fills the last 8 of 12 bytes, and the first 4 stay zero.
        val fullNonce = ByteArray(AEAD_NONCE_BYTES).also { nonce8.copyInto(it, AEAD_NONCE_BYTES - NONCE_BYTES) }
        return try {
            aead.init(false, AEADParameters(KeyParameter(key), AEAD_TAG_BITS, fullNonce, aad))
            val plain = ByteArray(combined.size + 16)
            var len = aead.processBytes(combined, 0, combined.size, plain, 0)
            // doFinal checks the tag and throws on mismatch. The catch turns that into null.
            len += aead.doFinal(plain, len)
            plain.copyOf(len)
        } catch (_: Exception) {
            null
        }
    }

    /** Full 12-byte nonce (4 zero bytes + 8-byte nonce), as used by [decryptPayload]. */
    fun expandNonce(nonce8: ByteArray): ByteArray =
        ByteArray(AEAD_NONCE_BYTES).also { nonce8.copyInto(it, AEAD_NONCE_BYTES - NONCE_BYTES) }

    private const val AEAD_NONCE_BYTES = 12
    private const val AEAD_TAG_BITS = 128
    private const val MIN_PACKET_BYTES = RTP_HEADER_BYTES + TRAILER_BYTES

    private fun u16(b: ByteArray, off: Int): Int =
        ((b[off].toInt() and 0xff) shl 8) or (b[off + 1].toInt() and 0xff)

    private fun u32(b: ByteArray, off: Int): Long =
        ((b[off].toLong() and 0xffL) shl 24) or
            ((b[off + 1].toLong() and 0xffL) shl 16) or
            ((b[off + 2].toLong() and 0xffL) shl 8) or
            (b[off + 3].toLong() and 0xffL)
}
