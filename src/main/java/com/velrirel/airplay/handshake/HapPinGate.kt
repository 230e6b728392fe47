package com.velrirel.airplay.handshake

import java.security.SecureRandom
import java.util.Locale

/**
 * Policy di sicurezza PIN pair-setup (HAP), separata dalla crittografia.
 *
 * Un solo PIN attivo alla volta, con un proprietario (IP del client) e piu'
 * round pair-setup aperti. Dopo maxAttempts fallimenti la pair-setup si blocca.
 *
 * Classe pura senza rete, Android o crittografia: testabile con clock e generator
 * iniettati.
 */
class HapPinGate(
    private val maxAttempts: Int = 10,
    /** TTL del PIN automatico: finestra durante la quale un client deve completare l'associazione. */
    private val autoTtlMs: Long = 60_000,
    /** TTL del PIN esplicito. */
    private val explicitTtlMs: Long = 120_000,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val pinGenerator: () -> String = {
        String.format(Locale.ROOT, "%04d", SecureRandom().nextInt(10_000))
    },
) {
    /** PIN attivo; null se nessun PIN e' armato. */
    var pin: String? = null
        private set
    /** Incrementa a ogni nuovo PIN generato. */
    var pinGeneration: Long = 0
        private set
    /** Fallimenti cumulativi, non azzerati da clear(). */
    var failedAttempts: Int = 0
        set(value) {
            // Negative assignments are stored as 0.
            field = value.coerceAtLeast(0)
        }
    /** IP proprietario del PIN: un M1 con proprietario diverso riceve BUSY finche' ci sono round vivi. */
    var pinOwnerIp: String? = null
        private set
    private var pinCreatedAt: Long = 0

    /** Round pair-setup del PIN corrente, al massimo MAX_ROUNDS. */
    private val rounds = mutableListOf<Round>()
    private var nextRoundId = 1L

    // Stays locked across clear() and new PINs until resetFailures().
    val isLocked: Boolean get() = failedAttempts >= maxAttempts

    // Strict >, so the PIN is still valid at exactly pinCreatedAt + pinTtlMs.
    val isPinExpired: Boolean get() = pin == null || clock() - pinCreatedAt > pinTtlMs

    /** TTL del PIN corrente; un arm esplicito lo porta almeno a explicitTtlMs. */
    var pinTtlMs: Long = explicitTtlMs
        private set

    fun deadlineAt(): Long = if (pin != null) pinCreatedAt + pinTtlMs else 0L

    enum class Arm { CREATED, REUSED, LOCKED }

    /** Prepara un PIN senza invalidare un PIN ancora valido. */
    fun arm(ownerIp: String?, auto: Boolean): Arm {
        if (isLocked) return Arm.LOCKED
        if (pin != null && !isPinExpired) {
            // Un arm esplicito estende il PIN corrente fino al TTL esplicito.
            if (!auto && pinTtlMs < explicitTtlMs) {
                pinTtlMs = explicitTtlMs
                pinCreatedAt = clock()
            }
            if (pinOwnerIp == null) pinOwnerIp = ownerIp
            return Arm.REUSED
        }

        pin = pinGenerator()
        pinGeneration += 1
        pinOwnerIp = ownerIp
        pinTtlMs = if (auto) autoTtlMs else explicitTtlMs
        pinCreatedAt = clock()
        // A new PIN discards every round of the previous one.
        rounds.clear()
        return Arm.CREATED
    }

    /** Risultato del tentativo di apertura di un'associazione HAP. */
    enum class Begin {
        /** Nessun round vivo: primo round del PIN corrente. */
        STARTED,
        /** Nuovo round mentre altri round sono ancora vivi. */
        RESTARTED,
        LOCKED,
        /** Nessun PIN valido in questo momento. */
        EXPIRED,
        /** Secondo proprietario bloccato da un round in volo ancora vivo. */
        BUSY,
    }

    /**
     * Apre un round per un M1; i round ancora vivi non vengono invalidati.
     */
    fun beginRound(ownerIp: String?): Begin {
        if (isLocked) return Begin.LOCKED
        if (pin == null) return Begin.EXPIRED
        // An expired PIN is cleared as a side effect, so later calls see pin == null.
        if (isPinExpired) {
            clear()
            return Begin.EXPIRED
        }

        val hadLiveRound = rounds.any { !it.completed }
        // BUSY needs both IPs known. A null owner or null caller never gets BUSY and joins the
        // live rounds.
        if (hadLiveRound && pinOwnerIp != null && ownerIp != null && pinOwnerIp != ownerIp) {
            // Il secondo proprietario non guida mai la sessione finche' un round
            // precedente resta aperto.
            return Begin.BUSY
        }
        // Ownership moves to the new IP only when no round is live. Otherwise the round inherits
        // the current owner.
        if (!hadLiveRound && ownerIp != null) pinOwnerIp = ownerIp

        val round = Round(
            id = nextRoundId++,
            pin = pin!!,
            ownerIp = pinOwnerIp ?: ownerIp,
            deadlineAt = deadlineAt(),
        )
        rounds.add(round)
        trimRounds()
        return if (hadLiveRound) Begin.RESTARTED else Begin.STARTED
    }

    /**
     * Assegna il PIN vivo a ownerIp. Un proprietario diverso non sostituisce il
     * precedente finche' ci sono round vivi.
     */
    fun claimPinOwner(ownerIp: String?): Boolean {
        if (isLocked || pin == null || isPinExpired) return false
        val owner = pinOwnerIp
        if (owner != null && ownerIp != null && owner != ownerIp) {
            // With no live rounds, ownership passes to the new IP.
            if (liveRounds().isNotEmpty()) return false
            pinOwnerIp = ownerIp
            return true
        }
        if (owner == null) pinOwnerIp = ownerIp
        return true
    }

    fun currentRound(): Round? = rounds.filter { !it.completed }.maxByOrNull { it.id }

    // Newest first. An expired PIN reports none, but the rounds stay until clear().
    fun liveRounds(): List<Round> =
        if (pin == null || isPinExpired) emptyList()
        else rounds.filter { !it.completed }.sortedByDescending { it.id }

    fun liveRounds(ownerIp: String?): List<Round> = liveRounds().filter { it.ownerIp == ownerIp }

    fun hasLiveRoundFromOther(ownerIp: String?): Boolean = liveRounds().any { it.ownerIp != ownerIp }

    fun round(roundId: Long): Round? = rounds.firstOrNull { it.id == roundId }

    /** Snapshot degli id dei round. */
    fun roundIds(): Set<Long> = rounds.map { it.id }.toSet()

    fun markM3Verified(roundId: Long) {
        round(roundId)?.m3Verified = true
    }

    enum class Step { OK, LOCKED, EXPIRED, NO_ROUND, OWNER_MISMATCH }

    /**
     * Verifica se uno step pair-setup di ownerIp puo' proseguire: serve un round
     * vivo dello stesso proprietario.
     */
    fun checkStep(ownerIp: String?): Step {
        if (isLocked) return Step.LOCKED
        if (pin == null) return Step.NO_ROUND
        if (isPinExpired) {
            clear()
            return Step.EXPIRED
        }
        val liveRounds = liveRounds()
        if (liveRounds.isEmpty()) return Step.NO_ROUND
        return if (liveRounds.any { it.ownerIp == ownerIp }) Step.OK
        else Step.OWNER_MISMATCH
    }

    /** Chiude il round; se e' il piu' recente azzera il PIN, altrimenti lo rimuove. */
    fun complete(roundId: Long) {
        val round = rounds.firstOrNull { it.id == roundId } ?: return
        round.completed = true
        // Only completing the newest round clears the PIN. Completing an older one just drops it,
        // so the PIN stays valid for the newer round.
        if (roundId == rounds.maxOf { it.id }) clear() else rounds.remove(round)
    }

    /**
     * Fallimento di ownerIp: se e' il proprietario del PIN (o non c'e' proprietario)
     * azzera tutto, altrimenti rimuove solo i suoi round.
     */
    fun failOwned(ownerIp: String?): Boolean {
        val ownerPin = pinOwnerIp
        // With an owner set, a null caller only removes rounds whose ownerIp is null.
        if (ownerPin == null || (ownerIp != null && ownerPin == ownerIp)) {
            clear()
            return true
        }
        rounds.removeAll { it.ownerIp == ownerIp }
        return false
    }

    /**
     * Azzera il PIN solo se ownerIp ne e' il proprietario o se non c'e' proprietario.
     */
    fun clearIfOwned(ownerIp: String?): Boolean {
        val ownerPin = pinOwnerIp
        // A null caller never clears a PIN that has an owner.
        if (ownerPin != null && (ownerIp == null || ownerPin != ownerIp)) return false
        clear()
        return true
    }

    fun clear() {
        pin = null
        pinOwnerIp = null
        pinTtlMs = explicitTtlMs
        pinCreatedAt = 0L
        rounds.clear()
    }

    /** +1 fallimento; ritorna il nuovo totale. */
    fun recordFailure(): Int = ++failedAttempts

    /** Azzera il contatore dei fallimenti. */
    fun resetFailures() {
        failedAttempts = 0
    }

    private fun trimRounds() {
        while (rounds.size > MAX_ROUNDS) {
            // Completed rounds go first, then the lowest id, even if it is still live.
            val oldest = rounds.firstOrNull { it.completed } ?: rounds.minByOrNull { it.id } ?: return
            rounds.remove(oldest)
        }
    }

    class Round(
        val id: Long,
        val pin: String,
        val ownerIp: String?,
        val deadlineAt: Long,
    ) {
        var completed: Boolean = false
            internal set
        var m3Verified: Boolean = false
            internal set
    }

    private companion object {
        // Limite dei round conservati; oltre si scartano prima i completati, poi i piu' vecchi.
        const val MAX_ROUNDS = 8
    }
}
