/*
 * Holds an immutable snapshot of playback on the peer, with nested video, audio and track details,
 * and converts it to and from the loosely typed maps carried in "media.state" control messages.
 * fromMap tolerates missing or wrongly typed entries by falling back to zero, an empty string or
 * false. The constructors then clamp numbers and replace null text, so numeric fields are in range
 * and nested text fields are never null. toMap writes the short wire keys that fromMap reads, such
 * as "pos" and "dur". It leaves out empty strings and zero sizes, which read back as the defaults.
 */
package com.selbevia.protocol.media;


import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaState {
    /**
     * These are the state names this class knows. The constructor does not limit state to them; it
     * only turns a null or empty state into IDLE.
     */
    public static final String IDLE = "idle";
    public static final String PLAYING = "playing";
    public static final String PAUSED = "paused";
    public static final String BUFFERING = "buffering";
    public static final String ENDED = "ended";
    public static final String ERROR = "error";

    /**
     * Position, duration and buffered are never negative or non-finite, and volume stays between 0
     * and 1.
     */
    public final double position;
    public final double duration;
    public final double buffered;
    public final String state;
    public final double volume;
    public final Video video;
    public final Audio audio;
    /**
     * Never null. It is an unmodifiable copy, so later changes to the caller's list do not show
     * here.
     */
    public final List<Track> tracks;
    /**
     * May be null when built directly. fromMap gives an empty string when the key is absent.
     */
    public final String error;

    public MediaState(
            double position,
            double duration,
            double buffered,
            String state,
            double volume,
            Video video,
            Audio audio,
            List<Track> tracks,
            String error) {
        // nonNegative turns infinities, NaN and negative values into 0. For example, -2.5 becomes
        // 0 while 12.0 stays 12.0.
        this.position = nonNegative(position);
        this.duration = nonNegative(duration);
        this.buffered = nonNegative(buffered);
        this.state = state == null || state.isEmpty() ? IDLE : state;
        // Clamps to the range 0 to 1, so 1.4 becomes 1 and -0.2 becomes 0.
        this.volume = Math.max(0, Math.min(1, volume));
        this.video = video;
        this.audio = audio;
        this.tracks = tracks == null ? Collections.emptyList() :
                Collections.unmodifiableList(new ArrayList<>(tracks));
        this.error = error;
    }

    /**
     * Uses LinkedHashMap so keys keep their insertion order. "op" is set first, so the map already
     * has the shape of a control message.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("op", "media.state");
        map.put("pos", position);
        map.put("dur", duration);
        map.put("buffered", buffered);
        map.put("state", state);
        map.put("volume", volume);
        if (video != null) {
            Map<String, Object> videoMap = new LinkedHashMap<>();
            if (!video.codec.isEmpty()) videoMap.put("codec", video.codec);
            if (video.width > 0) videoMap.put("w", video.width);
            if (video.height > 0) videoMap.put("h", video.height);
            if (video.fps > 0) videoMap.put("fps", video.fps);
            // hdr and hdr_out are never empty after construction, and the frame counters are
            // written even when they are zero.
            videoMap.put("hdr", video.hdr);
            videoMap.put("hdr_out", video.outputHdr);
            if (!video.decoder.isEmpty()) videoMap.put("decoder", video.decoder);
            videoMap.put("dropped", video.droppedFrames);
            videoMap.put("rendered", video.renderedFrames);
            map.put("video", videoMap);
        }
        if (audio != null) {
            Map<String, Object> audioMap = new LinkedHashMap<>();
            if (!audio.codec.isEmpty()) audioMap.put("codec", audio.codec);
            if (audio.channels > 0) audioMap.put("channels", audio.channels);
            audioMap.put("passthrough", audio.passthrough);
            if (!audio.decoder.isEmpty()) audioMap.put("decoder", audio.decoder);
            map.put("audio", audioMap);
        }
        // The "tracks" key is omitted for an empty list, and fromMap reads a missing list as no
        // tracks.
        if (!tracks.isEmpty()) {
            List<Map<String, Object>> trackList = new ArrayList<>();
            for (Track track : tracks) {
                Map<String, Object> trackMap = new LinkedHashMap<>();
                trackMap.put("kind", track.kind);
                trackMap.put("id", track.id);
                if (!track.label.isEmpty()) trackMap.put("label", track.label);
                if (!track.language.isEmpty()) trackMap.put("lang", track.language);
                trackMap.put("selected", track.selected);
                trackList.add(trackMap);
            }
            map.put("tracks", trackList);
        }
        if (error != null && !error.isEmpty()) map.put("error", error);
        return map;
    }

    @SuppressWarnings("unchecked")
    public static MediaState fromMap(Map<String, Object> map) {
        if (map == null) {
            return new MediaState(0, 0, 0, IDLE, 1, null, null, null, null);
        }
        Video video = null;
        Map<String, Object> videoMap = map(map.get("video"));
        if (videoMap != null) {
            // An absent or empty "hdr_out" falls back to this hdr value in the Video constructor.
            // A map with only "hdr" set therefore gives equal source and output modes.
            String hdr = string(videoMap, "hdr");
            video = new Video(
                    string(videoMap, "codec"),
                    integer(videoMap, "w"),
                    integer(videoMap, "h"),
                    number(videoMap, "fps"),
                    hdr,
                    string(videoMap, "hdr_out"),
                    string(videoMap, "decoder"),
                    longValue(videoMap, "dropped"),
                    longValue(videoMap, "rendered"));
        }
        Audio audio = null;
        Map<String, Object> audioMap = map(map.get("audio"));
        if (audioMap != null) {
            audio = new Audio(
                    string(audioMap, "codec"),
                    integer(audioMap, "channels"),
                    bool(audioMap, "passthrough"),
                    string(audioMap, "decoder"));
        }
        List<Track> tracks = new ArrayList<>();
        List<?> rawTracks = list(map.get("tracks"));
        if (rawTracks != null) {
            for (Object raw : rawTracks) {
                Map<String, Object> trackMap = map(raw);
                if (trackMap == null) {
                    continue;
                }
                tracks.add(new Track(
                        string(trackMap, "kind"),
                        string(trackMap, "id"),
                        string(trackMap, "label"),
                        string(trackMap, "lang"),
                        bool(trackMap, "selected")));
            }
        }
        // Volume defaults to 1 rather than 0 when it is absent or not a Number, unlike the other
        // numeric fields. So a message without "volume" reads as full volume.
        return new MediaState(
                number(map, "pos"),
                number(map, "dur"),
                number(map, "buffered"),
                string(map, "state"),
                map.get("volume") instanceof Number ? ((Number) map.get("volume")).doubleValue() : 1,
                video,
                audio,
                tracks,
                string(map, "error"));
    }

    /**
     * True for both PLAYING and BUFFERING. PAUSED, IDLE, ENDED, ERROR and any unknown state give
     * false.
     */
    public boolean isPlaying() {
        return PLAYING.equals(state) || BUFFERING.equals(state);
    }

    /**
     * The typed readers return a default when the key is absent or holds another type. Any Number
     * is accepted and narrowed, so integer reads a Double of 3.7 as 3.
     */
    private static String string(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value instanceof String ? (String) value : "";
    }

    private static int integer(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private static long longValue(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    private static double number(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    /**
     * Only Boolean.TRUE counts as true; the string "true" gives false.
     */
    private static boolean bool(Map<String, Object> map, String key) {
        return Boolean.TRUE.equals(map.get(key));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    private static List<?> list(Object value) {
        return value instanceof List ? (List<?>) value : null;
    }

    /**
     * Replaces null with an empty string for the text fields of the nested types.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static double nonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0, value) : 0;
    }

    /**
     * The shorter constructor uses hdr for both the source and the output mode.
     */
    public static final class Video {
        public final String codec;
        public final int width;
        public final int height;
        public final double fps;
        public final String hdr;
        public final String outputHdr;
        public final String decoder;
        public final long droppedFrames;
        public final long renderedFrames;

        public Video(
                String codec,
                int width,
                int height,
                double fps,
                String hdr,
                String decoder,
                long droppedFrames,
                long renderedFrames) {
            this(codec, width, height, fps, hdr, hdr, decoder, droppedFrames, renderedFrames);
        }

        public Video(
                String codec,
                int width,
                int height,
                double fps,
                String hdr,
                String outputHdr,
                String decoder,
                long droppedFrames,
                long renderedFrames) {
            this.codec = text(codec);
            this.width = Math.max(0, width);
            this.height = Math.max(0, height);
            this.fps = nonNegative(fps);
            // A missing hdr reads as "sdr", and a missing output mode copies the resolved source
            // mode. With both arguments null, both fields become "sdr".
            this.hdr = hdr == null || hdr.isEmpty() ? "sdr" : hdr;
            this.outputHdr = outputHdr == null || outputHdr.isEmpty() ? this.hdr : outputHdr;
            this.decoder = text(decoder);
            // Negative frame counts are clamped to 0, as are negative width and height above.
            this.droppedFrames = Math.max(0, droppedFrames);
            this.renderedFrames = Math.max(0, renderedFrames);
        }
    }

    /**
     * channels is never below 0, and codec and decoder are never null.
     */
    public static final class Audio {
        public final String codec;
        public final int channels;
        public final boolean passthrough;
        public final String decoder;

        public Audio(String codec, int channels, boolean passthrough, String decoder) {
            this.codec = text(codec);
            this.channels = Math.max(0, channels);
            this.passthrough = passthrough;
            this.decoder = text(decoder);
        }
    }

    /**
     * Every text field becomes an empty string instead of null. toMap writes kind and id even when
     * they are empty, but drops an empty label or language.
     */
    public static final class Track {
        public final String kind;
        public final String id;
        public final String label;
        public final String language;
        public final boolean selected;

        public Track(String kind, String id, String label, String language, boolean selected) {
            this.kind = text(kind);
            this.id = text(id);
            this.label = text(label);
            this.language = text(language);
            this.selected = selected;
        }
    }
}
