/*
 * Holds an immutable device identity: an EC P-256 key pair, its X.509 certificate and the derived
 * device ID. loadOrCreate takes the key pair from a KeyStoreAdapter and rejects any non-P-256 key.
 * It reuses the stored certificate only when that certificate's public key equals the pair's and
 * its signature verifies against that key. Otherwise it signs a new certificate through
 * SelfSignedCertificate and writes it back. from applies the same checks to a caller-supplied pair
 * and certificate, but throws instead of replacing.
 */
package com.selbevia.protocol.identity;

import com.selbevia.protocol.pairing.P256;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.util.Arrays;

/** Loads or creates a device identity and validates that certificate and key match. */
public final class Identity {
    private final PrivateKey privateKey;
    private final PublicKey publicKey;
    private final X509Certificate certificate;
    private final String deviceId;

    private Identity(PrivateKey privateKey, PublicKey publicKey, X509Certificate certificate)
            throws GeneralSecurityException {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.certificate = certificate;
        // Computing the ID here ensures that every Identity, from either factory, carries an ID
        // derived from the key it holds.
        this.deviceId = DeviceId.fromPublicKey(publicKey);
    }
    public static Identity loadOrCreate(KeyStoreAdapter adapter, String commonNamePrefix)
            throws GeneralSecurityException, IOException {
        if (adapter == null) throw new IllegalArgumentException("adapter is null");
        final KeyPair pair = adapter.loadOrCreateKeyPair();
        if (pair == null || pair.getPrivate() == null || pair.getPublic() == null) {
            throw new GeneralSecurityException("key store returned an incomplete key pair");
        }
        if (!isP256(pair.getPublic())) throw new GeneralSecurityException("device key must be EC P-256");

        String id = DeviceId.fromPublicKey(pair.getPublic());
        // The common name only reaches a newly created certificate; a reused stored certificate
        // keeps whatever name it was issued with.
        String cn = commonNamePrefix == null || commonNamePrefix.isEmpty()
                ? "Nearbo " + id
                : commonNamePrefix + " " + id;
        X509Certificate cert = null;
        byte[] storedDer = adapter.loadCertificate();
        if (storedDer != null) {
            try {
                X509Certificate candidate = parse(storedDer);
                // matches throws when the signature check fails, and the catch below swallows
                // that. So a stored certificate for another key and one with a bad signature both
                // lead to a fresh certificate.
                if (matches(candidate, pair)) cert = candidate;
            } catch (GeneralSecurityException | IOException unusable) {
                // A damaged certificate is replaced by a fresh self-signed one for the same key.
            }
        }
        if (cert == null) {
            cert = SelfSignedCertificate.create(pair, cn);
            // Storing right after creation lets the next loadOrCreate with the same adapter and
            // key reuse this certificate instead of issuing another.
            adapter.storeCertificate(cert.getEncoded());
        }
        return new Identity(pair.getPrivate(), pair.getPublic(), cert);
    }

    public static Identity from(KeyPair pair, X509Certificate cert) throws GeneralSecurityException {
        if (pair == null || cert == null) throw new IllegalArgumentException("pair and certificate are required");
        if (!isP256(pair.getPublic())) throw new GeneralSecurityException("device key must be EC P-256");
        if (!matches(cert, pair)) throw new GeneralSecurityException("certificate does not match the key pair");
        return new Identity(pair.getPrivate(), pair.getPublic(), cert);
    }

    private static X509Certificate parse(byte[] der) throws GeneralSecurityException, IOException {
        CertificateFactory f = CertificateFactory.getInstance("X.509");
        return (X509Certificate) f.generateCertificate(new ByteArrayInputStream(der));
    }

    private static boolean matches(X509Certificate cert, KeyPair pair) throws GeneralSecurityException {
        byte[] certSpki = cert.getPublicKey().getEncoded();
        byte[] pairSpki = pair.getPublic().getEncoded();
        // Comparing full SPKI encodings checks the algorithm parameters as well as the public
        // point; a null encoding on either side counts as a mismatch.
        if (certSpki == null || pairSpki == null || !Arrays.equals(certSpki, pairSpki)) return false;
        // Verifying with the pair's own key confirms the certificate was signed by this key; true
        // is returned only if verify does not throw.
        cert.verify(pair.getPublic());
        return true;
    }

    /** True only for the complete secp256r1 domain and generator, not just its name. */
    public static boolean isP256(PublicKey key) {
        if (!(key instanceof ECPublicKey)) return false;
        ECParameterSpec params = ((ECPublicKey) key).getParams();
        if (params == null || !(params.getCurve().getField() instanceof ECFieldFp)) return false;
        ECFieldFp field = (ECFieldFp) params.getCurve().getField();
        ECPoint generator = params.getGenerator();
        // All six domain values must equal the P256 constants: field prime, coefficients a and b,
        // order, and both generator coordinates. A key with custom parameters fails whatever its
        // curve is called.
        return field.getP().equals(P256.P)
                && params.getCurve().getA().equals(P256.A)
                && params.getCurve().getB().equals(P256.B)
                && params.getOrder().equals(P256.N)
                && generator.getAffineX().equals(P256.GX)
                && generator.getAffineY().equals(P256.GY);
    }

    public PrivateKey privateKey() { return privateKey; }
    public PublicKey publicKey() { return publicKey; }
    public X509Certificate certificate() { return certificate; }
    public byte[] certificateDer() {
        try {
            return certificate.getEncoded();
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("certificate is not encodable", ex);
        }
    }
    public String deviceId() { return deviceId; }
    /**
     * A new one-element array is built on each call, so a caller who changes the array does not
     * change the identity.
     */
    public X509Certificate[] certificateChain() { return new X509Certificate[] { certificate }; }
}
