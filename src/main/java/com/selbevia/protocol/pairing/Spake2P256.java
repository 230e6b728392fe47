/*
 * Runs a two-party SPAKE2 exchange on P-256. Each side starts from a password-derived scalar w and
 * a secret scalar, then publishes a share blinded by w*M (side A) or w*N (side B). Each side then
 * calls finish with the peer's share: it removes the peer's blinding, multiplies by its own scalar
 * and hashes a length-prefixed transcript. The first 16 bytes of that SHA-256 digest become the
 * session key, and the last 16 are expanded by HKDF into two HMAC confirmation keys. finish runs
 * once per State, and the key, confirmation and transcript accessors throw until it has been
 * called.
 */
package com.selbevia.protocol.pairing;

import com.selbevia.protocol.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SPAKE2 over NIST P-256 with fixed M/N points.
 *
 * <p>The password-derived scalar {@code w} blinds the initiator and responder shares. Shared
 * material is {@code K = x * (Y - w*N)} for A and {@code K = y * (X - w*M)} for B.
 */
public final class Spake2P256 {
    /**
     * A blinds with M and B with N; the role also fixes which share goes first in the transcript.
     */
    public enum Role { A, B }

    /**
     * Exact length finish demands of a peer share; 65 bytes is the uncompressed SEC1 size for
     * P-256, one tag byte plus two 32-byte coordinates.
     */
    public static final int SHARE_BYTES = 65;
    /**
     * Session key length, taken as the first half of the 32-byte transcript digest.
     */
    public static final int KEY_BYTES = 16;
    /**
     * Matches the 32-byte output of HMAC-SHA256, which produces each confirmation.
     */
    public static final int CONFIRM_BYTES = 32;

    /**
     * Shared by the JCA path and the fallback in deriveW; both ends must use the same count to
     * arrive at the same w.
     */
    public static final int PBKDF2_ITERATIONS = 120_000;

    /**
     * Leading bytes of the PBKDF2 salt, written ahead of the two length-prefixed nonces.
     */
    private static final byte[] DOMAIN = "nearbo/spake2/p256/v1".getBytes(StandardCharsets.UTF_8);
    /**
     * HKDF info for expanding the second half of the transcript digest into the two confirmation
     * keys.
     */
    private static final byte[] CONFIRMATION_INFO = "ConfirmationKeys".getBytes(StandardCharsets.UTF_8);

    // Compressed SEC1 encodings of the M and N points.
    private static final String M_HEX = "02886e2f97ace46e55ba9dd7242579f2993b64e16ef3dcab95afd497333d8fa12f";
    private static final String N_HEX = "03d8bbd6c639c62937b04d997f38c3770719c629d7014d49a24b4f98baa1292b49";

    /**
     * Fixed blinding points: A's share carries w*M and B's carries w*N, so each side unblinds the
     * peer's share with the other side's point.
     */
    public static final P256.Point M = P256.decode(Bytes.unhex(M_HEX));
    public static final P256.Point N = P256.decode(Bytes.unhex(N_HEX));

    private Spake2P256() {}

    /**
     * Per-session state for one side; holds its secret scalar and share until finish fills in the
     * key, confirmations and transcript.
     */
    public static final class State {
        private final Role role;
        private final BigInteger w;
        private final BigInteger scalar;
        private final byte[] idA;
        private final byte[] idB;
        private final byte[] share;
        /**
         * Set at the start of finish, before any check, so a second call throws whatever the first
         * call did.
         */
        private boolean finished;
        private byte[] key;
        private byte[] confirmA;
        private byte[] confirmB;
        private byte[] transcript;

        private State(Role role, BigInteger w, BigInteger scalar, byte[] idA, byte[] idB, byte[] share) {
            this.role = role;
            this.w = w;
            this.scalar = scalar;
            this.idA = idA;
            this.idB = idB;
            this.share = share;
        }

        public Role role() { return role; }

        /** Returns this party's 65-byte ephemeral share. */
        public byte[] share() { return Bytes.copy(share); }

