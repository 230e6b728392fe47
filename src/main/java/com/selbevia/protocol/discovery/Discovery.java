package com.selbevia.protocol.discovery;

import java.io.Closeable;
import java.io.IOException;

/**
 * Browses the LAN for Nearbo devices.
 */
public interface Discovery extends Closeable {

    /** Receives browse results. */
    interface Listener {

        void onDeviceFound(DiscoveryInfo info);

        /**
         * Only the ID arrives here, so listeners must track found devices by deviceId to match it.
         */
        void onDeviceLost(String deviceId);
    }

    void start(Listener listener) throws IOException;

    void stop();

    @Override
    default void close() {
        // Closing only stops browsing, so try-with-resources ends a browse.
        stop();
    }
}
