package com.selbevia.protocol.update;

import com.selbevia.protocol.util.Json;

/**
 * JSON for the update manifest: {@link Json} with its failures as IllegalArgumentException, which
 * is all {@link UpdateManifest#parse} and its callers handle. Integers come back as Long.
 */
final class MiniJson {
    private MiniJson() {}

    static Object parse(String json) {
        try {
            return Json.parse(json);
        } catch (Json.JsonException e) {
            throw new IllegalArgumentException("bad JSON: " + e.getMessage(), e);
        }
    }
}
