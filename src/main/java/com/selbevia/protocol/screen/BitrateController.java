/*
 * Adjusts a bitrate from periodic network reports. Each onReport call places rtt, loss and jitter
 * in a severe, moderate, clear or middle band and scales the current rate down hard, down, up, or
 * not at all. Down and up cooldowns, both counted from the last real change, limit how often the
 * rate moves, and every result is clamped to the configured range. All public methods are
 * synchronized, so reports and resets from different threads share one consistent state.
 */
package com.selbevia.protocol.screen;

/**
 * Closed-loop bitrate controller.
 */
public final class BitrateController {

    /** Reason the bitrate last changed. */
    public static final int REASON_NONE = 0;
    public static final int REASON_CONGESTION = 1;
    public static final int REASON_CLEAR = 2;

    private final int minBitrate;
    private final int maxBitrate;
    private int bitrate;
    private int lastReason = REASON_NONE;
    /**
     * Caller's clock value at the last applied change. It starts at 0, so with the default 500 ms
     * down cooldown a report at nowMs 400 cannot yet lower the rate.
     */
    private long lastChangeMs;
    private final long downCooldownMs;
    private final long upCooldownMs;

    /**
     * Defaults are a 500 ms down and a 1500 ms up cooldown, so decreases can come three times as
     * often as increases.
     */
    public BitrateController(int minBitrate, int maxBitrate, int initialBitrate) {
        if (minBitrate <= 0 || maxBitrate < minBitrate) {
            throw new IllegalArgumentException("invalid bitrate range");
        }
        this.minBitrate = minBitrate;
        this.maxBitrate = maxBitrate;
        // An out-of-range start is clamped: 50 with range [100, 1000] starts at 100.
        this.bitrate = clamp(initialBitrate);
        this.downCooldownMs = 500;
        this.upCooldownMs = 1500;
    }

    public BitrateController(int minBitrate, int maxBitrate, int initialBitrate,
                             long downCooldownMs, long upCooldownMs) {
        if (minBitrate <= 0 || maxBitrate < minBitrate) {
            throw new IllegalArgumentException("invalid bitrate range");
        }
        this.minBitrate = minBitrate;
        this.maxBitrate = maxBitrate;
        this.bitrate = clamp(initialBitrate);
        // Negative cooldowns become 0, which lets every qualifying report change the rate.
        this.downCooldownMs = Math.max(0L, downCooldownMs);
        this.upCooldownMs = Math.max(0L, upCooldownMs);
    }

    public synchronized int bitrate() { return bitrate; }
    public synchronized int minBitrate() { return minBitrate; }
    public synchronized int maxBitrate() { return maxBitrate; }
    public synchronized int lastReason() { return lastReason; }

    /**
     * Returns the target bitrate given the latest reported network conditions.
     */
    public synchronized int onReport(long rttMs, int lossPercent, long jitterMs, long nowMs) {
        int next = bitrate;
        // Severe band: any one metric past its limit cuts the rate by 28%, so 1,000,000 becomes
        // 720,000.
        if (rttMs >= 300 || lossPercent >= 50 || jitterMs >= 500) {
            if (nowMs - lastChangeMs >= downCooldownMs) {
                next = (int) (next * 0.72);
                lastReason = REASON_CONGESTION;
            }
        } else if (rttMs >= 180 || lossPercent >= 20 || jitterMs >= 250) {
            if (nowMs - lastChangeMs >= downCooldownMs) {
                // Moderate band cuts by 12%, so 1,000,000 becomes 880,000.
                next = (int) (next * 0.88);
                lastReason = REASON_CONGESTION;
            }
        } else if (rttMs <= 120 && lossPercent <= 5 && jitterMs <= 80) {
            if (nowMs - lastChangeMs >= upCooldownMs) {
                // The cast truncates, so a small rate may not grow: 12 * 1.08 = 12.96 becomes 12.
                next = (int) (next * 1.08);
                lastReason = REASON_CLEAR;
            }
        }
        // MID band: hold.
        int clamped = clamp(next);
        if (clamped != bitrate) {
            bitrate = clamped;
            lastChangeMs = nowMs;
        }
        return bitrate;
    }

    /** Sets the bitrate to the clamped value and clears the change history. */
    public synchronized int reset(int attempted) {
        bitrate = clamp(attempted);
        // With the change time zeroed, the next report may act as soon as nowMs reaches the
        // relevant cooldown.
        lastChangeMs = 0L;
        lastReason = REASON_NONE;
        return bitrate;
    }

    private int clamp(int b) {
        // The constructors ensure min <= max, so the result always lies within both bounds.
        return Math.max(minBitrate, Math.min(maxBitrate, b));
    }
}
