package com.selbevia.protocol.update;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Blocking HTTP client for update checks, meant to run on a worker thread.
 *
 * <p>Two operations, both with the same transport: {@link #fetchManifest} for the small
 * metadata file and {@link #download} for the APK (streamed straight to disk, verifying size
 * and SHA-256 while it writes). Redirects are followed.
 *
 * <p>Callers pass what they need and own the threads. Failures are thrown as
 * {@link UpdateException} (a plain {@link IOException}) carrying a short reason string.
 */
public final class UpdateClient {

    /** Largest manifest we will download, in bytes. */
    static final int MAX_MANIFEST_BYTES = 64 * 1024;

    /**
     * Optional TLS socket factory installed on every https connection this client opens; unset
     * means the platform default.
     */
    public static volatile SSLSocketFactory sslSocketFactory;

    private UpdateClient() {}

    /** Reports download progress. Called on the thread running the download. */
    public interface Progress {
        /** total is the size promised by the manifest. */
        void onProgress(long done, long total);
    }

    /** Thrown for every update failure. */
    public static final class UpdateException extends IOException {
        private static final long serialVersionUID = 1L;
        public final String reason;
        public UpdateException(String reason) {
            super(reason);
            this.reason = reason;
        }
    }

    /**
     * Fetches and validates a manifest.
     *
     * @param expectedPackage the installed package; a manifest for another app is rejected
     * @param allowHttp permits plain http to a loopback host
     * @param userAgent sent with the request when not null
     */
    public static UpdateManifest fetchManifest(String manifestUrl, String expectedPackage,
                                               boolean allowHttp, String userAgent)
            throws IOException {
        // The manifest URL is refused before any connection is opened, so a rejected URL causes no
        // network traffic.
        if (!UpdatePolicy.urlAllowed(manifestUrl, allowHttp)) {
            throw new UpdateException("url");
        }
        // Per-minute cache-buster.
        String busted = manifestUrl + (manifestUrl.contains("?") ? "&" : "?")
                + "t=" + (System.currentTimeMillis() / 60000);
        HttpURLConnection conn = open(busted, userAgent);
        try {
            // Request properties must be set before getResponseCode(), because that call sends the
            // request.
            conn.setRequestProperty("Cache-Control", "no-cache");
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new UpdateException("http " + code);
            }
            String body;
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8 * 1024];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    buf.write(chunk, 0, n);
                    // The limit is checked after each chunk, so at most one 8 KiB chunk past the
                    // cap is buffered before rejecting. A body of exactly 65,536 bytes is
                    // accepted.
                    if (buf.size() > MAX_MANIFEST_BYTES) {
                        throw new UpdateException("manifest too large");
                    }
                }
                body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
            }
            UpdateManifest manifest;
            try {
                manifest = UpdateManifest.parse(body, expectedPackage);
            } catch (IllegalArgumentException e) {
                // Parser errors are rewrapped so callers only ever see UpdateException, with the
                // parser's message kept as the reason.
                throw new UpdateException("manifest: " + e.getMessage());
            }
            // The APK URL comes from the remote manifest, so it must pass the same scheme and host
            // rule as the manifest URL.
            if (!UpdatePolicy.urlAllowed(manifest.url, allowHttp)) {
                throw new UpdateException("apk url");
            }
            return manifest;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Downloads the APK described by {@code manifest} to {@code target}.
     *
     * <p>Writes to {@code target}.part first and only renames once size and SHA-256 both
     * match. Any existing complete download is replaced.
     *
     * @param cancelled may be null; when set to true the transfer stops and the partial file
     *     is deleted
     * @return the verified file ({@code target})
     */
    public static File download(UpdateManifest manifest, File target, boolean allowHttp,
                                String userAgent, Progress progress, AtomicBoolean cancelled)
            throws IOException {
        // This is checked again here because download accepts any manifest, not only one returned
        // by fetchManifest.
        if (!UpdatePolicy.urlAllowed(manifest.url, allowHttp)) {
            throw new UpdateException("apk url");
        }
        File part = new File(target.getPath() + ".part");
        // Any leftover .part from an earlier run is removed before writing starts.
        part.delete();

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        HttpURLConnection conn = open(manifest.url, userAgent);
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new UpdateException("http " + code);
            }
            // An absent or unparsable Content-Length (-1) skips this early check. A declared
            // length that differs from the manifest fails before any byte is written.
            long total = contentLength(conn);
            if (total >= 0 && total != manifest.size) {
                throw new UpdateException("size");
            }
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] chunk = new byte[64 * 1024];
                long done = 0;
                long lastReport = 0;
                int n;
                while ((n = in.read(chunk)) > 0) {
                    // Cancellation is polled once per chunk, so it takes effect only after the
                    // next read returns, which can take up to the 30 s read timeout.
                    if (cancelled != null && cancelled.get()) {
                        throw new UpdateException("cancelled");
                    }
                    done += n;
                    // Size is checked before the bytes reach the digest or the file.
                    if (done > manifest.size) {
                        throw new UpdateException("size");
                    }
                    digest.update(chunk, 0, n);
                    out.write(chunk, 0, n);
                    // Progress fires about every 256 KiB and again on the last byte. For example,
                    // a 600 KiB file reports near 256, 512 and 600 KiB.
                    if (progress != null && (done - lastReport >= 256 * 1024 || done == manifest.size)) {
                        lastReport = done;
                        progress.onProgress(done, manifest.size);
                    }
                }
                // A stream that ends short also fails with "size". The resources close the file
                // first, and the finally block then deletes it.
                if (done != manifest.size) {
                    throw new UpdateException("size");
                }
            }
            // The digest is compared only after the file is closed. manifest.sha256 is lowercase,
            // matching the output of hex().
            if (!UpdatePolicy.hex(digest.digest()).equals(manifest.sha256)) {
                throw new UpdateException("sha256");
            }
            // renameTo behaviour is platform-dependent when the destination exists, so the old
            // target is removed first. If the rename then fails, the old target is already gone.
            target.delete();
            if (!part.renameTo(target)) {
                throw new UpdateException("rename");
            }
            return target;
        } finally {
            conn.disconnect();
            part.delete();   // no-op after a successful rename
        }
    }

    /** SHA-256 of an existing file, as lowercase hex. */
    public static String sha256(File f) throws IOException {
        // The result is lowercase hex in the same form as manifest.sha256, so values compare with
        // equals().
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                digest.update(buf, 0, n);
            }
            return UpdatePolicy.hex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * All requests share these settings: the optional socket factory, timeouts, redirect following
     * and User-Agent.
     */
    private static HttpURLConnection open(String url, String userAgent) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The volatile field is read once, so the null check and the install use the same value.
        SSLSocketFactory pinned = sslSocketFactory;
        // Plain http connections never receive the factory.
        if (pinned != null && conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(pinned);
        }
        // Timeouts are in ms. The 30 s read timeout applies to each read, not the whole transfer,
        // so a large download can run longer.
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(30_000);
        conn.setInstanceFollowRedirects(true);
        conn.setUseCaches(false);
        if (userAgent != null) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        return conn;
    }

    /**
     * The advertised Content-Length, or -1 when the server sent none or it does not parse.
     * Only a hint: {@link #download} still counts bytes and gates on the manifest size.
     */
    private static long contentLength(URLConnection conn) {
        String raw = conn.getHeaderField("Content-Length");
        if (raw == null) {
            return -1;
        }
        try {
            // A negative value such as "-5" parses, and download then skips the early check just
            // as for -1.
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
