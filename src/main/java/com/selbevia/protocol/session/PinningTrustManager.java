package com.selbevia.protocol.session;

import com.selbevia.protocol.identity.DeviceId;
import com.selbevia.protocol.identity.Identity;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that authenticates by DeviceId instead of a CA chain.
 * <p>
 * Only the first certificate presented is examined: it must be currently valid and carry a
 * P-256 public key. The DeviceId derived from that key, together with the key itself, is
 * then handed to the {@link PeerVerifier}.
 */
final class PinningTrustManager implements X509TrustManager {
    private final PeerVerifier verifier;

    PinningTrustManager(final PeerVerifier verifier) {
        this.verifier = verifier;
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
        verify(chain);
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
        verify(chain);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // No CA is trusted; peers are authenticated by their key alone.
        return new X509Certificate[0];
    }

    /**
     * Client and server checks share this path; authType is not consulted.
     */
    private void verify(final X509Certificate[] chain) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("peer sent no certificate");
        }
        // Only the leaf is examined. Any further certificates are ignored, since no CA is
        // involved.
        final X509Certificate cert = chain[0];
        try {
            // Throws if the current time is outside the certificate's validity window.
            cert.checkValidity();
            final PublicKey publicKey = cert.getPublicKey();
            if (!Identity.isP256(publicKey)) {
                throw new CertificateException("peer certificate key is not EC P-256");
            }
            // The ID is computed from the key, so a peer cannot claim an ID for a key it does not
            // present.
            final String derivedId = DeviceId.fromPublicKey(publicKey);
            verifier.verify(derivedId, publicKey);
        } catch (GeneralSecurityException e) {
            // CertificateException is also a GeneralSecurityException. Both the checks above and
            // verifier rejections are rewrapped here, with the original as the cause.
            throw new CertificateException("peer certificate rejected: " + e.getMessage(), e);
        }
    }

    /** Convenience: produce a TrustManager array ready for SSLContext.init(). */
    static TrustManager[] wrap(final PeerVerifier verifier) {
        final List<TrustManager> managers = new ArrayList<>();
        managers.add(new PinningTrustManager(verifier));
        return managers.toArray(new TrustManager[0]);
    }
}
