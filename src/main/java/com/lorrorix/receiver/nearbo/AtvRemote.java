package com.lorrorix.receiver.nearbo;

import android.content.Context;
import android.util.Log;

import com.selbevia.protocol.util.Promise;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * The TV's own Android TV remote service (remote protocol v2), over loopback TLS. Pairing runs on
 * port 6467: the TV shows a six-digit hex code, and the secret sent back is a hash of both
 * certificates' RSA keys and the code. Keys then go to port 6466 with the paired certificate.
 * Messages are protocol buffers, each framed by its varint length.
 */
final class AtvRemote implements BrandRemotes.Adapter {
    private static final String TAG = "AtvRemote";
    private static final String HOST = "127.0.0.1";
    private static final int REMOTE_PORT = 6466;
    private static final int PAIRING_PORT = 6467;

    private static final int STATUS_OK = 200;
    /** Hexadecimal code of six symbols, this side typing it in. */
    private static final int ENCODING_HEX = 3;
    private static final int ROLE_INPUT = 1;
    private static final int DIRECTION_SHORT = 3;

    /** Null until probed; true when the paired remote service answered. */
    volatile Boolean found;
    /** The open command link; used on BrandRemotes' IO thread only. */
    private SSLSocket link;

    @Override public String id() { return "androidtv"; }

    @Override public String label(Context c) {
        return NearboText.t(c, "Android TV remote service",
                "Android TV 遥控服务", "Android TV 遙控服務");
    }

    @Override public String status(Context c) {
        if (!paired(c)) {
            return NearboText.t(c, "Not paired (OK to pair with the code on the TV)",
                    "未配对（按 OK 用电视上的代码配对）", "未配對（按 OK 用電視上的代碼配對）");
        }
        if (found == null) return NearboText.t(c, "Checking…", "正在检测…", "正在偵測…");
        return found
                ? NearboText.t(c, "Connected", "已连上", "已連上")
                : NearboText.t(c, "No answer from the TV's remote service",
                        "电视的遥控服务没有回应", "電視的遙控服務沒有回應");
    }

    @Override public boolean likely() {
        return Boolean.TRUE.equals(found);
    }

    /** Paired once the TV accepted our secret; the certificate it accepted is kept beside. */
    static boolean paired(Context c) {
        return new File(dir(c), "paired").exists();
    }

    /** Blocking: connects the command link when paired. */
    void probe(Context c) {
        if (!paired(c)) { found = false; return; }
        try {
            connect(c);
            found = true;
        } catch (Exception e) {
            Log.i(TAG, "Android TV remote service absent: " + e);
            closeLink();
            found = false;
        }
    }

    @Override public Promise<RemoteExecutor.KeyResult> send(Context c, String keyCode) {
        Promise<RemoteExecutor.KeyResult> r = new Promise<>();
        Integer code = RemoteExecutor.CODES.get(keyCode);
        if (code == null || !paired(c)) { r.complete(null); return r; }
        BrandRemotes.Sony.IO.execute(() -> {
            byte[] key = msg(10, msg(1, code, 2, DIRECTION_SHORT));
            // One retry on a fresh link, since the TV drops idle links.
            for (int attempt = 0; attempt < 2; attempt++) {
                try {
                    writeFrame(connect(c).getOutputStream(), key);
                    found = true;
                    r.complete(RemoteExecutor.KeyResult.ok("androidtv"));
                    return;
                } catch (Exception e) {
                    closeLink();
                    if (attempt == 1) {
                        Log.w(TAG, "Android TV key " + keyCode + " failed", e);
                        found = false;
                        r.complete(RemoteExecutor.KeyResult.fail("androidtv", String.valueOf(e)));
                    }
                }
            }
        });
        return r;
    }

