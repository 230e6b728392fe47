/*
 * Collects the wire names, limits and stateless helpers shared by file transfer and clipboard
 * code: channel and op names, path, MIME and transfer-id validation, SHA-256 hex digests and
 * varint record headers. Validators either throw IllegalArgumentException or return a boolean or
 * fallback value. No method keeps state between calls.
 */
package com.selbevia.protocol.files;

import com.selbevia.protocol.util.Bytes;
import com.selbevia.protocol.util.Varint;

import java.nio.file.Files;
import java.nio.file.Path;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Locale;

/** Wire constants and low-level helpers for file transfer and clipboard exchange. */
public final class FilesProtocol {
    private FilesProtocol() {}

    public static final String CHANNEL = "files";
    public static final String CLIP_CHANNEL = "clip";

    /** 512 KiB. */
    public static final int CHUNK_BYTES = 512 * 1024;

    /**
     * Checked against the string's char count in safeRelativePath.
     */
    public static final int MAX_PATH_BYTES = 1024;
    public static final int MAX_XFER_CHARS = 64;
    public static final int MAX_CONCURRENT = 4;
    public static final int DEFAULT_MAX_FILES = 512;
    /**
     * 4 GiB (4,294,967,296 bytes) per file; the total limit below is twice that.
     */
    public static final long DEFAULT_MAX_FILE = 4L * 1024 * 1024 * 1024;
    public static final long DEFAULT_MAX_TOTAL = 8L * 1024 * 1024 * 1024;

    public static final String OP_OFFER = "files.offer";
    public static final String OP_ANSWER = "files.answer";
    public static final String OP_FAIL = "files.fail";
    public static final String OP_DONE = "files.done";
    public static final String OP_CLIP_PUSH = "clip.push";

