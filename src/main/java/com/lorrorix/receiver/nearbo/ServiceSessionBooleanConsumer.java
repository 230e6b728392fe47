/*
 * Adapts a Consumer callback to a static NearboTvService handler, passing the service and the
 * session captured at construction along with the argument cast to Boolean.
 */
package com.lorrorix.receiver.nearbo;

import com.selbevia.protocol.session.Session;

import java.util.function.Consumer;

public final class ServiceSessionBooleanConsumer implements Consumer {
    final NearboTvService service;

    final Session session;

    public ServiceSessionBooleanConsumer(NearboTvService service, Session session) {
        this.service = service;
        this.session = session;
    }

    @Override
    public void accept(Object arg) {
        // The argument must be a Boolean; any other type throws ClassCastException.
        NearboTvService.$r8$lambda$_0Y7Y6elIDcP_ZaLZXukXBR3fS4(this.service, this.session, (Boolean) arg);
    }
}
