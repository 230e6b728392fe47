package com.selbevia.protocol.channel;

import com.selbevia.protocol.session.Session;


import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Context of one open channel: identifies channel stream and allows sending.
 */
public final class ChannelContext {
    private final Session session;
    private final int streamId;
    private final String channelName;
    private final Map<String, Object> parameters;
    private final Channel channel;
    /**
     * Starts true and never returns to true. markClosed uses compareAndSet, so among concurrent
     * callers exactly one gets true and can run the close work once.
     */
    private final AtomicBoolean open = new AtomicBoolean(true);

    public ChannelContext(Session session, int streamId, String channelName,
                          Map<String, Object> parameters, Channel channel) {
        this.session = session;
        this.streamId = streamId;
        this.channelName = channelName;
        // Null becomes an empty map. Otherwise the map is copied, so later changes to the caller's
        // map are not seen, and insertion order is kept.
        this.parameters = parameters == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
        this.channel = channel;
    }

    public Session session() { return session; }
    public int streamId() { return streamId; }
    public String channelName() { return channelName; }
    public Map<String, Object> parameters() { return parameters; }
    public Channel channel() { return channel; }

    /** False, once the channel has been marked closed. */
    public boolean isOpen() { return open.get(); }

    /**
     * Does not check isOpen before sending.
     */
    public void send(byte[] data) { session.sendData(streamId, data); }

    public void send(byte[] data, int off, int len) {
        session.sendData(streamId, data, off, len);
    }

    /** Sends a datagram on the channel. */
    public void sendDatagram(byte[] data) { session.sendDatagram(streamId, data); }

    /** Closes the channel via the session. */
    public void close() { session.closeChannel(this); }

    /** Internal: sets open=false exactly once. true, if this call closed it. */
    public boolean markClosed() { return open.compareAndSet(true, false); }
}
