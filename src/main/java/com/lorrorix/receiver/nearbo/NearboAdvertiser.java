package com.lorrorix.receiver.nearbo;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.lorrorix.receiver.MdnsSelfHeal;
import com.selbevia.protocol.discovery.Capability;
import com.selbevia.protocol.discovery.DeviceType;
import com.selbevia.protocol.discovery.DiscoveryInfo;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Announces the TV as {@code _nearbo._tcp} on the LAN, named after the TV, with the
 * {@link DiscoveryInfo} TXT entries phones read before they connect.
 */
final class NearboAdvertiser {
    private static final String TAG = "NearboAdvertiser";
    private static final String TYPE = "_nearbo._tcp";

    private Context context;
    private String name, deviceId;
    private int port;
    /** Whether phones list this TV as a place to share files to. */
    private boolean shareVisible = true;
    private NsdManager nsd;
    private NsdManager.RegistrationListener listener;
    private volatile boolean registered;

    /** Registers, or registers again under the given name; an earlier record is withdrawn first. */
    synchronized void start(Context context, String name, String deviceId, int port) {
        stop();
        this.context = context.getApplicationContext();
        this.name = name;
        this.deviceId = deviceId;
        this.port = port;
        try {
            Set<Capability> caps = EnumSet.of(Capability.REMOTE_TARGET, Capability.AUDIO_SINK,
                    Capability.SCREEN_SINK);
            if (shareVisible) caps.add(Capability.FILES);
            NsdServiceInfo info = new NsdServiceInfo();
            info.setServiceName(name);
            info.setServiceType(TYPE);
            info.setPort(port);
            for (Map.Entry<String, String> e : new DiscoveryInfo(1, deviceId, name, DeviceType.TV,
                    port, caps, true).toTxt().entrySet()) {
                info.setAttribute(e.getKey(), e.getValue());
            }
            NsdManager.RegistrationListener reg = new NsdManager.RegistrationListener() {
                @Override public void onServiceRegistered(NsdServiceInfo service) {
                    if (NearboAdvertiser.this.listener != this) return;
                    registered = true;
                    Log.i(TAG, "advertising " + TYPE + " as '" + service.getServiceName() + "' on " + port);
                }
                @Override public void onRegistrationFailed(NsdServiceInfo service, int errorCode) {
                    if (NearboAdvertiser.this.listener == this) registered = false;
                    Log.e(TAG, TYPE + " registration failed: " + errorCode);
                }
                @Override public void onServiceUnregistered(NsdServiceInfo service) {
                    Log.i(TAG, TYPE + " unregistered");
                }
                @Override public void onUnregistrationFailed(NsdServiceInfo service, int errorCode) {
                    Log.w(TAG, TYPE + " unregister failed: " + errorCode);
                }
            };
            nsd = (NsdManager) this.context.getSystemService(Context.NSD_SERVICE);
            // Kept before registering, so a stop() after a failed register still withdraws it.
            listener = reg;
            MdnsSelfHeal.register(nsd, info, reg);
        } catch (RuntimeException e) {
            Log.e(TAG, TYPE + " start failed", e);
            stop();
        }
    }

    synchronized void stop() {
        NsdManager.RegistrationListener old = listener;
        listener = null;
        registered = false;
        if (old != null && nsd != null) {
            try {
                MdnsSelfHeal.unregister(nsd, old);
            } catch (RuntimeException ignored) {
                // Not registered any more; nothing to withdraw.
            }
        }
    }

    boolean isRegistered() {
        return registered;
    }

    /** Shows or hides the TV as a share target; a running record is registered again with it. */
    synchronized void setShareVisible(boolean visible) {
        if (shareVisible == visible) return;
        shareVisible = visible;
        if (listener != null) start(context, name, deviceId, port);
    }
}
