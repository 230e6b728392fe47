package com.velrirel.airplay

import com.velrirel.util.Logger
import kotlin.collections.ArrayDeque
import kotlin.ranges.coerceAtLeast

/**
 * Maintains a mapping from the sender's NTP clock to the local [System.nanoTime]
 * monotonic clock.
 *
 * Mapping: senderUs (sender wall clock) ≈ localWallUs + offsetUs
 *          localMonoUs = nanoTime/1000 + (localWallUs - System.currentTimeMillis()*1000)
 */
class AirPlayClock {

    data class Sample(val offsetUs: Long, val rttUs: Long, val atMonoUs: Long)

    @Volatile private var offsetUs: Long = 0
    @Volatile private var offsetValid = false
    @Volatile private var lastRttUs: Long = 0
    @Volatile private var lastSampleMonoUs: Long = 0

    private val samples = ArrayDeque<Sample>()

    val isSynced: Boolean get() = offsetValid
    val offsetMs: Long? get() = if (offsetValid) offsetUs / 1000 else null

    /** Feed an NTP measurement tuple; updates the offset using the best recent sample. */
    @Synchronized
    fun onNtpSample(t1Us: Long, t2Us: Long, t3Us: Long, t4Us: Long): Sample? {
        val rtt = (t4Us - t1Us) - (t3Us - t2Us)
        // Standard NTP: rtt leaves out the sender's hold time t3-t2. E.g. t1=0, t2=1500, t3=1600,
        // t4=1000 gives rtt=900, off=1050.
        val off = ((t2Us - t1Us) + (t3Us - t4Us)) / 2
        // RTT from -50 ms to 2 s is accepted. Small negative values are kept and clamped to 0
        // below.
        if (rtt < -50_000 || rtt > 2_000_000) {
            Logger.w("AirPlayClock: ignoring NTP sample with implausible RTT ${rtt}us")
            return null
        }
        val sample = Sample(off, rtt.coerceAtLeast(0), System.nanoTime() / 1000)
        samples.addLast(sample)
        // Only the WINDOW most recent samples compete for best.
        while (samples.size > WINDOW) samples.removeFirst()

        // Adopt the offset of the lowest-RTT recent sample (outlier rejection).
        val best = samples.minByOrNull { it.rttUs } ?: sample
        // Always learn, but only *replace* the current offset when this sample is at
        // least as good, or the current one has gone stale.
        val stale = (sample.atMonoUs - lastSampleMonoUs) > RESYNC_STALE_US
        // The new sample's RTT is compared with the last adopted RTT, but the window's best sample
        // is what gets adopted. Staleness counts from the last adoption, not from the last sample.
        if (!offsetValid || sample.rttUs <= lastRttUs || stale) {
            offsetUs = best.offsetUs
            lastRttUs = best.rttUs
            lastSampleMonoUs = sample.atMonoUs
            offsetValid = true
            Logger.i("AirPlayClock: NTP synced offset=${offsetUs / 1000}ms rtt=${sample.rttUs / 1000}ms")
        }
        return sample
    }

    /** Convert a sender-clock timestamp (microseconds) to a local nanoTime-based mono microsecond. */
    fun senderToLocalMonoUs(senderUs: Long): Long {
        val monoUs = System.nanoTime() / 1000
        val localWallUs = System.currentTimeMillis() * 1000
        // Before sync the offset is taken as 0.
        val senderWallUs = senderUs - if (offsetValid) offsetUs else 0L
        // Adds how far the sender time lies from local wall time now to the current monotonic
        // time.
        return monoUs + (senderWallUs - localWallUs)
    }

    /** Convert a sender NTP timestamp (seconds+fraction) to a local monotonic microsecond. */
    fun senderNtpToLocalMonoUs(seconds: Long, fraction: Long): Long =
        senderToLocalMonoUs(TimingHandler.ntpToUs(seconds, fraction and 0xFFFFFFFFL))

    @Synchronized
    fun reset() {
        samples.clear()
        offsetValid = false
        offsetUs = 0
        lastRttUs = 0
        lastSampleMonoUs = 0
    }

    private companion object {
        const val WINDOW = 8
        const val RESYNC_STALE_US = 30_000_000L // 30s
    }
}
