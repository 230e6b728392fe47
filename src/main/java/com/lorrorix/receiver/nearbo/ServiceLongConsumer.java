/*
 * Adapts a Consumer callback to a static NearboTvService handler, passing the captured service and
 * the argument cast to Long.
 */
package com.lorrorix.receiver.nearbo;

import java.util.function.Consumer;

public final class ServiceLongConsumer implements Consumer {
    final NearboTvService service;

    public ServiceLongConsumer(NearboTvService service) {
        this.service = service;
    }

    @Override
    public void accept(Object arg) {
        // The argument must be a Long; any other type throws ClassCastException.
        NearboTvService.$r8$lambda$p5Vv_WlQO5J0QQNEQsrTroSXnq8(this.service, (Long) arg);
    }
}
