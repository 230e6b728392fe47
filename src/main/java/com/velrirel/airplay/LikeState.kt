package com.velrirel.airplay

/**
 * AirPlay-sender "like this track" state.
 *
 * Sender updates set the state and bump a token; a local optimistic toggle
 * is sent under that token — if a later sender update arrived meanwhile
 * (different token), the failed send must NOT clobber the new state.
 */
class LikeState {

    /** Sender-announced state (`null` = `none`). */
    @Volatile
    var liked: Boolean? = null
        private set

    private var senderSeq = 0L

    /** Apply a sender value; returns false when it cannot be parsed. */
    @Synchronized
    fun onSender(value: String): Boolean {
        // An unparseable value changes neither the state nor the token.
        val parsed = parse(value) ?: return false
        senderSeq++
        liked = parsed.value
        return true
    }

    /**
     * Track changed: the state is unknown again and any in-flight send's
     * token becomes stale.
     */
    @Synchronized
    fun onTrackChanged() {
        senderSeq++
        liked = null
    }

    /**
     * Optimistic flip, when a state is known. Returns the token to be
     * presented to [onSendFailed], or `null` when the state is unknown.
     */
    @Synchronized
    fun pressToggle(): Long? {
        val current = liked ?: return null
        liked = !current
        // The token is not bumped. Example: token 3 is returned, a sender update makes it 4, and
        // onSendFailed(3) is then ignored.
        return senderSeq
    }

    /** Roll back a failed toggle — but not if the state has meanwhile been updated. */
    @Synchronized
    fun onSendFailed(token: Long) {
        if (token != senderSeq) return // a newer update has taken precedence
        // Flips back the optimistic toggle. A matching token means no track change happened in
        // between, so liked is still known.
        liked = liked?.not()
    }

    /**
     * Wrapped so that `none` (Parsed(null)) can be told apart from an unparseable value (null).
     */
    data class Parsed(val value: Boolean?)

    companion object {
        /** Like-state parameter name and DACP command. */
        const val PARAMETER = "nearbo-like"
        const val DACP_COMMAND = "nearbo-like"

        /** Parses `yes|1|true`, `no|0|false` and `none|""`; anything else yields `null`. */
        fun parse(value: String): Parsed? = when (value.trim().lowercase()) {
            "yes", "1", "true" -> Parsed(true)
            "no", "0", "false" -> Parsed(false)
            "none", "" -> Parsed(null)
            else -> null
        }
    }
}
