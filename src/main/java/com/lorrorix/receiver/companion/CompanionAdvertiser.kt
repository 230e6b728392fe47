/*
 * Publishes this receiver on the local network as a `_companion-link._tcp` service through
 * Android's NsdManager. The TXT record mixes fixed values, four random hex ids and the caller's
 * ids. `start` first tears down any earlier registration, then builds the service info and passes
 * it with a logging listener to MdnsSelfHeal. `stop` unregisters through the same helper, using
 * the stored manager and listener. Both methods are synchronized, so the two fields change under
 * one lock.
 */
package com.lorrorix.receiver.companion

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import com.lorrorix.receiver.MdnsSelfHeal

/**
 * Advertises this receiver as a Companion Link (`_companion-link._tcp`) host on the LAN.
 */
class CompanionAdvertiser {
    /**
     * Set in `start` and cleared together with `nsd` in `stop`; unregistering happens only when
     * both are non-null.
     */
    private var listener: NsdManager.RegistrationListener? = null
    private var nsd: NsdManager? = null

    // Random identity ids published in the rpHA / rpHN / rpAD / rpHI TXT fields.
    private val ha = CompanionCrypto.randomHex(6)
    /**
     * These ids are created once per instance, so each restart republishes the same four values.
     */
    private val hn = CompanionCrypto.randomHex(6)
    private val ad = CompanionCrypto.randomHex(6)
    private val hi = CompanionCrypto.randomHex(6)

    @Synchronized
    fun start(
        context: Context,
        displayName: String,
        port: Int,
        machineId: String,
        publicId: String,
    ) {
        // Clears any previous registration first, so repeated calls replace the old advertisement
        // instead of stacking listeners.
        stop()
        try {
            val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
            nsd = nsdManager

            val info = NsdServiceInfo().apply {
                serviceName = displayName
                serviceType = TYPE
                // `this.` is needed because the `port` parameter would otherwise shadow the
                // NsdServiceInfo property inside `apply`.
                this.port = port
            }
            // TXT record describing this host in the form an Apple TV companion host uses.
            linkedMapOf(
                "rpFl" to "0x36782",
                "rpMd" to "AppleTV6,2",
                "rpVr" to "715.2",
                "rpMac" to "2",
                "rpHA" to ha,
                "rpHN" to hn,
                "rpAD" to ad,
                "rpHI" to hi,
                "rpBA" to publicId,
                "rpMRtID" to machineId,
            ).forEach { (key, value) -> info.setAttribute(key, value) }

            val reg = object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(registered: NsdServiceInfo) {
                    Log.i(TAG, "advertising $TYPE as '${registered.serviceName}' on $port")
                }
                override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                    Log.e(TAG, "Companion mDNS registration failed: $errorCode")
                }
                override fun onServiceUnregistered(info: NsdServiceInfo) {
                    Log.i(TAG, "Companion mDNS unregistered")
                }
                override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                    Log.w(TAG, "Companion mDNS unregister failed: $errorCode")
                }
            }
            // The listener is stored before registering, so if registration throws, the `stop` in
            // the catch block can still try to unregister it.
            listener = reg
            MdnsSelfHeal.register(nsdManager, info, reg)
        } catch (e: Exception) {
            Log.e(TAG, "Companion mDNS start failed", e)
            stop()
        }
    }

    @Synchronized
    fun stop() {
        try {
            // Exceptions are swallowed here so both fields are always reset below, even if
            // unregistering fails.
            listener?.let { l -> nsd?.let { MdnsSelfHeal.unregister(it, l) } }
        } catch (_: Exception) {
        }
        listener = null
        nsd = null
    }

    companion object {
        private const val TAG = "NearboCompanion"
        private const val TYPE = "_companion-link._tcp"
    }
}
