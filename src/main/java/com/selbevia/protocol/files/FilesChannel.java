/*
 * Adapts Channel callbacks for the files byte channel to an Endpoint, forwarding open, data and
 * close as they arrive. Router gives a fixed registration whose target Endpoint can be swapped or
 * read back. Events that arrive while no endpoint is set are discarded.
 */
package com.selbevia.protocol.files;

import com.selbevia.protocol.channel.Channel;
import com.selbevia.protocol.channel.ChannelContext;

import java.util.concurrent.atomic.AtomicReference;

/** The byte channel carrying streamed file bytes. */
public final class FilesChannel implements Channel {
    private final Endpoint endpoint;

    public FilesChannel(Endpoint endpoint) { this.endpoint = endpoint; }
    public static FilesChannel create(Endpoint endpoint) { return new FilesChannel(endpoint); }

    /**
     * Channels are matched by this name, the "files" constant.
     */
    @Override public String name() { return FilesProtocol.CHANNEL; }
    @Override public void onOpen(ChannelContext ctx) { endpoint.onChannelOpen(ctx); }
    @Override public void onData(ChannelContext ctx, byte[] data) { endpoint.onChannelData(ctx, data); }
    @Override public void onClose(ChannelContext ctx) { endpoint.onChannelClose(ctx); }

    public interface Endpoint {
        void onChannelOpen(ChannelContext ctx);
        void onChannelData(ChannelContext ctx, byte[] data);
        void onChannelClose(ChannelContext ctx);
    }

    /** Stable registration that forwards to a replaceable {@link Endpoint}. */
    public static final class Router implements Endpoint {
        /**
         * Each callback reads the reference once, so a concurrent setEndpoint affects only later
         * events.
         */
        private final AtomicReference<Endpoint> endpoint = new AtomicReference<>();

        public void setEndpoint(Endpoint value) { endpoint.set(value); }
        /**
         * Returns null when no endpoint has been set.
         */
        public Endpoint endpoint() { return endpoint.get(); }
        @Override public void onChannelOpen(ChannelContext ctx) {
            Endpoint value = endpoint.get();
            if (value != null) value.onChannelOpen(ctx);
        }
        @Override public void onChannelData(ChannelContext ctx, byte[] data) {
            Endpoint value = endpoint.get();
            if (value != null) value.onChannelData(ctx, data);
        }
        @Override public void onChannelClose(ChannelContext ctx) {
            Endpoint value = endpoint.get();
            if (value != null) value.onChannelClose(ctx);
        }
    }
}
