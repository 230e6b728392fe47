/*
 * Builds, validates and reads the text of a pairing QR code, which carries a device ID, a
 * fingerprint, a Base32 secret and a host:port endpoint. The constructor is the single place where
 * every field is checked, and both create and parse go through it, so any instance holds values
 * that passed those checks. toUri writes the four values as escaped query parameters in a fixed
 * order, and parse reverses that: it checks the scheme and authority, splits and decodes the
 * query, then splits the endpoint on its last colon. All invalid input ends in
 * IllegalArgumentException.
 */
package com.selbevia.protocol.pairing;

import com.selbevia.protocol.identity.DeviceId;
import com.selbevia.protocol.identity.Identity;
import com.selbevia.protocol.util.Base32;

import java.net.URLDecoder;
import java.net.URLEncoder;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The QR pairing payload, a {@code nearbo://pair} URI with the query
 * {@code ?id=…&k=…&s=…&h=host:port}.
 *
 * <p>{@code s} is a Base32 secret of 8 to 32 bytes and {@code h} is the pairing TCP endpoint.
 */
public final class PairingQrCode {
    /** URI scheme of a pairing code. */
    public static final String SCHEME = "nearbo";
    /** The authority that distinguishes a pairing code from other {@code nearbo:} URIs. */
    public static final String AUTHORITY = "pair";
    /** Default pairing TCP port. */
    public static final int DEFAULT_PORT = 47100;

    /**
     * Immutable after construction; the secret is kept as its Base32 text, not as decoded bytes.
     */
    private final String deviceId;
    private final String fingerprint;
    private final String secret;
    private final String host;
    private final int port;

    public PairingQrCode(String deviceId, String fingerprint, String secret, String host, int port) {
        // Checks run in this order, and the first one that fails decides the exception message.
        if (!DeviceId.isValid(deviceId)) {
            throw new IllegalArgumentException("invalid device ID");
        }
        // The fingerprint must be exactly the same string as the device ID, so create only
        // succeeds when DeviceId.fingerprint of the public key equals identity.deviceId().
        if (fingerprint == null || !fingerprint.equals(deviceId)) {
            throw new IllegalArgumentException("fingerprint must equal the device ID");
        }
        // Length is measured on the decoded bytes, not the text: the 16 bytes from randomSecret
        // pass, while 7 or 33 bytes are rejected.
        byte[] secretBytes = Base32.decode(secret);
        if (secretBytes.length < 8 || secretBytes.length > 32) {
            throw new IllegalArgumentException("pairing secret must be 8..32 bytes");
        }
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("host is required");
        }
        // parse only checks that the port is numeric, so this is where a value such as 70000 is
        // rejected.
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("port out of range");
        }
        this.deviceId = deviceId;
        this.fingerprint = fingerprint;
        this.secret = secret;
        this.host = host;
        this.port = port;
    }

    public String deviceId() { return deviceId; }

    public String fingerprint() { return fingerprint; }

    /** The Base32 pairing secret ({@code s}). */
    public String secret() { return secret; }

    public String host() { return host; }

    public int port() { return port; }

    /**
     * Serialize to QR text, e.g. {@code nearbo://pair?id=…&k=…&s=…&h=203.0.113.44:47100}. Every
     * value is percent-escaped; a host containing {@code :} is wrapped in brackets.
     */
    public String toUri() {
        // LinkedHashMap keeps the insertion order, so parameters always come out as id, k, s, h.
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        params.put("id", deviceId);
        params.put("k", fingerprint);
        params.put("s", secret);
        // Any host that contains a colon is treated as an IPv6 literal and bracketed so parse can
        // still find the port colon, e.g. fe80::1 and 47100 become [fe80::1]:47100.
        String ipv6Host = host.contains(":") ? "[" + host + "]" : host;
        params.put("h", ipv6Host + ":" + port);

        StringBuilder out = new StringBuilder(SCHEME).append("://").append(AUTHORITY);
        boolean first = true;
        for (java.util.Map.Entry<String, String> entry : params.entrySet()) {
            out.append(first ? '?' : '&');
            out.append(entry.getKey()).append('=').append(encode(entry.getValue()));
            first = false;
        }
        return out.toString();
    }

    /**
     * Parse QR text. All four fields ({@code id}, {@code k}, {@code s}, {@code h}) are required.
     * Throws {@link IllegalArgumentException} on any malformed input.
     */
    public static PairingQrCode parse(String text) {
        if (text == null) {
            throw new IllegalArgumentException("QR text is null");
        }
        URI uri;
        try {
            // Surrounding whitespace from a scanner is dropped before parsing.
            uri = new URI(text.trim());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("invalid pairing URI", e);
        }
        if (!SCHEME.equalsIgnoreCase(uri.getScheme()) || !AUTHORITY.equalsIgnoreCase(uri.getHost())) {
            throw new IllegalArgumentException("not a nearbo://pair URI");
        }
        // The raw query keeps its escapes, so an escaped & or = inside a value does not split it;
        // each key and value is decoded only after splitting.
        Map<String, String> params = parseQuery(uri.getRawQuery());

        String id = required(params, "id");
        String fingerprint = required(params, "k");
        String secret = required(params, "s");
        String hostPort = required(params, "h");

        // The last colon separates the port, so [fe80::1]:47100 splits before 47100. Input with no
        // colon (-1), a leading colon (0) or a trailing colon has no host or no port and is
        // rejected.
        int colon = hostPort.lastIndexOf(':');
        if (colon <= 0 || colon == hostPort.length() - 1) {
            throw new IllegalArgumentException("pairing endpoint must be host:port");
        }
        String host = hostPort.substring(0, colon);
        // Brackets are removed so the host has the same form that toUri was given.
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        int port;
        try {
            port = Integer.parseInt(hostPort.substring(colon + 1));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("invalid pairing port", e);
        }
        // The constructor applies the remaining checks, such as device ID format, fingerprint
        // equality, secret length and port range.
        return new PairingQrCode(id, fingerprint, secret, host, port);
    }

    /** Build the code for an identity with the given pairing secret and endpoint. */
    public static PairingQrCode create(Identity identity, String pairingSecret, String host, int port)
            throws GeneralSecurityException {
        return new PairingQrCode(identity.deviceId(), DeviceId.fingerprint(identity.publicKey()),
                pairingSecret, host, port);
    }

    /** A fresh random pairing secret, Base32-encoded (16 bytes of entropy). */
    public static String randomSecret() {
        byte[] raw = new byte[16];
        // A new SecureRandom is created on every call, and 16 bytes falls within the 8 to 32 byte
        // range the constructor requires.
        new SecureRandom().nextBytes(raw);
        return Base32.encode(raw);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        // Empty segments from && are skipped, and a repeated key keeps its last value: id=a&&id=b
        // gives id=b. A segment with no '=' or starting with '=' is rejected.
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("invalid query parameter");
            }
            params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return params;
    }

    /**
     * A parameter that is present but empty, such as s=, counts as missing.
     */
    private static String required(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("missing pairing parameter: " + name);
        }
        return value;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            // The Java platform is required to support UTF-8, so this branch is not expected to
            // run.
            throw new IllegalStateException("UTF-8 is required", e);
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 is required", e);
        }
    }
}
