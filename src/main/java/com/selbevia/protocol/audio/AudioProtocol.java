package com.selbevia.protocol.audio;

/**
 * Constants and helpers of the low-latency audio lane.
 */
public final class AudioProtocol {

    private AudioProtocol() {
    }

    /** Lane wire version (byte 0 of every lane packet). */
    public static final int VERSION = 1;

    public static final String CHANNEL = "audio";

    public static final int DEFAULT_RATE = 48_000;
    public static final int DEFAULT_CHANNELS = 2;
    public static final int DEFAULT_FRAME_MS = 20;
    public static final int DEFAULT_BITRATE = 64_000;
    /**
     * The jitter buffer's default constructor uses these three values as target, minimum and
     * maximum.
     */
    public static final int DEFAULT_BUFFER_MS = 80;
    public static final int MIN_BUFFER_MS = 40;
    public static final int MAX_BUFFER_MS = 400;

    /** Largest payload or redundant block accepted by the packet decoder. */
    public static final int MAX_PACKET_BYTES = 8192;
    public static final int MAX_HEADER_BYTES = 24;

    /** Packet flags bit0: payload is followed by a redundant previous frame. */
    public static final int FLAG_REDUNDANT = 0x01;

    public static final String CODEC_OPUS = "opus";
    public static final String CODEC_AAC = "aac-lc";

    /**
     * Comparison ignores case, and a null codec gives false.
     */
    public static boolean isOpus(String codec) {
        return CODEC_OPUS.equalsIgnoreCase(codec);
    }

    public static boolean isAac(String codec) {
        return CODEC_AAC.equalsIgnoreCase(codec);
    }

    public static final String OP_START = "audio.start";
    public static final String OP_STOP = "audio.stop";
    public static final String OP_REPORT = "audio.report";
    public static final String OP_CONTROL = "audio.control";
    public static final String OP_VOLUME = "audio.volume";
    public static final String OP_META = "audio.meta";

    public static final String CONTROL_PLAY_PAUSE = "playpause";
    public static final String CONTROL_NEXT = "next";
    public static final String CONTROL_PREVIOUS = "previous";
    public static final String CONTROL_SESSION = "session";

    public static final String META_SESSION = "session";
    public static final String META_SOURCE = "source";
    public static final String META_ARTWORK = "artwork";
    public static final String META_STATE = "state";
    public static final String META_TITLE = "title";
    public static final String META_ARTIST = "artist";
    public static final String META_ALBUM = "album";
    public static final String META_POSITION_MS = "positionMs";
    public static final String META_DURATION_MS = "durationMs";

    /** Clamps to 40-400 ms; anything but a number gives the 80 ms default. */
    public static int clampBufferMs(Object requested) {
        // intValue() truncates fractions (99.9 becomes 99) and wraps longs outside int range
        // before the clamp. Null falls back to the default.
        return Math.max(MIN_BUFFER_MS, Math.min(MAX_BUFFER_MS,
                requested instanceof Number ? ((Number) requested).intValue() : DEFAULT_BUFFER_MS));
    }

    /** Clamps to 5-60 ms; anything but a number gives the 20 ms default. */
    public static int clampFrameMs(Object requested) {
        // Same 5-60 range that AudioJitterBuffer.setFrameMs accepts.
        return Math.max(5, Math.min(60,
                requested instanceof Number ? ((Number) requested).intValue() : DEFAULT_FRAME_MS));
    }
}
