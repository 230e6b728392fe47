/*
 * Carries the facts of one established session to listeners: both device IDs, the peer's name,
 * type, key and hello, the protocol version, the raw and negotiated capability maps, trust levels,
 * and whether this side dialled. The constructor is package-private, so instances are created only
 * within this package. Every map is copied into an unmodifiable LinkedHashMap at construction, so
 * later changes by the creator do not show through. ConnectionArbiter.keep reads the two device
 * IDs from here.
 */
package com.selbevia.protocol.session;

import com.selbevia.protocol.discovery.DeviceType;
import com.selbevia.protocol.trust.TrustLevel;

import java.util.Collections;

import java.security.PublicKey;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Immutable view of an established session surfaced to {@link SessionListener#onReady}.
 *
 * <p>{@code remoteCaps} is the peer's raw advertisement, so it can differ from what was
 * negotiated. What the session actually arranged is in {@code negotiatedCaps}.
 */
public final class SessionInfo {
    private final String localDeviceId;
    private final String peerDeviceId;
    private final String peerName;
    private final DeviceType peerType;
    private final int version;
    private final Map<String, Map<String, Object>> remoteCaps;
    private final Map<String, Map<String, Object>> negotiatedCaps;
    private final TrustLevel localTrust;
    private final TrustLevel peerDeclaredTrust;
    private final PublicKey peerPublicKey;
    private final boolean outbound;
    private final Map<String, Object> peerHello;

    SessionInfo(final String localDeviceId,
                final String peerDeviceId,
                final String peerName,
                final DeviceType peerType,
                final int version,
                final Map<String, Map<String, Object>> remoteCaps,
                final Map<String, Map<String, Object>> negotiatedCaps,
                final TrustLevel localTrust,
                final TrustLevel peerDeclaredTrust,
                final PublicKey peerPublicKey,
                final boolean outbound,
                final Map<String, Object> peerHello) {
        this.localDeviceId = localDeviceId;
        this.peerDeviceId = peerDeviceId;
        this.peerName = peerName;
        this.peerType = peerType;
        this.version = version;
        // None of the three map arguments may be null. Both immutable() and the LinkedHashMap copy
        // dereference them and throw NullPointerException.
        this.remoteCaps = immutable(remoteCaps);
        this.negotiatedCaps = immutable(negotiatedCaps);
        this.localTrust = localTrust;
        this.peerDeclaredTrust = peerDeclaredTrust;
        this.peerPublicKey = peerPublicKey;
        this.outbound = outbound;
        // A shallow copy. Nested values in the hello body remain the objects the caller passed in.
        this.peerHello = Collections.unmodifiableMap(new LinkedHashMap<>(peerHello));
    }

    /**
     * Copies one level deep. Inner maps are wrapped fresh, but their values, such as a version
     * List, are the same objects as in the source.
     */
    private static Map<String, Map<String, Object>> immutable(
            final Map<String, Map<String, Object>> src) {
        final Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : src.entrySet()) {
            out.put(e.getKey(), Collections.unmodifiableMap(new LinkedHashMap<>(e.getValue())));
        }
        return Collections.unmodifiableMap(out);
    }

    public String localDeviceId() { return localDeviceId; }
    public String peerDeviceId() { return peerDeviceId; }
    public String peerName() { return peerName; }
    public DeviceType peerType() { return peerType; }
    public int version() { return version; }
    public Map<String, Map<String, Object>> remoteCaps() { return remoteCaps; }
    /** What the session actually agreed. */
    public Map<String, Map<String, Object>> negotiatedCaps() { return negotiatedCaps; }
    /** Negotiated version of a capability, or 0 if it was not negotiated or is not a single number. */
    public int negotiatedVersion(final String capability) {
        // Looks up only the negotiated map, never remoteCaps, so a capability the peer merely
        // advertised still gives 0.
        final Map<String, Object> caps = negotiatedCaps.get(capability);
        if (caps == null) return 0;
        final Object v = caps.get("v");
        // Only a Number counts. {x={v=2}} gives 2 for "x", {x={v=[1, 2]}} gives 0 because a List
        // is not a Number, and a Double 2.7 would truncate to 2 through intValue.
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }
    public TrustLevel localTrust() { return localTrust; }
    public TrustLevel peerDeclaredTrust() { return peerDeclaredTrust; }
    public PublicKey peerPublicKey() { return peerPublicKey; }
    public boolean outbound() { return outbound; }
    /** The peer's full hello body, including any extension fields. */
    public Map<String, Object> peerHello() { return peerHello; }
}
