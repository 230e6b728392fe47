package com.selbevia.protocol.session;

import com.selbevia.protocol.identity.DeviceId;
import com.selbevia.protocol.trust.TrustEntry;
import com.selbevia.protocol.trust.TrustLevel;
import com.selbevia.protocol.trust.TrustStore;

import java.util.Objects;

import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.Arrays;

/** Factory helpers for common peer-verification policies. */
public final class PeerVerifiers {
    private PeerVerifiers() {}

    /** Accept only the pinned device ID. */
    public static PeerVerifier pinned(final String expectedDeviceId) {
        final String validId = DeviceId.requireValid(expectedDeviceId);
        // Checks the ID only. The ID is derived from the presented key, so it still binds the key.
        return (peerDeviceId, peerPublicKey) -> {
            if (!validId.equals(peerDeviceId)) {
                throw new CertificateException("peer device ID is not the expected device");
            }
        };
    }

    /** Accept by device ID and compare the public-key pin. */
    public static PeerVerifier pinned(final String expectedDeviceId, final PublicKey expectedPublicKey) {
        final String validId = DeviceId.requireValid(expectedDeviceId);
        // A null expected key skips the key check and leaves only the ID check. Keys are compared
        // by encoded bytes.
        final byte[] pin = expectedPublicKey == null ? null : expectedPublicKey.getEncoded();
        return (peerDeviceId, peerPublicKey) -> {
            if (!validId.equals(peerDeviceId)) {
                throw new CertificateException("peer device ID is not the expected device");
            }
            if (pin != null && (peerPublicKey == null || !Arrays.equals(pin, peerPublicKey.getEncoded()))) {
                throw new CertificateException("peer public key does not match the pin");
            }
        };
    }

    /**
     * Resolve against the trust store: the peer must already be known, with a
     * public key that matches the stored one and a trust level at or above {@code minimum}.
     * Unknown peers are refused unless {@code allowUnknown} is {@code true}.
     */
    public static PeerVerifier trustStore(final TrustStore store,
                                          final TrustLevel minimum,
                                          final boolean allowUnknown) {
        Objects.requireNonNull(store, "store");
        Objects.requireNonNull(minimum, "minimum");
        return (peerDeviceId, peerPublicKey) -> {
            final TrustEntry entry = store.get(peerDeviceId);
            if (entry == null) {
                // Returns before the key check, so with allowUnknown an ID not in the store is
                // accepted with any key.
                if (allowUnknown) return;
                throw new CertificateException("peer is not in the trust store");
            }
            // A stored entry without a key rejects every peer under that ID.
            if (entry.publicKey() == null || peerPublicKey == null
                    || !Arrays.equals(entry.publicKey().getEncoded(), peerPublicKey.getEncoded())) {
                throw new CertificateException("peer key does not match the trust store");
            }
            if (!entry.level().atLeast(minimum)) {
                throw new CertificateException("peer trust level is too low");
            }
        };
    }

    /**
     * Accept any peer that presents a valid P-256 certificate.
     *
     * <p>Dev/test only: this disables peer authentication entirely, so the connection has no
     * defense against a man-in-the-middle.
     */
    public static PeerVerifier any() {
        // Key type and validity are still checked by PinningTrustManager before this runs.
        return (peerDeviceId, peerPublicKey) -> {};
    }
}
