/*
 * Collects session settings in a Builder and freezes them with build(). Each builder setter
 * applies its default or range check as it runs, and build() insists that a peer verifier is
 * present before copying everything into final fields. Capability maps are copied into
 * unmodifiable maps, so later builder edits do not reach a built config. The verifier can come
 * from expectedPeerId, peerVerifier or trustStoreVerifier, and whichever of these is called last
 * decides it.
 */
package com.selbevia.protocol.session;

import com.selbevia.protocol.channel.ChannelRegistry;
import com.selbevia.protocol.discovery.DeviceType;
import com.selbevia.protocol.identity.DeviceId;
import com.selbevia.protocol.identity.Identity;
import com.selbevia.protocol.trust.TrustLevel;
import com.selbevia.protocol.trust.TrustStore;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Configuration for a Nearbo session. Build via {@link Builder}.
 *
 * <p>{@code maxFrameBytes} defaults to 1 MiB.
 */
public final class SessionConfig {
    private final Identity identity;
    private final String name;
    private final DeviceType type;
    private final TrustStore trustStore;
    private final PeerVerifier peerVerifier;
    private final Map<String, Map<String, Object>> capabilities;
    private final ChannelRegistry channelRegistry;
    private final SessionListener listener;
    private final String expectedPeerId;
    private final int maxFrameBytes;
    private final int maxQueuedBytes;
    /**
     * Both timeouts are in milliseconds, and the builder guarantees they are positive.
     */
    private final long handshakeTimeoutMillis;
    private final long controlTimeoutMillis;

    private SessionConfig(final Builder b) {
        this.identity = b.identity;
        this.name = b.name;
        this.type = b.type;
        this.trustStore = b.trustStore;
        this.peerVerifier = b.peerVerifier;
        this.capabilities = copyCaps(b.capabilities);
        this.channelRegistry = b.channelRegistry;
        this.listener = b.listener;
        this.maxFrameBytes = b.maxFrameBytes;
        this.maxQueuedBytes = b.maxQueuedBytes;
        this.handshakeTimeoutMillis = b.handshakeTimeoutMillis;
        this.controlTimeoutMillis = b.controlTimeoutMillis;
        this.expectedPeerId = b.expectedPeerId;
    }

