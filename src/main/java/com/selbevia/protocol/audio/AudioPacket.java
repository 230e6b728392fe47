package com.selbevia.protocol.audio;

import com.selbevia.protocol.util.Varint;

import java.util.Arrays;

/**
 * Wire format of one audio frame.
 *
 * <pre>
 * [version u8][flags u8][seq varint][ptsUs varint][payLen varint][payload]
 * then, only when flags bit0 is set:
 * [redLen varint][redundant frame - the PREVIOUS payload]
 * </pre>
 *
 * Flags bit0 means {@link #redundant} carries the previous frame's payload.
 * Decoding is defensive: malformed input returns null instead of throwing.
 */
public final class AudioPacket {

    public final int flags;
    /** Packet sequence number (31-bit). */
    public final int sequence;
    /** Presentation time, microseconds. */
    public final long presentationTimeUs;
    public final byte[] payload;
    /** Copy of the previous frame's payload, or null. */
    public final byte[] redundant;

    /**
     * The sequence is taken as a long so that out-of-range values are rejected here instead of
     * wrapping.
     */
    public AudioPacket(long sequence, long presentationTimeUs, byte[] payload, byte[] redundant) {
        if (sequence < 0) {
            throw new IllegalArgumentException("negative sequence");
        }
        if (presentationTimeUs < 0) {
            throw new IllegalArgumentException("negative presentation time");
        }
        if (payload == null || payload.length == 0) {
            throw new IllegalArgumentException("empty audio payload");
        }
        if (sequence > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("sequence does not fit in 31 bits");
        }
        this.sequence = (int) sequence;
        this.presentationTimeUs = presentationTimeUs;
        this.payload = payload;
        // An empty redundant block is treated as absent, because decode rejects a zero-length
        // block and the encoding would not decode again.
        this.redundant = redundant == null || redundant.length == 0 ? null : redundant;
        // Flags are derived from the contents, so only bit0 can ever be set by this class.
        this.flags = this.redundant == null ? 0 : AudioProtocol.FLAG_REDUNDANT;
    }

    /** True when the packet carries the previous frame redundantly. */
    public boolean hasRedundant() {
        return redundant != null;
    }

    public byte[] encode() {
        byte[] seq = Varint.encode(sequence);
        byte[] pts = Varint.encode(presentationTimeUs);
        byte[] len = Varint.encode(payload.length);
        byte[] red = redundant == null ? null : Varint.encode(redundant.length);
        // Despite the name, this counts the payload as well as the header.
        int headerLen = 2 + seq.length + pts.length + len.length + payload.length;
        byte[] out = new byte[headerLen + (red == null ? 0 : red.length + redundant.length)];
        out[0] = (byte) AudioProtocol.VERSION;
        out[1] = (byte) flags;
        int pos = 2;
        System.arraycopy(seq, 0, out, pos, seq.length);
        pos += seq.length;
        System.arraycopy(pts, 0, out, pos, pts.length);
        pos += pts.length;
        System.arraycopy(len, 0, out, pos, len.length);
        pos += len.length;
        System.arraycopy(payload, 0, out, pos, payload.length);
        pos += payload.length;
        if (red != null) {
            System.arraycopy(red, 0, out, pos, red.length);
            pos += red.length;
            System.arraycopy(redundant, 0, out, pos, redundant.length);
        }
        return out;
    }

    /**
     * Decode one datagram. Returns null for any malformation (wrong
     * version, truncation, oversized or inconsistent length varints, empty
     * payload).
     */
    public static AudioPacket decode(byte[] data) {
        // Input shorter than this cannot hold the version, the flags and the three varints.
        if (data == null || data.length < 4) {
            return null;
        }
        if ((data[0] & 0xff) != AudioProtocol.VERSION) {
            return null;
        }
        // Sign extension does not matter because only bit0 is tested, and the other bits are
        // ignored.
        int flags = data[1];
        int[] pos = {2};
        long sequence = readVarint(data, pos);
        // Rejected here so the constructor's 31-bit check never throws out of decode.
        if (sequence < 0 || sequence > Integer.MAX_VALUE) {
            return null;
        }
        long pts = readVarint(data, pos);
        if (pts < 0) {
            return null;
        }
        long payLen = readVarint(data, pos);
        // Checked in long arithmetic before the int casts below, so a huge length cannot overflow
        // the bounds test.
        if (payLen <= 0 || payLen > AudioProtocol.MAX_PACKET_BYTES
                || pos[0] + payLen > data.length) {
            return null;
        }
        byte[] payload = Arrays.copyOfRange(data, pos[0], pos[0] + (int) payLen);
        pos[0] += (int) payLen;
        byte[] redundant = null;
        if ((flags & AudioProtocol.FLAG_REDUNDANT) != 0) {
            // A flag promises the block; a missing/zero length is malformed.
            if (pos[0] >= data.length) {
                return null;
            }
            long redLen = readVarint(data, pos);
            if (redLen <= 0 || redLen > AudioProtocol.MAX_PACKET_BYTES
                    || pos[0] + redLen > data.length) {
                return null;
            }
            // Bytes after the last block are ignored.
            redundant = Arrays.copyOfRange(data, pos[0], pos[0] + (int) redLen);
        }
        return new AudioPacket(sequence, pts, payload, redundant);
    }

    /** Unsigned varint reader; advances {@code pos[0]} in place, -1 when malformed. */
    public static long readVarint(byte[] data, int[] pos) {
        long value = 0;
        int shift = 0;
        // At most 9 bytes, 7 bits each: 63 bits, so a valid result is never negative and -1 cannot
        // clash with one. Bytes 0xAC 0x02 give 44 + (2 << 7) = 300.
        for (int n = 0; n < 9; n++) {
            if (pos[0] >= data.length) {
                return -1L;
            }
            int b = data[pos[0]++] & 0xff;
            long bits = b & 0x7fL;
            if (shift == 63 && bits > 1) {
                return -1L; // would overflow 64 bits
            }
            value |= bits << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
            shift += 7;
        }
        return -1L; // varint longer than 9 bytes
    }
}
