/*
 * Provides the cryptographic and encoding building blocks of a pairing protocol: TLV8 framing,
 * SHA-512 hashing and HKDF key derivation, ChaCha20-Poly1305 sealing, Ed25519 signatures, X25519
 * key agreement and an SRP-6a server. Every member is stateless except the shared SecureRandom,
 * the cached fallback cipher provider and each SrpServer instance. An SrpServer is built from a
 * PIN, its salt and publicKey go to the client, and verifyClientProof must succeed before
 * sessionKey() returns anything but null. The hex helpers convert keys and identifiers to and from
 * lowercase text.
 */
package com.lorrorix.receiver.companion

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.LinkedHashMap

/**
 * Pure crypto + TLV primitives for the Companion protocol. No I/O here.
 */
object CompanionCrypto {

    /**
     * Shared by the SRP salt and secret, X25519 key generation and randomHex.
     */
    val random = SecureRandom()

    // ── SRP-6a 3072-bit group, generator 5 ───────────────────────────────────
    private val N = BigInteger(
        "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74" +
        "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437" +
        "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
        "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05" +
        "98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB" +
        "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" +
        "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718" +
        "3995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33" +
        "A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7" +
        "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864" +
        "D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E2" +
        "08E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF", 16
    )
    private val G = BigInteger.valueOf(5)
    /**
     * Byte length of N once any sign byte is stripped; pad left-fills shorter values to this
     * length.
     */
    private val N_BYTES = intBytes(N).size

    // ── TLV8 (values longer than 255 bytes span several fragments) ───────────
    fun writeTlv(vararg entries: Pair<Int, ByteArray>): ByteArray {
        // Each value is cut into chunks of at most 255 bytes, each written with its own type and
        // length header, so a 300-byte value becomes a 255-byte and a 45-byte fragment of the same
        // type.
        val out = ByteArrayOutputStream()
        for ((t, v) in entries) {
            var off = 0
            // The do-while still emits one header for an empty value, giving the type followed by
            // length 0.
            do {
                val len = minOf(255, v.size - off)
                out.write(t); out.write(len)
                out.write(v, off, len)
                off += len
            } while (off < v.size)
        }
        return out.toByteArray()
    }

    /**
     * Fragments that share a type are joined in the order they appear, even when other types come
     * between them. The map keeps the order in which each type first appears.
     */
    fun readTlv(data: ByteArray): LinkedHashMap<Int, ByteArray> {
        val map = LinkedHashMap<Int, ByteArray>()
        var i = 0
        while (i + 2 <= data.size) {
            val t = data[i].toInt() and 0xFF
            val l = data[i + 1].toInt() and 0xFF
            // A final entry whose declared length runs past the end of the data is dropped, and
            // parsing stops there.
            if (i + 2 + l > data.size) break
            val v = data.copyOfRange(i + 2, i + 2 + l)
            val prev = map[t]
            map[t] = if (prev != null) prev + v else v   // concatenate fragments
            i += 2 + l
        }
        return map
    }

    // ── HKDF-SHA512 (extract+expand, 32-byte out) ────────────────────────────
    fun sha512(vararg parts: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-512")
        for (p in parts) md.update(p)
        return md.digest()
    }

    fun hmac512(key: ByteArray, data: ByteArray): ByteArray {
        val m = javax.crypto.Mac.getInstance("HmacSHA512")
        m.init(javax.crypto.spec.SecretKeySpec(key, "HmacSHA512"))
        return m.doFinal(data)
    }

    /**
     * Extract step: HMAC of the secret keyed by the salt, where an empty salt becomes 64 zero
     * bytes. Expand step: one HMAC block over info followed by counter byte 1, cut to 32 bytes.
     */
    fun hkdf(salt: String, info: String, secret: ByteArray): ByteArray {
        val prk = hmac512(salt.toByteArray().let { if (it.isEmpty()) ByteArray(64) else it }, secret)
        val infoB = info.toByteArray()
        return hmac512(prk, infoB + byteArrayOf(1)).copyOf(32)
    }

    // ── ChaCha20-Poly1305. Cipher name varies by runtime. ─────────────────────
    @Volatile private var bcProvider: org.bouncycastle.jce.provider.BouncyCastleProvider? = null

