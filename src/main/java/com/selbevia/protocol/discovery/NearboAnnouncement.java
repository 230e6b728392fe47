package com.selbevia.protocol.discovery;

import com.selbevia.protocol.identity.DeviceId;
import com.selbevia.protocol.util.Json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The {@code nearbo} member carried inside a LocalSend v2 JSON announcement.
 *
 * <p>It holds the members {@code v}, {@code id}, {@code port} and {@code t}.
 */
public final class NearboAnnouncement {

    private final int version;
    private final String deviceId;
    private final int port;
    private final DeviceType type;

    /**
     * @param version protocol version, must be >= 1
     * @param deviceId canonical device ID
     * @param port must be in 1..65535
     * @param type device class, null means {@link DeviceType#PC}
     */
    public NearboAnnouncement(int version, String deviceId, int port, DeviceType type) {
        if (version < 1) {
            throw new IllegalArgumentException("version must be >= 1");
        }
        if (!DeviceId.isValid(deviceId)) {
            throw new IllegalArgumentException("invalid device ID");
        }
        if (port < 1 || port > 0xFFFF) {
            throw new IllegalArgumentException("port out of range");
        }
        this.version = version;
        this.deviceId = deviceId;
        this.port = port;
        // A null type defaults to PC, so type() never returns null.
        this.type = type == null ? DeviceType.PC : type;
    }

    public int version() {
        return version;
    }

    public String deviceId() {
        return deviceId;
    }

    public int port() {
        return port;
    }

    public DeviceType type() {
        return type;
    }

    /** Renders the member with keys in insertion order. */
    public Map<String, Object> toJsonObject() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("v", version);
        map.put("id", deviceId);
        map.put("port", port);
        map.put("t", type.wire());
        return map;
    }

    public String toJson() {
        return Json.write(toJsonObject());
    }

    /**
     * Parses the member. {@code v}, {@code id}, {@code port} and {@code t}
     * are required.
     *
     * @throws IllegalArgumentException if a required member is missing or
     *     malformed
     */
    public static NearboAnnouncement fromJsonObject(Object value) {
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("nearbo member must be an object");
        }
        Map<?, ?> map = (Map<?, ?>) value;
        Object version = map.get("v");
        Object deviceId = map.get("id");
        Object port = map.get("port");
        Object type = map.get("t");
        // Each member must already have its JSON type. A port sent as the string "8080" is
        // rejected, not converted.
        if (!(version instanceof Number) || !(deviceId instanceof String)
                || !(port instanceof Number) || !(type instanceof String)) {
            throw new IllegalArgumentException("nearbo member is missing v, id, port or t");
        }
        // intValue cuts fractions, so a v of 1.5 becomes 1, and the constructor then checks the
        // ranges. An unknown t throws IllegalArgumentException from DeviceType.fromWire, which
        // callers rewrap.
        return new NearboAnnouncement(((Number) version).intValue(), (String) deviceId,
                ((Number) port).intValue(), DeviceType.fromWire((String) type));
    }

    /**
     * Extracts the {@code nearbo} member from a whole LocalSend v2
     * announcement, or returns null when absent.
     *
     * @throws Json.JsonException if the text is not valid JSON, or carries
     *     a malformed {@code nearbo} member
     */
    public static NearboAnnouncement fromAnnouncement(String announcementJson)
            throws Json.JsonException {
        Object value = Json.parse(announcementJson);
        if (!(value instanceof Map)) {
            throw new Json.JsonException("LocalSend announcement must be an object");
        }
        Object member = ((Map<?, ?>) value).get("nearbo");
        // A missing member means a plain LocalSend device, not an error.
        if (member == null) {
            return null;
        }
        try {
            return fromJsonObject(member);
        } catch (IllegalArgumentException e) {
            // This rewrap matches LocalSendAnnouncement.parse, so both paths fail with
            // JsonException.
            throw new Json.JsonException("invalid nearbo member: " + e.getMessage(), e);
        }
    }

    /**
     * Returns a LocalSend v2 announcement with the {@code nearbo} member set,
     * replacing any existing member and keeping every other member.
     */
    public String embedInto(String localSendJson) throws Json.JsonException {
        Object value = Json.parse(localSendJson);
        if (!(value instanceof Map)) {
            throw new Json.JsonException("LocalSend announcement must be an object");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) value;
        // put replaces an existing nearbo member rather than adding a second one. The rest of the
        // parsed map is written back as it was.
        map.put("nearbo", toJsonObject());
        return Json.write(map);
    }
}
