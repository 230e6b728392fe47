/*
 * Decides, by mode, whether a peer's long-term public key may pair-verify and stream. NEVER admits
 * every peer. Otherwise a key passes if the mode is FIRST_ONLY and the store trusts it, or if it
 * equals the key last recorded by onPinComplete within RECENT_PIN_TTL_MS. onSessionEnd drops that
 * key only in ALWAYS mode. All methods share recentLtpk and recentAt under the object's lock.
 */
package com.velrirel.airplay.handshake

class PairingPolicy(
    val mode: PairingMode,
    private val store: Store,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    interface Store {
        fun isTrusted(ltpk: ByteArray): Boolean
        fun remember(ltpk: ByteArray, name: String)
        fun hasAnyPairing(): Boolean
    }

    private var recentLtpk: ByteArray? = null
    private var recentAt: Long = 0L

    val pairingEnabled: Boolean get() = mode != PairingMode.NEVER
    val pinRequired: Boolean get() = mode == PairingMode.ALWAYS || mode == PairingMode.FIRST_ONLY
    val transientPairingAllowed: Boolean get() = mode == PairingMode.NEVER

    @Synchronized
    fun allowPairVerify(ltpk: ByteArray?): Boolean {
        if (mode == PairingMode.NEVER) return true
        if (ltpk == null) return false
        if (mode == PairingMode.FIRST_ONLY && store.isTrusted(ltpk)) return true
        // With recentAt at 1,000, a check at 181,000 passes (difference 180,000), but a check at
        // 181,001 fails.
        return recentLtpk?.contentEquals(ltpk) == true &&
            clock() - recentAt <= RECENT_PIN_TTL_MS
    }

    @Synchronized
    fun onPinComplete(ltpk: ByteArray, name: String) {
        // A key that is not exactly 32 bytes is neither stored nor recorded.
        if (ltpk.size != 32) return
        if (mode != PairingMode.NEVER) store.remember(ltpk, name)
        // The key is copied so that later writes to the caller's array cannot change the recorded
        // key.
        recentLtpk = ltpk.copyOf()
        recentAt = clock()
    }

    @Synchronized
    fun isStreamAuthorized(verifiedLtpk: ByteArray?): Boolean {
        if (mode == PairingMode.NEVER) return true
        if (verifiedLtpk == null) return false
        if (mode == PairingMode.FIRST_ONLY && store.isTrusted(verifiedLtpk)) return true
        return recentLtpk?.contentEquals(verifiedLtpk) == true &&
            clock() - recentAt <= RECENT_PIN_TTL_MS
    }

    @Synchronized
    fun onSessionEnd() {
        if (mode == PairingMode.ALWAYS) {
            recentLtpk = null
            recentAt = 0L
        }
    }

    @Synchronized
    fun clearRecent() {
        recentLtpk = null
        recentAt = 0L
    }

    companion object {
        // How long a key that just completed PIN pairing stays accepted without a stored trust entry.
        const val RECENT_PIN_TTL_MS = 180_000L
    }
}
