/*
 * Adapts the generic Channel callbacks for the clip byte channel to a narrower Endpoint,
 * forwarding open, data and close unchanged. Router can be registered once and later pointed at a
 * different Endpoint; while none is set, its events are dropped.
 */
package com.selbevia.protocol.files;

import com.selbevia.protocol.channel.Channel;
import com.selbevia.protocol.channel.ChannelContext;

import java.util.concurrent.atomic.AtomicReference;

/** The clipboard byte channel. */
public final class ClipChannel implements Channel {
    private final Endpoint endpoint;

    public ClipChannel(Endpoint endpoint) { this.endpoint = endpoint; }

    /**
     * The channel is matched by this name, the same constant ClipService passes when it opens an
     * outgoing image stream.
     */
    @Override public String name() { return FilesProtocol.CLIP_CHANNEL; }
    @Override public void onOpen(ChannelContext ctx) { endpoint.onClipOpen(ctx); }
    @Override public void onData(ChannelContext ctx, byte[] data) { endpoint.onClipData(ctx, data); }
    @Override public void onClose(ChannelContext ctx) { endpoint.onClipClose(ctx); }

    public interface Endpoint {
        void onClipOpen(ChannelContext ctx);
        void onClipData(ChannelContext ctx, byte[] data);
        void onClipClose(ChannelContext ctx);
    }

    /** Stable registration that forwards to a replaceable {@link Endpoint}. */
    public static final class Router implements Endpoint {
        /**
         * An AtomicReference makes a swapped endpoint visible to whichever thread delivers channel
         * events, without locking. Each callback reads it once, so one call never reaches two
         * endpoints.
         */
        private final AtomicReference<Endpoint> endpoint = new AtomicReference<>();
        public void setEndpoint(Endpoint value) { endpoint.set(value); }

        @Override public void onClipOpen(ChannelContext ctx) {
            Endpoint value = endpoint.get();
            if (value != null) value.onClipOpen(ctx);
        }
        @Override public void onClipData(ChannelContext ctx, byte[] data) {
            Endpoint value = endpoint.get();
            if (value != null) value.onClipData(ctx, data);
        }
        @Override public void onClipClose(ChannelContext ctx) {
            Endpoint value = endpoint.get();
            if (value != null) value.onClipClose(ctx);
        }
    }
}
