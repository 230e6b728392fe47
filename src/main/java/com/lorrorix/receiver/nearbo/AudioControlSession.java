package com.lorrorix.receiver.nearbo;

import com.selbevia.protocol.audio.AudioProtocol;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The phone's playback session marker from {@code audio.meta}. A control sent back to the phone
 * carries it, so the phone applies it to the player that is streaming, not to whatever plays now.
 */
final class AudioControlSession {
    private volatile String marker = "";

    /** A new stream or its end: no control goes out until the phone names its session again. */
    void clear() {
        marker = "";
    }

    void updateFromMeta(Map<String, Object> meta) {
        Object session = meta.get(AudioProtocol.META_SESSION);
        if (session instanceof String) marker = (String) session;
    }

    /** "" while the phone has named no session. */
    String marker() {
        return marker;
    }

    /** The {@code audio.control} message for the action, or null without a session marker. */
    Map<String, Object> buildControl(String action) {
        String session = marker;
        if (session.isEmpty()) return null;
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("op", AudioProtocol.OP_CONTROL);
        message.put("action", action);
        message.put(AudioProtocol.CONTROL_SESSION, session);
        return message;
    }
}
