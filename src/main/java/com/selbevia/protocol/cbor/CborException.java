package com.selbevia.protocol.cbor;

/**
 * A CBOR item could not be encoded or decoded, or a decoded field has the wrong type.
 *
 * <p>Checked and unrelated to {@code IOException}: callers catch it beside I/O and argument
 * failures and answer it as a malformed message rather than a broken connection.
 */
public final class CborException extends Exception {
    private static final long serialVersionUID = 1L;

    public CborException(String message) {
        super(message);
    }

    public CborException(String message, Throwable cause) {
        super(message, cause);
    }
}
