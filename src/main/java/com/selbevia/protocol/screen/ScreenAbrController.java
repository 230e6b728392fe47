/*
 * Chooses a screen-capture quality level and a target bitrate from periodic network and decoder
 * reports, walking a per-profile ladder whose index rises as quality falls. The constructor builds
 * the ladder for the profile and codec, applies the owner's resolution and fps caps, and picks a
 * starting index. onReport then sorts each report into congested, stable or neither, and moves the
 * bitrate or the level under cooldown, hold-down and stability timers. Every public method is
 * synchronized, so reports, codec switches and manual overrides all act on one consistent state.
 */
package com.selbevia.protocol.screen;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;

/**
 * Adaptive bitrate controller for screen sharing.
 *
 * <p>The controller is deterministic: it owns capture level selection and bitrate backoff
 * based on the reports it is fed.
 */
public final class ScreenAbrController {

    /**
     * A level move also resets the bitrate to the new level's base, yet it is reported only as
     * LEVEL_DOWN or LEVEL_UP.
     */
    public enum Change {
        NONE,
        LEVEL_DOWN,
        LEVEL_UP,
        BITRATE_DOWN,
        BITRATE_UP
    }

    /**
     * One rung of the ladder; the bitrate fields are already scaled for the current codec.
     */
    public static final class Level {
        public final int index;
        public final String name;
        public final int longEdge;
        public final int fps;
        public final int baseBitrate;
        public final int minBitrate;
        public final int maxBitrate;

        Level(int index, String name, int longEdge, int fps,
              int baseBitrate, int minBitrate, int maxBitrate) {
            this.index = index;
            this.name = name;
            this.longEdge = longEdge;
            this.fps = fps;
            this.baseBitrate = baseBitrate;
            this.minBitrate = minBitrate;
            this.maxBitrate = maxBitrate;
        }

        /**
         * Keeps the shape and scales all three bitrates, each floored at 500_000: with the H.265
         * factor 0.65, 800_000 becomes 520_000 but 500_000 becomes 325_000 and is lifted back to
         * 500_000.
         */
        Level scaled(int newIndex, double factor) {
            return new Level(newIndex, name, longEdge, fps,
                scale(baseBitrate, factor),
                scale(minBitrate, factor),
                scale(maxBitrate, factor));
        }

        private static int scale(int bitrate, double factor) {
            return Math.max(500_000, (int) Math.round(bitrate * factor));
        }

        @Override public String toString() {
            return name + "@" + fps + " base=" + baseBitrate;
        }
    }

    /**
     * Snapshot returned by onReport; congestionStreak and stableMs expose the controller's
     * counters after the report was applied.
     */
    public static final class Decision {
        public final Level level;
        public final int bitrate;
        public final Change change;
        public final int congestionStreak;
        public final long stableMs;

        Decision(Level level, int bitrate, Change change,
                 int congestionStreak, long stableMs) {
            this.level = level;
            this.bitrate = bitrate;
            this.change = change;
            this.congestionStreak = congestionStreak;
            this.stableMs = stableMs;
        }

        public boolean levelChanged() {
            return change == Change.LEVEL_DOWN || change == Change.LEVEL_UP;
        }

        /**
         * True for level moves too, because each of them also resets the bitrate.
         */
        public boolean bitrateChanged() {
            return change != Change.NONE;
        }
    }

    public enum Profile {
        AUTO("auto"),
        CLARITY("clarity"),
        SMOOTH("smooth");

        public final String wire;
        Profile(String wire) { this.wire = wire; }

        /**
         * Matches the wire string or the enum name, ignoring case; null or an unrecognised value
         * falls back to AUTO.
         */
        public static Profile fromWire(String s) {
            if (s == null) return AUTO;
            for (Profile p : values()) {
                if (p.wire.equalsIgnoreCase(s) || p.name().equalsIgnoreCase(s)) return p;
            }
            return AUTO;
        }
    }

    // State changes are damped: single bad report holds state, repeated congestion steps once,
    // and level recovery needs 10 seconds of clean wire plus cooldown/hold-down expiry.
    private static final int DROP_CONGESTION = 3;
    private static final long DOWN_COOLDOWN_MS = 1_000L;
    private static final long HOLD_DOWN_MS = 15_000L;
    private static final long UP_STABLE_MS = 10_000L;
    private static final long UP_COOLDOWN_MS = 3_000L;
    /**
     * Bitrate-only steps use shorter cooldowns than level steps, so the bitrate can trim several
     * times between level moves.
     */
    private static final long BITRATE_DOWN_COOLDOWN_MS = 500L;
    private static final long BITRATE_UP_COOLDOWN_MS = 1_500L;

