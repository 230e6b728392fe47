/*
 * Builds the maps sent on the "media" channel as insertion-ordered LinkedHashMaps with short keys,
 * and defines the op names, codec, dynamic-range and track-kind strings they carry. Optional
 * fields are left out when null or empty instead of being sent as null, and required text raises
 * IllegalArgumentException. Track IDs are "a" or "s" followed by an index, which trackId builds
 * and trackIndex reverses. Parsing of incoming state is handed to MediaState.fromMap.
 */
package com.selbevia.protocol.media;

import java.util.Collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Constants and request builders for the media channel. Requests are built
 * as plain maps.
 */
public final class MediaProtocol {
    /**
     * Sent under the "v" key by capabilities.
     */
    public static final int VERSION = 1;
    public static final String CHANNEL = "media";
    public static final String OP_STATE = "media.state";
    public static final String OP_OPEN = "media.open";
    public static final String OP_PLAY = "media.play";
    public static final String OP_PAUSE = "media.pause";
    public static final String OP_SEEK = "media.seek";
    public static final String OP_VOLUME = "media.volume";
    public static final String OP_TRACK = "media.track";
    public static final String OP_STOP = "media.stop";

    public static final String CODEC_H264 = "h264";
    public static final String CODEC_H265 = "h265";
    public static final String CODEC_AV1 = "av1";
    public static final String CODEC_VP9 = "vp9";
    public static final String CODEC_AAC = "aac";
    public static final String CODEC_AC3 = "ac3";
    public static final String CODEC_EAC3 = "eac3";
    public static final String CODEC_OPUS = "opus";
    public static final String CODEC_FLAC = "flac";

    public static final String SDR = "sdr";
    public static final String HDR10 = "hdr10";
    public static final String HLG = "hlg";
    /**
     * Value placed under "tls" by open when pinnedTls is true.
     */
    public static final String TLS_PINNED = "pinned";
    public static final String TRACK_AUDIO = "audio";
    public static final String TRACK_SUBTITLE = "subtitle";
    public static final String TRACK_OFF = "off";

    private MediaProtocol() {}

