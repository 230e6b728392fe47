package com.velrirel.airplay.handshake

import com.lorrorix.receiver.companion.CompanionCrypto
import java.math.BigInteger

// The HAP handshake's primitives. The companion protocol already carries them (CompanionCrypto),
// so these only adapt its forms to the ones HapPairSetup and HapPairVerify call.

internal fun sha512(vararg parts: ByteArray): ByteArray = CompanionCrypto.sha512(*parts)

/** Unsigned big-endian bytes, without the sign byte that [BigInteger.toByteArray] may add. */
internal fun toMinimalBytes(v: BigInteger): ByteArray {
    val b = v.toByteArray()
    return if (b.size > 1 && b[0].toInt() == 0) b.copyOfRange(1, b.size) else b
}

/** [toMinimalBytes] left-padded with zeros to [len] bytes. */
internal fun padTo(v: BigInteger, len: Int): ByteArray {
    val b = toMinimalBytes(v)
    return if (b.size >= len) b else ByteArray(len - b.size) + b
}

/** HKDF-SHA-512; the labels are ASCII and every caller wants at most one 32-byte key. */
internal fun hkdfSha512(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray =
    CompanionCrypto.hkdf(String(salt, Charsets.US_ASCII), String(info, Charsets.US_ASCII), ikm).copyOf(length)

/** ChaCha20-Poly1305 without AAD; opening throws when the tag does not verify. */
internal fun chaChaSeal(encrypt: Boolean, key: ByteArray, nonce: ByteArray, data: ByteArray): ByteArray =
    if (encrypt) CompanionCrypto.seal(key, nonce, null, data) else CompanionCrypto.open(key, nonce, null, data)

/** 12-byte nonce: zeros, then the label ("PS-Msg05"). */
internal fun hapNonce(label: String): ByteArray = CompanionCrypto.labelNonce(label)

internal fun ed25519Verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean =
    CompanionCrypto.ed25519Verify(publicKey, message, signature)
