package com.selbevia.protocol.identity;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;

/** Minimal platform storage seam for the device key pair and certificate. */
public interface KeyStoreAdapter {
    /** Loads the existing key pair or creates one. */
    KeyPair loadOrCreateKeyPair() throws GeneralSecurityException, IOException;

    byte[] loadCertificate() throws GeneralSecurityException, IOException; // X.509 DER or null

    /**
     * Called by Identity.loadOrCreate only when no stored certificate exists or the stored one no
     * longer matches the key.
     */
    void storeCertificate(byte[] certificateDer) throws GeneralSecurityException, IOException;
}
