package com.selbevia.protocol.discovery;

import java.io.IOException;

/**
 * Announces this device on the LAN until {@link #stop()} is called.
 */
public interface Advertiser {

    /**
     * Takes the announcement to publish; it stays announced until stop().
     */
    void start(DiscoveryInfo info) throws IOException;

    void stop();
}
