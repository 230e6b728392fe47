/*
 * Serves registered local files over HTTPS to one peer whose client certificate is checked by a
 * verifier pinned to expectedPeerId, each file at "/m/" plus a random token. start binds a TLS
 * server socket on an ephemeral port, runs an accept thread that gives every connection its own
 * thread, and schedules a sweep every 15 seconds. handle reads one request, checks method, path
 * and entry age, then serve writes a full or single-range response before the socket closes. The
 * entries map, lastActivity and closed flag are shared by caller, connection and watchdog threads,
 * and the watchdog closes the whole server once no entries remain and activity has stopped for
 * emptyTimeoutMillis.
 */
package com.selbevia.protocol.media;

import com.selbevia.protocol.identity.Identity;
import com.selbevia.protocol.session.PeerVerifiers;
import com.selbevia.protocol.session.TlsSupport;

import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * HTTPS file server that serves registered files to a single pinned peer,
 * which must present a client certificate. Files are reachable under
 * unguessable 256-bit token paths; entries expire after their maximum
 * lifetime or after being idle too long once accessed.
 */
public final class MediaFileServer implements AutoCloseable {
    /**
     * Handle returned by addFile: the token, the request path "/m/<token>", and the file length as
     * measured at registration (serve re-reads the length on each request).
     */
    public static final class ServedFile {
        public final String token;
        public final String path;
        public final long length;
        ServedFile(String token, String path, long length) {
            this.token = token;
            this.path = path;
            this.length = length;
        }
    }

    /**
     * Per-token record; firstAccess stays 0 until the first served request, and only then does the
     * idle timeout apply, so an unopened file lives until maxLifetimeMillis.
     */
    private static final class Entry {
        final File file;
        final String contentType;
        final long createdAt;
        /**
         * Volatile because connection threads write these and the watchdog thread reads them.
         */
        volatile long lastAccess;
        volatile long firstAccess;

        Entry(File file, String contentType, long createdAt) {
            this.file = file;
            this.contentType = contentType;
            this.createdAt = createdAt;
            this.lastAccess = createdAt;
        }
    }

