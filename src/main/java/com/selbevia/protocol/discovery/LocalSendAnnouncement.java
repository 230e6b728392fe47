package com.selbevia.protocol.discovery;

import com.selbevia.protocol.util.Json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A LocalSend v2 discovery announcement that may carry a top-level
 * {@code nearbo} member.
 *
 * <p>Only the standard LocalSend members and {@code nearbo} are modeled;
 * {@link #withNearbo} keeps every other member of a document.
 */
public final class LocalSendAnnouncement {

    /** The default LocalSend port. */
    public static final int DEFAULT_PORT = 53317;

    private final String alias;
    private final String version;
    private final String deviceModel;
    private final String deviceType;
    private final String fingerprint;
    private final int port;
    private final String protocol;
    private final boolean download;
    private final NearboAnnouncement nearbo;

    public LocalSendAnnouncement(String alias, String version, String deviceModel,
                                 String deviceType, String fingerprint, int port,
                                 String protocol, boolean download, NearboAnnouncement nearbo) {
        // Null members get defaults here, so parse can pass null for any member that is absent or
        // not a string.
        this.alias = alias == null ? "" : alias;
        this.version = version == null ? "2.0" : version;
        this.deviceModel = deviceModel == null ? "" : deviceModel;
        this.deviceType = deviceType == null ? "desktop" : deviceType;
        this.fingerprint = fingerprint == null ? "" : fingerprint;
        // Only 0 maps to 53317. parse checks the port range before calling.
        this.port = port == 0 ? DEFAULT_PORT : port;
        this.protocol = protocol == null ? "http" : protocol;
        this.download = download;
        this.nearbo = nearbo;
    }

    public String alias() {
        return alias;
    }

    public String version() {
        return version;
    }

    public String deviceModel() {
        return deviceModel;
    }

    public String deviceType() {
        return deviceType;
    }

    public String fingerprint() {
        return fingerprint;
    }

    public int port() {
        return port;
    }

    public String protocol() {
        return protocol;
    }

    public boolean download() {
        return download;
    }

    /** The Nearbo member, or null when absent (a plain LocalSend device). */
    public NearboAnnouncement nearbo() {
        return nearbo;
    }

    /** Renders the full LocalSend v2 JSON document, `nearbo` included. */
    public Map<String, Object> toJsonObject() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("alias", alias);
        map.put("version", version);
        map.put("deviceModel", deviceModel);
        map.put("deviceType", deviceType);
        map.put("fingerprint", fingerprint);
        map.put("port", port);
        map.put("protocol", protocol);
        map.put("download", download);
        // An absent member is left out rather than written as null, so the output matches a plain
        // LocalSend device.
        if (nearbo != null) {
            map.put("nearbo", nearbo.toJsonObject());
        }
        return map;
    }

    public String toJson() {
        return Json.write(toJsonObject());
    }

    /**
     * Parses a LocalSend v2 announcement. Unknown members are ignored, so this
     * also accepts plain LocalSend devices (whose {@link #nearbo()} is null).
     */
    public static LocalSendAnnouncement parse(String json) throws Json.JsonException {
        Object value = Json.parse(json);
        if (!(value instanceof Map)) {
            throw new Json.JsonException("LocalSend announcement must be an object");
        }
        Map<?, ?> map = (Map<?, ?>) value;
        Object rawPort = map.get("port");
        // A missing or non-numeric port falls back to 53317. A fractional port is cut by intValue,
        // so 8080.9 becomes 8080.
        int port = rawPort instanceof Number ? ((Number) rawPort).intValue() : DEFAULT_PORT;
        // The range is checked here because the constructor accepts any nonzero port.
        if (port < 1 || port > 0xFFFF) {
            throw new Json.JsonException("LocalSend port out of range");
        }

        NearboAnnouncement nearbo = null;
        Object rawNearbo = map.get("nearbo");
        // Only a present member is parsed. A malformed one fails the whole parse instead of being
        // dropped.
        if (rawNearbo != null) {
            try {
                nearbo = NearboAnnouncement.fromJsonObject(rawNearbo);
            } catch (IllegalArgumentException e) {
                // The error is rewrapped so callers handle a single exception type, and the cause
                // is kept.
                throw new Json.JsonException("invalid nearbo member: " + e.getMessage(), e);
            }
        }

        // Only a JSON boolean true sets download; the string "true" gives false.
        return new LocalSendAnnouncement(
                string(map.get("alias")),
                string(map.get("version")),
                string(map.get("deviceModel")),
                string(map.get("deviceType")),
                string(map.get("fingerprint")),
                port,
                string(map.get("protocol")),
                Boolean.TRUE.equals(map.get("download")),
                nearbo);
    }

    /**
     * Parses a LocalSend v2 document, sets the {@code nearbo} member, and
     * returns the JSON. Every other member is kept.
     */
    public static String withNearbo(String localSendJson, NearboAnnouncement nearbo)
            throws Json.JsonException {
        // This replaces any existing nearbo member.
        return nearbo.embedInto(localSendJson);
    }

    private static String string(Object value) {
        return value instanceof String ? (String) value : null;
    }
}
