/*
 * Builds a self-signed X.509 v3 certificate by hand in DER, nesting small tag-length-value helpers
 * bottom-up. Each helper returns a complete encoded element, so plain concatenation yields valid
 * nested content. create assembles the to-be-signed part with one name as both issuer and subject,
 * and signs it with SHA256withECDSA using the pair's private key. It then wraps tbs, algorithm and
 * signature in the outer SEQUENCE. Finally it parses the bytes with the platform
 * CertificateFactory and verifies the signature before returning.
 */
package com.selbevia.protocol.identity;

import java.util.TimeZone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Dependency-free X.509 v3 DER encoder for a Nearbo device self-signed certificate. */
public final class SelfSignedCertificate {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ECDSA_WITH_SHA256 = "1.2.840.10045.4.3.2";
    private static final String COMMON_NAME = "2.5.4.3";
    private static final String BASIC_CONSTRAINTS = "2.5.29.19";
    private static final String KEY_USAGE = "2.5.29.15";
    private static final String EXT_KEY_USAGE = "2.5.29.37";
    private static final String SERVER_AUTH = "1.3.6.1.5.5.7.3.1";
    private static final String CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";

    private SelfSignedCertificate() {}

    public static X509Certificate create(KeyPair keyPair, String commonName)
            throws GeneralSecurityException, IOException {
        long now = System.currentTimeMillis();
        // Valid from one day ago for ten years.
        return create(keyPair, commonName, new Date(now - 24L * 60L * 60L * 1000L),
                new Date(now + 10L * 365L * 24L * 60L * 60L * 1000L));
    }

    public static X509Certificate create(KeyPair keyPair, String commonName, Date notBefore, Date notAfter)
            throws GeneralSecurityException, IOException {
        if (keyPair == null || keyPair.getPrivate() == null || keyPair.getPublic() == null) {
            throw new IllegalArgumentException("incomplete key pair");
        }
        String name = commonName == null || commonName.isEmpty() ? "Nearbo Device" : commonName;
        // The cut counts Java chars, so a 70-character name keeps its first 64.
        if (name.length() > 64) name = name.substring(0, 64); // X.520 commonName upper bound
        PrivateKey privateKey = keyPair.getPrivate();
        PublicKey publicKey = keyPair.getPublic();

        // AlgorithmIdentifier for ECDSA with SHA-256: SEQUENCE { OID } with absent parameters.
        byte[] sigAlg = derSequence(derOid(ECDSA_WITH_SHA256));

        byte[] attr = derSequence(derOid(COMMON_NAME), derUtf8String(name));
        byte[] rdn = derSet(attr);
        // These same bytes go in as both issuer and subject in tbs below, which makes the
        // certificate self-issued.
        byte[] name_dn = derSequence(rdn);

        byte[] validity = derSequence(derUtcTime(notBefore), derUtcTime(notAfter));
        // Positive 16-byte random serial number.
        byte[] serialInt = derInteger(randomSerial());

        byte[] versionExplicit = derExplicit(0, derInteger(BigInteger.valueOf(2))); // v3 = 2
        byte[] basicConstraints = extension(BASIC_CONSTRAINTS, true,
                derSequence()); // explicit CA:FALSE (empty SEQUENCE)
        byte[] keyUsage = extension(KEY_USAGE, true,
                derBitString(new byte[] { (byte) 0b10000000 }, 7)); // digitalSignature
        byte[] extKeyUsage = extension(EXT_KEY_USAGE, false,
                derSequence(derOid(SERVER_AUTH), derOid(CLIENT_AUTH)));
        byte[] extensions = derExplicit(3, derSequence(basicConstraints, keyUsage, extKeyUsage));

        // Order follows the TBSCertificate structure: version, serial, signature algorithm,
        // issuer, validity, subject, key info, extensions. getEncoded already yields the
        // SubjectPublicKeyInfo DER, so it is inserted unchanged.
        byte[] tbs = derSequence(versionExplicit, serialInt, sigAlg, name_dn, validity, name_dn,
                publicKey.getEncoded(), extensions);

        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(privateKey);
        signer.update(tbs);
        byte[] signature = signer.sign();

        // The outer algorithm identifier repeats the one inside tbs byte for byte, and the
        // signature goes into a BIT STRING with zero unused bits.
        byte[] der = derSequence(tbs, sigAlg, derBitString(signature, 0));
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
        // Re-parsing and verifying catches any encoding mistake or key mismatch before the
        // certificate is returned.
        certificate.verify(publicKey);
        return certificate;
    }