    /**
     * Tries the two standard transformation names in turn, then falls back to a BouncyCastle
     * provider that is created once and cached in bcProvider.
     */
    private fun chacha(): javax.crypto.Cipher = try {
        javax.crypto.Cipher.getInstance("ChaCha20/Poly1305/NoPadding")
    } catch (e: Exception) {
        try {
            javax.crypto.Cipher.getInstance("ChaCha20-Poly1305")
        } catch (e2: Exception) {
            // Fall back to an explicitly created BouncyCastle provider.
            val p = bcProvider ?: org.bouncycastle.jce.provider.BouncyCastleProvider()
                .also { bcProvider = it }
            javax.crypto.Cipher.getInstance("ChaCha20-Poly1305", p)
        }
    }

    /**
     * The counter fills the first eight bytes little-endian and the last four stay zero, so
     * counter 1 gives 01 followed by eleven zero bytes.
     */
    fun frameNonce(counter: Long): ByteArray {
        val n = ByteArray(12)
        for (i in 0 until 8) n[i] = (counter ushr (8 * i)).toByte()
        return n
    }

    /**
     * The ASCII label is right-aligned in 12 bytes with zero bytes before it. A label longer than
     * 12 bytes makes arraycopy throw.
     */
    fun labelNonce(label: String): ByteArray {
        val b = label.toByteArray(Charsets.US_ASCII)
        val n = ByteArray(12)
        System.arraycopy(b, 0, n, 12 - b.size, b.size)
        return n
    }

    /**
     * The result is the ciphertext with the 16-byte Poly1305 tag appended. aad is optional, and
     * open must be given the same aad.
     */
    fun seal(key: ByteArray, nonce: ByteArray, aad: ByteArray?, data: ByteArray): ByteArray {
        val c = chacha()
        c.init(javax.crypto.Cipher.ENCRYPT_MODE,
            javax.crypto.spec.SecretKeySpec(key, "ChaCha20"),
            javax.crypto.spec.IvParameterSpec(nonce))
        if (aad != null) c.updateAAD(aad)
        return c.doFinal(data)
    }

    /**
     * doFinal checks the tag and throws if key, nonce, aad or data do not match, so a failed check
     * never returns plaintext.
     */
    fun open(key: ByteArray, nonce: ByteArray, aad: ByteArray?, data: ByteArray): ByteArray {
        val c = chacha()
        c.init(javax.crypto.Cipher.DECRYPT_MODE,
            javax.crypto.spec.SecretKeySpec(key, "ChaCha20"),
            javax.crypto.spec.IvParameterSpec(nonce))
        if (aad != null) c.updateAAD(aad)
        return c.doFinal(data)
    }

    // ── Ed25519 (BouncyCastle lite API) ───────────────────────────────────────
    fun ed25519Public(seed: ByteArray): ByteArray =
        org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters(seed, 0)
            .generatePublicKey().encoded

    /**
     * The 32-byte seed serves as the private key, and the result is a 64-byte signature.
     */
    fun ed25519Sign(seed: ByteArray, message: ByteArray): ByteArray {
        val signer = org.bouncycastle.crypto.signers.Ed25519Signer()
        signer.init(true, org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters(seed, 0))
        signer.update(message, 0, message.size)
        return signer.generateSignature()
    }

    /**
     * Malformed keys and other exceptions produce false instead of propagating.
     */
    fun ed25519Verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean = try {
        val v = org.bouncycastle.crypto.signers.Ed25519Signer()
        v.init(false, org.bouncycastle.crypto.params.Ed25519PublicKeyParameters(publicKey, 0))
        v.update(message, 0, message.size); v.verifySignature(signature)
    } catch (e: Exception) { false }

    // ── X25519 (BouncyCastle lite API) ────────────────────────────────────────
    class X25519Pair(val privateKey: ByteArray, val publicKey: ByteArray) {
        /**
         * Returns the raw 32-byte X25519 result of this private key and the peer key, without any
         * hashing.
         */
        fun shared(peerPublic: ByteArray): ByteArray =
            org.bouncycastle.crypto.agreement.X25519Agreement().run {
                init(org.bouncycastle.crypto.params.X25519PrivateKeyParameters(privateKey, 0))
                val secret = ByteArray(32)
                calculateAgreement(
                    org.bouncycastle.crypto.params.X25519PublicKeyParameters(peerPublic, 0), secret, 0)
                secret
            }
    }

    fun x25519Generate(): X25519Pair {
        val kp = org.bouncycastle.crypto.params.X25519PrivateKeyParameters(random)
        return X25519Pair(kp.encoded, kp.generatePublicKey().encoded)
    }

