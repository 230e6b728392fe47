/*
 * Runs one peer session over a TLS socket. A connect or accept factory completes the handshake,
 * derives the peer's device ID from its certificate, starts the worker threads and sends a hello
 * control message. Outbound calls build frames from a varint stream ID, a type byte and a varint
 * length, reserve room in a shared byte budget, and pass the frames to the writer thread through a
 * bounded queue. The reader thread parses inbound frames and handles stream 0 control messages
 * itself. It queues other frames for the dispatch thread, which routes each one to a bound channel
 * context or to the session listener. The body of close() runs once: it fails pending ping and
 * time requests, unbinds channels and notifies listeners.
 */
package com.selbevia.protocol.session;

import com.selbevia.protocol.cbor.Cbor;
import com.selbevia.protocol.cbor.CborException;
import com.selbevia.protocol.channel.Channel;
import com.selbevia.protocol.channel.ChannelContext;
import com.selbevia.protocol.discovery.DeviceType;
import com.selbevia.protocol.identity.DeviceId;
import com.selbevia.protocol.trust.TrustLevel;
import com.selbevia.protocol.trust.TrustStore;
import com.selbevia.protocol.util.Bytes;
import com.selbevia.protocol.util.Promise;
import com.selbevia.protocol.util.Varint;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * A NEARBO session over a TLS connection.
 *
 * <p>A {@code Session} owns the connection from handshake to teardown:
 * <ul>
 *   <li>it exchanges {@code hello} capability negotiation, checking the peer's
 *       declared device ID against the one derived from its certificate,</li>
 *   <li>it frames outbound {@code data}/{@code datagram}/{@code close} traffic,
 *       gating it under a queued-bytes budget, and</li>
 *   <li>it dispatches every inbound frame to the {@link SessionListener} — or,
 *       for streams bound to a channel, to the {@link ChannelContext} opened
 *       locally or over {@code open}/{@code close}.</li>
 * </ul>
 *
 * <p><b>Threading.</b> Three internal threads do real work: a writer drains the
 * outbound frame queue, a reader parses inbound frames, and a dispatcher hands
 * them to the listener / channels so the reader is never blocked by application
 * callbacks.
 */
public final class Session implements AutoCloseable {

    /**
     * Stream 0 carries CBOR control messages, such as hello, ping, time, open, close and error.
     * The reader thread handles these messages itself and does not queue them for dispatch.
     */
    public static final int CONTROL_STREAM = 0;
    /**
     * Frame type codes, written as the single byte between the stream ID varint and the length
     * varint of each frame header.
     */
    public static final int TYPE_DATA = 0;
    public static final int TYPE_CLOSE = 1;
    public static final int TYPE_DATAGRAM = 2;
    /**
     * The only protocol version this session advertises in hello and accepts from the peer.
     */
    public static final int PROTOCOL_VERSION = 1;

    private final SSLSocket socket;
    private final SessionConfig config;
    private final boolean outbound;
    private final SessionListener listener;

    private final String localDeviceId;
    /**
     * Taken from the first certificate in the peer's TLS chain; peerDeviceId is derived from it
     * and is the value the peer's hello must repeat.
     */
    private final PublicKey peerPublicKey;
    private final String peerDeviceId;

    private final InputStream input;
    private final OutputStream output;

    /**
     * Set once by close(); every queueing loop and worker loop checks it so it can stop after the
     * session ends.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    private final Promise<SessionInfo> ready = new Promise<>();
    /**
     * Written by the reader thread when the peer's hello is accepted and read from caller threads,
     * hence volatile; non-null means the session is ready.
     */
    private volatile SessionInfo info;
    private volatile Throwable closeCause;

    // Outbound queue, bounded by frame count; byte budget tracked for flow
    // control.
    private final ArrayBlockingQueue<OutFrame> outQueue = new ArrayBlockingQueue<>(2048);
    /**
     * Guards queuedOutBytes; senders wait on it for budget, flush() waits on it for an empty
     * queue, and the writer notifies it after each frame.
     */
    private final Object outLock = new Object();
    /**
     * Header plus payload bytes of every frame reserved by sendFrame and not yet written by the
     * writer; kept at or below maxQueuedBytes by sendFrame's wait loop.
     */
    private long queuedOutBytes;

    // Inbound dispatch queue, bounded by frame count; byte budget tracked for
    // flow control.
    private final ArrayBlockingQueue<Inbound> inQueue = new ArrayBlockingQueue<>(2048);
    /**
     * Guards queuedInBytes in the same way for inbound frames waiting for the dispatch thread.
     */
    private final Object inLock = new Object();

    // Streams: ID 0 is implicit control. The connecting side allocates odd IDs
    // starting at 1; the accepting side allocates even IDs starting at 2.
    private final AtomicInteger nextStreamId;
    /**
     * Bound channel contexts by stream ID, read by the dispatch thread and changed by the reader
     * thread and by callers, hence a concurrent map.
     */
    private final Map<Integer, ChannelContext> channels = new ConcurrentHashMap<>();

    /**
     * One handler per custom control op; registering the same op again replaces the earlier
     * handler.
     */
    private final Map<String, ControlListener> controlListeners = new ConcurrentHashMap<>();
    private final Map<Long, PendingPing> pings = new ConcurrentHashMap<>();
    private final Map<Long, PendingTime> times = new ConcurrentHashMap<>();
    /**
     * A single counter shared by ping and time requests, so each nonce keys at most one pending
     * entry across both maps.
     */
    private final AtomicLong nonce = new AtomicLong();
    /**
     * Copy-on-write, so notifyError can iterate while listeners are added or removed from other
     * threads.
     */
    private final List<ErrorListener> errorListeners = new CopyOnWriteArrayList<>();

    /**
     * Single daemon thread that runs the handshake timeout and the ping and time timeouts; close()
     * shuts it down.
     */
    private final ScheduledExecutorService scheduler;
    private final Thread readerThread;
    private final Thread writerThread;
    private final Thread dispatchThread;

