package com.selbevia.protocol.audio;

/**
 * Thread-safe mapping between the stream clock and the local clock.
 *
 * <p>The offset is taken from the sample with the lowest round-trip time
 * seen since the last reset; ties go to the newer sample.
 */
public final class AudioTimeBase {

    private double offsetMillis;  // stream clock minus local clock
    private double roundTripMillis;
    private int samples;
    private double bestRtt = Double.MAX_VALUE;
    private double bestOffset;

    /**
     * Record one sample: {@code streamMinusLocalMs} is the clock offset
     * (positive = stream clock ahead), {@code roundTripMillis} the measured
     * RTT, used to prefer the tightest sample. Non-finite values and a
     * negative RTT are ignored.
     */
    public synchronized void update(double streamMinusLocalMs, double roundTripMillis) {
        if (!Double.isFinite(streamMinusLocalMs) || !Double.isFinite(roundTripMillis)
                || roundTripMillis < 0) {
            return;
        }
        // The latest sample is always kept, but offsetMillis() reports the best one once any
        // sample exists. roundTripMillis() reports the latest.
        this.offsetMillis = streamMinusLocalMs;
        this.roundTripMillis = roundTripMillis;
        // <= lets an equal RTT replace the older sample.
        if (samples == 0 || roundTripMillis <= bestRtt) {
            bestRtt = roundTripMillis;
            bestOffset = streamMinusLocalMs;
        }
        samples++;
    }

    /** Stream clock minus local clock, milliseconds. */
    public synchronized double offsetMillis() {
        // Before any sample, and after reset, this is 0.
        return samples == 0 ? offsetMillis : bestOffset;
    }

    /** Latest round-trip time, milliseconds. */
    public synchronized double roundTripMillis() {
        return roundTripMillis;
    }

    public synchronized int samples() {
        return samples;
    }

    public synchronized boolean ready() {
        return samples > 0;
    }

    /** Convert a stream-clock timestamp to the local clock. */
    public synchronized long toLocalUs(long streamUs) {
        // An offset of 12.5 ms subtracts 12500 us: a stream clock ahead by that much maps to an
        // earlier local time.
        return streamUs - Math.round(offsetMillis() * 1000.0);
    }

    public synchronized long toLocalMs(long streamUs) {
        // Rounds to the nearest millisecond instead of truncating.
        return Math.round(toLocalUs(streamUs) / 1000.0);
    }

    public synchronized void reset() {
        offsetMillis = 0;
        roundTripMillis = 0;
        samples = 0;
        bestRtt = Double.MAX_VALUE;
        bestOffset = 0;
    }
}