    // ── SRP-6a server (SHA-512, user "Pair-Setup", multiplier H(N, pad(g))) ──
    class SrpServer(pin: String) {
        /**
         * A new random salt and secret b per instance mean each pairing attempt gets its own
         * values.
         */
        val salt = ByteArray(16).also { random.nextBytes(it) }
        private val b = BigInteger(1, ByteArray(32).also { random.nextBytes(it) })
        private val verifier: BigInteger
        val publicKey: ByteArray
        private var clientPublic: BigInteger? = null
        private var sessionKey: ByteArray? = null

        init {
            // x = H(salt, H("Pair-Setup:" + pin)), and the verifier is g^x mod N.
            val xIn = sha512("Pair-Setup:$pin".toByteArray())
            val x = BigInteger(1, sha512(salt, xIn))
            verifier = G.modPow(x, N)
            // The value named u here is the multiplier k = H(N, pad(g)) from the header, not the
            // scrambling parameter.
            val u = BigInteger(1, sha512(intBytes(N), pad(G)))
            // B = k·v + g^b mod N, sent to the client as publicKey.
            val B = u.multiply(verifier).add(G.modPow(b, N)).mod(N)
            publicKey = intBytes(B)
        }

        /** clientPublic A → server session    (or null if A % N == 0)            */
        private fun computeSession(aBytes: ByteArray): ByteArray? {
            val A = BigInteger(1, aBytes)
            // An A that is zero mod N would force the shared secret to a fixed value, so it is
            // refused.
            if (A.mod(N) == BigInteger.ZERO) return null
            // Scrambler u = H(pad(A), pad(B)), with both values left-padded to N's length.
            val u = BigInteger(1, sha512(pad(A), pad(BigInteger(1, publicKey))))
            // S = (A · v^u)^b mod N, and the session key K is SHA-512 of S with no padding.
            val S = A.multiply(verifier.modPow(u, N)).mod(N).modPow(b, N)
            return sha512(intBytes(S))
        }

        /** @return server proof M2 if the client proof M1 checks out, else null. */
        fun verifyClientProof(aBytes: ByteArray, clientProof: ByteArray): ByteArray? {
            val K = computeSession(aBytes) ?: return null
            val hN = BigInteger(1, sha512(intBytes(N)))
            val hGxorHn = hN.xor(BigInteger(1, sha512(intBytes(G)))).let { intBytes(it) }
            // M1 = H(H(N) xor H(g), H(user), salt, A, B, K), where g and N are hashed without
            // padding.
            val m1 = sha512(hGxorHn, sha512("Pair-Setup".toByteArray()), salt,
                intBytes(BigInteger(1, aBytes)), publicKey, K)
            // Constant-time comparison, and nothing is stored when the proofs differ.
            if (!MessageDigest.isEqual(m1, clientProof)) return null
            // State is recorded only after a proof succeeds, so sessionKey() stays null until
            // then.
            clientPublic = BigInteger(1, aBytes); sessionKey = K
            // M2 = H(A, M1, K) proves to the client that the server derived the same K.
            return sha512(intBytes(BigInteger(1, aBytes)), m1, K)   // M2
        }

        fun sessionKey() = sessionKey
    }

    // ── helpers ───────────────────────────────────────────────────────────────
    private fun intBytes(v: BigInteger): ByteArray {   // big-endian, no leading 0x00
        // toByteArray adds a leading zero byte when the top bit is set, so 255 gives [00, FF],
        // which becomes [FF]. Zero stays [00].
        var b = v.toByteArray()
        if (b.size > 1 && b[0].toInt() == 0) b = b.copyOfRange(1, b.size)
        return b
    }

    private fun pad(v: BigInteger): ByteArray {        // left-pad to len(N bytes)
        val h = intBytes(v)
        // Values already as long as N are returned unchanged.
        if (h.size >= N_BYTES) return h
        val out = ByteArray(N_BYTES)
        System.arraycopy(h, 0, out, N_BYTES - h.size, h.size)
        return out
    }

    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    /**
     * Surrounding whitespace is trimmed first, and the high nibble comes from the even-indexed
     * character, so "a1" gives 0xA1.
     */
    fun unhex(text: String): ByteArray {
        val s = text.trim()
        require(s.length % 2 == 0) { "odd hex length" }
        return ByteArray(s.length / 2) {
            (Character.digit(s[it * 2 + 1], 16) or (Character.digit(s[it * 2], 16) shl 4)).toByte()
        }
    }

    /**
     * Produces twice as many lowercase hex characters as random bytes requested.
     */
    fun randomHex(bytes: Int): String = hex(ByteArray(bytes).also { random.nextBytes(it) })

}
