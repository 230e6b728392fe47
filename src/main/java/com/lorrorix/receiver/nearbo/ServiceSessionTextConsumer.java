/*
 * Adapts a Consumer callback to a static NearboTvService handler, passing the service and the
 * session captured at construction along with the argument cast to RemoteExecutor.TextResult.
 */
package com.lorrorix.receiver.nearbo;

import com.selbevia.protocol.session.Session;

import java.util.function.Consumer;

public final class ServiceSessionTextConsumer implements Consumer {
    final NearboTvService service;

    final Session session;

    public ServiceSessionTextConsumer(NearboTvService service, Session session) {
        this.service = service;
        this.session = session;
    }

    @Override
    public void accept(Object arg) {
        // The argument must be a TextResult or null; any other type throws ClassCastException.
        NearboTvService.$r8$lambda$kPAl6cI2YctEc6vHTn__rvSgJxo(this.service, this.session,
                (RemoteExecutor.TextResult) arg);
    }
}
