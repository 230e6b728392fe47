/*
 * Keeps one EC key pair and one certificate encoding in fields, with every method synchronized on
 * the instance, so concurrent callers share a single lazily generated pair. Certificate bytes are
 * cloned on store and on load, so changing a caller's array never alters the held copy.
 */
package com.selbevia.protocol.identity;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

/** In-memory key store. Nothing is persisted. */
public final class MemoryKeyStoreAdapter implements KeyStoreAdapter {
    private KeyPair keyPair;
    private byte[] certificateDer;

    @Override
    public synchronized KeyPair loadOrCreateKeyPair() throws GeneralSecurityException {
        if (keyPair == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"));
            keyPair = g.generateKeyPair();
        }
        return keyPair;
    }

    @Override
    public synchronized byte[] loadCertificate() {
        return certificateDer == null ? null : certificateDer.clone();
    }

    @Override
    public synchronized void storeCertificate(byte[] certificateDer) {
        if (certificateDer == null) throw new IllegalArgumentException("certificate is null");
        this.certificateDer = certificateDer.clone();
    }

    /** Replacing a key invalidates any previously stored certificate. */
    public synchronized void replaceKeyPair(KeyPair replacement) {
        this.keyPair = replacement;
        // Clearing the certificate makes the next Identity.loadOrCreate issue a new one; if
        // replacement is null, the next loadOrCreateKeyPair generates a fresh pair.
        this.certificateDer = null;
    }

    public synchronized KeyPair keyPair() { return keyPair; }
}
