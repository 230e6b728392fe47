package com.selbevia.protocol.trust;

import java.security.PublicKey;
import java.util.List;

/** The peers this device trusts. Implementations are thread-safe: sessions and UI share them. */
public interface TrustStore {
    /** The stored level, {@link TrustLevel#NONE} for an unknown ID (never null). */
    TrustLevel level(String deviceId);

    /** The stored entry, or null for an unknown ID. */
    TrustEntry get(String deviceId);

    /** Stores or replaces the peer's entry. */
    void put(String deviceId, PublicKey publicKey, TrustLevel level, String name);

    void remove(String deviceId);

    /** Every entry, in the order they were first stored. */
    List<TrustEntry> list();
}