        /** Completes SPAKE2 with the peer's 65-byte share and returns the 16-byte key. */
        public byte[] finish(byte[] peerShare) throws Spake2Exception {
            if (finished) throw new Spake2Exception("SPAKE2 state already finished");
            finished = true;
            // Length is checked before decoding, so null, short or long input is reported as a
            // length error.
            if (peerShare == null || peerShare.length != SHARE_BYTES) {
                throw new Spake2Exception("invalid SPAKE2 share length");
            }
            P256.Point peer;
            try {
                peer = P256.decode(peerShare);
            } catch (RuntimeException e) {
                throw new Spake2Exception("invalid SPAKE2 share encoding", e);
            }
            // A point that decodes but is not on the curve is refused before any scalar
            // multiplication uses it.
            if (!P256.isValid(peer)) {
                throw new Spake2Exception("SPAKE2 share is not a valid P-256 point");
            }

            // A received Y = w*N + y*G, so Y - w*N = y*G; B received X = w*M + x*G, so X - w*M =
            // x*G. Using the wrong point for a role leaves a w term behind, and the two sides'
            // keys would differ.
            P256.Point unblinded = (role == Role.A)
                    ? P256.subtract(peer, P256.multiply(w, N))
                    : P256.subtract(peer, P256.multiply(w, M));
            // Both sides now hold x*y*G: A computes x*(y*G) and B computes y*(x*G).
            P256.Point shared = P256.multiply(scalar, unblinded);
            // The point at infinity or an off-curve result is refused rather than hashed into a
            // key.
            if (shared.isInfinity() || !P256.isValid(shared)) {
                throw new Spake2Exception("SPAKE2 produced an invalid shared point");
            }
            byte[] sharedEnc = P256.encode(shared);

            // Shares are ordered by role, not by which one is local, so A and B build
            // byte-identical transcripts.
            byte[] shareA = (role == Role.A) ? share : peerShare;
            byte[] shareB = (role == Role.A) ? peerShare : share;
            // w is written as a fixed 32-byte unsigned value, so its field length does not vary
            // with leading zero bytes.
            transcript = buildTranscript(idA, idB, shareA, shareB, sharedEnc, P256.unsignedFixed(w, 32));
            byte[] digest = sha256(transcript);
            // Digest bytes 0-15 become the key and bytes 16-31 seed the confirmation keys, so the
            // two never overlap.
            key = Arrays.copyOfRange(digest, 0, KEY_BYTES);

            byte[] confirmationKeys = hkdf(Arrays.copyOfRange(digest, KEY_BYTES, digest.length), CONFIRMATION_INFO, 32);
            // The 32 HKDF bytes split into a 16-byte key for A's confirmation and a 16-byte key
            // for B's.
            byte[] caKey = Arrays.copyOfRange(confirmationKeys, 0, 16);
            byte[] cbKey = Arrays.copyOfRange(confirmationKeys, 16, 32);
            confirmA = hmac(caKey, transcript);
            confirmB = hmac(cbKey, transcript);
            return Bytes.copy(key);
        }

        public byte[] key() { requireFinished(); return Bytes.copy(key); }

        /** HMAC over the transcript; each role has its own confirmation key. */
        public byte[] confirmationA() { requireFinished(); return Bytes.copy(confirmA); }
        public byte[] confirmationB() { requireFinished(); return Bytes.copy(confirmB); }
        /**
         * Any role other than A, including null, returns B's confirmation.
         */
        public byte[] confirmationFor(Role role) {
            return role == Role.A ? confirmationA() : confirmationB();
        }
        /**
         * Pass the peer's role: side A checks what B sent with verify(Role.B, received). Nothing
         * is recomputed; the stored value is compared with the given bytes.
         */
        public boolean verify(Role expectedRole, byte[] confirmation) {
            requireFinished();
            return Bytes.constantTimeEquals(confirmationFor(expectedRole), confirmation);
        }

        /** Length-prefixed SPAKE2 transcript used for both confirmations. */
        public byte[] transcript() { requireFinished(); return Bytes.copy(transcript); }

        /**
         * Checks only the finished flag, and throws an unchecked exception, unlike finish.
         */
        private void requireFinished() {
            if (!finished) throw new IllegalStateException("SPAKE2 state has not finished");
        }
    }

    /**
     * Derives w from the password and nonces and draws a random secret scalar; the peer must call
     * startB with the same password and the nonces in the same order.
     */
    public static State startA(String password, String nonceA, String nonceB) {
        return startA(deriveW(password, nonceA, nonceB), P256.randomScalar(),
                Bytes.utf8(nonceA), Bytes.utf8(nonceB));
    }

    public static State startB(String password, String nonceA, String nonceB) {
        return startB(deriveW(password, nonceA, nonceB), P256.randomScalar(),
                Bytes.utf8(nonceA), Bytes.utf8(nonceB));
    }

    /** Variant taking explicit scalars. */
    public static State startA(BigInteger w, BigInteger x, String nonceA, String nonceB) {
        // Nonces are UTF-8 encoded and passed to the byte-array overload, which validates the
        // scalars.
        return startA(w, x, Bytes.utf8(nonceA), Bytes.utf8(nonceB));
    }

    public static State startB(BigInteger w, BigInteger y, String nonceA, String nonceB) {
        return startB(w, y, Bytes.utf8(nonceA), Bytes.utf8(nonceB));
    }

    public static State startA(BigInteger w, BigInteger x, byte[] nonceA, byte[] nonceB) {
        // w and x are both checked against [1, n-1] before any point arithmetic.
        validateScalar(w, "w");
        validateScalar(x, "x");
        // X = w*M + x*G
        P256.Point X = P256.add(P256.multiply(w, M), P256.multiply(x, P256.G));
        return new State(Role.A, w, x, Bytes.copy(nonceA), Bytes.copy(nonceB), P256.encode(X));
    }

    public static State startB(BigInteger w, BigInteger y, byte[] nonceA, byte[] nonceB) {
        validateScalar(w, "w");
        validateScalar(y, "y");
        // Y = w*N + y*G
        P256.Point Y = P256.add(P256.multiply(w, N), P256.multiply(y, P256.G));
        return new State(Role.B, w, y, Bytes.copy(nonceA), Bytes.copy(nonceB), P256.encode(Y));
    }

