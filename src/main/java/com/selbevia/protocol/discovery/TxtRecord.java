package com.selbevia.protocol.discovery;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Codec for a set of string attributes as a DNS-SD TXT record.
 *
 * <p>Each key=value pair is stored as a length-prefixed segment. A segment is
 * limited to 255 bytes (one length octet).
 */
public final class TxtRecord {

    /** Maximum record size: 8 KB. */
    private static final int MAX_TOTAL = 8 * 1024;

    private TxtRecord() {
    }

    /**
     * Encodes the attributes into a TXT record.
     *
     * @throws IllegalArgumentException if a key is invalid, a key=value segment
     *     exceeds 255 bytes, or the total record exceeds 8 KB
     */
    public static byte[] encode(Map<String, String> attributes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            String key = e.getKey();
            // Keys may not contain '=' because decode splits at the first '='. Values may contain
            // it.
            if (key == null || key.isEmpty() || key.indexOf('=') >= 0) {
                throw new IllegalArgumentException("invalid TXT key");
            }
            byte[] segment = (key + "=" + (e.getValue() == null ? "" : e.getValue()))
                    .getBytes(StandardCharsets.UTF_8);
            // The length prefix is one octet, so 255 is the limit. out.write(int) would keep only
            // the low 8 bits of a larger length.
            if (segment.length > 255) {
                throw new IllegalArgumentException("TXT segment is longer than 255 bytes");
            }
            // For example, "v=1" is written as the length 3 followed by its three bytes.
            out.write(segment.length);
            out.write(segment, 0, segment.length);
        }
        // The limit counts the length octets too, and it is checked only after everything is
        // written.
        if (out.size() > MAX_TOTAL) {
            throw new IllegalArgumentException("TXT record is too large");
        }
        return out.toByteArray();
    }

    /**
     * Decodes a TXT record into a map. Segments without '=' are stored with an
     * empty value. Empty segments are ignored.
     *
     * @throws IllegalArgumentException if the data is truncated or oversized
     */
    public static Map<String, String> decode(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("TXT data is null");
        }
        if (data.length > MAX_TOTAL) {
            throw new IllegalArgumentException("TXT record is too large");
        }
        Map<String, String> result = new LinkedHashMap<>();
        int i = 0;
        while (i < data.length) {
            // Masking gives 0..255. Without it, a raw byte above 127 would be negative.
            int length = data[i++] & 0xFF;
            if (length == 0) {
                continue;
            }
            // i has already moved past the length octet. Comparing against the remaining count
            // avoids overflow in i + length.
            if (length > data.length - i) {
                throw new IllegalArgumentException("truncated TXT segment");
            }
            String segment = new String(data, i, length, StandardCharsets.UTF_8);
            i += length;
            // A segment "=x" gives the empty key. A repeated key keeps its first position but
            // takes the last value.
            int eq = segment.indexOf('=');
            if (eq < 0) {
                result.put(segment, "");
            } else {
                result.put(segment.substring(0, eq), segment.substring(eq + 1));
            }
        }
        return result;
    }

    /** Convenience: encodes a discovery announcement. */
    public static byte[] encode(DiscoveryInfo info) {
        return encode(info.toTxt());
    }

    /** Convenience: decodes a TXT record into a discovery announcement. */
    public static DiscoveryInfo decodeInfo(byte[] data) {
        // This uses fromTxt's defaults, an empty name and port 47100.
        return DiscoveryInfo.fromTxt(decode(data));
    }
}
