/*
 * Derives a fixed-length text ID from a public key: SHA-256 over its X.509 SubjectPublicKeyInfo
 * encoding, keep the first 16 bytes, Base32-encode them. fromPublicKey and fingerprint both go
 * through fromSpki, and requireValid goes through isValid, so the same key bytes always yield the
 * same ID.
 */
package com.selbevia.protocol.identity;

import com.selbevia.protocol.util.Base32;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;

/** Canonical Nearbo device ID: SHA-256(SubjectPublicKeyInfo), first 16 bytes, Base32. */
public final class DeviceId {
    /**
     * 16 bytes are 128 bits and each Base32 character carries 5 bits, so the ID needs ceil(128 /
     * 5) = 26 characters.
     */
    public static final int LENGTH = 26;
    private static final int ID_BYTES = 16;

    private DeviceId() {}

    public static String fromPublicKey(PublicKey k) throws GeneralSecurityException {
        if (k == null) throw new IllegalArgumentException("public key is null");
        byte[] spki = k.getEncoded();
        // getEncoded may return null for a key with no standard encoding, and hashing needs the
        // SPKI bytes.
        if (spki == null) throw new GeneralSecurityException("public key has no X.509 encoding");
        return fromSpki(spki);
    }

    public static String fromSpki(byte[] spki) {
        if (spki == null || spki.length == 0) throw new IllegalArgumentException("empty SubjectPublicKeyInfo");
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(spki);
            byte[] id = new byte[ID_BYTES];
            System.arraycopy(hash, 0, id, 0, ID_BYTES);
            return Base32.encode(id);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("SHA-256 is required", ex);
        }
    }

    /** Format check only: 26 canonical Base32 characters of 16 bytes. */
    public static boolean isValid(String id) {
        if (id == null || id.length() != LENGTH) return false;
        try {
            byte[] decoded = Base32.decode(id);
            // Re-encoding and comparing rejects strings that decode to 16 bytes but are spelled
            // differently from what encode produces, so only the canonical form passes.
            return decoded.length == ID_BYTES && Base32.encode(decoded).equals(id);
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /** Fingerprint of a public key. Same as the canonical ID. */
    public static String fingerprint(PublicKey k) throws GeneralSecurityException {
        return fromPublicKey(k);
    }

    public static String requireValid(String id) {
        if (!isValid(id)) throw new IllegalArgumentException("invalid Nearbo device ID");
        return id;
    }
}
