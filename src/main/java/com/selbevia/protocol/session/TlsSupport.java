package com.selbevia.protocol.session;

import com.selbevia.protocol.identity.Identity;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

/**
 * TLS setup shared by sessions, the listener and the media file server: the device identity as
 * the only certificate, peers judged by {@link PeerVerifier} instead of a CA, TLS 1.3 or 1.2 only.
 */
public final class TlsSupport {
    private static final String[] PROTOCOLS = {"TLSv1.3", "TLSv1.2"};

    private TlsSupport() {}

    public static SSLContext context(Identity identity, PeerVerifier verifier) throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(new KeyManager[]{new IdentityKeyManager(identity)}, PinningTrustManager.wrap(verifier),
                new SecureRandom());
        return context;
    }

    /**
     * The protocols to enable out of those a socket supports.
     *
     * @throws IllegalStateException when the socket supports neither TLS 1.3 nor 1.2
     */
    public static String[] protocols(String[] supported) {
        List<String> available = Arrays.asList(supported);
        List<String> enabled = new ArrayList<>();
        for (String protocol : PROTOCOLS) {
            if (available.contains(protocol)) enabled.add(protocol);
        }
        if (enabled.isEmpty()) throw new IllegalStateException("neither TLS 1.3 nor TLS 1.2 is available");
        return enabled.toArray(new String[0]);
    }
}
