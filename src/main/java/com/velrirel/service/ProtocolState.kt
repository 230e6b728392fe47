package com.velrirel.service

/** State a protocol receiver reports to its channel. */
enum class ProtocolState {
    /** Started and announced on the network, no sender connected. */
    ADVERTISING,
    /** A sender's session was admitted; may be reported again for the same session. */
    CONNECTED,
    /** The receiver failed; the channel counts it as disconnected. */
    ERROR,
}
