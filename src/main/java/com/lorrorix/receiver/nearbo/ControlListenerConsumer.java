/*
 * Adapts a Consumer callback to a static NearboTvService handler, passing along the name captured
 * at construction.
 */
package com.lorrorix.receiver.nearbo;

import java.util.function.Consumer;

public final class ControlListenerConsumer implements Consumer {
    final String name;

    public ControlListenerConsumer(String name) {
        this.name = name;
    }

    @Override
    public void accept(Object arg) {
        // The argument is cast to Boolean, so any other type throws ClassCastException here.
        NearboTvService._lambda$installControlListeners$52(this.name, (Boolean) arg);
    }
}
