package com.selbevia.protocol.trust;

import com.selbevia.protocol.util.Json;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A trust store kept in one JSON file:
 * {@code {"<device id>": {"name": "…", "level": "paired", "key": "<base64 SubjectPublicKeyInfo>"}}}.
 *
 * <p>Every change rewrites the whole file through a temporary file and a move, so a crash leaves
 * the old or the new content, never half of it.
 */
public final class FileTrustStore implements TrustStore {
    private final Path file;
    private final Map<String, TrustEntry> entries = new LinkedHashMap<>();

    /** Reads {@code file} if it exists; a missing file is an empty store. */
    public FileTrustStore(Path file) throws IOException {
        this.file = file;
        if (!Files.exists(file)) return;
        try {
            Map<?, ?> root = (Map<?, ?>) Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            for (Map.Entry<?, ?> item : root.entrySet()) {
                String id = (String) item.getKey();
                Map<?, ?> value = (Map<?, ?>) item.getValue();
                Object key = value.get("key");
                PublicKey publicKey = key == null ? null : KeyFactory.getInstance("EC")
                        .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode((String) key)));
                entries.put(id, new TrustEntry(id, publicKey,
                        TrustLevel.fromWire((String) value.get("level")), (String) value.get("name")));
            }
        } catch (Json.JsonException | GeneralSecurityException | RuntimeException e) {
            // Any entry of the wrong shape makes the whole file unreadable rather than half-read.
            throw new IOException("unreadable trust store " + file, e);
        }
    }

    @Override
    public synchronized TrustLevel level(String deviceId) {
        TrustEntry entry = entries.get(deviceId);
        return entry == null ? TrustLevel.NONE : entry.level();
    }

    @Override
    public synchronized TrustEntry get(String deviceId) {
        return entries.get(deviceId);
    }

    /** @throws UncheckedIOException when the file cannot be written; the change stays in memory */
    @Override
    public synchronized void put(String deviceId, PublicKey publicKey, TrustLevel level, String name) {
        entries.put(deviceId, new TrustEntry(deviceId, publicKey, level, name));
        save();
    }

    @Override
    public synchronized void remove(String deviceId) {
        if (entries.remove(deviceId) != null) save();
    }

    @Override
    public synchronized List<TrustEntry> list() {
        return new ArrayList<>(entries.values());
    }

    private void save() {
        Map<String, Object> root = new LinkedHashMap<>();
        for (TrustEntry entry : entries.values()) {
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("name", entry.name());
            value.put("level", entry.level().wire());
            if (entry.publicKey() != null) {
                value.put("key", Base64.getEncoder().encodeToString(entry.publicKey().getEncoded()));
            }
            root.put(entry.deviceId(), value);
        }
        try {
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) Files.createDirectories(parent);
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.write(tmp, Json.write(root).getBytes(StandardCharsets.UTF_8));
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("could not write trust store " + file, e);
        }
    }
}
