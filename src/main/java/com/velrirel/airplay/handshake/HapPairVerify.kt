package com.velrirel.airplay.handshake

import com.lorrorix.receiver.companion.CompanionCrypto

/**
 * HomeKit "Pair Verify" responder: an X25519 exchange in which each side signs both public keys
 * with its long-term Ed25519 key. The X25519 secret keys the encrypted control channel.
 */
internal class HapPairVerify(private val keys: PairingKeys, private val accessoryId: ByteArray) {
    private val ephemeral = CompanionCrypto.x25519Generate()
    private var clientPublic: ByteArray? = null
    private var shared: ByteArray? = null

    /** The sender's key that signed M3 (null when none of the candidates did) and the shared secret. */
    class Verified(val ltpk: ByteArray?, val sharedSecret: ByteArray)

    /** M1 (the sender's X25519 key) -> M2: our key and our signature, encrypted. */
    fun start(clientKey: ByteArray): ByteArray {
        val s = ephemeral.shared(clientKey)
        clientPublic = clientKey; shared = s
        val proof = HapTlv.encode(linkedMapOf(1 to accessoryId, 10 to keys.sign(ephemeral.publicKey + accessoryId + clientKey)))
        return HapTlv.encode(linkedMapOf(
            6 to byteArrayOf(2),
            3 to ephemeral.publicKey,
            5 to chaChaSeal(true, sessionKey(s), hapNonce("PV-Msg02"), proof),
        ))
    }

    /** M3: opens the sender's identifier and signature; null when it does not decrypt. */
    fun finish(encrypted: ByteArray, candidates: List<ByteArray>): Verified? {
        val s = shared ?: return null
        val client = clientPublic ?: return null
        val inner = runCatching { HapTlv.decode(chaChaSeal(false, sessionKey(s), hapNonce("PV-Msg03"), encrypted)) }
            .getOrNull() ?: return null
        val id = inner[1] ?: return null
        val signature = inner[10] ?: return null
        val signed = client + id + ephemeral.publicKey
        return Verified(candidates.firstOrNull { ed25519Verify(it, signed, signature) }, s)
    }

    private fun sessionKey(s: ByteArray) = CompanionCrypto.hkdf("Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info", s)
}
