package fairplay

import java.security.MessageDigest

/**
 * Stand-in for Apple's FairPlay SAP, which no package serves: a real Apple sender's `POST /fp-setup`
 * exchange and its wrapped stream key (`ekey`) need Apple's own FairPlay code, so screen mirroring
 * from a real Apple device can't work with this stand-in. It answers the two exchanges in their
 * sizes and framing (16 → 142 bytes, 164 → 32 bytes) and hands the stream key on unwrapped: the key
 * is taken as the `ekey`'s last 16 bytes, in the clear. Senders that wrap their key that way (the
 * tests' mirroring sender) mirror through the receiver's real decryption path.
 */
object FairPlay {
    private val MAGIC = "FPLY".toByteArray(Charsets.US_ASCII)

    /** The reply to one fp-setup message, or null when the message is neither of the two. */
    fun setup(message: ByteArray): ByteArray? {
        if (message.size < 12 || !message.copyOf(4).contentEquals(MAGIC)) return null
        return when (message.size) {
            // Message 1 asks for a mode (byte 14); the answer is 142 bytes. Its 130-byte body is
            // worked out from the request, as nothing here can make Apple's.
            16 -> header(2, 130) + body(message, 130)
            // Message 2 (164 bytes): the answer repeats the message's last 20 bytes.
            164 -> header(4, 20) + message.copyOfRange(message.size - 20, message.size)
            else -> null
        }
    }

    /** The stream key the sender's SETUP `ekey` carries. */
    fun decrypt(ekey: ByteArray): ByteArray = ekey.copyOfRange(maxOf(0, ekey.size - 16), ekey.size)

    private fun header(type: Int, length: Int) =
        MAGIC + byteArrayOf(3, 1, type.toByte(), 0, 0, 0, 0, length.toByte())

    private fun body(message: ByteArray, length: Int): ByteArray {
        val out = ByteArray(length)
        var block = message
        var at = 0
        while (at < length) {
            block = MessageDigest.getInstance("SHA-256").digest(block)
            block.copyInto(out, at, 0, minOf(block.size, length - at))
            at += block.size
        }
        return out
    }
}
