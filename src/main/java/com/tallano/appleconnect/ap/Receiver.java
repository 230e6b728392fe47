/*
 * Represents one discovered receiver: a fixed host, port, TXT map and a feature bitmask parsed
 * once at construction, plus a mutable name and Nearbo overrides. Capability checks read TXT keys
 * and feature bits. The Nearbo getters prefer values set through markNearbo and fall back to the
 * TXT keys id, t and c. The Nearbo fields are volatile so marks made on one thread are visible on
 * others.
 */
package com.tallano.appleconnect.ap;

import com.tallano.appleconnect.UiText;

import java.util.LinkedHashMap;
import java.util.Map;

// A receiver discovered via mDNS.
public final class Receiver {
    public final String host;
    public final int port;
    public final Map<String, String> txt;
    public final long features;
    public String name;
    private volatile String nearboId;
    private volatile int nearboPort;
    private volatile String nearboTypeValue;
    private volatile String nearboCaps;
    private volatile boolean nearboHint;

    public Receiver(String name, String host, int port, Map<String, String> txt) {
        this.name = name;
        this.host = host;
        this.port = port;
        // The given map is used directly, so later puts by the caller show through.
        this.txt = txt == null ? new LinkedHashMap<>() : txt;
        this.features = parseFeatures(first("features", "ft"));
    }

    /**
     * Returns the first non-empty value, taking the keys in order; empty strings count as missing.
     */
    public String first(String... keys) {
        for (String key : keys) {
            String value = txt.get(key);
            if (value != null && !value.isEmpty()) return value;
        }
        return null;
    }

    /**
     * Long.decode accepts 0x hex, decimal or leading-0 octal, and each part keeps only its low 32
     * bits. For example, "0x4A7FFFF7,0x1C340" gives 0x0001C3404A7FFFF7, while bad input gives 0.
     */
    static long parseFeatures(String value) {   // "0x4A7FFFF7,0x1C340" -> low 32 . high 32
        if (value == null) return 0;
        try {
            String[] parts = value.split(",");
            long lo = Long.decode(parts[0].trim()) & 0xFFFFFFFFL;
            long hi = parts.length > 1 ? Long.decode(parts[1].trim()) & 0xFFFFFFFFL : 0L;
            return (hi << 32) | lo;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean hasFeature(int bit) {
        // 1L lets bits 32–63 be tested; Java masks the shift count to 6 bits, so bit 64 would test
        // bit 0.
        return (features & (1L << bit)) != 0;
    }

    public boolean isTvCast() { return "tvcast-v1".equals(txt.get("transport")); }
    public boolean isNearbo() { return nearboHint || "1".equals(txt.get("nearbo")); }
    public boolean isNearboTV() { return isNearbo() && "tv".equalsIgnoreCase(nearboType()); }
    /**
     * A null name leaves the current name in place.
     */
    public void markNearboTV() { markNearbo(null, 47100, null, "tv", "rsam"); }
    public void markNearboTV(String id, int port, String name) {
        markNearbo(id, port, name, "tv", "rsam");
    }
    public void markNearbo(String id, int port, String name, String nearboType, String caps) {
        // nearboHint makes isNearbo true whatever the TXT map holds.
        nearboHint = true; nearboId = id; nearboPort = port; nearboTypeValue = nearboType;
        nearboCaps = caps;
        if (name != null && !name.trim().isEmpty()) this.name = name;
    }
    public String nearboId() {
        if (nearboId != null && !nearboId.isEmpty()) return nearboId;
        String value = txt.get("id");
        return value == null || value.isEmpty() ? null : value;
    }
    /**
     * Zero or a negative value falls back to the receiver's own port.
     */
    public int nearboPort() { return nearboPort > 0 ? nearboPort : port; }
    public String nearboType() {
        if (nearboTypeValue != null && !nearboTypeValue.isEmpty()) return nearboTypeValue;
        String value = txt.get("t");
        return value == null ? "" : value;
    }
    public String nearboCapabilities() { return nearboCaps != null ? nearboCaps : txt.get("c"); }
    /**
     * Each character of the capability string is a token, compared without regard to case, with
     * commas and whitespace skipped; for example, "rsam" supports 'r', 's', 'a' and 'm'.
     */
    public boolean nearboSupports(char token) {
        String caps = nearboCapabilities();
        if (caps == null) return false;
        char wanted = Character.toLowerCase(token);
        for (int i = 0; i < caps.length(); i++) {
            char ch = caps.charAt(i);
            if (ch != ',' && !Character.isWhitespace(ch)
                    && Character.toLowerCase(ch) == wanted) return true;
        }
        return false;
    }

    // AirPlay 2 is inferred from feature bits 38, 46 and 48.
    public boolean isAirPlay2() {
        return hasFeature(48) || hasFeature(38) || hasFeature(46);
    }

    public String groupId() { return first("gid"); }
    public boolean isGroupLeader() { return "1".equals(txt.get("igl")); }

    public String model() {     // TXT "model" or "am", empty if absent
        String value = first("model", "am");
        return value == null ? "" : value;
    }

    public String deviceId() {  // TV-cast endpoint, Nearbo id, TXT deviceid, or host
        // TV-cast wins first; a set Nearbo id is used only when TXT has no deviceid.
        if (isTvCast()) return "tvcast:" + host + ":" + port;
        if (nearboId != null && !nearboId.isEmpty() && isNearbo()
                && txt.get("deviceid") == null) return nearboId;
        String id = first("deviceid");
        return id != null ? id : host;
    }

    public boolean usesHomeKitPairing() { return model().startsWith("AppleTV") && isAirPlay2(); }

    public boolean needsPassword() {
        // A password is needed when pw is "true" in any case, or when feature bit 43 is set
        // without any AirPlay 2 bit.
        return "true".equalsIgnoreCase(txt.get("pw")) || (hasFeature(43) && !isAirPlay2());
    }

    // Bit 0x8 of the TXT "sf" (or "flags") value.
    public boolean advertisesPin() {
        String value = first("sf", "flags");
        if (value == null || value.trim().isEmpty()) return false;
        try {
            long flags = Long.decode(value.trim());
            // For example, "0x4" gives false and "0xC" gives true.
            return (flags & 0x8L) != 0;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    public String kind() {
        // Nearbo is checked before TV-cast, and "AudioAccessory5" must come before its shorter
        // prefix "AudioAccessory".
        if (isNearbo()) return UiText.nearboTypeName(nearboType());
        if (isTvCast()) return UiText.tvName();
        String m = model();
        if (m.startsWith("AudioAccessory5")) return "HomePod mini";
        if (m.startsWith("AudioAccessory"))  return "HomePod";
        if (m.startsWith("AppleTV"))        return "Apple TV";
        if (m.startsWith("AirPort"))        return "AirPort Express";
        return isAirPlay2() ? "AirPlay 2" : "AirPlay";
    }

    @Override public String toString() { return name + " (" + kind() + ", " + host + ":" + port + ")"; }
}
