/*
 * Builds the list of mirror codec names this device can decode in hardware. A getprop override is
 * checked first, and if it is unset, blank or normalises to nothing, the device's MediaCodecList
 * is probed instead. In that probe a decoder qualifies when it is hardware, either flagged by the
 * platform or matched by vendor name, and handles 1080p at 30 fps. A second property names a codec
 * to fail on purpose. Reading properties starts a getprop child process, limited to 800 ms and
 * about 1 KB of output.
 */
package com.lorrorix.receiver.nearbo;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.selbevia.protocol.screen.ScreenCodecNegotiation;
import com.lorrorix.receiver.nearbo.media.HevcGuard;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Determines which mirror stream codecs this Android TV can decode in
 * hardware. HEVC is only offered from API 29 on. */
public final class ScreenHardwareCodecs {
    /**
     * Example: the value "h264" skips hardware probing, provided ScreenCodecNegotiation.normalise
     * keeps it.
     */
    private static final String PROP_CODECS = "debug.nearbo.screen.codecs";
    private static final String PROP_FAIL = "debug.nearbo.screen.failcodec";

    private ScreenHardwareCodecs() {}

    public static List<String> decoderCodecs(Context context) {
        String override = property(PROP_CODECS);
        // Entries are split on commas only; trimming and filtering are left to normalise.
        if (override != null && !override.trim().isEmpty()) {
            List<String> values = Arrays.asList(override.split(","));
            List<String> parsed = ScreenCodecNegotiation.normalise(values);
            if (!parsed.isEmpty()) return parsed;
        }
        List<String> supported = new ArrayList<>();
        // HEVC also requires that HevcGuard does not report it as unreliable on this device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && !HevcGuard.unreliable(context)
                && hasHardwareDecoder(android.media.MediaFormat.MIMETYPE_VIDEO_HEVC)) {
            // h265 is added before h264, so when both are supported the list reads [h265, h264].
            supported.add("h265");
        }
        if (hasHardwareDecoder(android.media.MediaFormat.MIMETYPE_VIDEO_AVC)) {
            supported.add("h264");
        }
        return supported;
    }

    /**
     * Returns null when the property cannot be read, is unset or is only whitespace; otherwise
     * returns the trimmed value.
     */
    public static String forcedFailureCodec(Context context) {
        String value = property(PROP_FAIL);
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    public static boolean hasHardwareDecoder(String mime) {
        try {
            for (MediaCodecInfo codec : new MediaCodecList(
                    MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                // From API 29, isHardwareAccelerated or a vendor name prefix is enough; on older
                // releases only the name prefix counts.
                if (!codec.isEncoder() && supports(codec, mime)
                        && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? codec.isHardwareAccelerated() || looksLikeVendorHardware(codec.getName())
                        : looksLikeVendorHardware(codec.getName()))) {
                    MediaCodecInfo.VideoCapabilities caps =
                            codec.getCapabilitiesForType(mime).getVideoCapabilities();
                    // A hardware decoder that cannot reach 1920x1080 at 30 fps is skipped, and the
                    // loop moves on to later codecs.
                    if (caps != null
                            && caps.areSizeAndRateSupported(1920, 1080, 30.0d)) return true;
                }
            }
        } catch (RuntimeException ignored) {
            // A failing codec query counts as no hardware decoder.
        }
        return false;
    }

    private static boolean supports(MediaCodecInfo codec, String mime) {
        for (String type : codec.getSupportedTypes()) {
            if (mime.equalsIgnoreCase(type)) return true;
        }
        return false;
    }

    /**
     * Matches names starting with omx. or c2. followed by allwinner or amlogic, ignoring case.
     */
    private static boolean looksLikeVendorHardware(String name) {
        if (name == null) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.startsWith("omx.allwinner") || lower.startsWith("c2.allwinner")
                || lower.startsWith("omx.amlogic") || lower.startsWith("c2.amlogic");
    }

    /**
     * Polls every 25 ms; exitValue throws IllegalThreadStateException while the process is still
     * running.
     */
    private static boolean waitForExit(Process process, long timeoutMs) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        while (System.nanoTime() < deadline) {
            try {
                process.exitValue();
                return true;
            } catch (IllegalThreadStateException stillRunning) {
                try { Thread.sleep(25); } catch (InterruptedException interrupted) {
                    // The interrupt flag is restored so callers higher up can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return false;
    }

    private static String property(String name) {
        Process process = null;
        try {
            process = new ProcessBuilder("getprop", name).redirectErrorStream(true).start();
            // A process that is still running after 800 ms is destroyed and treated as unset.
            if (!waitForExit(process, 800)) { process.destroy(); return null; }
            try (InputStream in = process.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[256];
                int read;
                while ((read = in.read(buffer)) > 0 && out.size() < 1024) out.write(buffer, 0, read);
                return out.toString("UTF-8").trim();
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            // destroy runs on every path, including after a normal exit.
            if (process != null) process.destroy();
        }
    }
}
