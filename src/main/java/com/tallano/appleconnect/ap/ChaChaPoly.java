/*
 * Provides ChaCha20-Poly1305 authenticated encryption using only int and long arithmetic. seal
 * runs the ChaCha20 keystream from block counter 1 over the plaintext. It then computes a Poly1305
 * tag over the aad and the ciphertext, using a one-time key drawn from keystream block 0. open
 * recomputes that tag over the received ciphertext and checks it before any decryption takes
 * place. Each call builds its own state arrays and Poly instance, so calls share no mutable state.
 */
package com.tallano.appleconnect.ap;

import java.security.MessageDigest;

import javax.crypto.AEADBadTagException;

/**
 * RFC 8439 ChaCha20-Poly1305 implemented on plain int/long arithmetic, so
 * no provider has to offer the ChaCha20 primitive. Poly1305 works on longs
 * in radix 2^26. Used only when no ChaCha20-Poly1305 Cipher can be obtained
 * (see {@link Crypto#seal}).
 */
final class ChaChaPoly {

    private ChaChaPoly() {}

    /** Seals {@code length} bytes at {@code offset}: ciphertext || tag. */
    static byte[] seal(byte[] key, byte[] nonce, byte[] aad, byte[] data, int offset, int length) {
        // The 16 extra bytes hold the tag after the ciphertext; xor writes only indices below
        // length, so a 5-byte input gives a 21-byte result with the tag at 5..20.
        byte[] out = new byte[length + 16];
        xor(key, nonce, data, offset, length, out);
        // The tag is computed over only the first length bytes of out, so the still-empty tag slot
        // does not enter the MAC.
        byte[] tag = tag(key, nonce, aad, out, length);
        System.arraycopy(tag, 0, out, length, 16);
        return out;
    }

    /** Opens ciphertext || tag; throws when the tag does not verify. */
    static byte[] open(byte[] key, byte[] nonce, byte[] aad, byte[] data, int offset, int length)
            throws AEADBadTagException {
        // Input shorter than a tag is reported as an authentication failure rather than causing an
        // index error.
        if (length < 16) throw new AEADBadTagException("too short");
        int cipherLen = length - 16;
        byte[] cipher = new byte[cipherLen];
        System.arraycopy(data, offset, cipher, 0, cipherLen);
        byte[] expected = tag(key, nonce, aad, cipher, cipherLen);
        byte[] given = new byte[16];
        System.arraycopy(data, offset + cipherLen, given, 0, 16);
        // The comparison takes constant time, and plaintext is produced only after it passes.
        if (!MessageDigest.isEqual(expected, given)) {
            throw new AEADBadTagException("tag mismatch");
        }
        byte[] plain = new byte[cipherLen];
        xor(key, nonce, cipher, 0, cipherLen, plain);
        return plain;
    }

    /**
     * Produces one 64-byte keystream block as 16 words: 20 rounds done as 10 column-then-diagonal
     * double rounds. The input array is not modified, so callers can bump its counter and reuse
     * it.
     */
    private static void block(int[] in, int[] out) {
        System.arraycopy(in, 0, out, 0, 16);
        for (int round = 0; round < 10; round++) {
            quarter(out, 0, 4, 8, 12);
            quarter(out, 1, 5, 9, 13);
            quarter(out, 2, 6, 10, 14);
            quarter(out, 3, 7, 11, 15);
            quarter(out, 0, 5, 10, 15);
            quarter(out, 1, 6, 11, 12);
            quarter(out, 2, 7, 8, 13);
            quarter(out, 3, 4, 9, 14);
        }
        // Adding the input state back makes the block function one-way; int overflow supplies the
        // required addition modulo 2^32.
        for (int i = 0; i < 16; i++) out[i] += in[i];
    }

    /**
     * Mixes four state words in place, with int addition wrapping modulo 2^32.
     */
    private static void quarter(int[] s, int a, int b, int c, int d) {
        s[a] += s[b];
        s[d] = Integer.rotateLeft(s[d] ^ s[a], 16);
        s[c] += s[d];
        s[b] = Integer.rotateLeft(s[b] ^ s[c], 12);
        s[a] += s[b];
        s[d] = Integer.rotateLeft(s[d] ^ s[a], 8);
        s[c] += s[d];
        s[b] = Integer.rotateLeft(s[b] ^ s[c], 7);
    }

    /**
     * Word 12 is the 32-bit block counter; key must supply 32 bytes and nonce 12, otherwise le32
     * throws.
     */
    private static int[] state(byte[] key, byte[] nonce, int counter) {
        int[] s = new int[16];
        s[0] = 0x61707865; s[1] = 0x3320646e; s[2] = 0x79622d32; s[3] = 0x6b206574; // "expand 32-byte k"
        for (int i = 0; i < 8; i++) s[4 + i] = le32(key, i * 4);
        s[12] = counter;
        for (int i = 0; i < 3; i++) s[13 + i] = le32(nonce, i * 4);
        return s;
    }