    private final Profile profile;
    /**
     * First ladder index that fits the caps, or the last index when none fits; upward moves never
     * pass it.
     */
    private final int firstLevel;
    private final int maxLongEdge;
    private final int maxFps;
    /**
     * Replaced on a codec switch; the replacement must keep the same count and shapes.
     */
    private List<Level> levels;

    private String codec;
    /**
     * Higher index means lower quality; it stays between 0 and levels.size() - 1.
     */
    private int index;
    private int bitrate;

    // Guarded by this.
    private int congestionStreak;
    /**
     * Zero means no clean run is in progress; otherwise the time the current run of stable reports
     * began.
     */
    private long stableSince;
    private long lastLevelChangeMs;
    private long holdDownUntilMs;
    private long lastBitrateChangeMs;
    private long firstReportMs;
    // Reports within this time after the first report cause no adaptation.
    private long warmupMs;
    private Change lastChange = Change.NONE;

    public ScreenAbrController(String codec, Profile profile) {
        this(codec, profile, Integer.MAX_VALUE, Integer.MAX_VALUE, 0);
    }

    public ScreenAbrController(String codec, Profile profile, int maxLongEdge, int maxFps) {
        this(codec, profile, maxLongEdge, maxFps, 0);
    }

    /** Caps levels by owner capability and optionally starts at a remembered slot. */
    public ScreenAbrController(String codec, Profile profile, int maxLongEdge, int maxFps, int rememberedIndex) {
        this.codec = codec == null ? ScreenProtocol.CODEC_H264 : codec;
        this.profile = profile == null ? Profile.AUTO : profile;
        this.levels = buildLevels(this.profile, this.codec);
        this.maxLongEdge = maxLongEdge;
        this.maxFps = maxFps;
        List<Integer> allowed = new ArrayList<>();
        for (Level l : levels) {
            if (l.longEdge <= maxLongEdge && l.fps <= maxFps) allowed.add(l.index);
        }
        this.firstLevel = allowed.isEmpty() ? levels.size() - 1 : allowed.get(0);
        // A remembered index of 0 or less counts as none. For AUTO capped at 1280 and 60 fps, the
        // allowed indices are 1, 3 and 4, so firstLevel is 1, and a remembered 2 (1080p30) is not
        // allowed and falls back to 1.
        int remembered = rememberedIndex > 0 ? rememberedIndex : firstLevel;
        if (!allowed.contains(remembered)) remembered = firstLevel;
        this.index = Math.max(firstLevel, Math.min(levels.size() - 1, remembered));
        // Starts at the level's base bitrate, not its minimum or maximum.
        this.bitrate = levels.get(this.index).baseBitrate;
    }

    public synchronized Profile profile() { return profile; }
    public synchronized String codec() { return codec; }
    public synchronized int levelIndex() { return index; }
    public synchronized Level level() { return levels.get(index); }
    public synchronized int bitrate() { return bitrate; }
    public synchronized Change lastChange() { return lastChange; }
    public synchronized List<Level> levels() { return Collections.unmodifiableList(levels); }

    public synchronized void setCodec(String codec) {
        String next = codec == null ? ScreenProtocol.CODEC_H264 : codec;
        // Same codec in any case is a no-op, so the current bitrate and lastChange are kept.
        if (next.equalsIgnoreCase(this.codec)) return;
        this.codec = next;
        List<Level> rebuilt = buildLevels(profile, next);
        if (rebuilt.size() != levels.size()) {
            throw new IllegalStateException("level count changed during codec switch");
        }
        // Level index, resolution and fps must stay stable. Only the bitrate factor changes.
        for (int i = 0; i < levels.size(); i++) {
            Level old = levels.get(i);
            Level updated = rebuilt.get(i);
            if (old.longEdge != updated.longEdge || old.fps != updated.fps) {
                throw new IllegalStateException("level shape changed during codec switch");
            }
        }
        levels = rebuilt;
        int oldBitrate = bitrate;
        // Any manual or adaptive bitrate is discarded for the new codec's base. Switching AUTO
        // level 0 from H.264 to H.265 goes from 16_000_000 to 10_400_000 and records BITRATE_DOWN.
        bitrate = levels.get(index).baseBitrate;
        lastChange = bitrate > oldBitrate ? Change.BITRATE_UP
            : bitrate < oldBitrate ? Change.BITRATE_DOWN : Change.NONE;
    }

