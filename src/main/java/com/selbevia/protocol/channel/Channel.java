package com.selbevia.protocol.channel;

/**
 * A channel handler for one channel stream of a session.
 */
public interface Channel {

    /** Name of this channel. */
    String name();

    /** Channel stream opened. */
    void onOpen(ChannelContext ctx);

    /** Data received on the channel stream. */
    void onData(ChannelContext ctx, byte[] bytes);

    /** Datagram of the channel; ignored unless overridden. */
    default void onDatagram(ChannelContext ctx, byte[] bytes) {
    }

    /** Channel ended. */
    void onClose(ChannelContext ctx);
}
