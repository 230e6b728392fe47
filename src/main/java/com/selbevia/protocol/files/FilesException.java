/*
 * An IOException that carries a protocol reason code alongside its message.
 */
package com.selbevia.protocol.files;

import java.io.IOException;

/** A transfer failure that carries a protocol reason code. */
public final class FilesException extends IOException {
    private static final long serialVersionUID = 1L;
    private final String reason;

    public FilesException(String reason) {
        super(reason);
        // A null reason becomes "error.generic" here, although the message passed to IOException
        // stays null.
        this.reason = reason == null ? "error.generic" : reason;
    }

    public FilesException(String reason, String message) {
        // Without a message, the reason text doubles as the message.
        super(message == null ? reason : message);
        this.reason = reason == null ? "error.generic" : reason;
    }

    public String reason() { return reason; }
}
