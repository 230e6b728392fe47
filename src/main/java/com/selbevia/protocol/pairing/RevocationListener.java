package com.selbevia.protocol.pairing;

/** Notified with the peer ID when the peer's {@code pair.revoke} is accepted. */
public interface RevocationListener {
    /**
     * An exception thrown here is caught and ignored, so the other listeners still run.
     */
    void onRevoked(String peerDeviceId);
}
