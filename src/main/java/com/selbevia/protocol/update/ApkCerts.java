package com.selbevia.protocol.update;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The certificates that signed an APK, read from its v1 (JAR) signature when the platform reports
 * none. Each entry is read through a verifying {@link JarFile}, so a certificate counts only when
 * its signature covers every entry of the archive.
 */
public final class ApkCerts {
    private ApkCerts() {}

    /**
     * Lowercase hex SHA-256 of each signer's certificate (DER), in the form of
     * {@link UpdatePolicy#hex}. Throws when the APK is unsigned, partly signed, tampered with, or
     * its entries name different signers.
     */
    public static List<String> signerSha256(File apk) throws IOException, GeneralSecurityException {
        Set<Certificate> signers = null;
        byte[] buf = new byte[64 * 1024];
        try (JarFile jar = new JarFile(apk, true)) {
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                JarEntry entry = e.nextElement();
                // The signature files themselves are not covered by the signature.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // Signers are known only once the entry has been read to its end; a digest that
                // does not match throws SecurityException here.
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buf) != -1) { /* verify */ }
                }
                CodeSigner[] cs = entry.getCodeSigners();
                if (cs == null || cs.length == 0) {
                    throw new SecurityException("unsigned entry " + entry.getName());
                }
                Set<Certificate> these = new LinkedHashSet<>();
                for (CodeSigner s : cs) these.add(s.getSignerCertPath().getCertificates().get(0));
                if (signers == null) signers = these;
                else if (!signers.equals(these)) throw new SecurityException("entries signed differently");
            }
        }
        if (signers == null) throw new SecurityException("no signed entries");
        List<String> out = new ArrayList<>();
        for (Certificate c : signers) {
            out.add(UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(c.getEncoded())));
        }
        return out;
    }
}
