/*
 * Immutable description of one file in an offer, built either from a local file, which keeps its
 * source path, or from remote metadata, which has no source. The constructor validates and
 * normalises each field: the path through FilesProtocol.safeRelativePath, the MIME type through
 * safeMime and the hash to lower-case hex. Copies made by withSha256 go through the same checks.
 */
package com.selbevia.protocol.files;

import java.nio.file.Path;
import java.util.Objects;

import java.io.File;
import java.util.Locale;

/** One file in an offer manifest. */
public final class FileItem {
    private final int fid;
    private final String path;
    private final long size;
    private final String mime;
    private final long mtime;
    private final String sha256;
    private final Path source;

    public FileItem(int fid, String path, long size, String mime, long mtime, String sha256, Path source) {
        // Invalid arguments throw IllegalArgumentException; the fid check runs before the path is
        // validated.
        if (fid < 0) throw new IllegalArgumentException("fid must be non-negative");
        this.fid = fid;
        this.path = FilesProtocol.safeRelativePath(path);
        if (size < 0) throw new IllegalArgumentException("size must be non-negative");
        this.size = size;
        this.mime = FilesProtocol.safeMime(mime);
        this.mtime = mtime;
        this.sha256 = normalizeHash(sha256);
        this.source = source;
    }

    public static FileItem fromFile(int fid, String rootRelativePath, File file) {
        Objects.requireNonNull(file, "file");
        if (!file.isFile()) throw new IllegalArgumentException("not a regular file: " + file);
        // Size and modification time are read from the file at this call, the time in milliseconds
        // as File.lastModified returns it. The hash stays null until withSha256 supplies one.
        return new FileItem(fid, rootRelativePath, file.length(), guessMime(file.getName()),
                file.lastModified(), null, file.toPath());
    }

    /** Creates metadata for a file accepted from a remote offer. */
    public static FileItem received(int fid, String path, long size, String mime, long mtime,
                                    String sha256) {
        return new FileItem(fid, path, size, mime, mtime, sha256, null);
    }

    public FileItem withSha256(String hash) {
        // Builds a new instance, so the hash is validated and the other fields are checked again.
        return new FileItem(fid, path, size, mime, mtime, hash, source);
    }

    private static String normalizeHash(String hash) {
        // Empty and null both mean the hash is unknown.
        if (hash == null || hash.isEmpty()) return null;
        String lower = hash.toLowerCase(Locale.ROOT);
        // Upper-case input is accepted and lowered, so both spellings of the same digest compare
        // equal; anything other than 64 hex digits throws.
        if (!lower.matches("[0-9a-f]{64}"))
            throw new IllegalArgumentException("sha256 must be 64 hex characters");
        return lower;
    }

    public int fid() { return fid; }
    public String path() { return path; }
    public long size() { return size; }
    public String mime() { return mime; }
    public long mtime() { return mtime; }
    /** Lower-case hex, or null when unknown. */
    public String sha256() { return sha256; }
    /** The local source, null for received items. */
    public Path source() { return source; }

    private static String guessMime(String name) {
        // Matching is case-insensitive on the name suffix: "SCAN.PDF" gives application/pdf, and
        // unknown extensions give application/octet-stream.
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".heic")) return "image/heic";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".txt") || n.endsWith(".md")) return "text/plain";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }
}