    /**
     * Builds the session but starts no threads; start() does that, so accept can run a configure
     * callback before any peer frame is read.
     */
    private Session(SSLSocket socket, SessionConfig config, boolean outbound)
            throws IOException {
        this.socket = socket;
        this.config = config;
        this.outbound = outbound;
        this.listener = config.listener();
        this.localDeviceId = config.identity().deviceId();
        try {
            // The handshake has already finished here, so the TLS session holds the peer's
            // verified chain; only the leaf certificate is used.
            Certificate[] chain = socket.getSession().getPeerCertificates();
            if (chain == null || chain.length == 0) {
                throw new IOException("peer did not present a certificate");
            }
            this.peerPublicKey = ((X509Certificate) chain[0]).getPublicKey();
            // A failure to derive the ID is rethrown as an IOException, which makes the factory
            // methods close the socket.
            this.peerDeviceId = DeviceId.fromPublicKey(peerPublicKey);
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot compute peer device ID", e);
        }
        // Both directions are buffered at 64 KiB; the writer flushes after each frame, so
        // buffering only joins a header with its payload into fewer socket writes.
        this.input = new java.io.BufferedInputStream(socket.getInputStream(), 64 * 1024);
        this.output = new java.io.BufferedOutputStream(socket.getOutputStream(), 64 * 1024);
        // Connecting side starts at 1 and hands out 1, 3, 5 and so on; accepting side starts at 2
        // and hands out 2, 4, 6.
        this.nextStreamId = new AtomicInteger(outbound ? 1 : 2);
        this.scheduler = Executors.newSingleThreadScheduledExecutor(daemonFactory("nearbo-session-timer"));
        this.readerThread = new Thread(this::readerLoop, "nearbo-session-reader");
        this.writerThread = new Thread(this::writerLoop, "nearbo-session-writer");
        this.dispatchThread = new Thread(this::dispatchLoop, "nearbo-session-dispatch");
        // Daemon threads keep a session that is never closed from blocking JVM exit.
        readerThread.setDaemon(true);
        writerThread.setDaemon(true);
        dispatchThread.setDaemon(true);
    }

