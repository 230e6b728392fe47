package com.lorrorix.receiver.companion

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Persists the accessory's stable identity and the clients it has paired
 * with.
 */
class CompanionPairingStore(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Our stable Ed25519 seed; regenerated when the stored one is missing or unreadable. */
    val accessorySeed: ByteArray
        get() {
            val hex = prefs.getString(KEY_SEED, null)
            if (hex != null && hex.length == 64) {
                return runCatching { CompanionCrypto.unhex(hex) }.getOrNull() ?: newSeed()
            }
            return newSeed()
        }

    private fun newSeed(): ByteArray =
        ByteArray(32).also { seed ->
            CompanionCrypto.random.nextBytes(seed)
            // commit(), not apply(): the seed is written synchronously.
            prefs.edit().putString(KEY_SEED, CompanionCrypto.hex(seed)).commit()
        }

    val accessoryPublic: ByteArray by lazy { CompanionCrypto.ed25519Public(accessorySeed) }

    /** MAC-like public identifier, generated once. */
    val publicId: String
        get() {
            prefs.getString(KEY_PUBLIC_ID, null)?.takeUnless { it.isBlank() }?.let { return it }
            val bytes = IntArray(6) { CompanionCrypto.random.nextInt(256) }
            // First octet 0x02: locally administered, unicast.
            bytes[0] = 2
            val mac = bytes.joinToString(":") { "".format(it) }
            prefs.edit().putString(KEY_PUBLIC_ID, mac).commit()
            return mac
        }

    /** Machine UUID, generated once. */
    val machineId: String
        get() {
            prefs.getString(KEY_MACHINE_ID, null)?.takeUnless { it.isBlank() }?.let { return it }
            return UUID.randomUUID().toString().uppercase()
                .also { prefs.edit().putString(KEY_MACHINE_ID, it).commit() }
        }

    /** Pairing `Id` (a UUID, distinct from [publicId]). */
    val accessoryId: ByteArray
        get() {
            prefs.getString(KEY_ID, null)?.takeUnless { it.isBlank() }
                ?.let { return it.toByteArray(Charsets.UTF_8) }
            return UUID.randomUUID().toString().uppercase()
                .also { prefs.edit().putString(KEY_ID, it).commit() }
                .toByteArray(Charsets.UTF_8)
        }

    // client id (hex) -> LTPK (32 bytes)
    fun clients(): Map<String, ByteArray> {
        val raw = prefs.getString(KEY_CLIENTS, null) ?: return emptyMap()
        val map = mutableMapOf<String, ByteArray>()
        // Malformed entries (missing separator, truncated/odd hex, wrong key
        // length) are skipped rather than crashing.
        for (line in raw.split('\n')) {
            val parts = line.split('|')
            if (parts.size != 2) continue
            val id = runCatching { CompanionCrypto.unhex(parts[0]) }.getOrNull() ?: continue
            val ltpk = runCatching { CompanionCrypto.unhex(parts[1]) }.getOrNull() ?: continue
            // Skip empty ids and keys that aren't 32 bytes long.
            if (id.isEmpty() || ltpk.size != 32) continue
            map[parts[0]] = ltpk
        }
        return map
    }

    fun ltpk(clientId: ByteArray): ByteArray? = clients()[CompanionCrypto.hex(clientId)]

    fun addClient(clientId: ByteArray, ltpk: ByteArray) {
        val map = clients().toMutableMap()
        map[CompanionCrypto.hex(clientId)] = ltpk
        prefs.edit()
            .putString(KEY_CLIENTS, map.entries.joinToString("\n") {
                "${it.key}|${CompanionCrypto.hex(it.value)}"
            })
            .commit()
    }

    fun removeClient(clientId: ByteArray): Boolean {
        val map = clients().toMutableMap()
        val removed = map.remove(CompanionCrypto.hex(clientId)) != null
        if (removed) {
            prefs.edit()
                .putString(KEY_CLIENTS, map.entries.joinToString("\n") {
                    "${it.key}|${CompanionCrypto.hex(it.value)}"
                })
                .commit()
        }
        return removed
    }

    // -------------------------------------------------- PIN brute-force guard

    /** Remaining lockout in ms (0 when not locked). */
    fun lockedRemainingMs(now: Long = System.currentTimeMillis()): Long {
        val until = prefs.getLong(KEY_LOCKED_UNTIL, 0)
        return (until - now).coerceAtLeast(0)
    }

    /**
     * Record a failed pairing attempt. After [MAX_FAILURES] inside
     * [FAILURE_WINDOW_MS], pairing entry is locked for [LOCK_MS].
     * Returns true if this failure triggered the lockout.
     */
    fun noteFailure(now: Long = System.currentTimeMillis()): Boolean {
        val last = prefs.getLong(KEY_LAST_FAIL, 0)
        val expired = last > 0 && (now - last) > FAILURE_WINDOW_MS
        val failures = (if (expired) 0 else prefs.getInt(KEY_FAILURES, 0)) + 1
        val editor = prefs.edit()
            .putInt(KEY_FAILURES, failures)
            .putLong(KEY_LAST_FAIL, now)
        val locked = failures >= MAX_FAILURES
        if (locked) {
            editor.putLong(KEY_LOCKED_UNTIL, now + LOCK_MS)
                .putInt(KEY_FAILURES, 0)
                .putLong(KEY_LAST_FAIL, 0)
        }
        editor.commit()
        return locked
    }

    /** Reset the failure counter after a successful pairing confirmation. */
    fun noteSuccess() {
        prefs.edit()
            .putInt(KEY_FAILURES, 0)
            .putLong(KEY_LAST_FAIL, 0)
            .putLong(KEY_LOCKED_UNTIL, 0)
            .apply()
    }

    companion object {
        private const val PREFS = "companion_prefs"
        private const val KEY_SEED = "accessory_ed25519_seed"
        private const val KEY_PUBLIC_ID = "accessory_public_id"
        private const val KEY_MACHINE_ID = "accessory_machine_id"
        private const val KEY_ID = "accessory_pairing_id"
        private const val KEY_CLIENTS = "paired_clients"

        private const val KEY_FAILURES = "pin_failures"
        private const val KEY_LAST_FAIL = "pin_last_failure"
        private const val KEY_LOCKED_UNTIL = "pin_locked_until"
        /** Failures inside this window count toward the lockout. */
        private const val FAILURE_WINDOW_MS = 10L * 60_000L
        private const val MAX_FAILURES = 5
        /** How long pairing entry stays locked out once triggered. */
        private const val LOCK_MS = 60L * 1000L

        fun randomPin(): String = (1000 + CompanionCrypto.random.nextInt(9000)).toString()
    }
}
