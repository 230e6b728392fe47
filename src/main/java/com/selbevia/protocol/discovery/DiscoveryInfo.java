package com.selbevia.protocol.discovery;

import com.selbevia.protocol.identity.DeviceId;

import java.util.Objects;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The DNS-SD announcement of one Nearbo device.
 *
 * <p>TXT keys:
 * <ul>
 *   <li>`v` = protocol version</li>
 *   <li>`id` = canonical device ID</li>
 *   <li>`t` = device type: {@code phone}, {@code tablet}, {@code tv},
 *       {@code pc}, {@code watch}, {@code car}</li>
 *   <li>`c` = capability characters from {@link Capability}</li>
 *   <li>`p` = pairable ({@code 1} or {@code 0})</li>
 * </ul>
 *
 * <p>An empty capability set omits `c` in {@link #toTxt()}; unknown keys are
 * ignored by {@link #fromTxt}. The device name is not a TXT key.
 */
public final class DiscoveryInfo {

    /** The port used when none is given to {@link #fromTxt(Map)}. */
    private static final int DEFAULT_PORT = 47100;

    /** The `c` entry is omitted when the capability set is empty. */
    private static final char CAPABILITY_KEY = 'c';

    private final int version;
    private final String deviceId;
    private final String name;
    private final DeviceType type;
    private final int port;
    private final Set<Capability> capabilities;
    private final boolean pairable;

    /**
     * @param version protocol version, must be >= 1
     * @param deviceId canonical device ID
     * @param name human-readable device name, null means empty
     * @param type device class
     * @param port must be in 1..65535
     * @param capabilities advertised capabilities, null means none
     * @param pairable whether the device is pairable
     */
    public DiscoveryInfo(int version, String deviceId, String name, DeviceType type,
                         int port, Set<Capability> capabilities, boolean pairable) {
        if (version < 1) {
            throw new IllegalArgumentException("protocol version must be >= 1");
        }
        if (!DeviceId.isValid(deviceId)) {
            throw new IllegalArgumentException("invalid device ID");
        }
        if (port < 1 || port > 0xFFFF) {
            throw new IllegalArgumentException("port out of range");
        }
        this.version = version;
        this.deviceId = deviceId;
        // A null name becomes "", so name() never returns null.
        this.name = name == null ? "" : name;
        this.type = Objects.requireNonNull(type, "type");
        this.port = port;
        // The empty check must come first, because EnumSet.copyOf throws on an empty collection
        // that is not an EnumSet. The copy also detaches the stored set from the caller's set.
        this.capabilities = capabilities == null || capabilities.isEmpty()
                ? Collections.<Capability>emptySet()
                : Collections.unmodifiableSet(EnumSet.copyOf(capabilities));
        this.pairable = pairable;
    }

    public int version() {
        return version;
    }

    public String deviceId() {
        return deviceId;
    }

    public String name() {
        return name;
    }

    public DeviceType type() {
        return type;
    }

    public int port() {
        return port;
    }

    public Set<Capability> capabilities() {
        return capabilities;
    }

    public boolean pairable() {
        return pairable;
    }

    /** Encodes this announcement as TXT entries. */
    public Map<String, String> toTxt() {
        // LinkedHashMap keeps the entries in the order v, id, t, c, p.
        Map<String, String> txt = new LinkedHashMap<>();
        txt.put("v", Integer.toString(version));
        txt.put("id", deviceId);
        txt.put("t", type.wire());
        if (!capabilities.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            // EnumSet iterates in declaration order, so {AUDIO_SINK, FILES} encodes as "fa"
            // whatever order the caller used.
            for (Capability c : capabilities) {
                sb.append(c.code());
            }
            txt.put(String.valueOf(CAPABILITY_KEY), sb.toString());
        }
        txt.put("p", pairable ? "1" : "0");
        return txt;
    }

    /**
     * Parses a TXT record announcement. `v`, `id` and `t` are required; a
     * missing `c` means no capabilities and a missing `p` means not pairable.
     * Unknown keys and unknown capability characters are ignored.
     */
    public static DiscoveryInfo fromTxt(Map<String, String> txt) {
        // The name and port are not in the TXT record, so this gives "" and 47100. A round trip
        // through toTxt and fromTxt loses both.
        return fromTxt(txt, "", DEFAULT_PORT);
    }

    /**
     * Parses a TXT record announcement together with the name and port,
     * which are not part of the TXT record.
     */
    public static DiscoveryInfo fromTxt(Map<String, String> txt, String name, int port) {
        if (txt == null) {
            throw new IllegalArgumentException("TXT record is null");
        }
        String version = txt.get("v");
        String deviceId = txt.get("id");
        String type = txt.get("t");
        if (version == null || deviceId == null || type == null) {
            throw new IllegalArgumentException("TXT record needs v, id and t");
        }

        int versionNumber;
        try {
            // "01" parses to 1. "0" and "-1" parse here, but the constructor then rejects them.
            versionNumber = Integer.parseInt(version);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("invalid v in TXT record");
        }

        Set<Capability> capabilities = EnumSet.noneOf(Capability.class);
        String capString = txt.get(String.valueOf(CAPABILITY_KEY));
        if (capString != null) {
            for (int i = 0; i < capString.length(); i++) {
                Capability capability = Capability.fromCode(capString.charAt(i));
                if (capability != null) {
                    capabilities.add(capability);
                }
            }
        }

        String pairable = txt.get("p");
        // Only "1" or "true" in any case counts as pairable. "0", "yes" or a missing `p` gives
        // false.
        boolean pairableFlag = "1".equals(pairable) || "true".equalsIgnoreCase(pairable);

        // An unknown `t` throws here from DeviceType.fromWire, and an id that DeviceId.isValid
        // refuses throws from the constructor.
        return new DiscoveryInfo(versionNumber, deviceId, name, DeviceType.fromWire(type),
                port, capabilities, pairableFlag);
    }

    /** Returns a copy announcing a different device name. */
    public DiscoveryInfo withName(String newName) {
        // Copies rerun every constructor check, and withName(null) yields "".
        return new DiscoveryInfo(version, deviceId, newName, type, port, capabilities, pairable);
    }

    /** Returns a copy announcing a different port. */
    public DiscoveryInfo withPort(int newPort) {
        return new DiscoveryInfo(version, deviceId, name, type, newPort, capabilities, pairable);
    }
}
