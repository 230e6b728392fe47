package com.velrirel.airplay

/**
 * Single source of truth for the play/pause control's optimistic state and request coalescing. Thread-safe
 * ([Synchronized]); holds no UI or HTTP types.
 *
 * Invariants:
 * - Every dispatched request carries a unique, monotonic id; a result is ignored unless it is the current
 *   in-flight request, so a late result can never overwrite newer state.
 * - `desired` is the button icon; `confirmed` is the fallback. They stay apart so a failing request can
 *   never erase a not-yet-attempted press.
 * - Presses during an in-flight request coalesce to the last press and dispatch it once the result lands.
 * - A sender push landing while a request is in flight updates `confirmed` and supersedes that request's
 *   result.
 */
class PlayPauseController {
    /** What the control should do now: nothing further ([requestId] 0) or dispatch [requestId]; show [displayPlaying]. */
    data class Plan(val requestId: Long, val displayPlaying: Boolean)

    /** Start-of-stream truth: discard all pending/in-flight optimism and adopt the real playback state. */
    @Synchronized
    fun reset(playing: Boolean): Plan {
        // Advance the id counter so later requests never reuse an id from before the reset.
        nextId += 1
        /**
         * Clearing the in-flight id makes any outstanding result fail the id check in onResult and
         * be ignored.
         */
        inFlightId = 0L
        inFlightTarget = playing
        inFlightPressSeq = 0L
        inFlightSenderSeq = senderSeq
        confirmed = playing
        desired = playing
        pressSeq = 0L
        return Plan(0L, desired)
    }

    /** The control was pressed. [active] is whether the control is currently live. */
    @Synchronized
    fun onPress(active: Boolean): Plan {
        if (!active) return Plan(0L, desired)
        desired = !desired
        pressSeq += 1L
        // Coalesce: while a request is in flight the optimistic flip above _is_ the next request; the user's
        // LAST press (not the snapshot just dispatched) becomes the target once the in-flight result lands.
        return if (inFlightId == 0L) dispatch() else Plan(0L, desired)
    }

    /**
     * A request resolved. [ok] is whether it succeeded; [active] is whether the control is still live. When
     * it is not, the display falls back to the confirmed state.
     */
    @Synchronized
    fun onResult(requestId: Long, ok: Boolean, active: Boolean): Plan {
        // Id 0 means "nothing to dispatch", so it never matches a real request; ids from older
        // requests are dropped too.
        if (requestId == 0L || requestId != inFlightId) return Plan(0L, desired)
        inFlightId = 0L
        if (!active) {
            desired = confirmed
            return Plan(0L, desired)
        }
        // A sender push during this request's flight already set `confirmed`; it supersedes the result.
        val pushDuringFlight = senderSeq != inFlightSenderSeq
        if (ok && !pushDuringFlight) confirmed = inFlightTarget
        // A failure with no later press or push rolls the display back.
        if (!ok && !pushDuringFlight && pressSeq == inFlightPressSeq) {
            desired = confirmed
            return Plan(0L, desired)
        }
        // The display still differs from the confirmed state: chase it with a follow-up request.
        if (desired != confirmed) return dispatch()
        desired = confirmed
        return Plan(0L, desired)
    }

    /**
     * Sender playback push. Truth always tracks the sender; optimism is only revoked while nothing is in
     * flight, so a pending press's target is kept.
     *
     * @param active whether the control is live; when it is not, the state resets to playing.
     */
    @Synchronized
    fun onSenderState(playing: Boolean, active: Boolean): Plan {
        // An inactive control drops all pending state without counting this push.
        if (!active) return reset(true)
        senderSeq += 1L
        confirmed = playing
        // With a request in flight, desired keeps the user's pending target; onResult reconciles
        // it.
        if (inFlightId == 0L) desired = playing
        return Plan(0L, desired)
    }

    /** True while a play/pause request is dispatched and its result has not landed yet. */
    @Synchronized
    fun hasInFlight(): Boolean = inFlightId != 0L

    /**
     * Not synchronized itself; only called from the synchronized onPress and onResult.
     */
    private fun dispatch(): Plan {
        nextId += 1L
        inFlightId = nextId
        inFlightTarget = desired
        inFlightPressSeq = pressSeq
        inFlightSenderSeq = senderSeq
        return Plan(inFlightId, desired)
    }

    private var nextId = 0L
    private var inFlightId = 0L
    private var inFlightTarget = false
    private var inFlightPressSeq = 0L
    private var inFlightSenderSeq = 0L
    /**
     * Both start as playing, the same state reset(true) restores.
     */
    private var desired = true
    private var confirmed = true
    private var pressSeq = 0L
    private var senderSeq = 0L
}
