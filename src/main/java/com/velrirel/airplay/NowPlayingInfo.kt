package com.velrirel.airplay

import android.os.SystemClock
import kotlin.ranges.coerceIn

/**
 * Current AirPlay-sender metadata + progress.
 */
data class NowPlayingInfo(
    val senderName: String,
    val title: String? = null,
    val artist: String? = null,
    val album: String? = null,
    val artwork: ByteArray? = null,
    val durationMs: Long = 0,
    val positionMs: Long = 0,
    val positionAtElapsedMs: Long = 0,
    /** false = Sender paused: the position does not advance. */
    val playing: Boolean = true,
    /** Sender "like this track" state: `null` = no state. */
    val liked: Boolean? = null,
) {
    /** True when any of title, artist, album or artwork is present. */
    val hasMetadata: Boolean
        get() = !title.isNullOrBlank() || !artist.isNullOrBlank() || !album.isNullOrBlank() ||
            (artwork?.isNotEmpty() == true)

    /**
     * Position now, advanced by the elapsed time since the last sample while
     * playing. Never negative and, when the duration is known, never past it.
     */
    fun positionNow(): Long {
        // positionAtElapsedMs of 0 means no sample time, so the position is not advanced.
        val base = if (playing && positionAtElapsedMs > 0)
            // Example: positionMs 10_000 sampled at 5_000, now 8_000 → 13_000 before clamping.
            positionMs + (SystemClock.elapsedRealtime() - positionAtElapsedMs) else positionMs
        // With an unknown duration the only bound is base itself. maxOf keeps the upper bound ≥ 0,
        // because coerceIn throws when max < min.
        val upper = if (durationMs > 0) durationMs else base
        return base.coerceIn(0, maxOf(upper, 0))
    }

    // `liked` is left out of equality; the artwork is compared by content.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NowPlayingInfo) return false
        // contentEquals treats two null artworks as equal.
        return senderName == other.senderName && title == other.title && artist == other.artist &&
            album == other.album && artwork.contentEquals(other.artwork) && durationMs == other.durationMs &&
            positionMs == other.positionMs && positionAtElapsedMs == other.positionAtElapsedMs &&
            playing == other.playing
    }

    /**
     * Must stay in step with equals: liked is excluded and artwork hashes by content.
     */
    override fun hashCode(): Int {
        var result = senderName.hashCode()
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (artist?.hashCode() ?: 0)
        result = 31 * result + (album?.hashCode() ?: 0)
        result = 31 * result + (artwork?.contentHashCode() ?: 0)
        result = 31 * result + durationMs.hashCode()
        result = 31 * result + positionMs.hashCode()
        result = 31 * result + positionAtElapsedMs.hashCode()
        result = 31 * result + playing.hashCode()
        return result
    }
}
