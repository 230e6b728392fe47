package com.velrirel.airplay.handshake

/**
 * Collects audio frames until a byte budget is reached.
 */
class AudioPreRoll(
    /** Number of bytes to collect before the buffer is considered filled. */
    private val targetBytes: Int,
) {
    private val frames = mutableListOf<ByteArray>()
    private var bytes = 0

    val bufferedBytes: Int get() = bytes
    val frameCount: Int get() = frames.size
    /**
     * Frames are kept whole, so bufferedBytes can overshoot targetBytes. A target of 0 or less
     * reports ready while empty.
     */
    val ready: Boolean get() = bytes >= targetBytes

    fun add(pcm: ByteArray) {
        if (pcm.isEmpty()) return
        // The caller's array is kept by reference, so it must not be reused after add.
        frames.add(pcm)
        bytes += pcm.size
    }

    fun drain(): List<ByteArray> {
        // Copy before clearing so the returned list survives the clear.
        val out = frames.toList()
        frames.clear()
        bytes = 0
        return out
    }

    fun reset() {
        frames.clear()
        bytes = 0
    }
}
