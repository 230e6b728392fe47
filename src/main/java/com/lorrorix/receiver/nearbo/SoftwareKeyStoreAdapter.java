package com.lorrorix.receiver.nearbo;

import android.content.Context;

import com.selbevia.protocol.identity.KeyStoreAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * The TV's identity key pair and certificate, kept as files under the app's files folder, so the
 * device id a phone paired with stays the same across restarts.
 */
final class SoftwareKeyStoreAdapter implements KeyStoreAdapter {
    private final File privateKey;
    private final File publicKey;
    private final File certificate;

    SoftwareKeyStoreAdapter(Context context) {
        File dir = context.getFilesDir();
        privateKey = new File(dir, "nearbo-identity.key");
        publicKey = new File(dir, "nearbo-identity.pub");
        certificate = new File(dir, "nearbo-identity.crt");
    }

    @Override
    public synchronized KeyPair loadOrCreateKeyPair() throws GeneralSecurityException, IOException {
        if (privateKey.isFile() && publicKey.isFile()) {
            KeyFactory ec = KeyFactory.getInstance("EC");
            return new KeyPair(
                    ec.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(publicKey.toPath()))),
                    ec.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateKey.toPath()))));
        }
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = g.generateKeyPair();
        // A new key makes any certificate left from an older key useless.
        certificate.delete();
        write(publicKey, pair.getPublic().getEncoded());
        write(privateKey, pair.getPrivate().getEncoded());
        return pair;
    }

    @Override
    public synchronized byte[] loadCertificate() throws IOException {
        return certificate.isFile() ? Files.readAllBytes(certificate.toPath()) : null;
    }

    @Override
    public synchronized void storeCertificate(byte[] certificateDer) throws IOException {
        if (certificateDer == null) throw new IllegalArgumentException("certificate is null");
        write(certificate, certificateDer);
    }

    /** Written beside the target and moved over it, so a crash never leaves half a key. */
    private static void write(File target, byte[] bytes) throws IOException {
        File tmp = new File(target.getPath() + ".tmp");
        Files.write(tmp.toPath(), bytes);
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }
}