    /**
     * Chunk size for copying the file body; MAX_HEADER_BYTES caps both the request line and the
     * summed header lines at 16 KiB.
     */
    private static final int COPY_BUFFER = 64 * 1024;
    private static final int MAX_HEADER_BYTES = 16 * 1024;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Identity identity;
    private final String expectedPeerId;
    private final long idleTimeoutMillis;
    private final long maxLifetimeMillis;
    private final long emptyTimeoutMillis;
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    /**
     * Time of the last start, addFile or served request; expire compares it with
     * emptyTimeoutMillis to decide on self-close.
     */
    private final AtomicLong lastActivity = new AtomicLong(System.currentTimeMillis());
    /**
     * Daemon thread, so a pending sweep does not keep the JVM running.
     */
    private final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "nearbo-media-file-watchdog");
        thread.setDaemon(true);
        return thread;
    });
    private volatile SSLServerSocket serverSocket;
    private volatile Thread acceptThread;
    private volatile boolean closed;

    /**
     * Defaults: 10-minute idle timeout, 2-hour maximum lifetime, 5-minute empty timeout.
     */
    public MediaFileServer(Identity identity, String expectedPeerId) {
        this(identity, expectedPeerId, TimeUnit.MINUTES.toMillis(10), TimeUnit.HOURS.toMillis(2),
            TimeUnit.MINUTES.toMillis(5));
    }

    public MediaFileServer(Identity identity, String expectedPeerId, long idleTimeoutMillis,
        long maxLifetimeMillis, long emptyTimeoutMillis) {
        if (identity == null) throw new IllegalArgumentException("identity is required");
        if (expectedPeerId == null || expectedPeerId.isEmpty()) throw new IllegalArgumentException("expected peer ID is required");
        if (idleTimeoutMillis <= 0 || maxLifetimeMillis <= 0 || emptyTimeoutMillis <= 0)
            throw new IllegalArgumentException("timeouts must be positive");
        this.identity = identity;
        this.expectedPeerId = expectedPeerId;
        this.idleTimeoutMillis = idleTimeoutMillis;
        this.maxLifetimeMillis = maxLifetimeMillis;
        this.emptyTimeoutMillis = emptyTimeoutMillis;
    }

    /**
     * Repeat calls return the already bound port; calling after close throws. Port 0 asks the OS
     * for a free port, with a backlog of 16, on all IPv4 interfaces.
     */
    public synchronized int start() throws IOException {
        if (serverSocket != null) return serverSocket.getLocalPort();
        if (closed) throw new IOException("server is closed");
        try {
            SSLContext context = TlsSupport.context(identity, PeerVerifiers.pinned(expectedPeerId));
            SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 16, InetAddress.getByName("0.0.0.0"));
            // Requiring client auth makes the handshake fail for a peer without a certificate, so
            // the pinned verifier always has one to check.
            socket.setNeedClientAuth(true);
            socket.setEnabledProtocols(TlsSupport.protocols(socket.getSupportedProtocols()));
            serverSocket = socket;
            Thread thread = new Thread(() -> acceptLoop(socket), "nearbo-media-https");
            thread.setDaemon(true);
            acceptThread = thread;
            thread.start();
            // First sweep 15 seconds after start, then every 15 seconds.
            watchdog.scheduleAtFixedRate(this::expire, 15, 15, TimeUnit.SECONDS);
            // Restarts the empty-timeout clock at start rather than at construction.
            lastActivity.set(System.currentTimeMillis());
            return socket.getLocalPort();
        } catch (GeneralSecurityException e) {
            throw new IOException("could not create pinned TLS context", e);
        }
    }

    /**
     * Reports 0 before start and after close.
     */
    public synchronized int port() {
        return serverSocket == null ? 0 : serverSocket.getLocalPort();
    }

    /** Registers a file under an unguessable token path. */
    public ServedFile addFile(File file, String contentType) throws IOException {
        if (file == null || !file.isFile() || !file.canRead()) throw new IOException("file is not readable: " + file);
        if (closed) throw new IOException("server is closed");
        byte[] tokenBytes = new byte[32];
        RANDOM.nextBytes(tokenBytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes);
        Entry entry = new Entry(file, contentType == null || contentType.isEmpty()
            ? contentType(file.getName()) : contentType, System.currentTimeMillis());
        entries.put(token, entry);
        lastActivity.set(System.currentTimeMillis());
        return new ServedFile(token, "/m/" + token, file.length());
    }

    public String url(ServedFile file, String host) {
        if (file == null) throw new IllegalArgumentException("file is required");
        if (host == null || host.isEmpty()) throw new IllegalArgumentException("host is required");
        String authorityHost = host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host;
        return "https://" + authorityHost + ":" + port() + file.path;
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        SSLServerSocket socket = serverSocket;
        serverSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        entries.clear();
        watchdog.shutdownNow();
    }

    /**
     * Accept errors while still open are skipped and the loop keeps accepting.
     */
    private void acceptLoop(SSLServerSocket socket) {
        while (!closed && !socket.isClosed()) {
            final SSLSocket connection;
            try {
                connection = (SSLSocket) socket.accept();
            } catch (IOException e) {
                if (closed) return;
                continue;
            }
            Thread thread = new Thread(() -> handle(connection), "nearbo-media-http");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Handles exactly one request per connection; the try-with-resources closes the socket
     * afterwards, matching the "Connection: close" header.
     */
    private void handle(SSLSocket socket) {
        try (SSLSocket ignored = socket) {
            ignored.setSoTimeout(30_000);
            ignored.setTcpNoDelay(true);
            // Explicit handshake so a rejected certificate surfaces here as SSLException and the
            // connection is dropped without any HTTP reply; the 30-second timeout bounds every
            // later read.
            ignored.startHandshake();
            InputStream input = new BufferedInputStream(ignored.getInputStream(), 8192);
            OutputStream output = new BufferedOutputStream(ignored.getOutputStream(), 8192);
            String request = readLine(input, MAX_HEADER_BYTES);
            // A peer that closes or sends a blank first line gets no response.
            if (request == null || request.isEmpty()) return;
            String[] parts = request.split(" ");
            if (parts.length < 2) {
                writeError(output, 400, "Bad Request");
                return;
            }
            String method = parts[0].toUpperCase(Locale.US);
            String path = parts[1];
            // The query string is dropped, so "/m/<token>?x=1" finds the same entry as
            // "/m/<token>".
            int query = path.indexOf('?');
            if (query >= 0) path = path.substring(0, query);
            String range = null;
            int headerBytes = 0;
            // Each header line may use only the budget left, and 2 is added per line for its CRLF;
            // only the Range header is kept, and a later Range line replaces an earlier one.
            for (;;) {
                String line = readLine(input, MAX_HEADER_BYTES - headerBytes);
                if (line == null || line.isEmpty()) break;
                headerBytes += line.length() + 2;
                if (headerBytes > MAX_HEADER_BYTES) {
                    writeError(output, 431, "Request Header Fields Too Large");
                    return;
                }
                int colon = line.indexOf(':');
                if (colon > 0 && "range".equalsIgnoreCase(line.substring(0, colon).trim())) {
                    range = line.substring(colon + 1).trim();
                }
            }
            // Checked only after the headers are consumed; anything but GET or HEAD gets 405.
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                writeError(output, 405, "Method Not Allowed");
                return;
            }
            // "/m/" with no token is 404; whatever follows "/m/" is the map key.
            if (!path.startsWith("/m/") || path.length() <= 3) {
                writeError(output, 404, "Not Found");
                return;
            }
            Entry entry = entries.get(path.substring(3));
            long now = System.currentTimeMillis();
            if (entry == null) {
                writeError(output, 404, "Not Found");
                return;
            }
            // Same expiry rule as expire, applied here because the sweep can lag up to 15 seconds;
            // with the 2-hour default, a request at 2h plus 1 ms after addFile gets 410 and the
            // entry is removed.
            if (now - entry.createdAt > maxLifetimeMillis || (entry.firstAccess > 0
                && now - entry.lastAccess > idleTimeoutMillis)) {
                entries.remove(path.substring(3));
                writeError(output, 410, "Gone");
                return;
            }
            // The first served request starts the idle clock; every later one pushes it forward.
            if (entry.firstAccess == 0) entry.firstAccess = now;
            entry.lastAccess = now;
            lastActivity.set(now);
            serve(output, method, entry, range);
        } catch (SSLException ignored) {
        } catch (IOException ignored) {
        }
    }

    /**
     * Supports one byte range. With length 1000: "bytes=-200" gives 800-999, "bytes=500-" gives
     * 500-999, "bytes=900-2000" is clamped to 900-999. A Range value not starting with "bytes=" is
     * ignored and the whole file is sent with 200.
     */
    private void serve(OutputStream output, String method, Entry entry, String range) throws IOException {
        long length = entry.file.length();
        long start = 0;
        long end = length - 1;
        boolean partial = false;
        if (range != null && range.startsWith("bytes=")) {
            String spec = range.substring(6).trim();
            if (spec.contains(",")) {
                writeError(output, 416, "Range Not Satisfiable");
                return;
            }
            int dash = spec.indexOf('-');
            if (dash < 0) {
                writeError(output, 416, "Range Not Satisfiable");
                return;
            }
            try {
                String head = spec.substring(0, dash).trim();
                String tail = spec.substring(dash + 1).trim();
                if (head.isEmpty()) {
                    long suffix = Long.parseLong(tail);
                    if (suffix <= 0) {
                        writeError(output, 416, "Range Not Satisfiable");
                        return;
                    }
                    // A suffix larger than the file starts at 0, so "bytes=-5000" on a 1000-byte
                    // file returns all 1000 bytes as 206.
                    start = Math.max(0, length - suffix);
                } else {
                    start = Long.parseLong(head);
                    if (!tail.isEmpty()) end = Long.parseLong(tail);
                }
                partial = true;
            } catch (NumberFormatException e) {
                writeError(output, 416, "Range Not Satisfiable");
                return;
            }
            // Rejects "bytes=5-3" (end before start) and any start at or past the end; for an
            // empty file every range lands here as 416.
            if (start < 0 || start >= length || end < start) {
                writeError(output, 416, "Range Not Satisfiable");
                return;
            }
            end = Math.min(end, length - 1);
        }
        long responseLength = end - start + 1;
        StringBuilder header = new StringBuilder();
        header.append("HTTP/1.1 ").append(partial ? 206 : 200).append(' ')
            .append(partial ? "Partial Content" : "OK").append("\r\n")
            .append("Content-Type: ").append(entry.contentType).append("\r\n")
            .append("Content-Length: ").append(responseLength).append("\r\n")
            .append("Accept-Ranges: bytes\r\n")
            .append("Cache-Control: no-store\r\n")
            .append("Connection: close\r\n")
            .append("X-Content-Type-Options: nosniff\r\n");
        if (partial) {
            header.append("Content-Range: bytes ").append(start).append('-').append(end).append('/')
                .append(length).append("\r\n");
        }
        header.append("\r\n");
        // Header text is ASCII, written as ISO-8859-1 bytes.
        output.write(header.toString().getBytes(StandardCharsets.ISO_8859_1));
        // HEAD gets the same status and Content-Length as GET but no body.
        if ("HEAD".equals(method)) {
            output.flush();
            return;
        }
        try (InputStream input = new FileInputStream(entry.file)) {
            skipFully(input, start);
            byte[] buffer = new byte[COPY_BUFFER];
            long remaining = responseLength;
            // Copying ends after responseLength bytes, at end of file, or when the thread is
            // interrupted.
            while (remaining > 0 && !Thread.currentThread().isInterrupted()) {
                // Taking the minimum with the buffer size keeps the int cast within 65536.
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (read < 0) break;
                output.write(buffer, 0, read);
                remaining -= read;
            }
            output.flush();
        }
    }

    /**
     * InputStream.skip may return 0 without being at end of file, so a one-byte read tells a stall
     * apart from true EOF, which throws.
     */
    private static void skipFully(InputStream input, long count) throws IOException {
        long remaining = count;
        while (remaining > 0) {
            long skipped = input.skip(remaining);
            if (skipped <= 0) {
                if (input.read() < 0) throw new IOException("unexpected end of file");
                skipped = 1;
            }
            remaining -= skipped;
        }
    }

    /**
     * Runs on the watchdog thread. remove(key, value) deletes only if the token still maps to the
     * same Entry checked here.
     */
    private void expire() {
        if (closed) return;
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Entry> entry : entries.entrySet()) {
            Entry value = entry.getValue();
            boolean expired = now - value.createdAt > maxLifetimeMillis
                || (value.firstAccess > 0 && now - value.lastAccess > idleTimeoutMillis);
            if (expired) entries.remove(entry.getKey(), value);
        }
        // Self-close example with defaults: the last entry expires, no request arrives for over 5
        // minutes, and the next sweep closes the server.
        if (entries.isEmpty() && now - lastActivity.get() > emptyTimeoutMillis) close();
    }

    /**
     * Maps each byte to one char (Latin-1). Returns null only at EOF with nothing read, strips a
     * CR before LF, and throws once more than maximumChars chars precede the newline.
     */
    private static String readLine(InputStream input, int maximumChars) throws IOException {
        StringBuilder out = new StringBuilder();
        for (;;) {
            int value = input.read();
            if (value < 0) return out.length() == 0 ? null : out.toString();
            if (value == '\n') {
                if (out.length() > 0 && out.charAt(out.length() - 1) == '\r') out.setLength(out.length() - 1);
                return out.toString();
            }
            if (out.length() >= maximumChars) throw new IOException("header line too long");
            out.append((char) value);
        }
    }

    /**
     * The body is the reason phrase; Content-Length counts its UTF-8 bytes.
     */
    private static void writeError(OutputStream output, int status, String reason) throws IOException {
        String body = reason;
        String response = "HTTP/1.1 " + status + ' ' + reason + "\r\n"
            + "Content-Type: text/plain; charset=utf-8\r\n"
            + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n"
            + "Cache-Control: no-store\r\n"
            + "Connection: close\r\n\r\n";
        output.write(response.getBytes(StandardCharsets.ISO_8859_1));
        output.write(body.getBytes(StandardCharsets.UTF_8));
        output.flush();
    }

    /**
     * Case-insensitive extension match, so "Movie.MKV" gives video/x-matroska; a null or unknown
     * name gives application/octet-stream.
     */
    private static String contentType(String name) {
        String lower = name == null ? "" : name.toLowerCase(Locale.US);
        if (lower.endsWith(".mp4") || lower.endsWith(".m4v")) return "video/mp4";
        if (lower.endsWith(".mkv")) return "video/x-matroska";
        if (lower.endsWith(".ts")) return "video/mp2t";
        if (lower.endsWith(".mov")) return "video/quicktime";
        if (lower.endsWith(".webm")) return "video/webm";
        if (lower.endsWith(".srt")) return "application/x-subrip";
        if (lower.endsWith(".ass") || lower.endsWith(".ssa")) return "text/x-ssa";
        if (lower.endsWith(".vtt")) return "text/vtt";
        return "application/octet-stream";
    }
}
