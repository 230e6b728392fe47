/*
 * Adapts a Consumer callback to a static NearboTvService handler, passing the captured service and
 * the argument cast to Long.
 */
package com.lorrorix.receiver.nearbo;

import java.util.function.Consumer;

public final class ServiceLongAction implements Consumer {
    final NearboTvService service;

    public ServiceLongAction(NearboTvService service) {
        this.service = service;
    }

    @Override
    public void accept(Object arg) {
        // The argument must be a Long; any other type throws ClassCastException.
        NearboTvService.$r8$lambda$e_AIrasKm742vFH7WsNctqOLTH8(this.service, (Long) arg);
    }
}
