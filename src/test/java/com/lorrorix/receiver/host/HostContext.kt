package com.lorrorix.receiver.host

import android.content.Intent
import android.content.ServiceConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import java.util.concurrent.Executor

/**
 * Robolectric answers bindService with a binder set up beforehand; Android creates the service and
 * connects its own binder. This hands bindService to the running [AppHost], which does that.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
class HostContext : ShadowContextImpl() {
    @Implementation
    override fun bindService(service: Intent, conn: ServiceConnection, flags: Int): Boolean =
        AppHost.current?.bind(service, conn) ?: super.bindService(service, conn, flags)

    @Implementation
    override fun bindService(service: Intent, flags: Int, executor: Executor, conn: ServiceConnection): Boolean =
        AppHost.current?.bind(service, conn) ?: super.bindService(service, flags, executor, conn)

    @Implementation
    override fun unbindService(conn: ServiceConnection) {
        val host = AppHost.current
        if (host != null) host.unbind(conn) else super.unbindService(conn)
    }
}
