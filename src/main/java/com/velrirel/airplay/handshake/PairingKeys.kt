package com.velrirel.airplay.handshake

import android.content.Context
import com.lorrorix.receiver.companion.CompanionCrypto

/**
 * The receiver's long-term Ed25519 identity (LTPK), kept across restarts so that paired senders
 * recognise it; the seed lives beside the paired devices in [PairingStore]'s preferences.
 */
class PairingKeys(context: Context) {
    private val seed: ByteArray = context.applicationContext
        .getSharedPreferences(PairingStore.PREFS, Context.MODE_PRIVATE).let { prefs ->
            prefs.getString(KEY_SEED, null)?.let { runCatching { CompanionCrypto.unhex(it) }.getOrNull() }
                ?.takeIf { it.size == 32 }
                ?: ByteArray(32).also {
                    CompanionCrypto.random.nextBytes(it)
                    prefs.edit().putString(KEY_SEED, CompanionCrypto.hex(it)).commit()
                }
        }

    val edPublic: ByteArray = CompanionCrypto.ed25519Public(seed)

    /** `deviceid` of the TXT records and /info, and the pairing identifier: MAC-like, from the key. */
    val deviceId: String = edPublic.take(6).joinToString(":") { "%02X".format(it.toInt() and 0xFF) }

    fun sign(message: ByteArray): ByteArray = CompanionCrypto.ed25519Sign(seed, message)

    private companion object {
        const val KEY_SEED = "ed25519_seed"
    }
}
