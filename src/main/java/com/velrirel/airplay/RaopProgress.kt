package com.velrirel.airplay

/**
 * RAOP `progress=start/current/end` -> a position/duration snapshot.
 *
 * RAOP timestamps are 32-bit RTP sample indices, so the values WRAP. All
 * arithmetic is wrap-relative to [start], so a start just before the wrap
 * still yields the right position and duration.
 */
object RaopProgress {
    private const val MASK32 = 0xFFFFFFFFL
    private const val MIN_SAMPLE_RATE = 8_000
    private const val MAX_SAMPLE_RATE = 384_000
    /**
     * Largest unsigned 32-bit value; times above it are rejected rather than truncated.
     */
    private const val UINT32_MAX = 4_294_967_295.0

    data class Snapshot(val positionMs: Long, val durationMs: Long)

    fun convert(start: Double, current: Double, end: Double, sampleRate: Int): Snapshot? {
        // NaN, infinities, values outside the unsigned 32-bit range, or an
        // impossible sample rate must not reach Long conversion.
        val validRate = sampleRate in MIN_SAMPLE_RATE..MAX_SAMPLE_RATE
        val validTimes = start.isFinite() && current.isFinite() && end.isFinite() &&
            sequenceOf(start, current, end).all { value -> value in 0.0..UINT32_MAX }
        if (!validRate || !validTimes) return null

        /**
         * Example: start 4294967000, current 200 gives (200 - 4294967000) mod 2^32 = 496 elapsed
         * samples.
         */
        val s = start.toLong() and MASK32
        // Difference mod 2^32; masking the result keeps it in [0, 2^32).
        val posRaw = (((current.toLong() and MASK32) - s) and MASK32) // elapsed samples
        val durRaw = (((end.toLong() and MASK32) - s) and MASK32)     // total samples

        /**
         * An end equal to start mod 2^32 leaves no duration.
         */
        if (durRaw == 0L) return null
        val rate = sampleRate.toLong()
        val positionMs = posRaw * 1000 / rate
        val durationMs = durRaw * 1000 / rate
        /**
         * Under one millisecond rounds to 0, e.g. 40 samples at 44100 Hz, and is rejected.
         */
        if (durationMs <= 0) return null
        // Clamp the position into the duration.
        return Snapshot(positionMs.coerceIn(0, durationMs), durationMs)
    }
}
