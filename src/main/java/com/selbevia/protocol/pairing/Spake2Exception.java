/*
 * Checked exception for a rejected exchange message; PairingSession's handlers catch it and fail
 * the ceremony.
 */
package com.selbevia.protocol.pairing;

/** A SPAKE2 message failed validation. */
public final class Spake2Exception extends Exception {
    private static final long serialVersionUID = 1L;

    public Spake2Exception(String message) {
        super(message);
    }

    public Spake2Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
