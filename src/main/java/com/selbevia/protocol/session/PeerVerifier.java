package com.selbevia.protocol.session;

import java.security.PublicKey;
import java.security.cert.CertificateException;

/**
 * Authenticates a peer by the key in its certificate. Implementations must be thread-safe.
 *
 * <p>An identity certificate is self-signed, so the TLS handshake itself checks nothing about
 * who is on the other end. This callback must confirm that the key presented belongs to the
 * peer being expected; throwing rejects the connection.
 */
public interface PeerVerifier {
    /**
     * PinningTrustManager derives peerDeviceId from peerPublicKey; it is not taken from anything
     * the peer claims.
     */
    void verify(String peerDeviceId, PublicKey peerPublicKey) throws CertificateException;
}