    /**
     * Copies one level deep. Each inner map becomes a fresh unmodifiable LinkedHashMap in
     * insertion order, but the values inside, such as the version List from caps(name, int...),
     * are the same objects the builder holds.
     */
    private static Map<String, Map<String, Object>> copyCaps(final Map<String, Map<String, Object>> src) {
        final Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : src.entrySet()) {
            out.put(e.getKey(), Collections.unmodifiableMap(new LinkedHashMap<>(e.getValue())));
        }
        return Collections.unmodifiableMap(out);
    }

    public Identity identity() {
        return identity;
    }

    public String name() {
        return name;
    }

    public DeviceType type() {
        return type;
    }

    public TrustStore trustStore() {
        return trustStore;
    }

    public PeerVerifier peerVerifier() {
        return peerVerifier;
    }

    public Map<String, Map<String, Object>> capabilities() {
        return capabilities;
    }

    public ChannelRegistry channelRegistry() {
        return channelRegistry;
    }

    public SessionListener listener() {
        return listener;
    }

    public int maxFrameBytes() {
        return maxFrameBytes;
    }

    public int maxQueuedBytes() {
        return maxQueuedBytes;
    }

    public long handshakeTimeoutMillis() {
        return handshakeTimeoutMillis;
    }

    public long controlTimeoutMillis() {
        return controlTimeoutMillis;
    }

    /** The device ID the peer is expected to have, or {@code null}. */
    public String expectedPeerId() {
        return expectedPeerId;
    }

    public static Builder builder(final Identity identity, final String name, final DeviceType type) {
        return new Builder(identity, name, type);
    }

    /** Renders no key material to keep config dumps safe. */
    @Override
    public String toString() {
        // Prints only the device ID, name, type and expected peer. The trust store, verifier,
        // capabilities and limits are left out. identity is non-null because the Builder rejects a
        // null one.
        return "SessionConfig{"
                + identity.deviceId() + ", " + name + ", " + type
                + ", expectedPeerId=" + expectedPeerId + '}';
    }

    /**
     * Setters return this for chaining. build() can be called more than once, and each config
     * takes its own copy of the capabilities gathered so far.
     */
    public static final class Builder {
        private final Identity identity;
        private String name;
        private DeviceType type;
        private TrustStore trustStore;
        private PeerVerifier peerVerifier;
        private final Map<String, Map<String, Object>> capabilities =
                new LinkedHashMap<String, Map<String, Object>>();
        private ChannelRegistry channelRegistry;
        /**
         * The default is a no-op listener, and listener(null) restores it, so listener() on a
         * built config is never null.
         */
        private SessionListener listener = new SessionListener() {};
        private String expectedPeerId;
        /**
         * The defaults are 1 MiB per frame, 32 MiB of queued bytes and 15 seconds for each
         * timeout.
         */
        private int maxFrameBytes = 1048576;
        private int maxQueuedBytes = 33554432;
        private long handshakeTimeoutMillis = 15000L;
        private long controlTimeoutMillis = 15000L;

        private Builder(final Identity identity, final String name, final DeviceType type) {
            this.identity = Objects.requireNonNull(identity, "identity");
            // A null name or type falls back to the same defaults that name() and type() use
            // below.
            this.name = name != null ? name : "Nearbo device";
            this.type = type != null ? type : DeviceType.PC;
        }

        public Builder name(final String name) {
            this.name = name != null ? name : "Nearbo device";
            return this;
        }

        public Builder type(final DeviceType type) {
            this.type = type != null ? type : DeviceType.PC;
            return this;
        }

        public Builder trustStore(final TrustStore trustStore) {
            this.trustStore = trustStore;
            return this;
        }

        public Builder listener(final SessionListener listener) {
            this.listener = listener != null ? listener : new SessionListener() {};
            return this;
        }

        public Builder channelRegistry(final ChannelRegistry registry) {
            this.channelRegistry = registry;
            return this;
        }

        public Builder expectedPeerId(final String peerId) {
            // The ID is validated before anything is assigned, so an invalid ID throws with the
            // builder unchanged. Passing null clears both the expected ID and any verifier set
            // earlier, including one from peerVerifier().
            this.expectedPeerId = peerId != null ? DeviceId.requireValid(peerId) : null;
            this.peerVerifier = peerId != null ? PeerVerifiers.pinned(this.expectedPeerId) : null;
            return this;
        }

        public Builder peerVerifier(final PeerVerifier verifier) {
            // Replaces any verifier set by expectedPeerId or trustStoreVerifier, but leaves
            // expectedPeerId as it was.
            this.peerVerifier = verifier;
            return this;
        }

        public Builder trustStoreVerifier(final TrustLevel minimum, final boolean allowUnknown) {
            // Captures the trust store set at this moment. trustStore() must be called first,
            // since PeerVerifiers.trustStore rejects a null store, and a later trustStore() call
            // does not reach this verifier.
            this.peerVerifier = PeerVerifiers.trustStore(trustStore, minimum, allowUnknown);
            return this;
        }

        /**
         * A single version is stored as a plain Integer, so caps("x", 2) gives {v=2}. Reusing a
         * name replaces the earlier entry, in every caps overload.
         */
        public Builder caps(final String name, final int version) {
            final Map<String, Object> caps = new LinkedHashMap<>();
            caps.put("v", version);
            capabilities.put(name, caps);
            return this;
        }

        /**
         * Several versions become a List, so caps("x", 1, 2) gives {v=[1, 2]}. With one argument,
         * Java prefers the non-varargs overload above, so caps("x", 3) stores 3, not [3].
         */
        public Builder caps(final String name, final int... versions) {
            if (versions == null || versions.length == 0) {
                throw new IllegalArgumentException("at least one version is required");
            }
            final Map<String, Object> caps = new LinkedHashMap<>();
            final List<Integer> arr = new ArrayList<>();
            for (int v : versions) arr.add(v);
            caps.put("v", arr);
            capabilities.put(name, caps);
            return this;
        }

        public Builder caps(final String name, final Map<String, Object> caps) {
            // A null map is stored as an empty one. The given map is copied, so later changes to
            // it by the caller are not seen.
            capabilities.put(name, new LinkedHashMap<>(caps != null ? caps : Collections.<String, Object>emptyMap()));
            return this;
        }

        public Builder maxFrameBytes(final int n) {
            // The inclusive range is 1 KiB to 16 MiB, so 1024 passes and 1023 throws.
            if (n < 1024 || n > 16777216) {
                throw new IllegalArgumentException("maxFrameBytes out of range");
            }
            this.maxFrameBytes = n;
            return this;
        }

        public Builder maxQueuedBytes(final int n) {
            // Only a floor of 64 KiB is enforced. Any larger int is accepted.
            if (n < 64 * 1024) throw new IllegalArgumentException("maxQueuedBytes is too small");
            this.maxQueuedBytes = n;
            return this;
        }

        public Builder handshakeTimeoutMillis(final long millis) {
            // Zero is rejected along with negative values.
            if (millis <= 0) throw new IllegalArgumentException("handshake timeout must be positive");
            this.handshakeTimeoutMillis = millis;
            return this;
        }

        public Builder controlTimeoutMillis(final long millis) {
            if (millis <= 0) throw new IllegalArgumentException("control timeout must be positive");
            this.controlTimeoutMillis = millis;
            return this;
        }

        public SessionConfig build() {
            // Checked only here, so the setters can run in any order. A builder that never set a
            // verifier, or whose last call was expectedPeerId(null), fails at this point.
            if (peerVerifier == null) {
                throw new IllegalStateException("a peer verifier or expectedPeerId is required");
            }
            return new SessionConfig(this);
        }
    }
}