    private static void xor(byte[] key, byte[] nonce, byte[] in, int offset, int length, byte[] out) {
        // Counter 1 is used here because tag consumes block 0 for the Poly1305 key.
        int[] state = state(key, nonce, 1);
        int[] keyStream = new int[16];
        for (int done = 0; done < length; done += 64) {
            block(state, keyStream);
            state[12]++;
            // The last block may be partial: 100 bytes are covered by 64 bytes and then 36 bytes.
            int n = Math.min(64, length - done);
            for (int i = 0; i < n; i++) {
                // Keystream byte i is byte (i & 3) of word i >> 2 in little-endian order, so i = 6
                // takes bits 16..23 of word 1; the cast keeps only the low 8 bits.
                out[done + i] = (byte) (in[offset + done + i] ^ (keyStream[i >> 2] >>> ((i & 3) * 8)));
            }
        }
    }

    private static byte[] tag(byte[] key, byte[] nonce, byte[] aad, byte[] cipher, int cipherLen) {
        int[] state = state(key, nonce, 0);
        int[] block = new int[16];
        block(state, block);
        byte[] polyKey = new byte[32];
        // The first 32 keystream bytes of block 0 form the one-time Poly1305 key (r then s); the
        // other 32 are unused.
        for (int i = 0; i < 32; i++) polyKey[i] = (byte) (block[i >> 2] >>> ((i & 3) * 8));

        Poly poly = new Poly(polyKey);
        int aadLen = aad == null ? 0 : aad.length;
        // A null or empty aad contributes no block at all, not even a padding block.
        if (aadLen > 0) poly.padded(aad, aadLen);
        poly.padded(cipher, cipherLen);

        byte[] tail = new byte[16]; // lengths as little-endian 64-bit
        for (int i = 0; i < 8; i++) {
            tail[i] = (byte) (((long) aadLen) >>> (i * 8));
            tail[8 + i] = (byte) (((long) cipherLen) >>> (i * 8));
        }
        // The length block is always exactly 16 bytes, so it is absorbed directly with no padding.
        poly.block(tail, 0);
        return poly.finish();
    }

    /**
     * The result is negative when the top byte is 0x80 or more; u32 widens it unsigned for the
     * Poly arithmetic.
     */
    private static int le32(byte[] b, int o) {
        return (b[o] & 0xff)
                | ((b[o + 1] & 0xff) << 8)
                | ((b[o + 2] & 0xff) << 16)
                | ((b[o + 3] & 0xff) << 24);
    }

    private static long u32(byte[] b, int o) {
        return le32(b, o) & 0xffffffffL;
    }

    /** Poly1305 in radix 2^26 internally. */
    private static final class Poly {
        /**
         * This mask keeps the low 26 bits, which is the size of each limb.
         */
        private static final long M = 0x3ffffffL;

        /**
         * The five 26-bit limbs of r; s holds 5*r because 2^130 is congruent to 5 modulo 2^130-5.
         */
        private final long r0, r1, r2, r3, r4;
        private final long s1, s2, s3, s4; // precomputed 5*ri

        /**
         * The accumulator h, kept as five limbs, starts at zero.
         */
        private long h0, h1, h2, h3, h4;

        /**
         * The key is kept so finish can add its upper 16 bytes as the pad.
         */
        private final byte[] key;

        Poly(byte[] key) {
            this.key = key;
            r0 = u32(key, 0) & M;
            // Limb i is read from byte 3i and shifted right by 2i bits, giving bits 26i..26i+25;
            // the extra masks apply the Poly1305 clamping of r.
            r1 = (u32(key, 3) >>> 2) & M & 0x3ffff03L;
            r2 = (u32(key, 6) >>> 4) & M & 0x3ffc0ffL;
            r3 = (u32(key, 9) >>> 6) & M & 0x3f03fffL;
            r4 = (u32(key, 12) >>> 8) & M & 0x00fffffL;
            s1 = r1 * 5;
            s2 = r2 * 5;
            s3 = r3 * 5;
            s4 = r4 * 5;
        }

        /** Absorbs all full 16-byte chunks, then the zero-padded remainder. */
        void padded(byte[] data, int length) {
            // Rounds down to a multiple of 16: 37 bytes give 32 full bytes and a 5-byte remainder.
            int full = length & ~15;
            for (int i = 0; i < full; i += 16) block(data, i);
            if (full < length) {
                // The remainder is zero-padded to 16 bytes and still gets the 2^128 bit in block,
                // as the AEAD construction requires.
                byte[] chunk = new byte[16];
                System.arraycopy(data, full, chunk, 0, length - full);
                block(chunk, 0);
            }
        }

