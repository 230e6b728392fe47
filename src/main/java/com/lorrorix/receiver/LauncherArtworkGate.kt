package com.lorrorix.receiver

/**
 * Generation counter guarding artwork results: a result is accepted only while
 * the gate is open, its generation is still the current one and its token
 * matches the current token.
 */
internal class LauncherArtworkGate {
    private var closed = false
    private var generation = 0

    /**
     * Every member is synchronized, so the generation and closed flag are read and changed
     * consistently across threads.
     */
    @Synchronized
    fun current(): Int = generation

    @Synchronized
    fun invalidate(): Int {
        // Once closed, the generation stops advancing, and accepts stays false for good.
        if (!closed) generation++
        return generation
    }

    @Synchronized
    fun close() {
        closed = true
        // Bumping the generation also fails results bound just before closing, even on the
        // generation check alone.
        generation++
    }

    @Synchronized
    fun accepts(boundGeneration: Int, token: String, currentToken: String?) =
        !closed && boundGeneration == generation && token == currentToken
}
