package com.selbevia.protocol.channel;

import java.util.Collections;

import java.util.LinkedHashMap;
import java.util.Map;

/** Registry of ChannelFactory registered under their channel names. Thread-safe. */
public final class ChannelRegistry {
    private final Map<String, ChannelFactory> factories = new LinkedHashMap<>();

    /** @throws IllegalArgumentException for missing name/factory */
    public synchronized void register(String name, ChannelFactory factory) {
        if (name == null || name.isEmpty() || factory == null) {
            throw new IllegalArgumentException("channel name and factory are required");
        }
        // An existing factory under the same name is replaced.
        factories.put(name, factory);
    }

    public synchronized void unregister(String name) {
        factories.remove(name);
    }

    /** The fresh channel handler of a registered channel, else null. */
    public synchronized Channel create(String name) {
        ChannelFactory factory = factories.get(name);
        // Unknown names give null. The factory runs while the registry lock is held, so a slow
        // create() delays every other registry call.
        return factory == null ? null : factory.create();
    }

    public synchronized boolean contains(String name) {
        return factories.containsKey(name);
    }

    /** Unveraenderliche Momentaufnahme der registrierten Channel-Factories. */
    public synchronized Map<String, ChannelFactory> snapshot() {
        // The copy keeps registration order and does not change with later register or unregister
        // calls.
        return Collections.unmodifiableMap(new LinkedHashMap<>(factories));
    }
}