        /** One full 16-byte block plus the implicit high bit. */
        void block(byte[] b, int o) {
            h0 += u32(b, o) & M;
            h1 += (u32(b, o + 3) >>> 2) & M;
            h2 += (u32(b, o + 6) >>> 4) & M;
            h3 += (u32(b, o + 9) >>> 6) & M;
            // Limb 4 spans bits 104..129, so bit 24 in it is bit 128.
            h4 += (u32(b, o + 12) >>> 8) | (1L << 24); // 2^128

            // This is the schoolbook product h*r with wraparound: any term landing at limb 5 or
            // higher comes back as limb i-5 times 5, which is why s1..s4 appear. Limbs near 2^26
            // keep each sum of five products within a long.
            long d0 = h0 * r0 + h1 * s4 + h2 * s3 + h3 * s2 + h4 * s1;
            long d1 = h0 * r1 + h1 * r0 + h2 * s4 + h3 * s3 + h4 * s2;
            long d2 = h0 * r2 + h1 * r1 + h2 * r0 + h3 * s4 + h4 * s3;
            long d3 = h0 * r3 + h1 * r2 + h2 * r1 + h3 * r0 + h4 * s4;
            long d4 = h0 * r4 + h1 * r3 + h2 * r2 + h3 * r1 + h4 * r0;

            long c;
            // Carries are propagated limb by limb; a carry out of limb 4 stands for 2^130, so it
            // re-enters h0 multiplied by 5.
            c = d0 >>> 26; h0 = d0 & M;
            d1 += c; c = d1 >>> 26; h1 = d1 & M;
            d2 += c; c = d2 >>> 26; h2 = d2 & M;
            d3 += c; c = d3 >>> 26; h3 = d3 & M;
            d4 += c; c = d4 >>> 26; h4 = d4 & M;
            h0 += c * 5; c = h0 >>> 26; h0 &= M;
            // h1 may still exceed 26 bits slightly; the next block or finish carries it out.
            h1 += c;
        }

        /** Freezes mod 2^130-5, adds the pad key, returns the 16-byte tag. */
        byte[] finish() {
            long c;
            // A full carry pass leaves every limb at most 26 bits, with h below about 2^130.
            c = h1 >>> 26; h1 &= M;
            h2 += c; c = h2 >>> 26; h2 &= M;
            h3 += c; c = h3 >>> 26; h3 &= M;
            h4 += c; c = h4 >>> 26; h4 &= M;
            h0 += c * 5; c = h0 >>> 26; h0 &= M;
            h1 += c;

            // Compare against p = 2^130 - 5; take h - p when h >= p.
            long g0 = h0 + 5; c = g0 >>> 26; g0 &= M;
            long g1 = h1 + c; c = g1 >>> 26; g1 &= M;
            long g2 = h2 + c; c = g2 >>> 26; g2 &= M;
            long g3 = h3 + c; c = g3 >>> 26; g3 &= M;
            // g equals h + 5 - 2^130, so g4 >= 0 exactly when h >= p; for example h = p gives g =
            // 0, which is then taken.
            long g4 = h4 + c - (1L << 26);
            if (g4 >= 0) {
                h0 = g0;
                h1 = g1;
                h2 = g2;
                h3 = g3;
                h4 = g4;
            }

            // h + s (s = key[16..32], little-endian 128-bit) mod 2^128.
            long f0 = ((h0 | (h1 << 26)) & 0xffffffffL) + u32(key, 16);
            // Repacks the five 26-bit limbs into four 32-bit words while adding s with carries;
            // the carry beyond f3 is dropped, which gives the result modulo 2^128.
            long f1 = (((h1 >>> 6) | (h2 << 20)) & 0xffffffffL)
                    + u32(key, 20) + (f0 >>> 32);
            long f2 = (((h2 >>> 12) | (h3 << 14)) & 0xffffffffL)
                    + u32(key, 24) + (f1 >>> 32);
            long f3 = (((h3 >>> 18) | (h4 << 8)) & 0xffffffffL)
                    + u32(key, 28) + (f2 >>> 32);

            byte[] tag = new byte[16];
            // f3 is not masked, but the byte loop reads only its bits 0..31.
            long[] words = {f0 & 0xffffffffL, f1 & 0xffffffffL, f2 & 0xffffffffL, f3};
            for (int i = 0; i < 16; i++) {
                tag[i] = (byte) (words[i >> 2] >>> ((i & 3) * 8));
            }
            return tag;
        }
    }
}
