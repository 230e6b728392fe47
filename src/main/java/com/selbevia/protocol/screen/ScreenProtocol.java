/*
 * Frames encoded screen video for the "screen" channel and builds the control messages that go
 * with it. header writes a version byte, a flags byte and two varints; parseHeader reverses this,
 * using readVarint with a shared cursor, and reports where the payload starts instead of copying
 * it. Codec configuration travels as Base64 text, and the remaining helpers bound values coming
 * from the other side: scope names, volume levels and numeric metadata.
 */
package com.selbevia.protocol.screen;

import com.selbevia.protocol.util.Varint;

import java.util.Base64;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Framing and metadata for screen sharing.
 *
 * <p>Each chunk is one encoded video frame preceded by a compact header:
 *
 * <pre>
 * byte 0        version / schema
 * byte 1        flags (bit 0 = keyframe)
 * varint        frame sequence
 * varint        presentation timestamp in microseconds
 * remaining     encoded access unit payload
 * </pre>
 *
 * <p>Codec metadata is carried by {@link #OP_START}.
 */
public final class ScreenProtocol {
    public static final String CHANNEL = "screen";
    public static final int VERSION = 1;
    public static final int FLAG_KEYFRAME = 0x01;
    /**
     * Fixed upper bound used for frame size estimates; readVarint accepts at most nine bytes per
     * varint, so a header it parses spans at most 20 bytes.
     */
    public static final int MAX_HEADER_BYTES = 32;

    public static final String OP_START = "screen.start";
    public static final String OP_STOP = "screen.stop";
    public static final String OP_KEYFRAME = "screen.keyframe";
    public static final String OP_REPORT = "screen.report";
    public static final String OP_ADMITTED = "screen.admitted";
    public static final String OP_CODEC_FAIL = "screen.codec_fail";
    public static final String OP_VOLUME = "remote.volume";

    public static final String CODEC_H264 = "h264";
    public static final String CODEC_H265 = "h265";
    public static final String FORMAT_ANNEXB = "annexb";
    public static final String FORMAT_AVCC = "avcc";
    public static final String CODEC_FAIL_INIT = "decoder_init";
    public static final String CODEC_FAIL_DECODE = "decode_errors";

    public static final String SCOPE_DISPLAY = "display";
    public static final String SCOPE_WINDOW = "window";
    public static final String SCOPE_APP = "app";
    public static final String DEFAULT_SCOPE = SCOPE_DISPLAY;

    private ScreenProtocol() {}

    public static byte[] header(long sequence, long presentationTimeUs, boolean keyframe) {
        // Negative values are rejected here because parseHeader treats a negative varint result as
        // a failure.
        if (sequence < 0 || presentationTimeUs < 0) {
            throw new IllegalArgumentException("sequence and timestamp must be non-negative");
        }
        byte[] seq = Varint.encode(sequence);
        byte[] pts = Varint.encode(presentationTimeUs);
        byte[] out = new byte[2 + seq.length + pts.length];
        out[0] = (byte) VERSION;
        out[1] = (byte) (keyframe ? FLAG_KEYFRAME : 0);
        System.arraycopy(seq, 0, out, 2, seq.length);
        System.arraycopy(pts, 0, out, 2 + seq.length, pts.length);
        return out;
    }

    /**
     * Parsed fixed header plus the payload offset.
     *
     * <p>The header is returned with {@code payloadOffset}; the encoded payload is not copied.
     */
    public static final class Header {
        public final int version;
        public final int flags;
        public final long sequence;
        public final long presentationTimeUs;
        public int payloadOffset = 0;

        Header(int version, int flags, long sequence, long presentationTimeUs) {
            this.version = version;
            this.flags = flags;
            this.sequence = sequence;
            this.presentationTimeUs = presentationTimeUs;
        }

        /**
         * Tests bit 0 only; other flag bits are carried without meaning.
         */
        public boolean keyframe() { return (flags & FLAG_KEYFRAME) != 0; }
    }

    public static Header parseHeader(byte[] chunk) {
        // Four bytes is the minimum header: version, flags and one byte for each varint. A null
        // return covers short input, a wrong version and a truncated or overlong varint alike.
        if (chunk == null || chunk.length < 4) return null;
        int version = chunk[0] & 0xFF;
        if (version != VERSION) return null;
        int flags = chunk[1] & 0xFF;
        // A one-element array serves as a cursor that readVarint advances, so the timestamp is
        // read where the sequence ended.
        int[] idx = new int[] { 2 };
        long sequence = readVarint(chunk, idx);
        if (sequence < 0) return null;
        long pts = readVarint(chunk, idx);
        if (pts < 0) return null;
        Header h = new Header(version, flags, sequence, pts);
        // For bytes 1, 1, 5, 0x80, 0x01 the sequence is 5, the timestamp is 128 and the payload
        // starts at offset 5.
        h.payloadOffset = idx[0];
        return h;
    }

    /**
     * Little-endian base-128: seven data bits per byte, with bit 0x80 marking that another byte
     * follows. -1 signals running out of data or more than nine bytes; a ninth byte with high data
     * bits set yields a negative value, which the caller also rejects.
     */
    private static long readVarint(byte[] data, int[] idx) {
        long out = 0;
        int shift = 0;
        for (int i = 0; i < 9; i++) {
            if (idx[0] >= data.length) return -1;
            int b = data[idx[0]++] & 0xFF;
            long low = b & 0x7F;
            if (shift == 63 && low > 1) return -1;
            out |= low << shift;
            if ((b & 0x80) == 0) return out;
            shift += 7;
        }
        return -1;
    }

    public static String encodeConfig(byte[] configData) {
        // Null or empty config becomes the empty string, and decodeConfig maps that back to null.
        if (configData == null || configData.length == 0) return "";
        return Base64.getEncoder().encodeToString(configData);
    }

    public static byte[] decodeConfig(String encoded) {
        if (encoded == null || encoded.isEmpty()) return null;
        // Malformed Base64 yields null instead of an exception.
        try { return Base64.getDecoder().decode(encoded); } catch (IllegalArgumentException e) { return null; }
    }

    public static Map<String, Object> startMessage(String codec, String fmt, int w, int h,
                                                   int fps, int bps, boolean includeAudio, String scope) {
        // A LinkedHashMap keeps the keys in insertion order when the message is serialised.
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("op", OP_START);
        msg.put("codec", codec);
        msg.put("fmt", fmt);
        msg.put("w", w);
        msg.put("h", h);
        msg.put("fps", fps);
        msg.put("bitrate", bps);
        msg.put("audio", includeAudio);
        msg.put("scope", normalizeScope(scope));
        return msg;
    }

    public static String normalizeScope(Object value) {
        if (value instanceof String) {
            // Trims and lowercases, so " Window " becomes "window"; non-strings and unknown names
            // fall back to display.
            String scope = ((String) value).trim().toLowerCase(java.util.Locale.ROOT);
            if (SCOPE_WINDOW.equals(scope) || SCOPE_APP.equals(scope) || SCOPE_DISPLAY.equals(scope)) return scope;
        }
        return DEFAULT_SCOPE;
    }

    /** Remote volume request with the level clamped to 0..1. */
    public static Map<String, Object> volumeMessage(double level) {
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("op", OP_VOLUME);
        msg.put("level", Math.max(0.0, Math.min(1.0, level)));
        return msg;
    }

    /** Bounded numeric extraction for untrusted metadata. */
    public static int clampInt(Object value, int fallback, int min, int max) {
        if (!(value instanceof Number)) return fallback;
        // Fractional numbers are truncated by longValue before clamping, so 2.9 counts as 2; a
        // non-number returns the fallback unclamped.
        long v = ((Number) value).longValue();
        if (v < min) return min;
        if (v > max) return max;
        return (int) v;
    }
}
