package com.selbevia.protocol.discovery;

/**
 * The device classes used in the `t` TXT entry.
 */
public enum DeviceType {

    PHONE("phone"),
    TABLET("tablet"),
    TV("tv"),
    PC("pc"),
    WATCH("watch"),
    CAR("car");

    private final String wire;

    DeviceType(String wire) {
        this.wire = wire;
    }

    /** The lowercase string used on the wire and in the `t` TXT entry. */
    public String wire() {
        return wire;
    }

    /** Returns the device type for a wire string. Throws on unknown values. */
    public static DeviceType fromWire(String value) {
        // Matching is exact and case-sensitive, so "TV" throws. Null also throws, with "null" in
        // the message. Parsers let this IllegalArgumentException surface for an unknown `t`.
        if (value != null) {
            for (DeviceType type : values()) {
                if (type.wire.equals(value)) {
                    return type;
                }
            }
        }
        throw new IllegalArgumentException("unknown device type: " + value);
    }
}
