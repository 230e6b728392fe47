/*
 * Computes X25519 Diffie-Hellman with BigInteger arithmetic modulo 2^255 - 19, taking and
 * returning 32-byte little-endian values. scalarMult clamps the scalar, runs a Montgomery ladder
 * over projective (x, z) pairs and converts the result back to affine u. publicKey is scalarMult
 * with the base point u = 9.
 */
package com.tallano.appleconnect.ap;

import java.math.BigInteger;

/** Minimal X25519 (curve25519) in pure Java. */
final class X25519 {
    private X25519() {
    }

    private static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    /**
     * (A - 2) / 4 for the curve coefficient A = 486662.
     */
    private static final BigInteger A24 = BigInteger.valueOf(121665);
    private static final byte[] BASE = new byte[32];

    static {
        BASE[0] = 9;
    }

    static byte[] publicKey(byte[] privateKey) {
        return scalarMult(privateKey, BASE);
    }

    static byte[] scalarMult(byte[] scalar, byte[] u) {
        byte[] k = scalar.clone();
        // Clamping clears the low 3 bits and the top bit and sets bit 254; the caller's array is
        // left unchanged because k is a clone.
        k[0] &= 248;
        k[31] = (byte) ((k[31] & 127) | 64);
        byte[] uc = u.clone();
        // The top bit of u is ignored, as X25519 requires.
        uc[31] &= 127;
        BigInteger x1 = fromLittleEndian(uc).mod(P);
        BigInteger x2 = BigInteger.ONE, z2 = BigInteger.ZERO;
        BigInteger x3 = x1, z3 = BigInteger.ONE;
        int swap = 0;
        // Starts at bit 254 because clamping cleared bit 255; the swap flag swaps the pairs only
        // when consecutive bits differ.
        for (int t = 254; t >= 0; t--) {
            int bit = (k[t >> 3] >> (t & 7)) & 1;
            swap ^= bit;
            if (swap != 0) {
                BigInteger tx = x2;
                x2 = x3;
                x3 = tx;
                BigInteger tz = z2;
                z2 = z3;
                z3 = tz;
            }
            swap = bit;
            BigInteger A = x2.add(z2).mod(P);
            BigInteger AA = A.multiply(A).mod(P);
            BigInteger B = x2.subtract(z2).mod(P);
            BigInteger BB = B.multiply(B).mod(P);
            BigInteger E = AA.subtract(BB).mod(P);
            BigInteger C = x3.add(z3).mod(P);
            BigInteger D = x3.subtract(z3).mod(P).multiply(A).mod(P);
            BigInteger DA = D.add(C.multiply(B).mod(P)).mod(P);
            BigInteger CB = D.subtract(C.multiply(B).mod(P)).mod(P);
            x3 = DA.multiply(DA).mod(P);
            z3 = x1.multiply(CB.multiply(CB).mod(P)).mod(P);
            x2 = AA.multiply(BB).mod(P);
            z2 = E.multiply(AA.add(A24.multiply(E)).mod(P)).mod(P);
        }
        // Undoes a swap still pending after the last bit.
        if (swap != 0) {
            x2 = x3;
            z2 = z3;
        }
        // Divides by z2 using Fermat's inverse z2^(p-2); a zero z2 yields 0.
        BigInteger result = x2.multiply(z2.modPow(P.subtract(BigInteger.valueOf(2)), P)).mod(P);
        byte[] out = new byte[32];
        // toByteArray is big-endian and may carry a leading sign byte, so the last 32 bytes are
        // reversed into little-endian order, and shorter arrays leave the high bytes zero.
        byte[] rb = result.toByteArray();
        for (int i = 0; i < 32 && i < rb.length; i++) {
            out[i] = rb[rb.length - 1 - i];
        }
        return out;
    }

    private static BigInteger fromLittleEndian(byte[] b) {
        byte[] be = new byte[b.length];
        for (int i = 0; i < b.length; i++) be[i] = b[b.length - 1 - i];
        return new BigInteger(1, be);
    }
}
