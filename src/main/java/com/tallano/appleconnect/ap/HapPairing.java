package com.tallano.appleconnect.ap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * HomeKit pairing client for AirPlay 2 receivers: PIN pair-setup, which leaves {@link Credentials}
 * to keep, and pair-verify with them on later connections. Both run over a plain {@link Rtsp}
 * connection; verify returns the shared secret from which the caller derives the channel keys.
 */
public final class HapPairing {
    private HapPairing() {
    }

    /** Our pairing identifier and Ed25519 seed, and the receiver's long-term public key. */
    public static final class Credentials {
        public final String id;
        final byte[] seed;
        final byte[] receiverKey;

        Credentials(String id, byte[] seed, byte[] receiverKey) {
            this.id = id;
            this.seed = seed;
            this.receiverKey = receiverKey;
        }

        /** {@code id:seed:receiverKey} (hex keys), the form kept in prefs as {@code pair_<deviceId>}. */
        @Override
        public String toString() {
            return id + ":" + Crypto.hex(seed) + ":" + Crypto.hex(receiverKey);
        }

        /** Reads {@link #toString()}'s form; null for null or anything else. */
        public static Credentials parse(String text) {
            if (text == null) return null;
            String[] parts = text.split(":");
            if (parts.length != 3 || parts[1].length() != 64 || parts[2].length() != 64) return null;
            try {
                return new Credentials(parts[0], unhex(parts[1]), unhex(parts[2]));
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /** PIN pair-setup (M1..M6) after the receiver has shown {@code pin}; throws when it is refused. */
    public static Credentials setup(Rtsp rtsp, String pin) throws IOException {
        Map<Integer, byte[]> m2 = exchange(rtsp, "/pair-setup", Crypto.tlv(0, new byte[]{0}, 6, new byte[]{1}));
        if (m2.get(2) == null || m2.get(3) == null) throw new IOException("pair-setup M2 refused");
        Crypto.Srp srp = new Crypto.Srp("Pair-Setup", pin, m2.get(2), m2.get(3));
        Map<Integer, byte[]> m4 = exchange(rtsp, "/pair-setup",
                Crypto.tlv(6, new byte[]{3}, 3, srp.publicKey, 4, srp.proof));
        if (!srp.verifyServer(m4.get(4))) throw new IOException("pair-setup M4 refused (wrong PIN)");

        byte[] key = Crypto.hkdf("Pair-Setup-Encrypt-Salt", "Pair-Setup-Encrypt-Info", srp.sessionKey);
        byte[] seed = new byte[32];
        Crypto.RANDOM.nextBytes(seed);
        byte[] ltpk = new Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().getEncoded();
        String id = UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
        byte[] idBytes = id.getBytes(StandardCharsets.UTF_8);
        byte[] signed = Crypto.concat(Crypto.concat(Crypto.hkdf("Pair-Setup-Controller-Sign-Salt",
                "Pair-Setup-Controller-Sign-Info", srp.sessionKey), idBytes), ltpk);
        byte[] inner = Crypto.tlv(1, idBytes, 3, ltpk, 10, sign(seed, signed));
        Map<Integer, byte[]> m6 = exchange(rtsp, "/pair-setup", Crypto.tlv(6, new byte[]{5}, 5,
                Crypto.seal(key, Crypto.nonce("PS-Msg05"), null, inner, 0, inner.length)));
        Map<Integer, byte[]> accessory = Crypto.readTlv(open(key, "PS-Msg06", m6.get(5)));
        byte[] accessoryId = accessory.get(1), accessoryKey = accessory.get(3), signature = accessory.get(10);
        if (accessoryId == null || accessoryKey == null || signature == null || !verifySignature(accessoryKey,
                Crypto.concat(Crypto.concat(Crypto.hkdf("Pair-Setup-Accessory-Sign-Salt",
                        "Pair-Setup-Accessory-Sign-Info", srp.sessionKey), accessoryId), accessoryKey), signature)) {
            throw new IOException("pair-setup M6: receiver not authenticated");
        }
        return new Credentials(id, seed, accessoryKey);
    }

    /** Pair-verify (M1..M4) with stored credentials; returns the X25519 shared secret. */
    public static byte[] verify(Rtsp rtsp, Credentials c) throws IOException {
        byte[] secret = new byte[32];
        Crypto.RANDOM.nextBytes(secret);
        byte[] ours = X25519.publicKey(secret);
        Map<Integer, byte[]> m2 = exchange(rtsp, "/pair-verify", Crypto.tlv(6, new byte[]{1}, 3, ours));
        byte[] theirs = m2.get(3);
        if (theirs == null || theirs.length != 32) throw new IOException("pair-verify M2 refused");
        byte[] shared = X25519.scalarMult(secret, theirs);
        byte[] key = Crypto.hkdf("Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info", shared);
        Map<Integer, byte[]> accessory = Crypto.readTlv(open(key, "PV-Msg02", m2.get(5)));
        byte[] accessoryId = accessory.get(1), signature = accessory.get(10);
        if (accessoryId == null || signature == null || !verifySignature(c.receiverKey,
                Crypto.concat(Crypto.concat(theirs, accessoryId), ours), signature)) {
            throw new IOException("pair-verify: receiver not authenticated");
        }
        byte[] idBytes = c.id.getBytes(StandardCharsets.UTF_8);
        byte[] inner = Crypto.tlv(1, idBytes, 10, sign(c.seed, Crypto.concat(Crypto.concat(ours, idBytes), theirs)));
        exchange(rtsp, "/pair-verify", Crypto.tlv(6, new byte[]{3}, 5,
                Crypto.seal(key, Crypto.nonce("PV-Msg03"), null, inner, 0, inner.length)));
        return shared;
    }

    /** POSTs one TLV message; a TLV error (type 7) or a non-200 reply throws. */
    private static Map<Integer, byte[]> exchange(Rtsp rtsp, String path, byte[] body) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("User-Agent", "AirPlay/320.20");
        headers.put("Connection", "keep-alive");
        headers.put("X-Apple-HKP", "3");
        Rtsp.Response r = rtsp.request("POST", path, "HTTP/1.1", headers, "application/octet-stream", body);
        Map<Integer, byte[]> tlv = Crypto.readTlv(r.body);
        byte[] error = tlv.get(7);
        if (r.code != 200 || error != null) {
            throw new IOException(path + " refused: " + r.code + " err=" + (error == null || error.length == 0 ? "-" : error[0]));
        }
        return tlv;
    }

    private static byte[] open(byte[] key, String nonce, byte[] sealed) throws IOException {
        if (sealed == null) throw new IOException("no encrypted data");
        try {
            return Crypto.open(key, Crypto.nonce(nonce), null, sealed, 0, sealed.length);
        } catch (GeneralSecurityException e) {
            throw new IOException("decrypt failed", e);
        }
    }

    private static byte[] sign(byte[] seed, byte[] message) {
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, new Ed25519PrivateKeyParameters(seed, 0));
        signer.update(message, 0, message.length);
        return signer.generateSignature();
    }

    private static boolean verifySignature(byte[] key, byte[] message, byte[] signature) {
        try {
            Ed25519Signer verifier = new Ed25519Signer();
            verifier.init(false, new Ed25519PublicKeyParameters(key, 0));
            verifier.update(message, 0, message.length);
            return verifier.verifySignature(signature);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static byte[] unhex(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}
