package com.selbevia.protocol.util;

import java.nio.charset.StandardCharsets;

/** Small byte-array helpers shared by the session and the pairing code. */
public final class Bytes {
    private Bytes() {}

    public static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String utf8(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    /** @throws IllegalArgumentException for an odd length or a non-hex character */
    public static byte[] unhex(String hex) {
        if (hex.length() % 2 != 0) throw new IllegalArgumentException("odd hex length");
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) throw new IllegalArgumentException("invalid hex character");
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    /** A copy, or null for null. */
    public static byte[] copy(byte[] data) {
        return data == null ? null : data.clone();
    }

    /**
     * Compares without stopping at the first difference, so the time taken does not tell how much
     * of a confirmation MAC was right. Null or a length mismatch is false.
     */
    public static boolean constantTimeEquals(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length) return false;
        int diff = 0;
        for (int i = 0; i < a.length; i++) diff |= a[i] ^ b[i];
        return diff == 0;
    }

    /**
     * The length of a transcript or salt field as 8 bytes little-endian, as SPAKE2 (RFC 9382)
     * frames its transcript. Both ends of a pairing must use the same form.
     */
    public static byte[] lengthPrefix(int length) {
        byte[] out = new byte[8];
        for (int i = 0; i < 4; i++) out[i] = (byte) (length >>> (8 * i));
        return out;
    }

    public static byte[] concat(byte[]... parts) {
        int total = 0;
        for (byte[] part : parts) total += part.length;
        byte[] out = new byte[total];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, offset, part.length);
            offset += part.length;
        }
        return out;
    }
}
