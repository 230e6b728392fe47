/*
 * Runs a TCP listener on a fixed port, advertises it, and gives each accepted socket its own
 * daemon thread running a CompanionConnection, with all connections sharing one pairing store and
 * one input forwarder. start binds the socket, then creates the PIN-expiry scheduler, the
 * advertiser and the accept thread; stop closes the socket, every tracked connection, the
 * advertiser and the scheduler. Shared state is the synchronized client set, the connected count
 * and pinOwner, the connection whose PIN is on screen. The listener and the timer change pinOwner
 * only under the server's monitor, so a late hide or timeout from one connection cannot clear a
 * PIN another connection is showing.
 */
package com.lorrorix.receiver.companion

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.lorrorix.receiver.nearbo.RemoteExecutor
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Companion Link accessory server.
 *
 * Listens on [PORT] on 0.0.0.0, advertises the service, and hands each
 * accepted socket to a [CompanionConnection] that shares the pairing
 * store and the input forwarder.
 */
class CompanionServer(
    private val context: Context,
    private val deviceName: String,
    private val showPin: (pin: String?, client: String?) -> Unit,
) {
    companion object {
        private const val TAG = "NearboCompanion"
        const val PORT = 49153
        /** How long a shown PIN stays valid before it expires. */
        private const val PIN_TIMEOUT_SECONDS = 120L
    }

    private val store = CompanionPairingStore(context)
    private val input = TvCompanionInput(RemoteExecutor.get(context))
    private val running = AtomicBoolean(false)
    private var serverSocket: ServerSocket? = null
    private var acceptThread: Thread? = null
    private var advertiser: CompanionAdvertiser? = null
    private val clients = Collections.synchronizedSet(HashSet<CompanionConnection>())
    private var scheduler: ScheduledExecutorService? = null
    @Volatile private var pinOwner: CompanionConnection? = null

    val isRunning: Boolean get() = running.get()
    @Volatile var connectedCount: Int = 0
        private set

    fun start() {
        // compareAndSet makes repeated start calls harmless; a second call while running returns
        // before binding again.
        if (!running.compareAndSet(false, true)) return
        try {
            // Bind on all interfaces.
            serverSocket = ServerSocket().apply {
                reuseAddress = true
                bind(InetSocketAddress("0.0.0.0", PORT))
            }
        } catch (e: Exception) {
            Log.e(TAG, "cannot bind Companion port $PORT: ${e.message}")
            // Resetting the flag lets a later start call retry the bind.
            running.set(false)
            return
        }
        // Single daemon thread that expires on-screen PINs.
        scheduler = Executors.newSingleThreadScheduledExecutor {
            Thread(it, "CompanionPinTimer").apply { isDaemon = true }
        }

        advertiser = CompanionAdvertiser().also {
            it.start(context, deviceName, PORT, store.machineId, store.publicId)
        }

        acceptThread = Thread({ acceptLoop() }, "CompanionAccept").apply {
            isDaemon = true
            start()
        }
        Log.i(TAG, "Companion Link listening on $PORT as '$deviceName" +
            "${store.machineId.take(8)}${store.publicId})")
    }

    private fun acceptLoop() {
        while (running.get()) {
            val sock = try {
                // A null socket after stop ends the loop; closing the socket in stop makes accept
                // throw, which also ends it, and no warning is logged because running is already
                // false.
                serverSocket?.accept() ?: return
            } catch (e: Exception) {
                if (running.get()) Log.w(TAG, "accept failed: ${e.message}")
                return
            }
            // conn is declared before it is assigned so the listener object can compare pinOwner
            // against this same connection by identity.
            var conn: CompanionConnection? = null
            conn = CompanionConnection(
                sock,
                store,
                input,
                deviceName,
                store.machineId,
                store.publicId,
                object : CompanionConnection.Listener {
                    override fun onPin(pin: String?) {
                        // Debug aid (`adb shell settings put global
                        // nearbo_companion_debug_pin 1`): logs the PIN.
                        if (pin != null && Settings.Global.getInt(
                                context.contentResolver, "nearbo_companion_debug_pin", 0,
                            ) == 1
                        ) {
                            Log.i(TAG, "debug pairing PIN $pin")
                        }
                        // A null PIN hides the PIN this connection is showing.
                        if (pin == null) {
                            synchronized(this@CompanionServer) {
                                // Only the connection that owns the displayed PIN may hide it; a
                                // null from any other connection leaves the current PIN on screen.
                                if (pinOwner === conn) {
                                    pinOwner = null
                                    showPin(null, null)
                                }
                            }
                        } else {
                            synchronized(this@CompanionServer) {
                                // A new PIN from any connection takes ownership and replaces
                                // whatever is shown, so the most recent request wins.
                                pinOwner = conn
                                showPin(pin, sock.inetAddress?.hostAddress)
                            }
                            // Each shown PIN starts its own timer keyed only on the connection; if
                            // one connection shows PINs at 0 s and 100 s, the first timer fires at
                            // 120 s, 20 s into the second PIN.
                            schedulePinTimeout(conn)
                        }
                    }
                    override fun onPaired(name: String) {
                        Log.i(TAG, "paired with $name")
                        synchronized(this@CompanionServer) {
                            // Unlike onPin(null), the display is cleared here even when another
                            // connection owns the PIN.
                            if (pinOwner === conn) pinOwner = null
                            showPin(null, null)
                        }
                    }
                    override fun onPairFailure(lockedOut: Boolean) {
                        // Only logged; lockedOut means PIN entry is now paused.
                        Log.w(TAG, "pairing failed" +
                            if (lockedOut) "; PIN entry locked for 60s" else "")
                    }
                },
            )
            clients.add(conn)
            // The count is a snapshot of the set size after each add or remove, so readers get a
            // volatile int without locking the set.
            connectedCount = clients.size
            Thread({
                conn.run()
                // The phone has left: it no longer counts as connected.
                clients.remove(conn)
                connectedCount = clients.size
            }, "CompanionClient").apply {
                isDaemon = true
                start()
            }
        }
    }

    /**
     * Hide the PIN if the phone that's currently showing it hasn't left
     * the pairing screen within [PIN_TIMEOUT_SECONDS].
     */
    private fun schedulePinTimeout(conn: CompanionConnection?) {
        if (conn == null) return
        // The scheduler is null after stop, so a PIN shown during shutdown gets no timer.
        scheduler?.schedule({
            synchronized(this@CompanionServer) {
                // The identity check under the same monitor as onPin makes a timer do nothing once
                // its connection has hidden, finished or lost ownership of the PIN.
                if (pinOwner === conn) {
                    pinOwner = null
                    conn.expirePairing()
                    showPin(null, null)
                    Log.i(TAG, "pairing PIN timed out")
                }
            }
        }, PIN_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    }

    /**
     * Only advertising restarts; the listening socket, open connections and the stored machine and
     * public ids are untouched.
     */
    fun updateDeviceName(name: String) {
        advertiser?.stop()
        advertiser = CompanionAdvertiser().also {
            it.start(context, name, PORT, store.machineId, store.publicId)
        }
    }

    fun stop() {
        if (!running.compareAndSet(true, false)) return
        Log.i(TAG, "stopping Companion Link")
        runCatching { serverSocket?.close() }
        serverSocket = null
        // Iterating a synchronized set needs its lock held, which also keeps client threads'
        // remove calls from interleaving with the clear.
        synchronized(clients) {
            clients.forEach { runCatching { it.close() } }
            clients.clear()
        }
        connectedCount = 0
        advertiser?.stop()
        advertiser = null
        scheduler?.shutdownNow()
        scheduler = null
        // Clears any PIN still shown, since the scheduler that would have expired it was just shut
        // down.
        showPin(null, null)
    }
}
