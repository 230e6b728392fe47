/*
 * Wraps one TCP control connection to a receiver: request() formats an RTSP or HTTP request,
 * write() sends it, and readMessage() parses either the reply or a request sent by the peer, which
 * respondOk() answers. Every outgoing byte passes through write() and every incoming byte through
 * readByte(). Once enableEncryption() installs keys, both directions switch to length-prefixed
 * sealed chunks, with a separate counter per direction feeding the nonces. Decrypted chunks are
 * buffered in plain/plainPos and drained one byte at a time, so message bodies and readChannel()
 * frames can span chunk boundaries.
 */
package com.tallano.appleconnect.ap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One AirPlay control connection: parses RTSP/HTTP messages and, once
 * {@link #enableEncryption} is called, applies encrypted framing in chunks of
 * up to 1024 bytes, each prefixed by its little-endian length.
 *
 * <p>The read path works byte-at-a-time, so a binary channel frame following
 * the headers can be read with a known length through {@link #readChannel}.
 */
public class Rtsp {
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    /**
     * Both keys stay null until enableEncryption(); readByte() and write() test for null to choose
     * plaintext or sealed framing.
     */
    private byte[] outKey, inKey;
    /**
     * Chunk counters turned into nonces; each side must count chunks in the same order as its peer
     * or open() fails.
     */
    private long outCount, inCount;
    /**
     * Holds the last decrypted chunk; plainPos at or past its length means a new chunk must be
     * read.
     */
    private byte[] plain = new byte[0];
    private int plainPos;

    public Rtsp(String host, int port, int timeoutMs) throws IOException {
        socket = new Socket();
        // Disables Nagle so small requests and 2-byte chunk headers go out at once instead of
        // waiting to coalesce.
        socket.setTcpNoDelay(true);
        socket.connect(new InetSocketAddress(host, port), timeoutMs);
        // The same timeout bounds both the connect and each later read, which then fails with a
        // socket timeout (an IOException).
        socket.setSoTimeout(timeoutMs);
        in = new BufferedInputStream(socket.getInputStream(), 16 * 1024);
        out = socket.getOutputStream();
    }

    public Socket socket() {
        return socket;
    }

    public String localIp() {
        return socket.getLocalAddress().getHostAddress();
    }

    public String remoteIp() {
        return socket.getInetAddress().getHostAddress();
    }

    public void setTimeout(int ms) throws IOException {
        socket.setSoTimeout(ms);
    }

    /** Switch this connection to encrypted framing; both counters restart at zero. */
    public void enableEncryption(byte[] writeKey, byte[] readKey) {
        // Counters restart here, so the first chunk sent or received afterwards uses nonce 0.
        outKey = writeKey;
        inKey = readKey;
        outCount = 0;
        inCount = 0;
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** Send raw bytes, encrypting (chunked) if encryption is enabled. */
    public synchronized void write(byte[] data) throws IOException {
        if (outKey == null) {
            out.write(data);
            out.flush();
            return;
        }
        // Chunks are gathered into one buffer so the whole message goes out in a single write.
        ByteArrayOutputStream all = new ByteArrayOutputStream(data.length + 64);
        for (int off = 0; off < data.length; off += 1024) {
            int len = Math.min(1024, data.length - off);
            // Little-endian length, e.g. 2500 bytes give chunks of 1024, 1024 and 452, and 452
            // (0x1C4) is sent as C4 01.
            byte[] header = new byte[2];
            header[0] = (byte) (len & 0xFF);
            header[1] = (byte) ((len >> 8) & 0xFF);
            // The 2-byte header is passed to seal as well, and outCount increases once per chunk.
            byte[] sealed = Crypto.seal(outKey, Crypto.nonce(outCount++), header, data, off, len);
            all.write(header, 0, 2);
            all.write(sealed, 0, sealed.length);
        }
        out.write(all.toByteArray());
        out.flush();
    }

    /** Read one binary channel frame of a known length. */
    public byte[] readChannel(int length) throws IOException {
        // Limit is 2 MiB (2,097,152 bytes); a negative length is rejected too.
        if (length < 0 || length > (1 << 21)) throw new IOException("AirPlay channel frame too large");
        byte[] b = new byte[length];
        // Goes through readByte so the frame is read the same way with or without encryption.
        for (int i = 0; i < length; i++) b[i] = (byte) readByte();
        return b;
    }

    /** Read a single (possibly decrypted) byte. */
    private int readByte() throws IOException {
        if (inKey == null) {
            int b = in.read();
            if (b < 0) throw new EOFException();
            return b;
        }
        // A loop rather than an if, so a chunk that decrypts to zero bytes is skipped and the next
        // one is read.
        while (plainPos >= plain.length) {
            byte[] lenBytes = readFully(2);
            int len = (lenBytes[0] & 0xFF) | ((lenBytes[1] & 0xFF) << 8);
            // The sealed part is the plaintext length plus 16 extra bytes; the length bytes are
            // passed to open as well.
            byte[] sealed = readFully(len + 16);
            try {
                plain = Crypto.open(inKey, Crypto.nonce(inCount++), lenBytes, sealed, 0, sealed.length);
            } catch (GeneralSecurityException e) {
                // Any authentication or decryption failure surfaces as an IOException, ending the
                // read.
                throw new IOException("decrypt failed", e);
            }
            plainPos = 0;
        }
        return plain[plainPos++] & 0xFF;
    }

    private byte[] readFully(int n) throws IOException {
        byte[] b = new byte[n];
        int got = 0;
        // read may return fewer bytes than asked, so this loops until exactly n bytes are read or
        // the stream ends.
        while (got < n) {
            int r = in.read(b, got, n - got);
            if (r < 0) throw new EOFException();
            got += r;
        }
        return b;
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (true) {
            int b = readByte();
            if (b == '\n') break;
            // CR is dropped and LF ends the line, so both CRLF and bare LF endings work; the LF
            // itself is never stored.
            if (b != '\r') line.write(b);
            // Checked after each byte, so a line fails once it reaches 8193 bytes.
            if (line.size() > 8192) throw new IOException("line too long");
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    public Response readMessage() throws IOException {
        String start;
        // Leading empty lines, such as a stray CRLF after a previous body, are skipped before the
        // start line.
        while ((start = readLine()).isEmpty()) {
            // skip blank separators
        }
        Map<String, String> headers = new LinkedHashMap<>();
        String l;
        while (!(l = readLine()).isEmpty()) {
            int colon = l.indexOf(':');
            if (colon > 0) {
                // Names are lowercased so header() can match them in any case; a repeated name
                // keeps its last value, and lines with no colon or a leading colon are ignored.
                headers.put(l.substring(0, colon).trim().toLowerCase(Locale.ROOT), l.substring(colon + 1).trim());
            }
        }
        String lenHdr = headers.get("content-length");
        // A non-numeric Content-Length throws NumberFormatException, which is not caught here.
        int length = lenHdr != null ? Integer.parseInt(lenHdr.trim()) : 0;
        if (length < 0 || length > (1 << 21)) throw new IOException("AirPlay message body too large");
        byte[] body = new byte[length];
        for (int i = 0; i < length; i++) body[i] = (byte) readByte();

        int code = 0;
        String[] parts = start.split(" ", 3);
        // Only status lines yield a code: "RTSP/1.0 200 OK" gives 200, while a peer request such
        // as "POST /x RTSP/1.0" leaves code 0.
        if (parts.length > 1 && (start.startsWith("RTSP/") || start.startsWith("HTTP/"))) {
            try {
                code = Integer.parseInt(parts[1]);
            } catch (NumberFormatException ignored) {
            }
        }
        return new Response(start, code, headers, body);
    }

    /** Send a request. {@code path} is the request target (e.g. an rtsp:// URL). */
    public synchronized Response request(String method, String path, String version,
                                         Map<String, String> headers, String contentType, byte[] body) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(' ').append(path).append(' ').append(version).append("\r\n");
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            }
        }
        if (contentType != null) sb.append("Content-Type: ").append(contentType).append("\r\n");
        sb.append("Content-Length: ").append(body == null ? 0 : body.length).append("\r\n\r\n");
        byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
        // Content-Length is always written, as 0 when body is null, so the peer never waits for a
        // body that is absent.
        write(body == null || body.length == 0 ? head : Crypto.concat(head, body));
        // Synchronized together with write so the reply read here belongs to this request.
        return readMessage();
    }

    /** Reply 200 OK to a request received from the peer. */
    public void respondOk(Response req) throws IOException {
        // Chooses HTTP/1.1 only when the peer's start line ends with it; anything else is answered
        // as RTSP/1.0.
        String version = req.startLine.endsWith("HTTP/1.1") ? "HTTP/1.1" : "RTSP/1.0";
        StringBuilder sb = new StringBuilder(version).append(" 200 OK\r\nContent-Length: 0\r\nAudio-Latency: 0\r\n");
        // CSeq is echoed so the peer can match the reply to its request; without it the line is
        // omitted.
        String cseq = req.header("CSeq");
        if (cseq != null) sb.append("CSeq: ").append(cseq).append("\r\n");
        sb.append("\r\n");
        write(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static final class Response {
        public final String startLine;
        public final int code;
        public final Map<String, String> headers;
        public final byte[] body;

        Response(String startLine, int code, Map<String, String> headers, byte[] body) {
            this.startLine = startLine;
            this.code = code;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            // Lowercasing the lookup matches the lowercased keys stored by readMessage.
            return headers.get(name.toLowerCase(Locale.ROOT));
        }
    }
}