    /**
     * Each list is copied into a new ArrayList, so later changes to the caller's lists do not
     * reach the map; the keys are v, containers, video, audio, hdr, max and passthrough, and only
     * "v" is always present.
     */
    public static Map<String, Object> capabilities(List<String> containers, List<String> videoCodecs,
        List<String> audioCodecs, List<String> dynamicRanges, String maximumResolution,
        List<String> passthrough) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("v", VERSION);
        if (containers != null && !containers.isEmpty()) out.put("containers", new ArrayList<String>(containers));
        if (videoCodecs != null && !videoCodecs.isEmpty()) out.put("video", new ArrayList<String>(videoCodecs));
        if (audioCodecs != null && !audioCodecs.isEmpty()) out.put("audio", new ArrayList<String>(audioCodecs));
        if (dynamicRanges != null && !dynamicRanges.isEmpty()) out.put("hdr", new ArrayList<String>(dynamicRanges));
        if (maximumResolution != null && !maximumResolution.isEmpty()) out.put("max", maximumResolution);
        if (passthrough != null && !passthrough.isEmpty()) out.put("passthrough", new ArrayList<String>(passthrough));
        return out;
    }

    /**
     * url is required; the headers map and subtitle list are copied, though the subtitle maps
     * inside are the caller's own objects. "tls" is added only for pinned TLS.
     */
    public static Map<String, Object> open(String url, String title, Map<String, String> headers,
        String poster, List<Map<String, Object>> subtitles, boolean pinnedTls) {
        requireText(url, "url");
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("op", OP_OPEN);
        out.put("url", url);
        if (title != null && !title.isEmpty()) out.put("title", title);
        if (headers != null && !headers.isEmpty()) out.put("headers", new LinkedHashMap<String, String>(headers));
        if (poster != null && !poster.isEmpty()) out.put("poster", poster);
        if (pinnedTls) out.put("tls", TLS_PINNED);
        if (subtitles != null && !subtitles.isEmpty()) out.put("subtitles", new ArrayList<Map<String, Object>>(subtitles));
        return out;
    }

    /**
     * title is stored under "label" and language under "lang"; id and url are required, and
     * insertion order puts id first.
     */
    public static Map<String, Object> subtitle(String id, String title, String language, String url, String format) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("id", requireText(id, "id"));
        if (title != null && !title.isEmpty()) out.put("label", title);
        if (language != null && !language.isEmpty()) out.put("lang", language);
        out.put("url", requireText(url, "url"));
        if (format != null && !format.isEmpty()) out.put("format", format);
        return out;
    }

    public static Map<String, Object> play() { return command(OP_PLAY); }
    public static Map<String, Object> pause() { return command(OP_PAUSE); }

    /**
     * Rejects NaN, infinities and negatives; 0 is allowed.
     */
    public static Map<String, Object> seek(double seconds) {
        if (!Double.isFinite(seconds) || seconds < 0) {
            throw new IllegalArgumentException("seek position must be finite and non-negative");
        }
        Map<String, Object> out = command(OP_SEEK);
        out.put("pos", seconds);
        return out;
    }

    public static Map<String, Object> stop() { return command(OP_STOP); }

    /**
     * NaN and infinities throw, and other values are clamped into 0..1: 1.5 becomes 1.0 and -0.2
     * becomes 0.0.
     */
    public static Map<String, Object> volume(double level) {
        if (!Double.isFinite(level)) throw new IllegalArgumentException("volume must be finite");
        Map<String, Object> out = command(OP_VOLUME);
        out.put("level", Math.max(0.0, Math.min(1.0, level)));
        return out;
    }

    /**
     * kind must match "audio" or "subtitle" exactly, case included.
     */
    public static Map<String, Object> track(String kind, String trackId) {
        if (!TRACK_AUDIO.equals(kind) && !TRACK_SUBTITLE.equals(kind)) {
            throw new IllegalArgumentException("track kind must be audio or subtitle");
        }
        String value = requireText(trackId, "id");
        Map<String, Object> out = command(OP_TRACK);
        out.put(kind, value); // id keyed by kind, in addition to explicit kind and id
        out.put("kind", kind);
        out.put("id", value);
        return out;
    }

    /**
     * Example: ("audio", 2) gives "a2" and ("subtitle", 0) gives "s0".
     */
    public static String trackId(String kind, int index) {
        if (!TRACK_AUDIO.equals(kind) && !TRACK_SUBTITLE.equals(kind)) {
            throw new IllegalArgumentException("track kind must be audio or subtitle");
        }
        if (index < 0) throw new IllegalArgumentException("track index must be non-negative");
        return (TRACK_AUDIO.equals(kind) ? "a" : "s") + index;
    }

    /**
     * Returns -1 for null, empty, "off", one-character IDs, a first letter other than a or s, or a
     * non-numeric rest; "s10" gives 10.
     */
    public static int trackIndex(String trackId) {
        if (trackId == null || trackId.isEmpty() || TRACK_OFF.equals(trackId) || trackId.length() < 2) return -1;
        if (trackId.charAt(0) != 'a' && trackId.charAt(0) != 's') return -1;
        try {
            return Integer.parseInt(trackId.substring(1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static MediaState parseState(Map<String, Object> body) { return MediaState.fromMap(body); }

    /**
     * Arrays.asList returns a fixed-size view of the varargs array, and wrapping it makes it
     * read-only.
     */
    public static List<String> list(String... values) {
        return Collections.unmodifiableList(Arrays.asList(values));
    }

    /**
     * Starting map that holds only "op"; callers add their own fields after it.
     */
    private static Map<String, Object> command(String op) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("op", op);
        return out;
    }

    /**
     * Returns the value so it can be used inline while storing it.
     */
    private static String requireText(String value, String name) {
        if (value == null || value.isEmpty()) throw new IllegalArgumentException(name + " is required");
        return value;
    }
}
