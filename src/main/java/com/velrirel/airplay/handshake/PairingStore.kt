package com.velrirel.airplay.handshake

import android.content.Context
import com.lorrorix.receiver.companion.CompanionCrypto

/** Senders paired with a PIN: each one's Ed25519 key (hex, the [Device.id]) and name. */
class PairingStore(context: Context) : PairingPolicy.Store {
    class Device(val id: String, val name: String)

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun devices(): List<Device> = prefs.all.entries
        .filter { it.key.startsWith(DEVICE) }
        .map { Device(it.key.removePrefix(DEVICE), it.value as? String ?: "") }
        .sortedBy { it.name }

    /** The stored keys, for pair-verify to find the one that signed. */
    fun keys(): List<ByteArray> = devices().mapNotNull { runCatching { CompanionCrypto.unhex(it.id) }.getOrNull() }

    override fun isTrusted(ltpk: ByteArray): Boolean = prefs.contains(DEVICE + CompanionCrypto.hex(ltpk))

    override fun remember(ltpk: ByteArray, name: String) {
        prefs.edit().putString(DEVICE + CompanionCrypto.hex(ltpk), name).commit()
    }

    override fun hasAnyPairing(): Boolean = prefs.all.keys.any { it.startsWith(DEVICE) }

    fun remove(id: String) {
        prefs.edit().remove(DEVICE + id).commit()
    }

    fun clearAll() {
        val edit = prefs.edit()
        prefs.all.keys.filter { it.startsWith(DEVICE) }.forEach { edit.remove(it) }
        edit.commit()
    }

    companion object {
        const val PREFS = "airplay_pairing"
        private const val DEVICE = "device_"
    }
}
