/*
 * Immutable record of a finished pairing, created only inside the pairing package when a ceremony
 * completes. It holds the peer's identity, name and type, its public key, the trust level this
 * side stored, and which role this side played.
 */
package com.selbevia.protocol.pairing;

import com.selbevia.protocol.discovery.DeviceType;
import com.selbevia.protocol.trust.TrustLevel;

import java.security.PublicKey;

/** The outcome of a successful pairing ceremony, mirrored on both sides. */
public final class PairingResult {
    private final String peerDeviceId;
    /**
     * Taken from the peer's pair.request or pair.done; it is empty when the peer sent none.
     */
    private final String peerName;
    private final DeviceType peerType;
    private final PublicKey peerPublicKey;
    private final TrustLevel trustLevel;
    /**
     * True when this side sent pair.request.
     */
    private final boolean initiator;

    PairingResult(String peerDeviceId, String peerName, DeviceType peerType, PublicKey peerPublicKey,
            TrustLevel trustLevel, boolean initiator) {
        this.peerDeviceId = peerDeviceId;
        this.peerName = peerName;
        this.peerType = peerType;
        this.peerPublicKey = peerPublicKey;
        this.trustLevel = trustLevel;
        this.initiator = initiator;
    }

    public String peerDeviceId() { return peerDeviceId; }

    public String peerName() { return peerName; }

    public DeviceType peerType() { return peerType; }

    public PublicKey peerPublicKey() { return peerPublicKey; }

    /** The agreed trust level, on both sides. */
    public TrustLevel trustLevel() { return trustLevel; }

    public boolean initiator() { return initiator; }
}
