/*
 * Adapts a Consumer callback to a static NearboTvService handler, passing the service and the
 * session captured at construction along with the argument cast to TimeSyncResult.
 */
package com.lorrorix.receiver.nearbo;

import com.selbevia.protocol.session.Session;
import com.selbevia.protocol.session.TimeSyncResult;

import java.util.function.Consumer;

public final class ServiceTimeSyncConsumer implements Consumer {
    final NearboTvService service;

    final Session session;

    public ServiceTimeSyncConsumer(NearboTvService service, Session session) {
        this.service = service;
        this.session = session;
    }

    @Override
    public void accept(Object arg) {
        // The argument must be a TimeSyncResult or null; any other type throws ClassCastException.
        NearboTvService.$r8$lambda$hgeJU2yXI4gYLlSMPzRzurwNeCw(this.service, this.session, (TimeSyncResult) arg);
    }
}
