package com.selbevia.protocol.trust;

/**
 * How far a peer is trusted, in rising order: unknown, paired by code, or the user's own device.
 * The wire names are the {@code trust} values of {@code hello} and {@code pair.*} messages.
 */
public enum TrustLevel {
    NONE("none"),
    PAIRED("paired"),
    OWN("own");

    private final String wire;

    TrustLevel(String wire) {
        this.wire = wire;
    }

    public String wire() {
        return wire;
    }

    /** @throws IllegalArgumentException for a name that is not one of the three */
    public static TrustLevel fromWire(String wire) {
        for (TrustLevel level : values()) {
            if (level.wire.equals(wire)) return level;
        }
        throw new IllegalArgumentException("unknown trust level: " + wire);
    }

    /** True when this level is {@code minimum} or above; OWN is at least PAIRED. */
    public boolean atLeast(TrustLevel minimum) {
        return compareTo(minimum) >= 0;
    }
}
