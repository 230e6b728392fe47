package com.selbevia.protocol.pairing;

/** A pairing attempt could not be completed. {@link #code()} is a stable machine-readable name. */
public final class PairingException extends Exception {
    private static final long serialVersionUID = 1L;
    private final String code;

    public PairingException(String code, String message) {
        super(message);
        // Stored as given; PairingSession passes codes such as "timeout", "confirm" or
        // "bad_message", which callers can switch on.
        this.code = code;
    }

    public PairingException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