    /** The command link, opened and configured when there is none. */
    private synchronized SSLSocket connect(Context c) throws Exception {
        if (link != null && !link.isClosed()) return link;
        SSLSocket s = open(c, REMOTE_PORT);
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            // The TV opens with its configuration and then asks us to become active; both are
            // answered before keys count.
            while (true) {
                Map<Integer, Object> m = parse(readFrame(in));
                if (m.containsKey(1)) {
                    writeFrame(out, msg(1, msg(1, 622, 2, msg(
                            1, "Nearbo", 2, "Nearbo", 3, 1, 4, "1", 5, c.getPackageName(), 6, "1"))));
                } else if (m.containsKey(2)) {
                    writeFrame(out, msg(2, msg(1, 622)));
                    break;
                }
            }
            // Idle links stay open; the TV's pings keep them alive.
            s.setSoTimeout(0);
            link = s;
            Thread reader = new Thread(() -> answerPings(s), "AtvRemoteLink");
            reader.setDaemon(true);
            reader.start();
            return s;
        } catch (Exception e) {
            try { s.close(); } catch (IOException ignored) { }
            throw e;
        }
    }

    /** The TV pings the link and drops it when unanswered. */
    private void answerPings(SSLSocket s) {
        try {
            InputStream in = s.getInputStream();
            while (true) {
                Map<Integer, Object> m = parse(readFrame(in));
                Object ping = m.get(8);
                if (ping instanceof byte[]) {
                    Object val = parse((byte[]) ping).get(1);
                    synchronized (this) {
                        writeFrame(s.getOutputStream(), msg(9, msg(1, val == null ? 0L : val)));
                    }
                }
            }
        } catch (Exception e) {
            synchronized (this) {
                if (link == s) closeLink();
            }
        }
    }

    private synchronized void closeLink() {
        SSLSocket s = link;
        link = null;
        if (s != null) {
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    Pairing beginPairing(Context c) {
        return new Pairing(c);
    }

    /**
     * One pairing: the handshake that makes the TV show its code starts at once on a thread of its
     * own; {@link #finish} waits for it and sends the secret.
     */
    final class Pairing {
        private final Thread handshake;
        private volatile SSLSocket socket;
        private volatile Exception failure;
        private volatile boolean cancelled;

        Pairing(Context c) {
            handshake = new Thread(() -> {
                try {
                    SSLSocket s = open(c, PAIRING_PORT);
                    socket = s;
                    if (cancelled) { s.close(); return; }
                    exchange(s, msg(10, msg(1, "atvremote", 2, "Nearbo")));
                    byte[] encoding = msg(1, ENCODING_HEX, 2, 6);
                    exchange(s, msg(20, msg(1, encoding, 3, ROLE_INPUT)));
                    // After this the TV shows the code.
                    exchange(s, msg(30, msg(1, encoding, 2, ROLE_INPUT)));
                } catch (Exception e) {
                    Log.w(TAG, "pairing link failed", e);
                    failure = e;
                }
            }, "AtvPairing");
            handshake.setDaemon(true);
            handshake.start();
        }

        /** True when the TV took the code; the pairing is over either way. */
        boolean finish(Context c, String digits) {
            try {
                handshake.join(10_000);
                SSLSocket s = socket;
                if (failure != null || s == null) throw failure != null ? failure : new IOException("no pairing link");
                String code = digits == null ? "" : digits.trim();
                if (!code.matches("[0-9A-Fa-f]{6}")) return false;
                X509Certificate ours = (X509Certificate) s.getSession().getLocalCertificates()[0];
                X509Certificate theirs = (X509Certificate) s.getSession().getPeerCertificates()[0];
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                for (X509Certificate cert : new X509Certificate[] { ours, theirs }) {
                    RSAPublicKey key = (RSAPublicKey) cert.getPublicKey();
                    sha.update(unsigned(key.getModulus()));
                    sha.update(unsigned(key.getPublicExponent()));
                }
                // The last four symbols are the TV's nonce.
                sha.update(hex(code.substring(2)));
                byte[] secret = sha.digest();
                // The code's first byte is the hash's first byte: a typo shows before sending.
                if ((secret[0] & 0xff) != Integer.parseInt(code.substring(0, 2), 16)) {
                    Log.i(TAG, "pairing code does not match this TV");
                    return false;
                }
                exchange(s, msg(40, msg(1, secret)));
                File dir = dir(c);
                Files.write(new File(dir, "paired").toPath(), new byte[0]);
                Log.i(TAG, "paired with the TV's remote service");
                return true;
            } catch (Exception e) {
                Log.w(TAG, "pairing failed: " + e);
                return false;
            } finally {
                cancel();
            }
        }

        void cancel() {
            cancelled = true;
            SSLSocket s = socket;
            if (s != null) {
                try { s.close(); } catch (IOException ignored) { }
            }
        }
    }

    /** Sends one pairing message and reads the TV's answer, which must carry status OK. */
    private static Map<Integer, Object> exchange(SSLSocket s, byte[] body) throws IOException {
        byte[] head = msg(1, 2, 2, STATUS_OK);
        byte[] whole = java.util.Arrays.copyOf(head, head.length + body.length);
        System.arraycopy(body, 0, whole, head.length, body.length);
        writeFrame(s.getOutputStream(), whole);
        Map<Integer, Object> answer = parse(readFrame(s.getInputStream()));
        Object status = answer.get(2);
        if (!(status instanceof Long) || (Long) status != STATUS_OK) {
            throw new IOException("TV answered status " + status);
        }
        return answer;
    }

    private static byte[] hex(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    /** Big-endian magnitude without the sign byte. */
    private static byte[] unsigned(BigInteger v) {
        byte[] b = v.toByteArray();
        if (b.length > 1 && b[0] == 0) return java.util.Arrays.copyOfRange(b, 1, b.length);
        return b;
    }

    // ---- TLS with our own certificate --------------------------------------------------------

    private static File dir(Context c) {
        File d = new File(c.getFilesDir(), "atv");
        d.mkdirs();
        return d;
    }

    private static SSLSocket open(Context c, int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        Object[] identity = identity(c);
        ks.setKeyEntry("atv", (PrivateKey) identity[0], new char[0],
                new X509Certificate[] { (X509Certificate) identity[1] });
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        // The TV's certificate is its own, self-signed; pairing binds it through the code.
        TrustManager[] any = { new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) { }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) { }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } };
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), any, null);
        SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket();
        s.connect(new java.net.InetSocketAddress(HOST, port), 1500);
        s.setSoTimeout(15_000);
        s.startHandshake();
        return s;
    }

    /** Our RSA key and self-signed certificate, made once and kept in app storage. */
    private static synchronized Object[] identity(Context c) throws Exception {
        File keyFile = new File(dir(c), "key.der");
        File certFile = new File(dir(c), "cert.der");
        if (!keyFile.exists() || !certFile.exists()) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            KeyPair pair = gen.generateKeyPair();
            @SuppressWarnings("deprecation")
            org.bouncycastle.x509.X509V3CertificateGenerator cg =
                    new org.bouncycastle.x509.X509V3CertificateGenerator();
            X500Principal name = new X500Principal("CN=atvremote/Nearbo");
            long now = System.currentTimeMillis();
            cg.setSerialNumber(BigInteger.valueOf(now));
            cg.setIssuerDN(name);
            cg.setSubjectDN(name);
            cg.setNotBefore(new Date(now - 86_400_000L));
            cg.setNotAfter(new Date(now + 10 * 365 * 86_400_000L));
            cg.setPublicKey(pair.getPublic());
            cg.setSignatureAlgorithm("SHA256WithRSA");
            X509Certificate cert = cg.generate(pair.getPrivate());
            Files.write(keyFile.toPath(), pair.getPrivate().getEncoded());
            Files.write(certFile.toPath(), cert.getEncoded());
        }
        PrivateKey key = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(keyFile.toPath())));
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(certFile.toPath())));
        return new Object[] { key, cert };
    }

    // ---- protocol buffers: varint and length-delimited fields, as these messages use ---------

    /** Field numbers and values in turn; numbers become varints, the rest length-delimited. */
    static byte[] msg(Object... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            int field = (Integer) fields[i];
            Object v = fields[i + 1];
            if (v instanceof Number) {
                varint(out, (long) field << 3);
                varint(out, ((Number) v).longValue());
            } else {
                byte[] b = v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_8) : (byte[]) v;
                varint(out, ((long) field << 3) | 2);
                varint(out, b.length);
                out.write(b, 0, b.length);
            }
        }
        return out.toByteArray();
    }

    /** Field number to value (Long or byte[]); a repeated field keeps its last value. */
    static Map<Integer, Object> parse(byte[] b) throws IOException {
        Map<Integer, Object> m = new HashMap<>();
        int[] at = { 0 };
        while (at[0] < b.length) {
            long tag = varint(b, at);
            int type = (int) (tag & 7);
            if (type == 0) {
                m.put((int) (tag >>> 3), varint(b, at));
            } else if (type == 2) {
                int n = (int) varint(b, at);
                if (n < 0 || at[0] + n > b.length) throw new IOException("bad length");
                m.put((int) (tag >>> 3), java.util.Arrays.copyOfRange(b, at[0], at[0] + n));
                at[0] += n;
            } else {
                throw new IOException("wire type " + type);
            }
        }
        return m;
    }

    private static void varint(ByteArrayOutputStream out, long v) {
        while ((v & ~0x7FL) != 0) {
            out.write((int) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        out.write((int) v);
    }

    private static long varint(byte[] b, int[] at) throws IOException {
        long v = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            if (at[0] >= b.length) throw new IOException("truncated varint");
            int x = b[at[0]++];
            v |= (long) (x & 0x7F) << shift;
            if ((x & 0x80) == 0) return v;
        }
        throw new IOException("varint too long");
    }

    static void writeFrame(OutputStream out, byte[] body) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        varint(frame, body.length);
        frame.write(body, 0, body.length);
        out.write(frame.toByteArray());
        out.flush();
    }

    static byte[] readFrame(InputStream in) throws IOException {
        long n = 0;
        for (int shift = 0; ; shift += 7) {
            int x = in.read();
            if (x < 0) throw new IOException("link closed");
            n |= (long) (x & 0x7F) << shift;
            if ((x & 0x80) == 0) break;
            if (shift > 28) throw new IOException("frame length too long");
        }
        if (n > 65536) throw new IOException("frame too large");
        byte[] body = new byte[(int) n];
        int off = 0;
        while (off < n) {
            int k = in.read(body, off, (int) n - off);
            if (k < 0) throw new IOException("link closed");
            off += k;
        }
        return body;
    }
}