    /**
     * The local address of the connection, without an IPv6 scope suffix or an
     * IPv4-mapped prefix; empty when unknown.
     */
    public String localAddress() {
        try {
            InetAddress address = socket.getLocalAddress();
            if (address == null) return "";
            String host = address.getHostAddress();
            int scope = host.indexOf('%');
            if (scope >= 0) host = host.substring(0, scope);
            return host.startsWith("::ffff:") ? host.substring(7) : host;
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * The remote address of the connection, without an IPv6 scope suffix or an
     * IPv4-mapped prefix; empty when unknown.
     */
    public String peerAddress() {
        try {
            // Uses the same scope and mapped-prefix stripping as localAddress, applied to the
            // remote end.
            InetAddress address = socket.getInetAddress();
            if (address == null) return "";
            String host = address.getHostAddress();
            int scope = host.indexOf('%');
            if (scope >= 0) host = host.substring(0, scope);
            return host.startsWith("::ffff:") ? host.substring(7) : host;
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Initiates a session to {@code address}, performing the TLS handshake and peer
     * identity derivation and sending {@code hello} before returning.
     *
     * @param config  local identity, trust and capabilities
     * @param address remote endpoint
     * @return the established session
     * @throws IOException if the connection or handshake fails
     */
    public static Session connect(SessionConfig config, InetSocketAddress address) throws IOException {
        SSLSocket socket = null;
        try {
            SSLContext context = TlsSupport.context(config.identity(), config.peerVerifier());
            // If createSocket throws, socket is still null here, and closeQuietly does nothing for
            // null.
            socket = (SSLSocket) context.getSocketFactory().createSocket();
        } catch (GeneralSecurityException e) {
            closeQuietly(socket);
            throw new IOException("TLS setup failed", e);
        } catch (IOException e) {
            closeQuietly(socket);
            throw e;
        } catch (RuntimeException e) {
            closeQuietly(socket);
            throw e;
        }
        try {
            socket.setUseClientMode(true);
            socket.setEnabledProtocols(TlsSupport.protocols(socket.getSupportedProtocols()));
            // The timeout is a long in config; Math.min clamps it to Integer.MAX_VALUE before the
            // int cast, so a very large value cannot wrap negative.
            socket.connect(address, (int) Math.min(config.handshakeTimeoutMillis(), Integer.MAX_VALUE));
            // The read timeout bounds the handshake, so a peer that stops replying makes
            // startHandshake throw instead of blocking forever.
            socket.setSoTimeout((int) Math.min(config.handshakeTimeoutMillis(), Integer.MAX_VALUE));
            socket.setTcpNoDelay(true);
            socket.startHandshake();
            socket.setSoTimeout(0); // blocking reads after handshake; the reader thread drives them
            // The session is built only after the handshake, because the constructor reads the
            // peer certificates from the finished TLS session.
            Session session = new Session(socket, config, true);
            // start() sends hello before returning; a failure there has already closed the session
            // and is rethrown to the caller.
            return session.start();
        } catch (IOException failure) {
            // Any failure after the socket exists closes it, so no half-open connection leaks back
            // to the caller.
            closeQuietly(socket);
            throw failure;
        } catch (RuntimeException failure) {
            closeQuietly(socket);
            throw failure;
        }
    }

    /**
     * Wraps an already-accepted server socket, performing the TLS handshake as the
     * server side. Package-private.
     */
    static Session accept(SSLSocket socket, SessionConfig config) throws IOException {
        try {
            // Same sequence as connect but in server mode, with no connect step because the socket
            // is already accepted.
            socket.setUseClientMode(false);
            socket.setEnabledProtocols(TlsSupport.protocols(socket.getSupportedProtocols()));
            socket.setSoTimeout((int) Math.min(config.handshakeTimeoutMillis(), Integer.MAX_VALUE));
            socket.setTcpNoDelay(true);
            socket.startHandshake();
            socket.setSoTimeout(0);
            return new Session(socket, config, false).start();
        } catch (IOException | RuntimeException failure) {
            closeQuietly(socket);
            throw failure;
        }
    }

    /**
     * Wraps an accepted socket but runs {@code configure} before the background
     * threads start, so callers can install channels/listeners without racing the
     * reader on the first peer frame.
     */
    static Session accept(SSLSocket socket, SessionConfig config,
                          Consumer<Session> configure) throws IOException {
        try {
            socket.setUseClientMode(false);
            socket.setEnabledProtocols(TlsSupport.protocols(socket.getSupportedProtocols()));
            socket.setSoTimeout((int) Math.min(config.handshakeTimeoutMillis(), Integer.MAX_VALUE));
            socket.setTcpNoDelay(true);
            socket.startHandshake();
            socket.setSoTimeout(0);
            // The configure callback runs while the threads are still unstarted, so channels or
            // control listeners it installs are in place before the first frame is read.
            Session session = new Session(socket, config, false);
            if (configure != null) {
                try {
                    configure.accept(session);
                } catch (RuntimeException failure) {
                    // The failed session is closed with the callback's exception as the cause
                    // before the failure is reported to the caller as an IOException.
                    session.close(failure);
                    throw new IOException("session initialization failed", failure);
                }
            }
            return session.start();
        } catch (IOException | RuntimeException failure) {
            closeQuietly(socket);
            throw failure;
        }
    }

    /**
     * The writer starts first so the hello that sendHello queues gets written; the dispatcher
     * starts before the reader so frames the reader queues are drained.
     */
    private Session start() throws IOException {
        writerThread.start();
        dispatchThread.start();
        readerThread.start();
        try {
            sendHello();
        } catch (IOException failure) {
            close(failure);
            throw failure;
        }
        try {
            // Handshake timer: if no valid peer hello has completed the ready promise within
            // handshakeTimeoutMillis, the session is closed with a timeout cause.
            scheduler.schedule(() -> {
                if (!ready.isDone()) {
                    close(new IOException("timed out waiting for peer hello"));
                }
            }, config.handshakeTimeoutMillis(), TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // The session closed before scheduling; close already reports failure.
        }
        return this;
    }

    private void sendHello() throws IOException {
        // A LinkedHashMap keeps the keys in insertion order in the encoded CBOR.
        Map<String, Object> hello = new LinkedHashMap<>();
        hello.put("op", "hello");
        hello.put("id", localDeviceId);
        hello.put("name", config.name());
        hello.put("t", config.type().wire());
        // Versions are sent as a one-element array; commonVersion on the other side accepts either
        // an array or a bare integer.
        hello.put("v", new ArrayList<>(Collections.singletonList(Integer.valueOf(PROTOCOL_VERSION))));
        Map<String, Object> caps = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : config.capabilities().entrySet()) {
            // Each capability's parameter map is copied, so later changes to the config's maps do
            // not affect what is encoded.
            caps.put(entry.getKey(), new LinkedHashMap<>(entry.getValue()));
        }
        hello.put("caps", caps);
        // Advertises how much the local trust store trusts this peer, or NONE when no store is
        // configured.
        TrustLevel localTrust = config.trustStore() != null
                ? config.trustStore().level(peerDeviceId) : TrustLevel.NONE;
        hello.put("trust", localTrust.wire());
        sendControlMessage(hello);
    }

    // ----------------------------------------------------------- Public state

    /** A promise completed once the peer's {@code hello} has been received and processed. */
    public Promise<SessionInfo> ready() {
        return ready;
    }

    /** The peer's {@code hello} metadata, or {@code null} before the session is ready. */
    public SessionInfo info() {
        return info;
    }

    public boolean isReady() {
        // Non-null info means handleHello has accepted the peer's hello; ping, synchronizeTime and
        // openChannel all check this first.
        return info != null;
    }

    public boolean isOutbound() {
        return outbound;
    }

    public boolean isClosed() {
        return closed.get();
    }

    /**
     * Blocks until every frame currently queued for transmission has been written to
     * the socket and flushed by the writer thread, the session closes, or
     * {@code timeoutMillis} elapses. Returns immediately when the queue is already empty.
     */
    public void flush(long timeoutMillis) {
        // Example: a 1000 ms timeout sets an absolute deadline, and each wake-up recomputes how
        // much time is left, so spurious or early wake-ups never extend the total wait.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (outLock) {
            while (!closed.get() && queuedOutBytes > 0) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) return;
                try {
                    // Woken by the writer after each frame, by a sendFrame that gives back its
                    // reservation, or by close(), which wakes all waiters.
                    outLock.wait(remaining);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag and returns without throwing, leaving the caller
                    // to notice the interrupt.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public String localDeviceId() {
        return localDeviceId;
    }

    public String localName() {
        return config.name();
    }

    public DeviceType localType() {
        return config.type();
    }

    public String peerDeviceId() {
        return peerDeviceId;
    }

    public PublicKey peerPublicKey() {
        return peerPublicKey;
    }

    public TrustStore trustStore() {
        return config.trustStore();
    }

    // -------------------------------------------------------------- Streams

    /**
     * Reserves the next outbound stream ID using the connection role's parity
     * (connecting side odd, accepting side even).
     */
    public int allocateStreamId() {
        // After about a billion allocations the counter overflows to a negative value, and the
        // check then reports exhaustion instead of returning a bad ID.
        int id = nextStreamId.getAndAdd(2);
        if (id <= 0) {
            throw new IllegalStateException("stream ID space exhausted");
        }
        return id;
    }

    // ------------------------------------------------- Listener registration

    public void addControlListener(String op, ControlListener l) {
        if (op == null || l == null) throw new IllegalArgumentException("op and listener are required");
        // The op is matched in handleControl only after the built-in ops, so a listener registered
        // for a built-in name such as "ping" is never called.
        controlListeners.put(op, l);
    }

    public void removeControlListener(String op) {
        controlListeners.remove(op);
    }

    public void addErrorListener(ErrorListener l) {
        if (l != null) errorListeners.add(l);
    }

    public void removeErrorListener(ErrorListener l) {
        errorListeners.remove(l);
    }

    // ---------------------------------------------------------- Outbound I/O

    /** Sends a data frame, splitting it into multiple frames when it exceeds {@code maxFrameBytes}. */
    public void sendData(int streamId, byte[] payload) {
        if (payload == null) throw new IllegalArgumentException("data is null");
        sendData(streamId, payload, 0, payload.length);
    }

    /**
     * Sends {@code length} bytes starting at {@code offset} as data frames, splitting
     * across {@code maxFrameBytes} as needed. A zero length sends one empty frame.
     */
    public void sendData(int streamId, byte[] payload, int offset, int length) {
        if (payload == null) throw new IllegalArgumentException("data is null");
        // The check on offset + length is done in int arithmetic with both values already known to
        // be non-negative.
        if (offset < 0 || length < 0 || offset + length > payload.length) {
            throw new IndexOutOfBoundsException("invalid data range");
        }
        try {
            int remaining = length;
            int position = offset;
            // Example: 10000 bytes with maxFrameBytes 4096 go out as frames of 4096, 4096 and 1808
            // bytes. The do-while makes a zero length still send one empty frame.
            do {
                int chunk = Math.min(remaining, config.maxFrameBytes());
                // Each chunk is copied, so later changes to the caller's array do not alter frames
                // that are still waiting in the queue.
                byte[] part = Arrays.copyOfRange(payload, position, position + chunk);
                sendFrame(streamId, TYPE_DATA, part);
                position += chunk;
                remaining -= chunk;
            } while (remaining > 0);
        } catch (IOException e) {
            // Queueing failures are rethrown unchecked, so data senders do not handle IOException;
            // sendControlMessage, by contrast, throws it.
            throw new IllegalStateException("session is closed", e);
        }
    }

    /** Sends a zero-length {@code close} frame for {@code streamId}. */
    public void sendClose(int streamId) {
        sendClose(streamId, null);
    }

    /** Sends a {@code close} frame carrying an opaque reason payload (≤ 256 bytes UTF-8). */
    public void sendClose(int streamId, String reason) {
        // A null or empty reason sends a zero-length payload; on the peer it arrives as the
        // payload given to onStreamClosed.
        byte[] payload = new byte[0];
        if (reason != null && !reason.isEmpty()) {
            payload = Bytes.utf8(reason);
            // The limit is measured on the encoded bytes, so a reason with multi-byte characters
            // can exceed it with fewer than 256 characters.
            if (payload.length > 256) {
                throw new IllegalArgumentException("close reason is longer than 256 bytes");
            }
        }
        try {
            sendFrame(streamId, TYPE_CLOSE, payload);
        } catch (IOException e) {
            throw new IllegalStateException("session is closed", e);
        }
    }

    /** Sends a single datagram frame on {@code streamId}. */
    public void sendDatagram(int streamId, byte[] payload) {
        if (payload == null) throw new IllegalArgumentException("datagram is null");
        // Datagrams are never split: a payload over 64 KiB or over maxFrameBytes is rejected
        // before anything is queued.
        if (payload.length > 65536) throw new IllegalArgumentException("datagram is larger than 64 KiB");
        if (payload.length > config.maxFrameBytes()) {
            throw new IllegalArgumentException("datagram exceeds maxFrameBytes");
        }
        try {
            sendFrame(streamId, TYPE_DATAGRAM, payload);
        } catch (IOException e) {
            throw new IllegalStateException("session is closed", e);
        }
    }

    /** Sends a control message on the control stream (no {@code op} field added). */
    public void sendControlMessage(Map<String, Object> message) throws IOException {
        if (message == null) throw new IllegalArgumentException("message is null");
        byte[] cbor;
        try {
            cbor = Cbor.encode(message);
        } catch (CborException e) {
            throw new IOException("could not encode control message", e);
        }
        // The receiver decodes each control frame as one complete CBOR value, so a control message
        // is never split into several frames.
        if (cbor.length > config.maxFrameBytes()) {
            throw new IOException("control message is too large");
        }
        // The message map must already hold its own "op" key; hello, ping and the other built-in
        // senders put it in themselves.
        sendFrame(CONTROL_STREAM, TYPE_DATA, cbor);
    }

    /** Probes the peer's liveness, completing the promise with the round-trip time in milliseconds. */
    public Promise<Long> ping() {
        Promise<Long> future = new Promise<>();
        // Pings need a ready session; otherwise the returned promise fails immediately and nothing
        // is sent.
        if (!isReady()) {
            future.completeExceptionally(new IllegalStateException("session is not ready"));
            return future;
        }
        long n = nonce.incrementAndGet();
        long started = System.nanoTime();
        // The pending entry is registered before sending, so a pong that arrives before send
        // returns still finds it.
        pings.put(n, new PendingPing(started, future));
        Map<String, Object> ping = new LinkedHashMap<>();
        ping.put("op", "ping");
        ping.put("n", n);
        // Wall-clock send time the peer echoes back; the round trip itself is measured with
        // nanoTime, which clock adjustments do not affect.
        ping.put("t", System.currentTimeMillis());
        try {
            sendControlMessage(ping);
        } catch (IOException e) {
            pings.remove(n);
            future.completeExceptionally(e);
            return future;
        }
        scheduleTimeout(() -> {
            // Whichever of handlePong, this timeout or close() removes the nonce first settles the
            // promise; the others find nothing to complete.
            if (pings.remove(n) != null) {
                future.completeExceptionally(new TimeoutException("ping timed out"));
            }
        });
        return future;
    }

    /** Runs a time sync exchange, completing the promise with the four exchanged timestamps. */
    public Promise<TimeSyncResult> synchronizeTime() {
        Promise<TimeSyncResult> future = new Promise<>();
        if (!isReady()) {
            future.completeExceptionally(new IllegalStateException("session is not ready"));
            return future;
        }
        long n = nonce.incrementAndGet();
        // t1 is wall-clock time, because the result is compared with the peer's wall-clock t2 and
        // t3.
        long t1 = System.currentTimeMillis();
        times.put(n, new PendingTime(t1, future));
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("op", "time");
        request.put("n", n);
        request.put("t1", t1);
        try {
            sendControlMessage(request);
        } catch (IOException e) {
            times.remove(n);
            future.completeExceptionally(e);
            return future;
        }
        // Uses the same remove-to-claim pattern as ping, with handleTime competing against this
        // timeout.
        scheduleTimeout(() -> {
            if (times.remove(n) != null) {
                future.completeExceptionally(new TimeoutException("time sync timed out"));
            }
        });
        return future;
    }

    /**
     * Opens a channel over a freshly allocated stream and binds a {@link ChannelContext} to it.
     */
    public ChannelContext openChannel(String name, Map<String, Object> params) {
        // Checks run before any stream ID is spent, so a failed precondition leaves nothing
        // allocated or registered.
        if (!isReady()) throw new IllegalStateException("session is not ready");
        if (config.channelRegistry() == null) {
            throw new IllegalStateException("no channel registry configured");
        }
        Channel channel = config.channelRegistry().create(name);
        if (channel == null) throw new IllegalArgumentException("unknown channel: " + name);
        int streamId = allocateStreamId();
        ChannelContext context = new ChannelContext(this, streamId, name, params, channel);
        // The context is bound before the open message is sent, so data the peer sends on the new
        // stream right after accepting it is routed to this channel.
        channels.put(streamId, context);
        Map<String, Object> open = new LinkedHashMap<>();
        open.put("op", "open");
        open.put("ch", name);
        open.put("sid", streamId);
        if (params != null && !params.isEmpty()) open.put("params", new LinkedHashMap<>(params));
        try {
            sendControlMessage(open);
        } catch (IOException e) {
            // If the open message cannot be queued, the binding is removed again; the stream ID is
            // not returned to the counter.
            channels.remove(streamId);
            throw new IllegalStateException("could not open channel", e);
        }
        // The session listener hears of the channel before the channel's own onOpen, which is the
        // same order handleOpen uses for peer-opened channels.
        listener.onChannelOpen(context);
        channel.onOpen(context);
        return context;
    }

    /**
     * Detaches {@code context} from the session's routing table without notifying
     * the peer.
     */
    public void releaseChannel(ChannelContext context) {
        if (context == null) return;
        // The two-argument remove succeeds only while this exact context is still bound, so a race
        // with dispatchClose, handleClose or close() runs the close callbacks once.
        if (channels.remove(context.streamId(), context)) {
            context.markClosed();
            try {
                context.channel().onClose(context);
            } finally {
                listener.onChannelClosed(context);
            }
        }
    }

    /** Tells the peer the channel is closing (sends a {@code close} control message). */
    public void closeChannel(ChannelContext context) {
        if (context == null) return;
        // Uses the same guarded remove as releaseChannel, and also sends a "close" control op that
        // the peer handles in handleClose.
        if (channels.remove(context.streamId(), context)) {
            context.markClosed();
            Map<String, Object> close = new LinkedHashMap<>();
            close.put("op", "close");
            close.put("sid", context.streamId());
            try {
                sendControlMessage(close);
            } catch (IOException ignored) {
                // The transport may already be closed; local cleanup is still authoritative.
            }
            try {
                context.channel().onClose(context);
            } finally {
                listener.onChannelClosed(context);
            }
        }
    }

    // ----------------------------------------------------------- Closure

    @Override
    public void close() {
        close(null);
    }

    /**
     * Closes the session. Idempotent. A {@code null} cause indicates a graceful
     * close; a non-null cause indicates that the session ended abnormally.
     */
    public void close(Throwable cause) {
        // Only the first caller gets past the compare-and-set, so concurrent or repeated calls,
        // including calls from worker threads reacting to the shutdown, do nothing.
        if (!closed.compareAndSet(false, true)) return;
        closeCause = cause;
        // Closing the socket first makes the reader's blocking read fail, so the reader thread
        // leaves its loop.
        closeQuietly(socket);
        // Wakes every thread waiting for byte budget or in flush(), so each one sees closed and
        // returns or throws.
        synchronized (outLock) {
            outLock.notifyAll();
        }
        synchronized (inLock) {
            inLock.notifyAll();
        }
        // Drain pending out frames so the writer doesn't try to send into a
        // closed socket.
        outQueue.clear();
        writerThread.interrupt();
        readerThread.interrupt();
        // shutdownNow cancels the pending handshake, ping and time timeouts; scheduleTimeout then
        // meets RejectedExecutionException and ignores it.
        scheduler.shutdownNow();
        // Fail all pending control futures so awaiters unblock.
        IOException closed = new IOException("session closed");
        ready.completeExceptionally(cause != null ? cause : closed);
        for (PendingPing pending : pings.values()) {
            pending.future.completeExceptionally(cause != null ? cause : closed);
        }
        pings.clear();
        for (PendingTime pending : times.values()) {
            pending.future.completeExceptionally(cause != null ? cause : closed);
        }
        times.clear();
        for (ChannelContext context : channels.values()) {
            // markClosed decides which contexts still get onClose, so a channel already closed
            // through another path is not notified twice.
            if (context.markClosed()) {
                try {
                    context.channel().onClose(context);
                } catch (RuntimeException ignored) {
                    // Already closing; notify the rest of the channels too.
                }
                listener.onChannelClosed(context);
            }
        }
        channels.clear();
        synchronized (outLock) {
            // The cleared frames will never be released by the writer, so the budget is zeroed
            // here instead.
            queuedOutBytes = 0;
        }
        // The session listener hears of the close last, after every pending request and channel
        // has been settled.
        listener.onClosed(cause);
    }

    /** The cause passed to {@link #close(Throwable)}, or {@code null} when open or closed gracefully. */
    public Throwable closeCause() {
        return closeCause;
    }

    // ---------------------------------------------------------------- Internals

    private void sendFrame(int streamId, int type, byte[] payload) throws IOException {
        if (closed.get()) throw new IOException("session is closed");
        // Stream IDs must be non-negative because they are encoded with Varint.encode.
        if (streamId < 0) throw new IllegalArgumentException("negative stream ID");
        if (payload.length > config.maxFrameBytes()) {
            throw new IOException("frame payload exceeds maxFrameBytes");
        }

        byte[] sid = Varint.encode(streamId);
        byte[] length = Varint.encode(payload.length);
        // Header layout: stream ID varint, one type byte, payload-length varint. Example: stream 3
        // with a 5-byte payload, where both varints take one byte, gives a 3-byte header and a
        // total of 8.
        byte[] header = new byte[sid.length + 1 + length.length];
        System.arraycopy(sid, 0, header, 0, sid.length);
        header[sid.length] = (byte) type;
        System.arraycopy(length, 0, header, sid.length + 1, length.length);

        int total = header.length + payload.length;
        synchronized (outLock) {
            // Waits in 200 ms slices until the frame fits the budget; each slice rechecks closed,
            // so a close that happens in the gap is still seen.
            while (!closed.get()
                    && queuedOutBytes + total > config.maxQueuedBytes()) {
                try {
                    outLock.wait(200L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted while waiting for write buffer", interrupted);
                }
            }
            if (closed.get()) throw new IOException("session is closed");
            // The reservation counts the whole frame, header included, and is released only by the
            // writer or by the failure path below.
            queuedOutBytes += total;
        }
        OutFrame frame = new OutFrame(header, payload, total);
        boolean queued = false;
        try {
            while (!closed.get()) {
                // A full 2048-frame queue is retried every 200 ms until there is room or the
                // session closes.
                if (outQueue.offer(frame, 200L, TimeUnit.MILLISECONDS)) {
                    queued = true;
                    break;
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while queueing frame", interrupted);
        } finally {
            // Once queued, the writer releases the reserved bytes after writing.
            if (!queued) {
                synchronized (outLock) {
                    queuedOutBytes -= total;
                    outLock.notifyAll();
                }
            }
        }
        if (!queued) {
            throw new IOException("session is closed");
        }
    }

    private void writerLoop() {
        try {
            while (!closed.get()) {
                // The 500 ms poll lets the loop recheck closed even when no frames arrive.
                OutFrame frame = outQueue.poll(500L, TimeUnit.MILLISECONDS);
                if (frame == null) continue;
                // The header, the payload and the flush happen together for each frame, so frames
                // never interleave on the wire and each one leaves the buffer right away.
                output.write(frame.header);
                output.write(frame.payload);
                output.flush();
                // Budget is released only after the flush, so flush() returns only once the bytes
                // have reached the socket.
                synchronized (outLock) {
                    queuedOutBytes -= frame.total;
                    outLock.notifyAll();
                }
            }
        } catch (IOException failure) {
            // A write failure caused by close() itself is ignored, because closed is already set;
            // any other failure ends the session with that cause.
            if (!closed.get()) close(failure);
        } catch (InterruptedException interrupted) {
            if (!closed.get()) close(interrupted);
        }
    }

    private void readerLoop() {
        try {
            while (!closed.get()) {
                // Frame header fields are read in wire order: stream ID varint, type byte, length
                // varint.
                long streamIdL = Varint.read(input);
                int type = input.read();
                if (type < 0) throw new EOFException("truncated frame type");
                long length = Varint.read(input);
                // The stream ID and length are checked before the casts to int, and the length is
                // checked before readFully allocates a buffer of that size.
                if (streamIdL > Integer.MAX_VALUE) {
                    throw new IOException("stream ID is too large");
                }
                if (length > config.maxFrameBytes()) {
                    throw new IOException("frame length exceeds maxFrameBytes");
                }
                byte[] payload = readFully((int) length);
                handleFrame((int) streamIdL, type, payload);
            }
        } catch (EOFException eof) {
            // An EOFException, such as a missing type byte or a cut-off payload, is treated as the
            // peer hanging up, and the session closes gracefully with a null cause.
            close(null);
        } catch (IOException failure) {
            // Any other read or protocol failure, including errors thrown from handleFrame, closes
            // the session with that failure as the cause.
            close(failure);
        } catch (RuntimeException failure) {
            close(failure);
        }
    }

    /**
     * A zero length returns an empty array without reading; otherwise the loop continues because
     * read may return fewer bytes than asked for.
     */
    private byte[] readFully(int length) throws IOException {
        byte[] data = new byte[length];
        int offset = 0;
        while (offset < length) {
            int read = input.read(data, offset, length - offset);
            if (read < 0) throw new EOFException("truncated frame payload");
            offset += read;
        }
        return data;
    }

    private void handleFrame(int streamId, int type, byte[] payload) throws IOException {
        if (streamId == CONTROL_STREAM) {
            // Control stream frames are handled directly on the reader thread
            // rather than through the dispatch queue.
            if (type == TYPE_DATA) {
                handleControl(payload);
            } else if (type == TYPE_CLOSE) {
                // A close frame on stream 0 ends the whole session gracefully, not just one
                // stream.
                close(null);
            } else {
                // Thrown to readerLoop, which closes the session with this IOException as the
                // cause.
                throw new IOException("invalid frame type on control stream");
            }
            return;
        }
        // An unknown type on any other stream is fatal in the same way as a bad type on stream 0.
        if (type != TYPE_DATA && type != TYPE_CLOSE && type != TYPE_DATAGRAM) {
            throw new IOException("unknown frame type " + type);
        }
        // Queue for the dispatch thread; the reader must not block on
        // application callbacks.
        enqueueInbound(new Inbound(streamId, type, payload));
    }

    /**
     * Blocking here stops the reader from taking more bytes off the socket until the dispatcher
     * catches up, so a slow callback slows the peer instead of growing memory.
     */
    private void enqueueInbound(Inbound inbound) throws IOException {
        // Only payload bytes count toward the inbound budget; headers are not counted.
        int size = inbound.payload.length;
        synchronized (inLock) {
            while (!closed.get()
                    && queuedInBytes + size > config.maxQueuedBytes()) {
                try {
                    inLock.wait(200L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted while waiting for dispatch", interrupted);
                }
            }
            // Throwing here sends readerLoop into its IOException path, where close() is already
            // done and does nothing.
            if (closed.get()) throw new IOException("session is closed");
            queuedInBytes += size;
        }
        boolean queued = false;
        try {
            while (!closed.get()) {
                if (inQueue.offer(inbound, 200L, TimeUnit.MILLISECONDS)) {
                    queued = true;
                    break;
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while queueing inbound frame", interrupted);
        } finally {
            // Once queued, the dispatcher releases the reserved bytes after dispatching.
            if (!queued) {
                synchronized (inLock) {
                    queuedInBytes -= size;
                    inLock.notifyAll();
                }
            }
        }
    }

    /**
     * Guarded by inLock; it counts the payload bytes queued by enqueueInbound and released by
     * dispatchLoop after each frame is handled.
     */
    private long queuedInBytes;

    private void dispatchLoop() {
        while (!closed.get()) {
            Inbound inbound;
            try {
                // The 500 ms poll lets the loop recheck closed; an interrupt ends the thread right
                // away.
                inbound = inQueue.poll(500L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException interrupted) {
                return;
            }
            if (inbound == null) continue;
            try {
                switch (inbound.type) {
                    case TYPE_DATA:
                        dispatchData(inbound.streamId, inbound.payload);
                        break;
                    case TYPE_CLOSE:
                        dispatchClose(inbound.streamId, inbound.payload);
                        break;
                    case TYPE_DATAGRAM:
                        dispatchDatagram(inbound.streamId, inbound.payload);
                        break;
                    default:
                        // Unreachable: handleFrame validated.
                        break;
                }
            } catch (RuntimeException failure) {
                // Protect the dispatch thread from bad application callbacks.
                try {
                    notifyError("channel_error", "error.channel_failed");
                } catch (RuntimeException ignored) {
                    // Nothing further to do.
                }
            } finally {
                // Budget is released whether the callback succeeded or threw, so one failing frame
                // cannot stall the reader for good.
                synchronized (inLock) {
                    queuedInBytes -= inbound.payload.length;
                    inLock.notifyAll();
                }
            }
        }
    }

    private void dispatchData(int streamId, byte[] payload) {
        // Frames on a stream with no bound channel go to the session listener with the raw stream
        // ID.
        ChannelContext context = channels.get(streamId);
        if (context != null) {
            context.channel().onData(context, payload);
        } else {
            listener.onData(streamId, payload);
        }
    }

    private void dispatchDatagram(int streamId, byte[] payload) {
        ChannelContext context = channels.get(streamId);
        if (context != null) {
            context.channel().onDatagram(context, payload);
        } else {
            listener.onDatagram(streamId, payload);
        }
    }

    private void dispatchClose(int streamId, byte[] payload) {
        // Removing the binding first means later frames on this stream go to the session listener
        // instead of the closed channel.
        ChannelContext context = channels.remove(streamId);
        if (context != null) {
            if (context.markClosed()) {
                context.channel().onClose(context);
                listener.onChannelClosed(context);
            }
        } else {
            // For an unbound stream, the close payload, such as a reason sent through sendClose,
            // is passed through unchanged.
            listener.onStreamClosed(streamId, payload);
        }
    }

    private void handleControl(byte[] payload) {
        Map<String, Object> message;
        try {
            // Malformed CBOR, or a top-level value that is not a map, is a protocol violation that
            // closes the session.
            message = Cbor.asMap(Cbor.decode(payload, new Cbor.Limits(16, 1048576, 4096, 1048576)));
        } catch (CborException e) {
            failProtocol("error.bad_message");
            return;
        }
        Object rawOperation = message.get("op");
        // A message with no string op also closes the session, because it cannot be routed.
        if (!(rawOperation instanceof String)) {
            failProtocol("error.bad_message");
            return;
        }
        String operation = (String) rawOperation;
        try {
            switch (operation) {
                case "hello":
                    handleHello(message);
                    break;
                case "ping":
                    handlePing(message);
                    break;
                case "pong":
                    handlePong(message);
                    break;
                case "time":
                    handleTime(message);
                    break;
                case "open":
                    handleOpen(message);
                    break;
                case "close":
                    handleClose(message);
                    break;
                case "error":
                    handleError(message);
                    break;
                default: {
                    ControlListener user = controlListeners.get(operation);
                    if (user != null) {
                        user.onControl(this, message);
                    } else {
                        // Unknown ops without a registered listener get an error reply and the
                        // session stays open.
                        sendErrorUnchecked("unsupported", "error.unsupported_op", operation);
                    }
                    break;
                }
            }
        } catch (CborException | IllegalArgumentException malformed) {
            sendErrorUnchecked("bad_message", "error.bad_message", operation);
        } catch (RuntimeException failure) {
            // Any other exception from a handler or a listener is reported only to local
            // listeners; nothing is sent to the peer.
            notifyError("internal", "error.internal");
        }
    }

    private void handleHello(Map<String, Object> message) throws CborException {
        // Only the first accepted hello sets info, so the negotiated state cannot be changed later
        // in the session.
        if (info != null) return; // duplicate hello is ignored, not a hard error.
        String id = Cbor.asString(message.get("id"));
        // The claimed ID must match the ID derived from the TLS certificate; a mismatch sends an
        // error and closes the session.
        if (!DeviceId.isValid(id) || !id.equals(peerDeviceId)) {
            failProtocol("error.identity_mismatch");
            return;
        }
        // Name is optional, and a missing or non-string value becomes the empty string; the device
        // type, by contrast, is required.
        String name = message.get("name") instanceof String ? (String) message.get("name") : "";
        DeviceType type;
        try {
            type = DeviceType.fromWire(Cbor.asString(message.get("t")));
        } catch (IllegalArgumentException e) {
            // An unknown type is turned into a CborException, so handleControl replies bad_message
            // and the session stays open without becoming ready.
            throw new CborException("unknown device type in hello", e);
        }
        int selectedVersion = commonVersion(message.get("v"));
        if (selectedVersion == 0) {
            // No shared version is fatal: an error reply is queued and then the session is closed.
            sendErrorUnchecked("version", "error.unsupported_version", "hello");
            close(new IOException("no common protocol version"));
            return;
        }
        Map<String, Map<String, Object>> peerCapabilities = readCaps(message.get("caps"));
        Map<String, Map<String, Object>> negotiated = negotiate(peerCapabilities);
        // The peer's self-declared trust is recorded alongside the local
        // store's view of the peer.
        TrustLevel peerDeclaredTrust = TrustLevel.NONE;
        if (message.get("trust") instanceof String) {
            try {
                peerDeclaredTrust = TrustLevel.fromWire((String) message.get("trust"));
            } catch (IllegalArgumentException ignored) {
                peerDeclaredTrust = TrustLevel.NONE;
            }
        }
        TrustLevel localTrust = config.trustStore() == null
                ? TrustLevel.NONE : config.trustStore().level(peerDeviceId);
        SessionInfo sessionInfo = new SessionInfo(
                localDeviceId, peerDeviceId, name, type, selectedVersion,
                peerCapabilities, negotiated, localTrust, peerDeclaredTrust,
                peerPublicKey, outbound, message);
        // info is set before the promise completes, so code that resumes on ready already sees
        // isReady() as true.
        this.info = sessionInfo;
        ready.complete(sessionInfo);
        listener.onReady(sessionInfo);
    }

    /**
     * Returns 1 when the peer offers PROTOCOL_VERSION and 0 otherwise. Example: v = [1, 2] gives
     * 1, while v = 2 or v = [] gives 0, which ends the session.
     */
    private static int commonVersion(Object value) throws CborException {
        if (value instanceof Number) return ((Number) value).intValue() == PROTOCOL_VERSION ? 1 : 0;
        // A v that is neither a number nor a list is malformed and leads to a bad_message reply
        // rather than to closing the session.
        if (!(value instanceof List)) throw new CborException("hello.v must be an integer or array");
        for (Object item : (List<?>) value) {
            if (item instanceof Number && ((Number) item).intValue() == PROTOCOL_VERSION) {
                return 1;
            }
        }
        return 0;
    }

    private static Map<String, Map<String, Object>> readCaps(Object value) throws CborException {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        // A missing caps field is read as no capabilities; a caps field that is present but holds
        // a non-map anywhere throws CborException.
        if (value == null) return result;
        for (Map.Entry<String, Object> entry : Cbor.asMap(value).entrySet()) {
            result.put(entry.getKey(), Cbor.asMap(entry.getValue()));
        }
        return result;
    }

    private Map<String, Map<String, Object>> negotiate(Map<String, Map<String, Object>> peer) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        // Capabilities are walked in local configuration order, and any capability the peer does
        // not declare is dropped.
        for (Map.Entry<String, Map<String, Object>> local : config.capabilities().entrySet()) {
            Map<String, Object> remote = peer.get(local.getKey());
            if (remote == null) continue;
            List<Integer> localVersions = versions(local.getValue().get("v"));
            List<Integer> remoteVersions = versions(remote.get("v"));
            int best = 0;
            // Picks the highest version both sides list. Example: local v [1, 2, 3] and peer v [2,
            // 3, 4] give 3; with no overlap best stays 0 and the capability is left out.
            for (Integer candidate : localVersions) {
                if (remoteVersions.contains(candidate) && candidate > best) best = candidate;
            }
            if (best > 0) {
                // The negotiated entry is a copy of the peer's parameters with v replaced by the
                // single chosen version.
                Map<String, Object> selected = new LinkedHashMap<>(remote);
                selected.put("v", best);
                result.put(local.getKey(), selected);
            }
        }
        return result;
    }

    /**
     * Accepts a scalar or a list; non-numeric items are skipped, and a missing v gives an empty
     * list, so that capability cannot be negotiated.
     */
    private static List<Integer> versions(Object value) {
        List<Integer> result = new ArrayList<>();
        if (value instanceof Number) {
            result.add(((Number) value).intValue());
        } else if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item instanceof Number) result.add(((Number) item).intValue());
            }
        }
        return result;
    }

    private void handlePing(Map<String, Object> message) {
        Map<String, Object> pong = new LinkedHashMap<>();
        pong.put("op", "pong");
        // n and t are echoed without checks, and st adds the local send time.
        pong.put("n", message.get("n"));
        pong.put("t", message.get("t"));
        pong.put("st", System.currentTimeMillis());
        sendControlUnchecked(pong);
    }

    private void handlePong(Map<String, Object> message) throws CborException {
        long n = Cbor.asLong(message.get("n"));
        // A pong whose nonce is unknown, because it already timed out or was never sent, is
        // ignored.
        PendingPing pending = pings.remove(n);
        if (pending != null) {
            // Example: a round trip of 2,500,000 ns completes with 2, because integer division
            // truncates to whole milliseconds.
            pending.future.complete((System.nanoTime() - pending.sentNanos) / 1_000_000L);
        }
    }

    private void handleTime(Map<String, Object> message) throws CborException {
        // The same op is used in both directions: a message carrying t2 and t3 is a reply to our
        // request, and anything else is a request to answer.
        if (message.containsKey("t2") && message.containsKey("t3")) {
            long n = Cbor.asLong(message.get("n"));
            PendingTime pending = times.remove(n);
            if (pending != null) {
                long t2 = Cbor.asLong(message.get("t2"));
                long t3 = Cbor.asLong(message.get("t3"));
                // t4 is the local receive time, so the result holds all four points of the
                // exchange.
                long t4 = System.currentTimeMillis();
                pending.future.complete(new TimeSyncResult(pending.t1, t2, t3, t4));
            }
            return;
        }
        // The request's t1 must be parseable as a long; otherwise asLong throws and the peer gets
        // a bad_message reply.
        long t1 = Cbor.asLong(message.get("t1"));
        // t2 is the receive time, and t3 is read again just before building the reply to serve as
        // the send time.
        long t2 = System.currentTimeMillis();
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("op", "time");
        response.put("n", message.get("n"));
        response.put("t1", t1);
        response.put("t2", t2);
        response.put("t3", System.currentTimeMillis());
        sendControlUnchecked(response);
    }

    private void handleOpen(Map<String, Object> message) throws CborException {
        String name = Cbor.asString(message.get("ch"));
        int streamId = Cbor.asInt(message.get("sid"));
        // Stream 0 is reserved for control, so peer-opened channels must use a positive ID.
        if (streamId <= 0) throw new CborException("invalid stream ID");
        // A stream that is already bound is rejected with an error reply, and the existing channel
        // is left untouched.
        if (channels.containsKey(streamId)) {
            sendErrorUnchecked("bad_stream", "error.duplicate_stream", name);
            return;
        }
        if (config.channelRegistry() == null) {
            sendErrorUnchecked("unsupported", "error.unsupported_channel", name);
            return;
        }
        Channel channel = config.channelRegistry().create(name);
        if (channel == null) {
            sendErrorUnchecked("unsupported", "error.unsupported_channel", name);
            return;
        }
        Map<String, Object> params = new LinkedHashMap<>();
        // A params field that is absent or not a map leaves the channel with empty parameters.
        if (message.get("params") instanceof Map) params.putAll(Cbor.asMap(message.get("params")));
        ChannelContext context = new ChannelContext(this, streamId, name, params, channel);
        // Bound before the callbacks run, so data frames read after this open are routed to the
        // new channel.
        channels.put(streamId, context);
        listener.onChannelOpen(context);
        channel.onOpen(context);
    }

    private void handleClose(Map<String, Object> message) throws CborException {
        // This is the peer's reply to closeChannel; no close control message is sent back.
        int streamId = Cbor.asInt(message.get("sid"));
        ChannelContext context = channels.remove(streamId);
        if (context != null) {
            if (context.markClosed()) {
                context.channel().onClose(context);
                listener.onChannelClosed(context);
            }
        } else {
            // An unbound stream is reported with an empty payload, because the close op carries no
            // reason bytes.
            listener.onStreamClosed(streamId, new byte[0]);
        }
    }

    private void handleError(Map<String, Object> message) {
        // Missing or non-string fields default to "unknown" and "error.unknown".
        String code = message.get("code") instanceof String ? (String) message.get("code") : "unknown";
        String key = message.get("key") instanceof String ? (String) message.get("key") : "error.unknown";
        // The whole peer message goes to error listeners as details; the session listener gets
        // only the code and the key.
        notifyError(code, key, message);
    }

    private void notifyError(String code, String key) {
        notifyError(code, key, Collections.<String, Object>emptyMap());
    }

    private void notifyError(String code, String key, Map<String, Object> details) {
        try {
            // Each listener call is isolated, so an exception from one does not stop the others
            // from being told.
            listener.onError(code, key);
        } catch (RuntimeException ignored) {
            // A failing listener must not disturb the session.
        }
        for (ErrorListener l : errorListeners) {
            try {
                l.onError(code, key, details);
            } catch (RuntimeException ignored) {
                // One bad error listener must not silence others.
            }
        }
    }

    private void failProtocol(String key) {
        // The error reply is queued before close(), which then ends the session with an
        // IOException naming the key.
        sendErrorUnchecked("bad_message", key, null);
        close(new IOException("protocol violation: " + key));
    }

    private void sendErrorUnchecked(String code, String key, String ref) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("op", "error");
        error.put("code", code);
        error.put("key", key);
        // ref names the op or channel that triggered the error, and is left out when null.
        if (ref != null) error.put("ref", ref);
        sendControlUnchecked(error);
    }

    private void sendControlUnchecked(Map<String, Object> message) {
        try {
            // Errors and replies are sent on a best-effort basis; an IOException because the
            // session is closed is ignored.
            sendControlMessage(message);
        } catch (IOException ignored) {
            // Best effort: closed sessions may still attempt a response.
        }
    }

    private void scheduleTimeout(Runnable action) {
        try {
            // Ping and time requests share controlTimeoutMillis; the hello wait uses
            // handshakeTimeoutMillis instead.
            scheduler.schedule(action, config.controlTimeoutMillis(), TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // The scheduler is shut down once the session closes.
        }
    }

    private static ThreadFactory daemonFactory(String name) {
        // Every thread this factory makes gets the same name, and each is a daemon so pending
        // timers never keep the JVM alive.
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    private static void closeQuietly(SSLSocket socket) {
        // Accepts null, so callers can pass a socket that was never created.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // Nothing to do when closing fails.
            }
        }
    }

    /**
     * One inbound non-control frame waiting for the dispatch thread; the payload length is what
     * enqueueInbound reserved.
     */
    private static final class Inbound {
        final int streamId;
        final int type;
        final byte[] payload;

        Inbound(int streamId, int type, byte[] payload) {
            this.streamId = streamId;
            this.type = type;
            this.payload = payload;
        }
    }

    /**
     * One encoded frame waiting for the writer thread.
     */
    private static final class OutFrame {
        final byte[] header;
        final byte[] payload;
        /**
         * Header length plus payload length, the exact amount sendFrame reserved, so the writer
         * releases the same number of bytes.
         */
        final int total;

        OutFrame(byte[] header, byte[] payload, int total) {
            this.header = header;
            this.payload = payload;
            this.total = total;
        }
    }

    private static final class PendingPing {
        /**
         * System.nanoTime() reading taken when the ping was queued, used only for the round-trip
         * difference.
         */
        final long sentNanos;
        final Promise<Long> future;

        PendingPing(long sentNanos, Promise<Long> future) {
            this.sentNanos = sentNanos;
            this.future = future;
        }
    }

    private static final class PendingTime {
        /**
         * Wall-clock time at which the request was made, returned as the first of the four
         * timestamps.
         */
        final long t1;
        final Promise<TimeSyncResult> future;

        PendingTime(long t1, Promise<TimeSyncResult> future) {
            this.t1 = t1;
            this.future = future;
        }
    }
}
