package com.selbevia.protocol.update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Parsed update manifest.
 *
 * <p>{@link #parse} validates strictly and rejects rather than repairs.
 *
 * <pre>{@code
 * {
 *   "schema": 1,
 *   "package": "…",
 *   "versionCode": …,
 *   "versionName": "…",
 *   "minSdk": …,
 *   "url": "https://…",
 *   "size": …,
 *   "sha256": "…64 hex…",
 *   "signerSha256": ["…64 hex…"],
 *   "notes": {"en": "…", "zh-Hans": "…"},
 *   "published": "…"
 * }
 * }</pre>
 */
public final class UpdateManifest {

    /** The only manifest schema this version understands. */
    public static final int SCHEMA = 1;

    /** Largest APK we will download. */
    public static final long MAX_APK_BYTES = 400L * 1024 * 1024;

    /**
     * Only lowercase hex matches. Both digest fields are lowercased before matching, so uppercase
     * input is accepted.
     */
    private static final Pattern HEX64 = Pattern.compile("[0-9a-f]{64}");
    /**
     * This requires at least two dot-separated segments, each starting with a letter. "a.b"
     * passes, while "app" and "a.1b" fail.
     */
    private static final Pattern PACKAGE =
            Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");

    public final String packageName;
    public final long versionCode;
    public final String versionName;
    public final int minSdk;
    public final String url;
    public final long size;
    public final String sha256;
    /**
     * This list is empty when the manifest has no signerSha256 field.
     */
    public final List<String> signerSha256;
    private final Map<String, String> notes;
    public final String published;
    /** The exact text that was parsed. */
    public final String json;

    private UpdateManifest(String packageName, long versionCode, String versionName, int minSdk,
                           String url, long size, String sha256, List<String> signerSha256,
                           Map<String, String> notes, String published, String json) {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.minSdk = minSdk;
        this.url = url;
        this.size = size;
        this.sha256 = sha256;
        this.signerSha256 = signerSha256;
        this.notes = notes;
        this.published = published;
        this.json = json;
    }

    /**
     * Parses and validates a manifest.
     *
     * @param expectedPackage the installed package; when not null, a manifest for any other
     *     package is rejected
     * @throws IllegalArgumentException when the manifest is missing a field, malformed, or
     *     describes a different package
     */
    public static UpdateManifest parse(String json, String expectedPackage) {
        Object root = MiniJson.parse(json);
        if (!(root instanceof Map)) {
            throw new IllegalArgumentException("manifest is not an object");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> m = (Map<String, Object>) root;

        // Checked before any other field is read.
        long schema = number(m, "schema");
        if (schema != SCHEMA) {
            throw new IllegalArgumentException("unsupported schema " + schema);
        }
        String packageName = string(m, "package");
        if (!PACKAGE.matcher(packageName).matches()) {
            throw new IllegalArgumentException("bad package");
        }
        // A null expectedPackage skips this match.
        if (expectedPackage != null && !expectedPackage.equals(packageName)) {
            throw new IllegalArgumentException("manifest is for " + packageName);
        }
        long versionCode = number(m, "versionCode");
        // 0x7fffffff is Integer.MAX_VALUE, so any accepted versionCode fits an int.
        if (versionCode <= 0 || versionCode > 0x7fffffff) {
            throw new IllegalArgumentException("bad versionCode");
        }
        String versionName = string(m, "versionName");
        long minSdk = number(m, "minSdk");
        // This bound makes the later (int) cast lossless.
        if (minSdk < 1 || minSdk > 1000) {
            throw new IllegalArgumentException("bad minSdk");
        }
        String url = string(m, "url");
        long size = number(m, "size");
        // Zero-byte files are rejected. The cap is 400 MiB, which is 419,430,400 bytes.
        if (size <= 0 || size > MAX_APK_BYTES) {
            throw new IllegalArgumentException("bad size");
        }
        // string() has already trimmed the value.
        String sha256 = string(m, "sha256").toLowerCase(Locale.ROOT);
        if (!HEX64.matcher(sha256).matches()) {
            throw new IllegalArgumentException("bad sha256");
        }

        // A list of signer certificate digests; colons are stripped.
        List<String> signers = new ArrayList<>();
        // An absent key leaves the list empty. Any type other than a string or list is rejected.
        Object signerSha = m.get("signerSha256");
        if (signerSha instanceof String) {
            // A bare string is treated as a one-element list.
            signerSha = Collections.singletonList(signerSha);
        }
        if (signerSha instanceof List) {
            for (Object s : (List<?>) signerSha) {
                // Colon-separated form is accepted: 32 pairs as "AB:CD:…" become 64 lowercase hex
                // characters. Non-string elements are converted with valueOf and must still match.
                String h = String.valueOf(s).toLowerCase(Locale.ROOT).replace(":", "");
                if (!HEX64.matcher(h).matches()) {
                    throw new IllegalArgumentException("bad signerSha256");
                }
                signers.add(h);
            }
        } else if (signerSha != null) {
            throw new IllegalArgumentException("bad signerSha256");
        }

        Map<String, String> notes = new LinkedHashMap<>();
        Object rawNotes = m.get("notes");
        if (!(rawNotes instanceof Map)) {
            throw new IllegalArgumentException("missing notes");
        }
        // Entries whose value is not a string are dropped silently.
        for (Map.Entry<?, ?> e : ((Map<?, ?>) rawNotes).entrySet()) {
            if (e.getValue() instanceof String) {
                notes.put((String) e.getKey(), (String) e.getValue());
            }
        }
        // Zh-Hans is mandatory because notesFor() falls back to it.
        if (blank(notes.get("zh-Hans"))) {
            throw new IllegalArgumentException("missing notes.zh-Hans");
        }

        // This field is optional, and a missing or non-string value becomes "".
        Object published = m.get("published");
        return new UpdateManifest(packageName, versionCode, versionName, (int) minSdk, url, size,
                sha256, Collections.unmodifiableList(signers),
                Collections.unmodifiableMap(notes),
                published instanceof String ? (String) published : "", json);
    }

    /**
     * Localized release notes.
     *
     * <p>Chinese with the Hant script or a TW, HK or MO region gets {@code zh-Hant}, other
     * Chinese gets {@code zh-Hans}, everyone else {@code en}. A blank entry falls back to
     * {@code zh-Hans}.
     */
    public String notesFor(Locale locale) {
        String key;
        if ("zh".equals(locale.getLanguage())) {
            String script = locale.getScript();
            String country = locale.getCountry();
            boolean traditional = "Hant".equals(script)
                    || "TW".equals(country) || "HK".equals(country) || "MO".equals(country);
            key = traditional ? "zh-Hant" : "zh-Hans";
        } else {
            key = "en";
        }
        String text = notes.get(key);
        // parse guarantees zh-Hans is non-blank, and it is the only path to an instance, so this
        // never returns null or blank.
        return blank(text) ? notes.get("zh-Hans") : text;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String string(Map<String, Object> m, String field) {
        Object v = m.get(field);
        // A whitespace-only value counts as missing. Values are returned trimmed.
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            return ((String) v).trim();
        }
        throw new IllegalArgumentException("missing " + field);
    }

    private static long number(Map<String, Object> m, String field) {
        Object v = m.get(field);
        // Only a Long from the parser counts as an integer. Any other type is reported as missing.
        if (v instanceof Long) {
            return (Long) v;
        }
        throw new IllegalArgumentException("missing integer " + field);
    }
}
