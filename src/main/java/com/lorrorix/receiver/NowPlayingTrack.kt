package com.lorrorix.receiver

import android.os.SystemClock

/**
 * Describes the track that is currently playing. The head position is extrapolated in [positionNow]
 * from the [positionMs] anchor taken at [positionAtElapsedMs] while [playing].
 */
data class NowPlayingTrack(
    val title: String,
    val artist: String,
    val album: String,
    val sender: String,
    val source: String,
    val durationMs: Long,
    val positionMs: Long,
    val positionAtElapsedMs: Long,
    val playing: Boolean,
    /** Compared by reference in equals. */
    val artwork: ByteArray?,
    val canPrevious: Boolean,
    val canNext: Boolean,
    val canPlayPause: Boolean,
    val lyricsShown: Boolean = false,
    val lyricsSearching: Boolean = false,
    val lyrics: String = "",
    val lyricsDelayMs: Long = 0L,
    val liked: Boolean? = null
) {
    /** Current head position, extrapolated to "now" while playing and clamped to the known duration. */
    fun positionNow(): Long {
        // Extrapolate only while playing and with an anchor above 0; otherwise positionMs is
        // returned as stored.
        val p = if (playing && positionAtElapsedMs > 0) {
            // Example: 10000 anchored at elapsed 50000, read at elapsed 53000, gives 13000.
            positionMs + (SystemClock.elapsedRealtime() - positionAtElapsedMs)
        } else positionMs
        // With a known duration the result stays in [0, durationMs]; e.g. 13000 with duration
        // 12000 gives 12000. Without one it is only floored at 0.
        return if (durationMs > 0) p.coerceIn(0, durationMs).coerceAtLeast(0) else p.coerceAtLeast(0)
    }
}