    /**
     * Validates a relative path and returns it unchanged.
     *
     * <p>Only '/' separates components. Backslashes and drive-letter forms are rejected;
     * absolute paths, empty/dot/parent segments, control characters, and over-long names are refused.
     */
    public static String safeRelativePath(String path) {
        // Checks run in this order: null, overall length, forbidden characters, absolute and drive
        // prefixes, then each segment.
        if (path == null) throw new IllegalArgumentException("path is required");
        if (path.isEmpty() || path.length() > MAX_PATH_BYTES)
            throw new IllegalArgumentException("path length is invalid");
        if (path.indexOf('\0') >= 0 || path.indexOf('\\') >= 0)
            throw new IllegalArgumentException("path contains an invalid character");
        if (path.startsWith("/") || path.startsWith("~"))
            throw new IllegalArgumentException("absolute path is not allowed");
        // Rejects forms such as "C:x" even without a separator.
        if (path.length() >= 2 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':')
            throw new IllegalArgumentException("drive path is not allowed");
        String[] parts;
        // The -1 limit keeps trailing empty strings, so "a/" and "a//b" reach the empty-segment
        // check instead of being trimmed.
        parts = path.split("/", -1);
        StringBuilder safe = new StringBuilder(path.length());
        for (String part : parts) {
            if (part.isEmpty() || ".".equals(part) || "..".equals(part))
                throw new IllegalArgumentException("path traversal is not allowed");
            // Each segment is limited to 255 chars. For example, "docs/report.pdf" passes, while
            // "docs/../x" and "docs//x" throw.
            if (part.length() > 255)
                throw new IllegalArgumentException("path segment is too long");
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                // Rejects ASCII control characters and DEL anywhere in a segment.
                if (c < 0x20 || c == 0x7f)
                    throw new IllegalArgumentException("path contains a control character");
            }
            // Rebuilding from the checked segments gives back the input string, because no empty
            // segment can get this far.
            if (safe.length() > 0) safe.append('/');
            safe.append(part);
        }
        return safe.toString();
    }

    public static boolean isSafeRelativePath(String path) {
        try { safeRelativePath(path); return true; } catch (IllegalArgumentException e) { return false; }
    }

    /** Letters, digits, '-' and '_', bounded to 64 characters. */
    public static boolean isSafeXferId(String id) {
        if (id == null || id.isEmpty() || id.length() > MAX_XFER_CHARS) return false;
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            // ASCII only: "xfer_01-A" passes, while "xfer.01" or a 65-character id fails.
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
                    (c >= '0' && c <= '9') || c == '-' || c == '_';
            if (!ok) return false;
        }
        return true;
    }

    /** A compact human comparison code derived from the peer device id. */
    public static String verificationCode(String peerDeviceId) {
        if (peerDeviceId == null) return "";
        String upper = peerDeviceId.toUpperCase(Locale.ROOT);
        // Short ids come back whole, and longer ones give two groups of up to four characters. For
        // example, "abcdef123" gives "ABCD EF12", "abcde" gives "ABCD E", and a null id gives "".
        if (upper.length() <= 4) return upper;
        return upper.substring(0, 4) + " " + upper.substring(4, Math.min(8, upper.length()));
    }

    /** Calculates a lower-case SHA-256 digest for a file. */
    public static String sha256Hex(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException e) {
            throw new IOException("SHA-256 is unavailable", e);
        }
        // The file is hashed in 256 KiB reads, so it is never held in memory whole.
        byte[] buffer = new byte[256 * 1024];
        try (InputStream in = Files.newInputStream(file)) {
            for (int read; (read = in.read(buffer)) >= 0;) {
                // Zero-byte reads are skipped; the loop ends only at end of stream (-1).
                if (read > 0) digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    /** Calculates a lower-case SHA-256 digest for a byte array. */
    public static String sha256Hex(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (GeneralSecurityException e) {
            // Unlike the Path overload, a missing algorithm surfaces here as an unchecked
            // exception.
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The high nibble comes first, and Character.forDigit gives lower-case letters, so
            // byte 0xAF becomes "af".
            out.append(Character.forDigit((b >>> 4) & 0x0f, 16));
            out.append(Character.forDigit(b & 0x0f, 16));
        }
        return out.toString();
    }

    /** Returns a record header: the file id varint followed by the length varint. */
    public static byte[] header(int fileId, long length) {
        // The two varints are joined with no separator, and readVarint takes them back in the same
        // order.
        byte[] a = Varint.encode(fileId);
        byte[] b = Varint.encode(length);
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** Reads a varint from a bounded byte range, returning -1 on underrun or overflow. */
    public static long readVarint(byte[] data, int[] pos, int end) {
        // Groups of 7 bits are taken least significant first, and pos[0] moves past each byte
        // read. For example, bytes 0xAC 0x02 give 0x2C | (0x02 << 7) = 300.
        long value = 0L;
        int shift = 0;
        // At most 9 bytes are read; if all nine carry the continuation bit, the result is -1.
        for (int i = 0; i < 9; i++) {
            if (pos[0] >= end) return -1L;
            int b = data[pos[0]++] & 0xff;
            long part = b & 0x7fL;
            if (shift == 63 && part > 1) return -1L;
            value |= part << shift;
            if ((b & 0x80) == 0) return value;
            shift += 7;
        }
        return -1L;
    }

    public static String safeMime(String mime) {
        if (mime == null || mime.isEmpty()) return "application/octet-stream";
        // Long values are cut to 120 characters before the character check.
        if (mime.length() > 120) mime = mime.substring(0, 120);
        for (int i = 0; i < mime.length(); i++) {
            char c = mime.charAt(i);
            // Only printable ASCII without spaces or ';' is kept, so "text/plain; charset=utf-8"
            // falls back to application/octet-stream.
            if (c < 0x20 || c > 0x7e || c == ' ' || c == ';')
                return "application/octet-stream";
        }
        return mime;
    }

    public static String text(byte[] value) {
        return Bytes.utf8(value);
    }
}
