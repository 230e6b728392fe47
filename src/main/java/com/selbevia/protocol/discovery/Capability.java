package com.selbevia.protocol.discovery;

/**
 * The capabilities announced in the `c` TXT entry.
 */
public enum Capability {

    FILES('f'),

    REMOTE_TARGET('r'),

    AUDIO_SINK('a'),

    SCREEN_SINK('s');

    private final char code;

    Capability(char code) {
        this.code = code;
    }

    /** The single character used in the `c` TXT entry. */
    public char code() {
        return code;
    }

    /** Returns the capability for a `c` code, or null if unknown. */
    public static Capability fromCode(char c) {
        // Codes must stay distinct, because the first match wins.
        for (Capability cap : values()) {
            if (cap.code == c) {
                return cap;
            }
        }
        // Returning null instead of throwing lets DiscoveryInfo.fromTxt skip characters it does
        // not know.
        return null;
    }
}
