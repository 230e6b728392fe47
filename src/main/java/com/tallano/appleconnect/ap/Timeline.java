package com.tallano.appleconnect.ap;

/**
 * AirPlay media timeline. RTP timestamps are derived from the system NTP
 * wall clock so that the time-anchor matches the audio streamed later.
 */
public final class Timeline {
    public static final int RATE = 44100;
    public static final int FRAMES = 352;

    private static final long NTP_EPOCH = 2208988800L;
    /**
     * Wall and monotonic bases are taken once, at class load. After that, time advances by
     * nanoTime, so wall-clock changes do not move the timeline.
     */
    private static final long WALL_BASE_NS = System.currentTimeMillis() * 1_000_000L;
    private static final long MONO_BASE_NS = System.nanoTime();

    /** Playout latency in frames (1.5 s). */
    public final int latency = 66150;
    private long startTs;
    private long headTs;
    private long skippedFrames;
    private boolean started;

    /** Re-anchor the timeline to now, without opening the tracking window. */
    public synchronized void reset() {
        long[] ntp = ntpNow();
        // NTP time to frames: seconds × 44100 plus the fraction scaled by 44100/2^32. A fraction
        // of 2^31 (0.5 s) adds 22050. Both products fit in a long.
        startTs = (ntp[0] * RATE) + ((ntp[1] * RATE) >>> 32);
        headTs = startTs;
        started = false;
    }

    /** Anchor to now AND open the real-time tracking window. */
    public synchronized void start() {
        reset();
        started = true;
    }

    public synchronized boolean started() {
        return started;
    }

    /**
     * Jump the read head to the wall clock when it lags by more than 0.25 s,
     * counting the frames skipped.
     */
    public synchronized void catchUp() {
        if (!started) return;
        long[] ntp = ntpNow();
        long nowTs = (ntp[0] * RATE) + ((ntp[1] * RATE) >>> 32);
        long behind = nowTs - headTs;
        // 11025 is RATE / 4.
        if (behind > 11025) { // more than 0.25 s behind the wall clock
            headTs = nowTs;
            skippedFrames += behind;
        }
    }

    /** [rtpTimeAtSync, ntpSeconds, ntpFraction] for the time-anchor. */
    public synchronized long[] syncPoint() {
        long[] ntp = headNtp();
        return new long[]{rtpTime(), ntp[0], ntp[1]};
    }

    public synchronized void advance(int frames) {
        headTs += frames;
    }

    /** RTP timestamp at receiver playout time (head + latency). */
    public synchronized long rtpTime() {
        // Relative to the anchor, so the first packet after reset is at 66150, which is 1.5 s ×
        // 44100.
        return headTs - startTs + latency;
    }

    /** [seconds, fraction] of the wall clock at the current read head. */
    public synchronized long[] headNtp() {
        // Inverse of the frame conversion. A remainder of 22050 frames gives a fraction of 2^31.
        return new long[]{headTs / RATE, ((headTs % RATE) << 32) / RATE};
    }

    /**
     * One status line: where our read head is vs. the wall clock, and how many
     * frames we skipped catching up.
     */
    public synchronized String diagnostics() {
        long[] ntp = ntpNow();
        long nowTs = (ntp[0] * RATE) + ((ntp[1] * RATE) >>> 32);
        // Masked to 32 bits, the width of an RTP timestamp.
        return "rtp=" + (rtpTime() & 0xFFFFFFFFL)
                + " clockLagMs=" + ((nowTs - headTs) * 1000L / RATE)
                + " frames=" + (headTs - startTs)
                + " skippedFrames=" + skippedFrames;
    }

    /** Current wall-clock position in 44.1 kHz frames, without needing the anchor. */
    public static long nowFrames() {
        long[] ntp = ntpNow();
        return (ntp[0] * RATE) + ((ntp[1] * RATE) >>> 32);
    }

    /**
     * The frame position to send next: the read head while it lags the wall
     * clock by at most 0.25 s, otherwise the wall clock itself.
     */
    public synchronized long nextFrameAt() {
        if (!started) return nowFrames();
        long nowFrames = nowFrames();
        // Same 0.25 s threshold as catchUp. Exactly RATE/4 behind still returns the head.
        return (nowFrames - headTs <= RATE / 4) ? headTs : nowFrames;
    }

    /** [seconds, NTP fraction (2^32 units of a second)] from the system clock. */
    public static long[] ntpNow() {
        long elapsedNs = WALL_BASE_NS + (System.nanoTime() - MONO_BASE_NS);
        long seconds = elapsedNs / 1_000_000_000L + NTP_EPOCH;
        // Example: 500,000,000 ns gives 2^31.
        long fraction = ((elapsedNs % 1_000_000_000L) << 32) / 1_000_000_000L;
        return new long[]{seconds, fraction};
    }
}