    public synchronized Decision onReport(long rttMs, int loss, long queueMs,
                                          int decoderStalls, int drops, long nowMs) {
        // The first report opens the warm-up window; setWarmupMs and reset clear this marker so
        // the next report reopens it.
        if (firstReportMs == 0) firstReportMs = nowMs;
        // During warm-up the counters are cleared and nothing moves, so congestion seen then never
        // counts toward a later step.
        if (nowMs - firstReportMs < warmupMs) {
            congestionStreak = 0;
            stableSince = 0;
            lastChange = Change.NONE;
            return new Decision(levels.get(index), bitrate, Change.NONE, 0, 0);
        }

        boolean congestion = rttMs >= 250
            || loss >= 20
            || queueMs >= 250
            || decoderStalls >= 4
            || drops >= DROP_CONGESTION;
        // Severe only selects the deeper bitrate cut; drops alone never make a report severe.
        boolean severe = rttMs >= 400
            || loss >= 50
            || queueMs >= 500
            || decoderStalls >= 6;
        // Stable needs every metric clean, so a report may be neither congested nor stable.
        boolean stable = rttMs <= 120
            && loss <= 5
            && queueMs <= 80
            && decoderStalls <= 2
            && drops <= 0;

        Level before = levels.get(index);
        Change change = Change.NONE;

        if (congestion) {
            stableSince = 0;
            congestionStreak++;
            // Two consecutive congested reports, a lower allowed level and one second since the
            // last level move are needed to step down; the hold-down set here blocks any climb for
            // 15 seconds.
            if (congestionStreak >= 2
                    && nextAllowed(index, 1) >= 0
                    && nowMs - lastLevelChangeMs >= DOWN_COOLDOWN_MS) {
                index = nextAllowed(index, 1);
                bitrate = levels.get(index).baseBitrate;
                lastLevelChangeMs = nowMs;
                lastBitrateChangeMs = nowMs;
                holdDownUntilMs = nowMs + HOLD_DOWN_MS;
                congestionStreak = 0;
                change = Change.LEVEL_DOWN;
            } else if (nowMs - lastBitrateChangeMs >= BITRATE_DOWN_COOLDOWN_MS
                    && bitrate > before.minBitrate) {
                double factor = severe ? 0.82 : 0.90;
                bitrate = Math.max(before.minBitrate, (int) (bitrate * factor));
                lastBitrateChangeMs = nowMs;
                change = Change.BITRATE_DOWN;
            }
        } else if (stable) {
            if (stableSince == 0) stableSince = nowMs;
            // A congestion streak is forgotten on a clean report only once the level-change
            // cooldown has passed.
            if (congestionStreak > 0 && nowMs - lastLevelChangeMs >= DOWN_COOLDOWN_MS) {
                congestionStreak = 0;
            }
            boolean cleanLongEnough = nowMs - stableSince >= UP_STABLE_MS;
            boolean holdDownOver = nowMs >= holdDownUntilMs;
            boolean cooldownOver = nowMs - lastLevelChangeMs >= UP_COOLDOWN_MS;
            // Climbing needs 10 seconds of clean reports, hold-down expiry, 3 seconds since the
            // last level move and a higher allowed level; stableSince restarts at the climb, so
            // each further step needs another 10 clean seconds.
            if (cleanLongEnough && holdDownOver && cooldownOver && nextAllowed(index, -1) >= 0) {
                index = nextAllowed(index, -1);
                bitrate = levels.get(index).baseBitrate;
                lastLevelChangeMs = nowMs;
                lastBitrateChangeMs = nowMs;
                stableSince = nowMs;
                congestionStreak = 0;
                change = Change.LEVEL_UP;
            } else if (nowMs - stableSince >= UP_COOLDOWN_MS
                    && nowMs - lastBitrateChangeMs >= BITRATE_UP_COOLDOWN_MS
                    && bitrate < before.maxBitrate) {
                bitrate = Math.min(before.maxBitrate, (int) (bitrate * 1.05));
                lastBitrateChangeMs = nowMs;
                change = Change.BITRATE_UP;
            }
        } else {
            stableSince = 0;
            congestionStreak = 0;
        }

        lastChange = change;
        return new Decision(levels.get(index), bitrate, change, congestionStreak,
            stableSince == 0 ? 0 : nowMs - stableSince);
    }