    private static BigInteger randomSerial() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        // Clearing the top bit keeps toByteArray at 16 bytes at most, with no extra leading 0x00
        // sign byte. An all-zero draw becomes 1, so the serial is always positive.
        bytes[0] &= 0x7f; // non-negative
        BigInteger serial = new BigInteger(1, bytes);
        return serial.signum() == 0 ? BigInteger.ONE : serial;
    }

    private static byte[] extension(String oid, boolean critical, byte[] value) {
        // DER leaves out a BOOLEAN equal to its DEFAULT of FALSE, so the critical flag is written
        // only when true.
        return critical
                ? derSequence(derOid(oid), derBoolean(true), derOctetString(value))
                : derSequence(derOid(oid), derOctetString(value));
    }

    private static byte[] derSequence(byte[]... children) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] child : children) out.write(child, 0, child.length);
        return derTag(0x30, out.toByteArray());
    }

    private static byte[] derSet(byte[]... children) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] child : children) out.write(child, 0, child.length);
        return derTag(0x31, out.toByteArray());
    }

    private static byte[] derExplicit(int contextNumber, byte[] value) {
        // Yields a constructed context-specific tag, e.g. 0xa0 for the version [0] and 0xa3 for
        // extensions [3]; only context numbers 0 to 30 fit this one-byte form.
        return derTag(0xa0 | contextNumber, value);
    }

    private static byte[] derInteger(BigInteger value) {
        // For example, 2 encodes as 0x02 0x01 0x02.
        return derTag(0x02, value.toByteArray()); // BigInteger.toByteArray() is canonical DER
    }

    private static byte[] derBoolean(boolean value) {
        // DER requires exactly 0xff for TRUE.
        return derTag(0x01, new byte[] { value ? (byte) 0xff : 0 });
    }

    private static byte[] derOctetString(byte[] value) {
        return derTag(0x04, value);
    }

    private static byte[] derBitString(byte[] value, int unusedBits) {
        byte[] out = new byte[value.length + 1];
        out[0] = (byte) unusedBits;
        System.arraycopy(value, 0, out, 1, value.length);
        return derTag(0x03, out);
    }

    private static byte[] derUtf8String(String value) {
        return derTag(0x0c, value.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] derUtcTime(Date date) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe; the
        // pattern is UTCTime with a two-digit year, seconds and a trailing Z.
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return derTag(0x17, format.format(date).getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] derOid(String oid) {
        String[] parts = oid.split("\\.");
        if (parts.length < 2) throw new IllegalArgumentException("invalid OID: " + oid);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The first two arcs merge into one value: "1.2" gives 1 * 40 + 2 = 42, written as 0x2a.
        writeBase128(body, Long.parseLong(parts[0]) * 40L + Long.parseLong(parts[1]));
        for (int i = 2; i < parts.length; i++) writeBase128(body, Long.parseLong(parts[i]));
        return derTag(0x06, body.toByteArray());
    }

    private static void writeBase128(ByteArrayOutputStream body, long value) {
        int groups = 1;
        // This counts 7-bit groups, most significant first. For 840, 840 >>> 7 = 6, so groups = 2,
        // and the loop writes 0x86 (6 with the continuation bit) then 0x48 (840 & 0x7f = 72).
        for (long remaining = value >>> 7; remaining != 0; remaining >>>= 7) groups++;
        for (int index = groups - 1; index >= 0; index--) {
            int octet = (int) ((value >>> (7 * index)) & 0x7f);
            if (index != 0) octet |= 0x80;
            body.write(octet);
        }
    }

    private static byte[] derTag(int tag, byte[] value) {
        byte[] length = derLength(value.length);
        byte[] out = new byte[1 + length.length + value.length];
        out[0] = (byte) tag;
        System.arraycopy(length, 0, out, 1, length.length);
        System.arraycopy(value, 0, out, 1 + length.length, value.length);
        return out;
    }

    private static byte[] derLength(int length) {
        // Lengths up to 127 use the one-byte short form. Longer ones write 0x80 plus the count of
        // length bytes, then the length big-endian; for 300, len ends at 2 and the output is 0x82
        // 0x01 0x2c.
        if (length < 0x80) return new byte[] { (byte) length };
        int len = 1;
        for (int v = length; (v >>> (8 * len)) != 0; len++) {
            // count length octets
        }
        byte[] out = new byte[len + 1];
        out[0] = (byte) (0x80 | len);
        for (int i = 0; i < len; i++) {
            out[i + 1] = (byte) (length >>> (8 * (len - 1 - i)));
        }
        return out;
    }
}
