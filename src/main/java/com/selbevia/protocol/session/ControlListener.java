package com.selbevia.protocol.session;

import java.util.Map;

/** Receives control messages as typed objects rather than raw JSON. */
public interface ControlListener {
    /**
     * Called with the session the message arrived on; msg is already parsed.
     */
    void onControl(Session session, Map<String, Object> msg);
}