    /**
     * Returns to the starting index and clears every timer and counter; warmupMs is kept, and the
     * warm-up window reopens at the next report.
     */
    public synchronized void reset() {
        index = firstLevel;
        bitrate = levels.get(index).baseBitrate;
        congestionStreak = 0;
        stableSince = 0;
        lastLevelChangeMs = 0;
        holdDownUntilMs = 0;
        lastBitrateChangeMs = 0;
        firstReportMs = 0;
        lastChange = Change.NONE;
    }

    /** Manual quality override. Next congestion or clean cycle can move via the normal ladder. */
    public synchronized void overrideBitrate(int target) {
        Level level = levels.get(index);
        // Clamps into the current level's range: at AUTO level 1 (4_000_000 to 12_000_000) a
        // target of 20_000_000 becomes 12_000_000. Zeroing the timestamp lets the next report
        // adjust the bitrate without waiting for its cooldown.
        bitrate = Math.max(level.minBitrate, Math.min(level.maxBitrate, target));
        lastBitrateChangeMs = 0;
    }

    public synchronized void forceLevel(int targetIndex) {
        // Clamped to the ladder bounds only, not to the caps. An index below firstLevel cannot
        // climb further, since nextAllowed stops there, but it can still step down.
        index = Math.max(0, Math.min(levels.size() - 1, targetIndex));
        bitrate = levels.get(index).baseBitrate;
        lastLevelChangeMs = 0;
        holdDownUntilMs = 0;
        stableSince = 0;
    }

    public synchronized int firstLevelIndex() { return firstLevel; }

    /**
     * Scans from the next rung in the step direction and returns the first that fits the caps, or
     * -1. firstLevel is always accepted, even when it exceeds the caps.
     */
    private int nextAllowed(int from, int step) {
        for (int i = from + step; i >= 0 && i < levels.size(); i += step) {
            if (step < 0 && i < firstLevel) break;
            Level l = levels.get(i);
            if (i == firstLevel || (l.longEdge <= maxLongEdge && l.fps <= maxFps)) return i;
        }
        return -1;
    }

    /** Sets the warm-up window and starts a fresh observation window at the next report. */
    public synchronized void setWarmupMs(long ms) {
        // Negative values become zero, which turns warm-up off.
        warmupMs = Math.max(0L, ms);
        firstReportMs = 0;
    }

    /**
     * Builds the profile's unscaled ladder, best quality first, then renumbers each rung by
     * position while scaling its bitrates by the codec factor. In AUTO, stepping down from 720p60
     * (index 1) reaches 1080p30, so a larger long edge at a lower frame rate counts as lower
     * quality.
     */
    private static List<Level> buildLevels(Profile profile, String codec) {
        List<Level> base = new ArrayList<>();
        switch (profile) {
            case CLARITY:
                base.add(new Level(0, "1080p60", 1920, 60, 16_000_000, 6_000_000, 30_000_000));
                base.add(new Level(1, "1080p30", 1920, 30, 10_000_000, 4_000_000, 16_000_000));
                break;
            case SMOOTH:
                base.add(new Level(0, "720p60", 1280, 60, 7_000_000, 4_000_000, 12_000_000));
                base.add(new Level(1, "720p30", 1280, 30, 4_000_000, 2_000_000, 7_000_000));
                base.add(new Level(2, "720p30-low", 1280, 30, 800_000, 500_000, 1_200_000));
                break;
            case AUTO:
            default:
                base.add(new Level(0, "1080p60", 1920, 60, 16_000_000, 6_000_000, 30_000_000));
                base.add(new Level(1, "720p60", 1280, 60, 7_000_000, 4_000_000, 12_000_000));
                base.add(new Level(2, "1080p30", 1920, 30, 10_000_000, 4_000_000, 16_000_000));
                base.add(new Level(3, "720p30", 1280, 30, 5_000_000, 2_000_000, 8_000_000));
                base.add(new Level(4, "720p30-low", 1280, 30, 800_000, 500_000, 1_200_000));
                break;
        }

        double factor = ScreenCodecNegotiation.bitrateFactor(codec);
        List<Level> scaled = new ArrayList<>();
        for (Level level : base) {
            scaled.add(level.scaled(scaled.size(), factor));
        }
        return scaled;
    }
}
