package com.lorrorix.receiver

/**
 * Implemented by whatever must be told when a sender asks a channel for a session.
 */
interface ChannelEvents {
    /** Called when a sender requests a session on [channel]. */
    fun onSessionRequest(channel: CastChannel, protocolName: String)
}
