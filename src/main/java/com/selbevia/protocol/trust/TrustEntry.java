package com.selbevia.protocol.trust;

import java.security.PublicKey;

/** One stored peer: its device ID, the key it paired with, its level and its name. */
public final class TrustEntry {
    private final String deviceId;
    private final PublicKey publicKey;
    private final TrustLevel level;
    private final String name;

    public TrustEntry(String deviceId, PublicKey publicKey, TrustLevel level, String name) {
        this.deviceId = deviceId;
        this.publicKey = publicKey;
        this.level = level;
        // Never null: the settings screen shows the ID when the name is empty.
        this.name = name == null ? "" : name;
    }

    public String deviceId() { return deviceId; }

    /** May be null; PeerVerifiers then refuses every key under this ID. */
    public PublicKey publicKey() { return publicKey; }

    public TrustLevel level() { return level; }

    public String name() { return name; }
}
