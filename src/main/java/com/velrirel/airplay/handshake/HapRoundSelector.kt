package com.velrirel.airplay.handshake

import java.security.MessageDigest
import java.util.LinkedHashSet

/**
 * Try PIN rounds for the current HAP /pair-setup M3-M5 messages.
 *
 * This selector keeps ephemeral state for every active round and routes M5
 * by cryptographic differentiation.
 */

class HapRoundSelector {
    private val setups = mutableMapOf<Long, HapPairSetup>()
    private val usedM3 = linkedSetOf<String>()
    private val usedM5 = linkedSetOf<String>()

    fun put(roundId: Long, setup: HapPairSetup) {
        setups[roundId] = setup
    }

    fun remove(roundId: Long) {
        setups.remove(roundId)
    }

    fun retain(roundIds: Set<Long>) {
        // Replay digests survive this. Only clear() drops them.
        setups.keys.retainAll(roundIds)
    }

    fun clear() {
        setups.clear()
        usedM3.clear()
        usedM5.clear()
    }

    fun setup(roundId: Long): HapPairSetup? = setups[roundId]

    fun isReplayM3(candidates: List<HapPinGate.Round>, clientPublic: ByteArray, proof: ByteArray): Boolean {
        val digest = digestM3(clientPublic, proof)
        if (digest in usedM3) return true
        // This also catches a repeat whose digest was evicted. A verified round whose setup
        // already accepted this client key counts as a replay.
        return candidates.any { round ->
            round.m3Verified && setups[round.id]?.alreadyVerified(clientPublic) == true
        }
    }

    fun isReplayM5(encrypted: ByteArray): Boolean =
        digest(encrypted) in usedM5

    fun verifyM3(
        candidates: List<HapPinGate.Round>,
        clientPublic: ByteArray,
        proof: ByteArray,
    ): M3Match? {
        for (round in candidates) {
            if (round.m3Verified) continue
            val setup = setups[round.id] ?: continue
            val reply = setup.verifyProof(clientPublic, proof) ?: continue
            // Only a proof that verifies is recorded, so failed guesses never fill the replay set.
            markM3(clientPublic, proof)
            return M3Match(round, reply)
        }
        return null
    }

    fun finishM5(candidates: List<HapPinGate.Round>, encrypted: ByteArray): M5Match? {
        for (round in candidates) {
            // Only rounds that passed M3 may finish. The first setup that decrypts the message
            // claims it.
            if (!round.m3Verified) continue
            val setup = setups[round.id] ?: continue
            val finish = setup.tryFinish(encrypted) ?: continue
            markM5(encrypted)
            return M5Match(round, finish)
        }
        return null
    }

    data class M3Match(val round: HapPinGate.Round, val reply: ByteArray)

    data class M5Match(val round: HapPinGate.Round, val finish: HapPairSetup.Finish)

    private fun markM3(clientPublic: ByteArray, proof: ByteArray) {
        remember(usedM3, digestM3(clientPublic, proof))
    }

    private fun markM5(encrypted: ByteArray) {
        remember(usedM5, digest(encrypted))
    }

    /**
     * Keeps at most MAX_REPLAY_ENTRIES digests and evicts in insertion order, so the oldest go
     * first. Adding a digest that is already present does not refresh its position.
     */
    private fun remember(set: LinkedHashSet<String>, value: String) {
        set.add(value)
        while (set.size > MAX_REPLAY_ENTRIES) {
            val iterator = set.iterator()
            iterator.next()
            iterator.remove()
        }
    }

    private fun digestM3(clientPublic: ByteArray, proof: ByteArray): String =
        digest(clientPublic, proof)

    private fun digest(vararg parts: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        for (p in parts) md.update(p)
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private companion object {
        const val MAX_REPLAY_ENTRIES = 32
    }
}