    private static void validateScalar(BigInteger value, String name) {
        // Rejects null, zero, negatives and anything at or above the group order: n itself fails
        // and n-1 passes.
        if (value == null || value.signum() <= 0 || value.compareTo(P256.N) >= 0) {
            throw new IllegalArgumentException(name + " must be in [1, n-1]");
        }
    }

    /** Derives the password scalar w (mod n) with PBKDF2-HMAC-SHA256. */
    public static BigInteger deriveW(String password, String nonceA, String nonceB) {
        if (password == null) throw new IllegalArgumentException("password is null");
        // A null nonce is treated as empty, so null and "" yield the same w.
        byte[] bytesA = Bytes.utf8(nonceA == null ? "" : nonceA);
        byte[] bytesB = Bytes.utf8(nonceB == null ? "" : nonceB);
        ByteArrayOutputStream salt = new ByteArrayOutputStream();
        salt.write(DOMAIN, 0, DOMAIN.length);
        // Each nonce is length-prefixed so the pair cannot be re-split: ("ab","c") and ("a","bc")
        // give different salts.
        byte[] prefixA = Bytes.lengthPrefix(bytesA.length);
        byte[] prefixB = Bytes.lengthPrefix(bytesB.length);
        salt.write(prefixA, 0, prefixA.length);
        salt.write(bytesA, 0, bytesA.length);
        salt.write(prefixB, 0, prefixB.length);
        salt.write(bytesB, 0, bytesB.length);

        try {
            byte[] raw;
            try {
                SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
                // A 256-bit output is exactly one HMAC-SHA256 block, the same size the
                // single-block fallback returns.
                PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.toByteArray(), PBKDF2_ITERATIONS, 256);
                raw = factory.generateSecret(spec).getEncoded();
                spec.clearPassword();
            } catch (NoSuchAlgorithmException e) {
                // Reached only when the provider lacks PBKDF2WithHmacSHA256; the password goes in
                // as UTF-8 bytes and one 32-byte block is computed.
                raw = pbkdf2HmacSha256(password.getBytes(StandardCharsets.UTF_8), salt.toByteArray(), PBKDF2_ITERATIONS);
            }
            // The 32 bytes are read as an unsigned integer and reduced mod n, giving a value in
            // [0, n-1].
            BigInteger w = new BigInteger(1, raw).mod(P256.N);
            // Zero would fail validateScalar later, so it is refused here.
            if (w.signum() == 0) throw new IllegalStateException("SPAKE2 password mapped to zero");
            return w;
        } catch (GeneralSecurityException e) {
            // Errors from either PBKDF2 path surface as unchecked exceptions.
            throw new IllegalStateException("PBKDF2WithHmacSHA256 is required", e);
        }
    }

    /**
     * Computes only the first PBKDF2 block, whose big-endian index is 1, so the output is always
     * 32 bytes. With iterations of 1 or less the loop does not run, and U1 is returned alone.
     */
    static byte[] pbkdf2HmacSha256(byte[] password, byte[] salt, int iterations)
            throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(password, "HmacSHA256"));
        mac.update(salt);
        mac.update(new byte[]{0, 0, 0, 1});
        byte[] u = mac.doFinal();
        byte[] out = u.clone();
        for (int i = 1; i < iterations; i++) {
            // Each U is the HMAC of the previous one, and the output is the XOR of all of them.
            u = mac.doFinal(u);
            for (int j = 0; j < out.length; j++) out[j] ^= u[j];
        }
        return out;
    }

    /**
     * Each field gets its own length prefix, so the fixed order idA, idB, shareA, shareB, shared
     * point, w has only one way to be parsed.
     */
    private static byte[] buildTranscript(byte[] idA, byte[] idB, byte[] shareA, byte[] shareB,
                                          byte[] sharedPoint, byte[] w) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        append(out, idA);
        append(out, idB);
        append(out, shareA);
        append(out, shareB);
        append(out, sharedPoint);
        append(out, w);
        return out.toByteArray();
    }

    private static void append(ByteArrayOutputStream out, byte[] value) {
        byte[] prefix = Bytes.lengthPrefix(value.length);
        out.write(prefix, 0, prefix.length);
        out.write(value, 0, value.length);
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 is required", e);
        }
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 is required", e);
        }
    }

    private static byte[] hkdf(byte[] ikm, byte[] info, int length) {
        // Extract step: the input keying material is condensed into a 32-byte pseudorandom key,
        // which is then expanded below.
        byte[] prk = hmac(new byte[32], ikm);
        byte[] out = new byte[length];
        byte[] t = new byte[0];
        int produced = 0;
        int counter = 1;
        // Expand step: T(i) = HMAC(prk, T(i-1) || info || i), with T(0) empty; for length 32 one
        // round is enough, because each HMAC yields 32 bytes.
        while (produced < length) {
            byte[] input = Bytes.concat(t, info, new byte[]{(byte) counter});
            t = hmac(prk, input);
            int copy = Math.min(t.length, length - produced);
            System.arraycopy(t, 0, out, produced, copy);
            produced += copy;
            counter++;
        }
        return out;
    }
}
