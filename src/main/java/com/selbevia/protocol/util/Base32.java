package com.selbevia.protocol.util;

import java.io.ByteArrayOutputStream;

/**
 * RFC 4648 Base32 in lower case without padding, the spelling of device IDs (16 bytes give 26
 * characters) and pairing secrets. Decoding also takes upper case.
 */
public final class Base32 {
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz234567";

    private Base32() {}

    public static String encode(byte[] data) {
        StringBuilder out = new StringBuilder((data.length * 8 + 4) / 5);
        int buffer = 0;
        int bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                out.append(ALPHABET.charAt((buffer >>> (bits - 5)) & 0x1f));
                bits -= 5;
            }
        }
        // The last character carries the remaining bits, zero-filled on the right.
        if (bits > 0) out.append(ALPHABET.charAt((buffer << (5 - bits)) & 0x1f));
        return out.toString();
    }

    /**
     * Left-over bits that do not fill a byte are dropped, so only {@link #encode} of the result
     * tells whether a text was canonical.
     *
     * @throws IllegalArgumentException for a character outside the alphabet, padding included, or
     *     a length no byte count encodes to
     */
    public static byte[] decode(String text) {
        if (text == null) throw new IllegalArgumentException("Base32 text is null");
        int tail = text.length() % 8;
        if (tail == 1 || tail == 3 || tail == 6) throw new IllegalArgumentException("invalid Base32 length");
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 5 / 8);
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < text.length(); i++) {
            int value = ALPHABET.indexOf(Character.toLowerCase(text.charAt(i)));
            if (value < 0) throw new IllegalArgumentException("invalid Base32 character");
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                out.write(buffer >>> (bits - 8));
                bits -= 8;
            }
        }
        return out.toByteArray();
    }
}
