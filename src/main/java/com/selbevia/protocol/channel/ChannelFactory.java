package com.selbevia.protocol.channel;

/** Creates one Channel handler per channel. */
public interface ChannelFactory {
    /**
     * ChannelRegistry.create calls this per request, so a returned shared instance would serve
     * several channels.
     */
    Channel create();
}
