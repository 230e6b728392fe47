package com.velrirel.airplay

import android.os.SystemClock
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * RAOP/DMAP progress timeline for one receiver.
 */
class NowPlayingTimeline(private val clock: () -> Long = { SystemClock.elapsedRealtime() }) {

    // The clock gives the default `now` for every time-dependent method.
    @Volatile
    var sampleRate: Int = DEFAULT_SAMPLE_RATE
        private set

    @Volatile
    var durationMs: Long = 0L
        private set

    @Volatile
    var positionAtElapsedMs: Long = 0L
        private set

    @Volatile
    var positionMs: Long = 0L
        private set

    @Volatile
    var playing: Boolean = true
        private set

    /**
     * Begin a RAOP stream. The sample rate falls back to the default when out
     * of range; progress is reset only for a new session.
     */
    fun beginStream(isNewSession: Boolean, sampleRate: Int, now: Long = clock()) {
        // Example: 0 or 768_000 falls back to 44_100.
        this.sampleRate = sampleRate.takeIf { it in MIN_SAMPLE_RATE..MAX_SAMPLE_RATE } ?: DEFAULT_SAMPLE_RATE
        if (isNewSession) {
            durationMs = 0L
            positionMs = 0L
            // Advancing starts from the stream start.
            positionAtElapsedMs = now
            playing = true
        }
    }

    /** Apply a validated progress sample, otherwise leave the current timeline unchanged. */
    fun onProgress(start: Double, current: Double, end: Double, now: Long = clock()): Boolean {
        // When RaopProgress.convert yields null, every field stays unchanged.
        val progress = RaopProgress.convert(start, current, end, sampleRate) ?: return false
        positionMs = progress.positionMs
        durationMs = progress.durationMs
        positionAtElapsedMs = now
        return true
    }

    // The sample rate and playing flag are kept across track changes.
    fun onTrackChanged(now: Long = clock()) {
        durationMs = 0L
        positionMs = 0L
        positionAtElapsedMs = now
    }

    fun setPlaying(value: Boolean, now: Long = clock()) {
        // Banks the time played so far, so the elapsed time is not applied again under the new
        // state. Unlike setDisplayPlaying, this rebases even when the value is unchanged.
        positionMs = positionNow(now)
        playing = value
        positionAtElapsedMs = now
    }

    /**
     * Change the playing state only when it differs, freezing the current
     * position before the flip.
     */
    fun setDisplayPlaying(value: Boolean, now: Long = clock()) {
        if (playing == value) return
        positionMs = positionNow(now)
        playing = value
        positionAtElapsedMs = now
    }

    fun positionNow(now: Long = clock()): Long {
        val base = if (playing && positionAtElapsedMs > 0) {
            // A clock earlier than the sample time adds nothing rather than moving the position
            // back.
            positionMs + (now - positionAtElapsedMs).coerceAtLeast(0L)
        } else {
            positionMs
        }
        val upper = if (durationMs > 0) durationMs else base
        // maxOf keeps the range valid, because coerceIn throws when max < min.
        return base.coerceIn(0L, maxOf(upper, 0L))
    }

    fun reset() {
        sampleRate = DEFAULT_SAMPLE_RATE
        durationMs = 0L
        positionMs = 0L
        // Zero stops positionNow from advancing until beginStream or a sample sets a time.
        positionAtElapsedMs = 0L
        playing = true
    }

    companion object {
        const val MIN_SAMPLE_RATE = 8_000
        const val MAX_SAMPLE_RATE = 384_000
        const val DEFAULT_SAMPLE_RATE = 44_100
    }
}
