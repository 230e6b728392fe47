package com.selbevia.protocol.session;

import com.selbevia.protocol.channel.ChannelContext;

import java.util.Map;

/** Callbacks the session fires. All methods default to doing nothing. */
public interface SessionListener {
    /** Invoked when the session is ready. */
    default void onReady(final SessionInfo info) {}

    /** Invoked for an inbound control message. */
    default void onControl(final Map<String, Object> msg) {}

    /** Invoked for an inbound data frame for a stream id. */
    default void onData(final int streamId, final byte[] payload) {}

    /** Invoked when a datagram arrives. */
    default void onDatagram(final int streamId, final byte[] payload) {}

    /** Invoked when the peer closes a stream. */
    default void onStreamClosed(final int streamId, final byte[] payload) {}

    /** Invoked when a channel is opened. */
    default void onChannelOpen(final ChannelContext channel) {}

    /** Invoked when a channel is closed. */
    default void onChannelClosed(final ChannelContext channel) {}

    /** Remote error push. */
    default void onError(final String code, final String message) {}

    /** Invoked when the session terminates, with the cause. */
    default void onClosed(final Throwable cause) {}
}
