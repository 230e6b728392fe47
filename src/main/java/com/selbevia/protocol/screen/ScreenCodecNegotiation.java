package com.selbevia.protocol.screen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** H.265/H.264 codec negotiation policy for screen sharing. */
public final class ScreenCodecNegotiation {

    private ScreenCodecNegotiation() {}

    /** Preference order: better compression first, universal compatible fallback second. */
    public static final List<String> ALL = Arrays.asList(
        ScreenProtocol.CODEC_H265,
        ScreenProtocol.CODEC_H264);

    /**
     * Trims and lower-cases each entry, then drops nulls, unknown ids and duplicates, keeping
     * first-seen order. Null input gives an empty list.
     */
    public static List<String> normalise(List<String> codecs) {
        List<String> result = new ArrayList<>();
        if (codecs == null) {
            return result;
        }
        for (String codec : codecs) {
            if (codec == null) {
                continue;
            }
            String id = codec.trim().toLowerCase(Locale.ROOT);
            if ((ScreenProtocol.CODEC_H265.equals(id)
                || ScreenProtocol.CODEC_H264.equals(id))
                && !result.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /** Highest ordered codec supported by both sides, or null when there is none. */
    public static String choose(List<String> local, List<String> remote) {
        List<String> a = normalise(local);
        List<String> b = normalise(remote);
        // H.265 wins whenever both sides list it, whatever order either list uses.
        if (a.contains(ScreenProtocol.CODEC_H265)
            && b.contains(ScreenProtocol.CODEC_H265)) {
            return ScreenProtocol.CODEC_H265;
        }
        if (a.contains(ScreenProtocol.CODEC_H264)
            && b.contains(ScreenProtocol.CODEC_H264)) {
            return ScreenProtocol.CODEC_H264;
        }
        return null;
    }

    public static boolean isH265(String codec) {
        return ScreenProtocol.CODEC_H265.equalsIgnoreCase(codec);
    }

    /** Bitrate factor applied to the level targets; H.265 gets lower targets. */
    public static double bitrateFactor(String codec) {
        // Any other value, including null, gets 1.0. At 0.65, 16,000,000 becomes 10,400,000 before
        // the 500,000 floor.
        return isH265(codec) ? 0.65 : 1.0;
    }

    /** True only when the selected codec and the failed codec are both H.265. */
    public static boolean shouldFallback(String selectedCodec, String failedCodec) {
        return isH265(selectedCodec) && isH265(failedCodec);
    }
}
