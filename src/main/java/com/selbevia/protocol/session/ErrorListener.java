package com.selbevia.protocol.session;

import java.util.Map;

/** Receives error reports. */
public interface ErrorListener {
    /** Simple form. */
    void onError(String code, String message);

    /** Form with extra details; defaults to the simple form. */
    default void onError(String code, String message, Map<String, Object> details) {
        // Details are dropped unless an implementation overrides this form.
        onError(code, message);
    }
}
