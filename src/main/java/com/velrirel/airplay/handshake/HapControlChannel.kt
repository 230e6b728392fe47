/*
 * Encrypts and decrypts control traffic with ChaCha20-Poly1305, keeping one key and one frame
 * counter per direction. The keys are either passed in or derived from a shared secret by
 * HKDF-SHA512. seal cuts outgoing data into authenticated frames, and open checks and decrypts one
 * complete inbound frame. Both are synchronized so that each counter goes up once per frame, in
 * the same order the peer must use.
 */
package com.velrirel.airplay.handshake

import java.io.ByteArrayOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.min

import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

/** ChaCha20-Poly1305 framing for HAP-encrypted control traffic. */
internal class HapControlChannel private constructor(
    private val readKey: ByteArray,
    private val writeKey: ByteArray,
) {
    /**
     * The key derived under the "Control-Write-Encryption-Key" label becomes the read key, and the
     * "Control-Read-Encryption-Key" one becomes the write key.
     */
    constructor(sharedSecret: ByteArray) : this(
        hkdf(sharedSecret, CONTROL_SALT, "Control-Write-Encryption-Key"),
        hkdf(sharedSecret, CONTROL_SALT, "Control-Read-Encryption-Key"),
    )

    constructor(readKey: ByteArray, writeKey: ByteArray, explicitKeys: Boolean) : this(readKey, writeKey)

    private var readCounter = 0L
    private var writeCounter = 0L

    internal fun directionalKeys(): Pair<ByteArray, ByteArray> = readKey to writeKey

    @Synchronized
    fun seal(plaintext: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(plaintext.size + TAG_BYTES)
        var offset = 0
        while (offset < plaintext.size) {
            // For example, 2500 bytes yield frames of 1024, 1024 and 452 bytes on three
            // consecutive write counters, while empty input yields an empty result.
            val length = min(MAX_FRAME_BYTES, plaintext.size - offset)
            val part = plaintext.copyOfRange(offset, offset + length)
            // The length is written little-endian and also authenticated as AAD, so 452 becomes
            // the bytes 0xC4, 0x01.
            val aad = byteArrayOf((length and 0xFF).toByte(), ((length shr 8) and 0xFF).toByte())
            val encrypted = aead(encrypt = true, key = writeKey, nonce = nonce(writeCounter), aad = aad, input = part)
            out.write(aad)
            out.write(encrypted)
            writeCounter++
            offset += length
        }
        return out.toByteArray()
    }

    @Synchronized
    fun open(frame: ByteArray): ByteArray {
        require(frame.size >= 2 + TAG_BYTES) { "HAP frame too short: ${frame.size}" }
        val length = (frame[0].toInt() and 0xFF) or ((frame[1].toInt() and 0xFF) shl 8)
        require(length <= MAX_INBOUND_FRAME_BYTES) { "HAP frame length $length exceeds $MAX_INBOUND_FRAME_BYTES" }
        // The frame must be exactly header, body and tag, and any other size is rejected before
        // decryption.
        require(frame.size == 2 + length + TAG_BYTES) {
            "HAP frame length mismatch: header=$length actual=${frame.size - 2 - TAG_BYTES}"
        }
        val plaintext = aead(
            encrypt = false,
            key = readKey,
            nonce = nonce(readCounter),
            aad = frame.copyOfRange(0, 2),
            input = frame.copyOfRange(2, frame.size),
        )
        // This is reached only after the tag verifies, since a failed open throws first and leaves
        // the counter unchanged.
        readCounter++
        return plaintext
    }

    private fun nonce(counter: Long): ByteArray {
        val out = ByteArray(12)
        // Bytes 0 to 3 stay zero and the counter fills bytes 4 to 11 little-endian, so counter 1
        // sets only byte 4.
        for (i in 0 until Long.SIZE_BYTES) out[4 + i] = ((counter ushr (i * 8)) and 0xFF).toByte()
        return out
    }

    private fun aead(encrypt: Boolean, key: ByteArray, nonce: ByteArray, aad: ByteArray, input: ByteArray): ByteArray =
        ChaCha20Poly1305().run {
            init(encrypt, AEADParameters(KeyParameter(key), TAG_BYTES * 8, nonce, aad))
            // When decrypting, the output size leaves out the tag, and the result is trimmed to
            // what processBytes and doFinal actually wrote.
            val out = ByteArray(getOutputSize(input.size))
            val n = processBytes(input, 0, input.size, out, 0)
            out.copyOf(n + doFinal(out, n))
        }

    companion object {
        const val MAX_FRAME_BYTES = 1024
        const val MAX_INBOUND_FRAME_BYTES = 65_535
        const val TAG_BYTES = 16
        private const val CONTROL_SALT = "Control-Salt"

        private fun hkdf(ikm: ByteArray, salt: String, info: String): ByteArray {
            val mac = Mac.getInstance("HmacSHA512")
            mac.init(SecretKeySpec(salt.toByteArray(Charsets.US_ASCII), "HmacSHA512"))
            val prk = mac.doFinal(ikm)
            mac.init(SecretKeySpec(prk, "HmacSHA512"))
            mac.update(info.toByteArray(Charsets.US_ASCII))
            // A single expand block is computed as HMAC over the info and counter byte 1, then
            // truncated to the 32-byte ChaCha20 key.
            mac.update(1)
            return mac.doFinal().copyOf(32)
        }
    }
}
