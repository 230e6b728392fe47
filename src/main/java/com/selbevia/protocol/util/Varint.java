package com.selbevia.protocol.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes protobuf-style base-128 varints (LEB128, little-endian groups of 7).
 *
 * <p>Each byte carries 7 payload bits, low group first, with the high bit set on every byte
 * except the last.
 */
public final class Varint {
    /** A non-negative long needs at most ceil(63 / 7) == 9 groups. */
    public static final int MAX_BYTES = 9;

    private Varint() {}

    /**
     * Encodes a non-negative value.
     *
     * @throws IllegalArgumentException if {@code value} is negative — varints here are unsigned
     */
    public static byte[] encode(long value) {
        if (value < 0) {
            throw new IllegalArgumentException("varint must be non-negative");
        }
        // A scratch buffer of `MAX_BYTES` fits any non-negative long.
        byte[] out = new byte[MAX_BYTES];
        int length = 0;
        long remaining = value;
        // Emits 7 bits per byte while more than 7 bits remain. For example, 300 becomes 0xAC 0x02.
        // `>>>=` is used so that no sign bits are shifted in.
        while ((remaining & ~0x7FL) != 0) {
            out[length++] = (byte) ((remaining & 0x7F) | 0x80);
            remaining >>>= 7;
        }
        out[length++] = (byte) remaining;

        byte[] trimmed = new byte[length];
        System.arraycopy(out, 0, trimmed, 0, length);
        return trimmed;
    }

    /** Writes {@code value} to {@code output} as a varint. */
    public static void write(OutputStream output, long value) throws IOException {
        if (value < 0) {
            throw new IllegalArgumentException("varint must be non-negative");
        }
        long remaining = value;
        while ((remaining & ~0x7FL) != 0) {
            output.write((int) ((remaining & 0x7F) | 0x80));
            remaining >>>= 7;
        }
        output.write((int) remaining);
    }

    /**
     * Reads one varint from {@code input}.
     *
     * @throws IOException if the stream ends mid-value or the value is implausibly long
     */
    public static long read(InputStream input) throws IOException {
        long value = 0;
        int shift = 0;
        // Nine groups cover shifts 0 to 56, which is at most 63 payload bits, so `value` stays
        // non-negative.
        for (int i = 0; i < MAX_BYTES; i++) {
            int raw = input.read();
            if (raw < 0) {
                throw new EOFException("truncated varint");
            }
            int group = raw & 0x7F;
            if (shift == 63 && group > 1) {
                throw new IOException("varint overflows 63 bits");
            }
            value |= (long) group << shift;
            if ((raw & 0x80) == 0) {
                return value;
            }
            shift += 7;
        }
        // A ninth byte that still has its continuation bit set lands here.
        throw new IOException("varint is longer than " + MAX_BYTES + " bytes");
    }
}
