/*
 * Bundles the byte-level primitives for a pairing-style handshake: a TLV8 codec, SHA-512 and
 * HMAC-SHA512 helpers, a 32-byte HKDF, ChaCha20-Poly1305 seal and open, and an SRP-6a client over
 * the 3072-bit group with generator 5. seal and open first consult pure(), which probes once for a
 * provider cipher and otherwise routes every later call to ChaChaPoly. Provider Ciphers are cached
 * per thread, because a Cipher carries per-operation state. Srp derives A, M1 and K in its
 * constructor; verifyServer is then called with the server's proof.
 */
package com.tallano.appleconnect.ap;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Byte-level cryptographic primitives: an SRP-6a client, a minimal TLV8
 * codec, HKDF via nested HMAC-SHA512, and ChaCha20-Poly1305 through the JCA
 * provider when it offers it, else through {@link ChaChaPoly}.
 */
public final class Crypto {

    private Crypto() {}

    // ===== TLV8 =====

    /** TLV entries encoded in order; values over 255 bytes are fragmented
     *  and reassembled by {@link #readTlv}. */
    public static byte[] tlv(Object... typeValuePairs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < typeValuePairs.length; i += 2) {
            // Arguments alternate Integer type and byte[] value; a value of the wrong class throws
            // ClassCastException, and an odd count throws ArrayIndexOutOfBoundsException.
            int type = (Integer) typeValuePairs[i];
            byte[] value = (byte[]) typeValuePairs[i + 1];
            int offset = 0;
            // The do-while makes an empty value still emit one entry of length 0; a 300-byte value
            // becomes a 255-byte fragment and a 45-byte fragment under the same type.
            do {
                int chunk = Math.min(255, value.length - offset);
                // write(int) keeps only the low 8 bits, so the type must lie in 0..255.
                out.write(type);
                out.write(chunk);
                out.write(value, offset, chunk);
                offset += chunk;
            } while (offset < value.length);
        }
        return out.toByteArray();
    }

    public static Map<Integer, byte[]> readTlv(byte[] data) {
        Map<Integer, byte[]> result = new LinkedHashMap<>();
        int i = 0;
        // Parsing stops once fewer than 2 bytes remain, so a dangling single byte is ignored.
        while (i + 2 <= data.length) {
            int type = data[i] & 0xff;
            int len = data[i + 1] & 0xff;
            byte[] chunk = new byte[len];
            // A final entry cut short keeps its declared length, and the missing bytes stay zero.
            System.arraycopy(data, i + 2, chunk, 0, Math.min(len, data.length - i - 2));
            byte[] prev = result.get(type);
            // Every later entry with an already-seen type is appended, whether or not it is
            // adjacent, which reassembles fragmented values.
            result.put(type, prev == null ? chunk : concat(prev, chunk));
            i += 2 + len;
        }
        return result;
    }

    // ===== hashing / HKDF / AEAD =====

    static byte[] sha512(byte[]... parts) {
        try {
            // A new digest instance is created per call, so the method keeps no shared state.
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            for (byte[] part : parts) md.update(part);
            return md.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hmac512(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(new SecretKeySpec(key, "HmacSHA512"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** HKDF-SHA-512 extract+expand, 32-byte output. */
    public static byte[] hkdf(String salt, String info, byte[] ikm) {
        byte[] saltBytes = salt.getBytes(StandardCharsets.UTF_8);
        // SecretKeySpec rejects an empty key array, so an empty salt becomes 64 zero bytes; HMAC
        // zero-pads short keys to its block size anyway.
        byte[] prk = hmac512(saltBytes.length == 0 ? new byte[64] : saltBytes, ikm);
        // Only the first expand block, HMAC(PRK, info || 0x01), is computed; it yields 64 bytes,
        // of which 32 are kept.
        byte[] okm = hmac512(prk, concat(info.getBytes(StandardCharsets.UTF_8), new byte[]{1}));
        byte[] key = new byte[32];
        System.arraycopy(okm, 0, key, 0, 32);
        return key;
    }

    /**
     * This generator is shared by all callers, including Srp for its private exponent.
     */
    static final SecureRandom RANDOM = new SecureRandom();

    // Provider ChaCha20-Poly1305 Cipher, cached per thread; the transformation
    // name that worked first is remembered for later instances.
    private static final ThreadLocal<Cipher> CIPHER = new ThreadLocal<>();
    /**
     * Holds the first transformation name that getInstance accepted, so later threads skip trying
     * names.
     */
    private static String chachaName;

    private static Cipher chacha() throws GeneralSecurityException {
        Cipher c = CIPHER.get();
        if (c != null) return c;
        c = newChacha();
        CIPHER.set(c);
        return c;
    }

    private static Cipher newChacha() throws GeneralSecurityException {
        if (chachaName != null) return Cipher.getInstance(chachaName);
        // Providers spell the algorithm differently, so both names are tried in order.
        for (String name : new String[]{"ChaCha20/Poly1305/NoPadding", "ChaCha20-Poly1305"}) {
            try {
                Cipher c = Cipher.getInstance(name);
                chachaName = name;
                return c;
            } catch (GeneralSecurityException ignored) {
                // try the next spelling
            }
        }
        throw new GeneralSecurityException("no ChaCha20-Poly1305 provider");
    }

    /** 12-byte nonces: 32 zero bits, then the value little-endian. */
    static byte[] nonce(long n) {
        // Bytes 0..3 stay zero; n = 1 gives 00 00 00 00 01 00 00 00 00 00 00 00.
        byte[] out = new byte[12];
        for (int i = 0; i < 8; i++) out[4 + i] = (byte) (n >>> (8 * i));
        return out;
    }

    static byte[] nonce(String fixed) {
        byte[] ascii = fixed.getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[12];
        // ASCII text is right-aligned with leading zero bytes; more than 12 characters makes the
        // copy throw.
        System.arraycopy(ascii, 0, out, 12 - ascii.length, ascii.length);
        return out;
    }

    /**
     * Null until the first seal or open decides; volatile so other threads see the decision.
     */
    private static volatile Boolean pure;

    /** True when the pure-Java ChaCha20 path must stand in for the JCA
     *  primitive. Decided once. */
    private static boolean pure() {
        Boolean p = pure;
        if (p == null) {
            try {
                chacha();
                p = false;
            } catch (GeneralSecurityException e) {
                p = true;
            }
            pure = p;
        }
        return p;
    }

    /** ChaCha20-Poly1305 seal of {@code plaintext[offset..+len)} -> ciphertext || tag. */
    public static byte[] seal(byte[] key, byte[] nonce, byte[] aad, byte[] plaintext, int offset, int len) {
        if (pure()) return ChaChaPoly.seal(key, nonce, aad, plaintext, offset, len);
        try {
            Cipher c = chacha();
            // The cipher is re-initialised on every call, because the cached instance is reused
            // with changing keys and nonces.
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(nonce));
            if (aad != null) c.updateAAD(aad);
            return c.doFinal(plaintext, offset, len);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** ChaCha20-Poly1305 open of {@code data[offset..+len)} -> plaintext; throws on tag mismatch. */
    public static byte[] open(byte[] key, byte[] nonce, byte[] aad, byte[] data, int offset, int len)
            throws GeneralSecurityException {
        if (pure()) return ChaChaPoly.open(key, nonce, aad, data, offset, len);
        Cipher c = chacha();
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(nonce));
        if (aad != null) c.updateAAD(aad);
        return c.doFinal(data, offset, len);
    }

    // ===== SRP-6a (RFC 5054 3072-bit group) =====

    private static final BigInteger N = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74"
            + "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437"
            + "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05"
            + "98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB"
            + "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
            + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718"
            + "3995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33"
            + "A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7"
            + "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864"
            + "D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E2"
            + "08E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF", 16);
    private static final BigInteger G = BigInteger.valueOf(5);

    /**
     * Client side of one SRP-6a round, computed from the server's salt and
     * public value.
     */
    public static final class Srp {
        public byte[] publicKey;   // A
        public byte[] proof;       // M1
        public byte[] sessionKey;  // K

        private byte[] expectedServerProof;

        public Srp(String username, String pin, byte[] salt, byte[] serverPublic) {
            // The private exponent a is 256 random bits, read as unsigned.
            byte[] randomBytes = new byte[32];
            RANDOM.nextBytes(randomBytes);
            BigInteger privateKey = new BigInteger(1, randomBytes);
            BigInteger publicKey = G.modPow(privateKey, N);
            BigInteger B = new BigInteger(1, serverPublic);
            // A server value congruent to 0 mod N is rejected before any key is derived.
            if (B.mod(N).signum() == 0) {
                throw new IllegalArgumentException("server public value is zero mod N");
            }

            // k = H(N | PAD(g)), u = H(PAD(A) | PAD(B)) and x = H(salt | H(user ":" pin)), all
            // read as unsigned integers.
            BigInteger k = num(sha512(bytes(N), pad(G)));
            BigInteger u = num(sha512(pad(publicKey), pad(B)));
            BigInteger x = num(sha512(salt,
                    sha512((username + ":" + pin).getBytes(StandardCharsets.UTF_8))));
            // S = (B - k*g^x)^(a + u*x) mod N; mod keeps the base non-negative even when k*g^x
            // exceeds B.
            BigInteger base = B.subtract(k.multiply(G.modPow(x, N))).mod(N);
            BigInteger s = base.modPow(privateKey.add(u.multiply(x)), N);
            // K hashes S in minimal big-endian form, without padding to the width of N.
            sessionKey = sha512(bytes(s));

            BigInteger nHash = num(sha512(bytes(N)));
            BigInteger gHash = num(sha512(bytes(G)));
            BigInteger identity = num(sha512(username.getBytes(StandardCharsets.UTF_8)));
            // M1 = H(H(N) xor H(g) | H(user) | salt | A | B | K).
            proof = sha512(bytes(nHash.xor(gHash)), bytes(identity), salt,
                    bytes(publicKey), bytes(B), sessionKey);
            this.publicKey = bytes(publicKey);
            // The expected server proof is H(A | M1 | K), kept privately for verifyServer.
            expectedServerProof = sha512(bytes(publicKey), proof, sessionKey);
        }

        public boolean verifyServer(byte[] serverProof) {
            // A null proof fails verification; otherwise the comparison takes constant time.
            return serverProof != null && java.security.MessageDigest.isEqual(serverProof, expectedServerProof);
        }

        private static BigInteger num(byte[] b) {
            return new BigInteger(1, b);
        }

        /** Minimal big-endian bytes (no sign byte). */
        static byte[] bytes(BigInteger v) {
            byte[] raw = v.toByteArray();
            // toByteArray adds a leading zero sign byte when the top bit is set; only that byte is
            // removed.
            if (raw.length > 1 && raw[0] == 0) {
                byte[] trimmed = new byte[raw.length - 1];
                System.arraycopy(raw, 1, trimmed, 0, trimmed.length);
                return trimmed;
            }
            return raw;
        }

        /** Left-pad to len(N) bytes. */
        private static byte[] pad(BigInteger v) {
            byte[] raw = bytes(v);
            // Width is the byte length of N (384 bytes for this group); longer values are returned
            // unchanged.
            int width = bytes(N).length;
            if (raw.length >= width) return raw;
            byte[] padded = new byte[width];
            System.arraycopy(raw, 0, padded, width - raw.length, raw.length);
            return padded;
        }
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** Lowercase hex. */
    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so 0x0a gives "0a".
        for (byte b : data) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
