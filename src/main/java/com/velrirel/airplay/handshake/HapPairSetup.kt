package com.velrirel.airplay.handshake

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * HomeKit "Pair Setup" (M1..M6) responder with a transient PIN: SRP-6a (3072-bit
 * group, SHA-512) to derive a shared secret, then two ChaCha20-Poly1305 /
 * HKDF-SHA-512 exchanges to authenticate each side's long-term Ed25519 key.
 */
class HapPairSetup(
    private val pin: String,
    private val accessoryId: ByteArray,
    private val keys: PairingKeys,
    fixedServerPrivate: BigInteger? = null,
    fixedSalt: ByteArray? = null,
) {
    private val random = SecureRandom()

    /** 16-byte salt `s` (first byte non-zero), a random value `b`, the password verifier `v` = g^x,
     * and `B` = k·v + g^b where k = H(N, pad(g)). */
    private val salt: ByteArray = fixedSalt?.copyOf() ?: ByteArray(16).also { random.nextBytes(it); if (it[0].toInt() == 0) it[0] = 1 }
    private val serverPrivate: BigInteger = fixedServerPrivate ?: BigInteger(384, random)
    /**
     * x = H(s, H("Pair-Setup:" + pin)).
     */
    private val x: BigInteger = BigInteger(1, sha512(salt, sha512("$HAP_USERNAME:$pin".toByteArray())))
    private val verifier: BigInteger = G.modPow(x, N)
    /**
     * N enters minimal but g padded to 384 bytes, so g = 5 hashes as 383 zero bytes followed by
     * 0x05.
     */
    private val k: BigInteger = BigInteger(1, sha512(toMinimalBytes(N), padTo(G, N_BYTES)))
    private val serverPublic: BigInteger = (k * verifier + G.modPow(serverPrivate, N)) % N
    private val serverPublicBytes: ByteArray = toMinimalBytes(serverPublic)

    private var sessionKey: ByteArray? = null
    private var verifiedClientPublic: ByteArray? = null
    private var completed = false

    /** M1 -> M2: server public key `B`, salt, and a `Sequence` (state 2). */
    fun start(): ByteArray {
        // Clears only per-attempt state. Salt, b and B are fixed for this instance, so every M2
        // repeats the same values, and verifiedClientPublic survives the reset.
        sessionKey = null
        completed = false
        return HapTlv.encode(
            linkedMapOf(
                6 to byteArrayOf(2), // state
                3 to serverPublicBytes, // public key
                2 to salt, // salt
            ),
        )
    }

    /** The SRP session key K after the client proof verifies, otherwise null. */
    fun sessionKey(): ByteArray? = sessionKey?.copyOf()

    /** M3 -> M4: verify the client's SRP proof `A`/`M1`; on success return the M4 reply
     * (server proof) and expose [sessionKey]. On failure the session key is cleared and null is returned. */
    fun verifyProof(
        clientPublicBytes: ByteArray,
        clientProof: ByteArray,
    ): ByteArray? {
        if (clientPublicBytes.isEmpty()) {
            sessionKey = null
            return null
        }
        val clientPublic = BigInteger(1, clientPublicBytes)
        // A value of A that is a multiple of N would make the shared secret 0 whatever the PIN, so
        // the key would be known without the password. Such input is rejected like any failed
        // proof.
        if (clientPublic.mod(N) == BigInteger.ZERO) {
            sessionKey = null
            return null
        }

        // u hashes A and B padded to 384 bytes, while M1 below uses their minimal encodings. A
        // value with leading zero bytes differs between the two forms, so the two encodings must
        // not be swapped.
        val u = BigInteger(1, sha512(padTo(clientPublic, N_BYTES), padTo(serverPublic, N_BYTES)))
        // S = (A·v^u)^b mod N.
        val clientSecret = (clientPublic * verifier.modPow(u, N)).modPow(serverPrivate, N)
        val key = sha512(toMinimalBytes(clientSecret))

        // M1 = H(H(N) xor H(g), H("Pair-Setup"), s, A, B, K)
        val hNxorG = hashModulusXorGenerator()
        val expected =
            sha512(
                hNxorG,
                sha512(HAP_USERNAME.toByteArray()),
                salt,
                toMinimalBytes(clientPublic),
                serverPublicBytes,
                key,
            )
        // Constant-time comparison, so the time taken does not reveal how many leading bytes of
        // the proof matched.
        if (!MessageDigest.isEqual(expected, clientProof)) {
            sessionKey = null
            return null
        }
        sessionKey = key
        // Kept so that alreadyVerified can recognise a repeated M3 carrying the same A.
        verifiedClientPublic = clientPublicBytes.copyOf()

        // Server proof = H(A, M1, K)
        val serverProof = sha512(toMinimalBytes(clientPublic), clientProof, key)
        return HapTlv.encode(
            linkedMapOf(
                6 to byteArrayOf(4), // state
                4 to serverProof, // proof
            ),
        )
    }

    fun alreadyVerified(clientPublicBytes: ByteArray): Boolean =
        completed || verifiedClientPublic?.contentEquals(clientPublicBytes) == true

    /**
     * M5 -> M6: decrypt the client's identity, verify it against the SRP session key,
     * and return [Finish] (the M6 reply + the client's Ed25519 public key to pin).
     * Returns null if the `PS-Msg05` exchange does not authenticate.
     */
    fun finish(encryptedData: ByteArray): Finish? {
        val sessionKey = this.sessionKey ?: return null
        if (completed) return null
        return try {
            // Success only after a non-null result. The finally block clears the key whether this
            // returns null or throws, so finish gets one attempt per verified proof.
            finishLocked(sessionKey, encryptedData)?.also { completed = true }
        } finally {
            this.sessionKey = null
        }
    }

    /**
     * Like [finish], but a failed attempt leaves the session key in place, so another
     * attempt can still use the same SRP session.
     */
    fun tryFinish(encryptedData: ByteArray): Finish? {
        val sessionKey = this.sessionKey ?: return null
        if (completed) return null
        // Exceptions from finishLocked become null here, whereas finish lets them propagate. The
        // key is cleared only on success, so a bad M5 can be retried.
        val finish = runCatching { finishLocked(sessionKey, encryptedData) }.getOrNull() ?: return null
        completed = true
        this.sessionKey = null
        return finish
    }

    private fun finishLocked(
        sessionKey: ByteArray,
        encryptedData: ByteArray,
    ): Finish? {
        val encKey =
            hkdfSha512(
                sessionKey,
                "Pair-Setup-Encrypt-Salt".toByteArray(Charsets.US_ASCII),
                "Pair-Setup-Encrypt-Info".toByteArray(Charsets.US_ASCII),
                32,
            )
        // M5: ChaCha20-Poly1305, nonce "PS-Msg05" -> {identifier, publicKey, signature}.
        val inner =
            runCatching {
                // Any exception from opening the M5 payload ends the attempt with null.
                chaChaSeal(false, encKey, hapNonce("PS-Msg05"), encryptedData)
            }.getOrNull() ?: return null
        val tlv = runCatching { HapTlv.decode(inner) }.getOrNull() ?: return null
        val iosId = tlv[1] ?: return null // identifier
        val clientLtpk = tlv[3] ?: return null // public key
        val clientSig = tlv[10] ?: return null // signature
        // Ed25519 public keys are 32 bytes and signatures 64 bytes.
        if (clientLtpk.size != 32 || clientSig.size != 64) return null

        // Verify iOSDeviceX = HKDF(...)(salt=controller-sign-salt, info=controller-sign-info),
        // signed as iOSDeviceX || identifier || LTPK.
        val iosDeviceX =
            hkdfSha512(
                sessionKey,
                "Pair-Setup-Controller-Sign-Salt".toByteArray(Charsets.US_ASCII),
                "Pair-Setup-Controller-Sign-Info".toByteArray(Charsets.US_ASCII),
                32,
            )
        // The signature is checked against the key carried in the same message. The binding comes
        // from iosDeviceX, which only a holder of K can derive.
        if (!ed25519Verify(clientLtpk, iosDeviceX + iosId + clientLtpk, clientSig)) return null

        // Our response: sign AccessoryX || accessoryId || accessoryLTPK.
        val accxSalt =
            hkdfSha512(
                sessionKey,
                "Pair-Setup-Accessory-Sign-Salt".toByteArray(Charsets.US_ASCII),
                "Pair-Setup-Accessory-Sign-Info".toByteArray(Charsets.US_ASCII),
                32,
            )
        val accPayload = accxSalt + accessoryId + keys.edPublic
        val accSig = keys.sign(accPayload)
        val resp =
            HapTlv.encode(
                linkedMapOf(
                    1 to accessoryId, // identifier
                    3 to keys.edPublic, // public key
                    10 to accSig, // signature
                ),
            )
        // M6: { seqNo: 6, encryptedData: ChaCha20-Poly1305("PS-Msg06", resp) }.
        val encrypted = chaChaSeal(true, encKey, hapNonce("PS-Msg06"), resp)
        return Finish(
            reply =
                HapTlv.encode(
                    linkedMapOf(
                        6 to byteArrayOf(6), // state
                        5 to encrypted, // encrypted data
                    ),
                ),
            clientLtpk = clientLtpk,
        )
    }

    data class Finish(
        val reply: ByteArray,
        val clientLtpk: ByteArray,
    )

    // SRP-6a constants: 3072-bit group, generator 5.
    companion object {
        private const val HAP_USERNAME = "Pair-Setup"
        private const val N_BYTES = 384
        private val N =
            BigInteger(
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
                    "08E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF",
                16,
            )
        private val G = BigInteger.valueOf(5)
    }

    private fun hashModulusXorGenerator(): ByteArray {
        val n = sha512(toMinimalBytes(N))
        val g = sha512(toMinimalBytes(G))
        // Both inputs are 64-byte SHA-512 digests, so the XOR is byte by byte over 64 bytes.
        return ByteArray(n.size) { (n[it].toInt() xor g[it].toInt()).toByte() }
    }
}
