/*
 * Streams PCM audio to one AirPlay receiver over an RTSP control connection plus UDP timing,
 * control and data sockets. open() connects, pairs for AirPlay 2 (stored credentials or transient
 * SRP) or announces an SDP for AirPlay 1, then runs SETUP, RECORD and FLUSH before starting daemon
 * threads. These threads answer timing requests, resend backlog packets on request, send sync
 * packets and post periodic feedback. Producers call enqueueAudio from any thread, and one audio
 * thread drains the bounded queue into sendAudio, which builds the RTP packet, stores it in a
 * 1024-slot backlog keyed by sequence number and sends it. fail() keeps the first error and closes
 * on a separate thread; close() runs at most once, silencing the receiver, sending TEARDOWN,
 * reporting to AudioSessionRegistry and interrupting the threads.
 */
package com.tallano.appleconnect.ap;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One endpoint streaming continuously to one AirPlay receiver.
 *
 * <p>Callers retain a session and feed PCM frames from any thread until close()
 * is called. Producers never own the socket/encryption work: a single audio
 * thread drains a bounded queue, so a blocked network operation drops stale
 * packets instead of growing an unbounded lag.
 */
public final class AirPlaySession {

    /**
     * Debug logging hook shared by all sessions; the static default discards every line, so
     * callers assign their own to see them.
     */
    public interface Log { void d(String message); }
    public static Log log = message -> {};

    /**
     * User-Agent sent on every RTSP request built by headers(); transient pairing sends its own
     * value instead.
     */
    private static final String UA = "AirPlay/550.10";
    /**
     * One packet is 352 stereo frames of 16-bit samples: 352 × 2 channels × 2 bytes = 1408 bytes,
     * matching spf 352 in the AirPlay 2 stream SETUP and the 352 frames handed to AlacFrame.
     */
    private static final int PACKET_BYTES = 352 * 4;
    /**
     * Slots are indexed by seq % 1024, and because 65536 is a multiple of 1024 the mapping stays
     * consistent when the 16-bit sequence wraps; 1024 packets of 352 frames cover about 8.2 s at
     * 44.1 kHz.
     */
    private static final int BACKLOG = 1024;

    static {
        // Fail early if the platform lacks ChaCha20-Poly1305.
        try {
            // Throwing from a static initialiser makes class loading fail, so no session can be
            // constructed on a platform where sealing throws.
            Crypto.seal(new byte[32], new byte[12], null, new byte[1], 0, 1);
        } catch (RuntimeException e) {
            throw new IllegalStateException("ChaCha20-Poly1305 unavailable", e);
        }
    }

    public final Receiver receiver;
    /**
     * Supplies the RTP time for FLUSH headers and the start state and sync points read by
     * syncLoop.
     */
    private final Timeline timeline;
    private final String senderName;

    /**
     * Random 32-bit value held unsigned in a long; it is the SSRC of every audio packet, the
     * streamConnectionID of the AirPlay 2 stream, the SDP origin id and the last segment of the
     * RTSP URI.
     */
    private final long sessionId = Crypto.RANDOM.nextInt() & 0xffffffffL;
    /**
     * Random 64-bit value as 16 uppercase hex digits, sent as both the DACP-ID and Client-Instance
     * headers.
     */
    private final String dacpId = String.format(Locale.ROOT, "%016X",
            Crypto.RANDOM.nextLong());
    /**
     * Random unsigned 32-bit value in decimal, sent as the Active-Remote header.
     */
    private final String activeRemote = Long.toString(
            Crypto.RANDOM.nextInt() & 0xffffffffL);

    /**
     * Set in open() from receiver.isAirPlay2(); it selects pairing, the SETUP style, audio
     * encryption and the feedback interval.
     */
    private boolean v2;
    /**
     * Set when an AirPlay 1 receiver rejected L16 and accepted the ALAC announce; sendAudio then
     * wraps each packet with AlacFrame.
     */
    private boolean alacV1;
    /**
     * Main RTSP connection; events is a second connection opened only for AirPlay 2 when SETUP
     * returns an eventPort.
     */
    private Rtsp rtsp;
    private Rtsp events;
    /**
     * Event channel keys from eventKeysFrom: the outgoing key uses the Read label and the incoming
     * key the Write label, the reverse of the control channel order.
     */
    private byte[] eventOut;
    private byte[] eventIn;
    /**
     * Session header value; it stays "0" unless the AirPlay 1 SETUP reply carries a Session
     * header.
     */
    private String rtspSession = "0";
    private InetAddress addr;
    private DatagramSocket timingSock;
    private DatagramSocket controlSock;
    private DatagramSocket dataSock;
    /**
     * Receiver UDP ports from the SETUP reply; 0 means not provided, and syncLoop sends nothing
     * while controlPort is 0.
     */
    private int dataPort, controlPort;

    /**
     * RTSP CSeq counter starting at 0, consumed once each time headers() builds a header set.
     */
    private int cseq;
    /**
     * 16-bit RTP sequence number, starting at a random value in 0..65535 and advanced by sendAudio
     * with wrap; FLUSH RTP-Info also reports it.
     */
    private int seq = Crypto.RANDOM.nextInt(65536);
    /**
     * Counter fed to Crypto.nonce for AirPlay 2 audio, starting at 0 and incremented after each
     * sealed packet.
     */
    private long audioNonce;
    /**
     * 32-byte random audio key made in eventKeysFrom, sent to the receiver in the stream SETUP and
     * used to seal every AirPlay 2 audio packet.
     */
    private byte[] shk;
    /**
     * Guards open's final closeStarted check together with setting opened, and close's read of
     * opened, so either open aborts or close sees opened and tears down.
     */
    private final Object lifecycle = new Object();
    private final AtomicBoolean closeStarted = new AtomicBoolean();
    private volatile boolean opened;
    /**
     * True from socket creation in open() until fail, close or forceClose; every background loop
     * exits once it reads false.
     */
    private volatile boolean running;
    /**
     * Start time of the sendAudio call in progress on the audio thread, or 0 when idle;
     * enqueueAudio uses it as a stall watchdog.
     */
    private volatile long sendWorkNs;
    /**
     * First failure reason; once it is non-null, isRunning() is false even while running is still
     * set.
     */
    private volatile String error;

    /**
     * Pair-verify credentials; if they are still null when open() runs, AirPlay 2 falls back to
     * transient pairing.
     */
    public HapPairing.Credentials credentials;
    /** Retransmit requests seen by controlLoop (Diagnostics). */
    public volatile int retransmitRequests;
    /**
     * backlog holds whole RTP packets and backlogSeq the sequence number owning each slot, so a
     * lookup for a sequence overwritten 1024 packets later returns nothing; both arrays are
     * guarded by backlog's monitor.
     */
    private final byte[][] backlog = new byte[BACKLOG][];
    private final int[] backlogSeq = new int[BACKLOG];
    /**
     * Every thread started by startThread, kept so close() can interrupt them.
     */
    private final List<Thread> threads = new ArrayList<>();
    /**
     * At most 24 packets, about 192 ms at 352 frames per packet and 44.1 kHz; when it is full,
     * enqueueAudio evicts the oldest.
     */
    private final ArrayBlockingQueue<AudioPacket> audioQueue =
            new ArrayBlockingQueue<>(24);
    /**
     * Target volume in dB; the default of -30 gives a software gain of 0 when software volume is
     * active.
     */
    private volatile double volumeDb = -30.0;
    /**
     * Gain reached at the end of the previous software-volume packet; starting at 1.0 makes the
     * first such packet ramp from full level toward the target.
     */
    private double lastSoftwareGain = 1.0;
    /**
     * Reused output buffer for software-scaled samples, so scaling allocates nothing per packet.
     */
    private final byte[] scaledPcm = new byte[PACKET_BYTES];

    /* Diagnostics counters reported by diagnostics(). */
    private volatile long diagPackets;
    /**
     * Times from System.nanoTime(), where 0 means the event never happened; diagnostics() shows
     * them as ages in ms, or -1.
     */
    private volatile long diagLastSendNs;
    private volatile long diagLastSyncNs;
    private volatile long diagLastRtp;
    private volatile int diagFeedbackCode;
    private volatile long diagFeedbackNs;
    private volatile int diagTimeouts;
    /**
     * Counts both packets evicted from a full queue and packets discarded by audioLoop as older
     * than 250 ms.
     */
    private volatile long queueDrops;
    /**
     * Peak durations in microseconds of building a packet and of the socket send, kept as running
     * maxima.
     */
    private volatile long maxEncryptUs;
    private volatile long maxSocketUs;

    /**
     * Only stores collaborators; no network work happens until open().
     */
    public AirPlaySession(Receiver receiver, Timeline timeline, String senderName) {
        this.receiver = receiver;
        this.timeline = timeline;
        this.senderName = senderName;
    }

    private boolean softwareVolume() {
        // Looked up on every call, so a change to the receiver entry applies from the next packet;
        // "1" means the sender scales samples itself and reports 0 dB to the receiver.
        return "1".equals(receiver.first("software-volume"));
    }

    public double volumeDb() { return volumeDb; }

    public void flush() {
        // Queued audio is discarded even when the session is not running; only then is FLUSH sent
        // with the current seq and RTP time masked to unsigned 32 bits.
        audioQueue.clear();
        if (!isRunning()) return;
        try {
            LinkedHashMap<String, String> h = new LinkedHashMap<>();
            h.put("Session", rtspSession);
            h.put("RTP-Info", "seq=" + seq + ";rtptime=" + (timeline.rtpTime() & 0xffffffffL));
            exchange("FLUSH", null, h, null);
        } catch (IOException | RuntimeException e) {
            // A failed FLUSH is only logged and does not stop the session.
            android.util.Log.w("AirPlaySession", "flush failed: " + e);
        }
    }

    public void enqueueAudio(byte[] pcmStereo16, boolean marker, long rtp) {
        // The PCM array is stored by reference, not copied, and is read later on the audio thread,
        // so callers must not reuse it after enqueueing.
        if (!isRunning()) return;
        long now = System.nanoTime();
        long working = sendWorkNs;
        // If the audio thread entered sendAudio more than 1.5 s ago, the session fails and the
        // data socket is closed to break a send blocked inside it.
        if (working != 0 && now - working > 1_500_000_000L) {
            fail("audio sender stalled");
            DatagramSocket s = dataSock;
            if (s != null) s.close();
            return;
        }
        AudioPacket packet = new AudioPacket(pcmStereo16, rtp, marker);
        // When the queue is full, the oldest packet is evicted and counted so the newest audio
        // gets in.
        if (!audioQueue.offer(packet)) {
            audioQueue.poll();
            queueDrops++;
            audioQueue.offer(packet);
        }
    }

    private void audioLoop() {
        // On Android a priority of -1 is slightly above the default of 0.
        android.os.Process.setThreadPriority(-1);
        boolean first = true;
        while (isRunning()) {
            try {
                // The 200 ms timeout lets the loop see isRunning() turn false even when no audio
                // arrives.
                AudioPacket packet = audioQueue.poll(200, TimeUnit.MILLISECONDS);
                if (packet == null) continue;
                // Drops packets queued more than 250 ms ago, for example after a slow send, so the
                // stream catches up instead of staying late.
                if (System.nanoTime() - packet.queuedNs > 250_000_000L) {
                    queueDrops++;
                    continue;
                }
                // Brackets the send so enqueueAudio's watchdog can see how long it has been
                // running.
                sendWorkNs = System.nanoTime();
                // The first packet this thread sends always carries the RTP marker, as does any
                // packet enqueued with marker set.
                sendAudio(packet.pcm, 0, first || packet.first, packet.rtp);
                sendWorkNs = 0;
                first = false;
            } catch (InterruptedException ignored) {
                break;
            } catch (RuntimeException e) {
                fail("audio encode: " + e.getMessage());
                break;
            }
        }
        sendWorkNs = 0;
    }

    public String error() { return error; }
    public boolean isRunning() { return running && error == null; }

    String host() { return receiver.host; }
    int port() { return receiver.port; }
    boolean airPlay2() { return v2; }
    String sessionToken() { return rtspSession; }
    long streamId() { return sessionId; }
    String dacpId() { return dacpId; }
    String activeRemote() { return activeRemote; }

    /** Connects, pairs, negotiates the stream and starts the streaming threads. */
    public void open() throws IOException {
        // Must run once before audio is sent; a session whose close() has already started is
        // rejected.
        if (closeStarted.get()) throw new IOException("closed during setup");
        v2 = receiver.isAirPlay2();
        rtsp = new Rtsp(receiver.host, receiver.port, 5000);
        addr = InetAddress.getByName(receiver.host);
        // Each socket binds an ephemeral local port; the timing and control ports are advertised
        // later in SETUP.
        timingSock = new DatagramSocket();
        controlSock = new DatagramSocket();
        dataSock = new DatagramSocket();
        dataSock.setSendBufferSize(32768);
        // running must be set before the timing thread starts, because timingLoop exits as soon as
        // it reads false.
        running = true;
        // Timing is served before pairing and SETUP, so the timing port is already answered by the
        // time the receiver learns it.
        startThread("timing", this::timingLoop);

        log.d(receiver + " connect v2=" + v2);
        if (v2) {
            if (credentials != null) {
                // Pair-verify yields a shared secret; HKDF with the control labels keys the RTSP
                // channel (write key first, read key second), and the same secret feeds the event
                // keys.
                byte[] shared = HapPairing.verify(rtsp, credentials);
                rtsp.enableEncryption(
                        Crypto.hkdf("Control-Salt", "Control-Write-Encryption-Key", shared),
                        Crypto.hkdf("Control-Salt", "Control-Read-Encryption-Key", shared));
                eventKeysFrom(shared);
                log.d(receiver.name + " verified (paired)");
            } else {
                pairTransient();
            }
            setupV2();
        } else {
            setupV1();
        }

        // Control and feedback start only after SETUP, once the ports and session are known.
        startThread("control", this::controlLoop);
        startThread("feedback", this::feedbackLoop);

        // RECORD must return 200; the FLUSH after it sets the starting seq and RTP time, and its
        // reply is not checked.
        check(exchange("RECORD", null, null, null), "RECORD");
        LinkedHashMap<String, String> h = new LinkedHashMap<>();
        h.put("Range", "npt=0-");
        h.put("Session", rtspSession);
        h.put("RTP-Info", "seq=" + seq + ";rtptime=" + (timeline.rtpTime() & 0xffffffffL));
        exchange("FLUSH", null, h, null);

        synchronized (lifecycle) {
            // If close() began during setup, open throws here instead of starting audio; otherwise
            // close() will find opened true and send TEARDOWN.
            if (closeStarted.get()) throw new IOException("closed during setup");
            startThread("audio", this::audioLoop);
            startThread("sync", this::syncLoop);
            opened = true;
            AudioSessionRegistry.opened(this);
        }
        log.d(receiver.name + (v2 ? " PCM encrypted" : alacV1 ? " ALAC verbatim" : " L16")
                + " streaming, data=" + dataPort + " control=" + controlPort);
    }

    /* ---- HAP transient pairing: PIN 3939 ---- */
    private void pairTransient() throws IOException {
        // Transient pairing derives the event keys, and a new shk, from the SRP session key.
        eventKeysFrom(pairTransient(rtsp, receiver.name, log));
        log.d(receiver.name + " paired (transient)");
    }

    /** HAP transient SRP setup on an already-open RTSP connection. */
    static byte[] pairTransient(Rtsp conn, String tag, Log log) throws IOException {
        // Works on any open Rtsp connection; tag only labels log lines, and the returned SRP
        // session key has already switched conn to encrypted mode.
        Map<String, String> ph = new LinkedHashMap<>();
        ph.put("User-Agent", "AirPlay/320.20");
        ph.put("Connection", "keep-alive");
        ph.put("X-Apple-HKP", "4");

        IOException last = null;
        // Up to three attempts, each restarting at pair-pin-start; only an M4 failure retries,
        // while a bad M2 throws at once.
        for (int attempt = 0; attempt < 3; attempt++) {
            conn.request("POST", "/pair-pin-start", "HTTP/1.1", ph,
                    "application/octet-stream", null);
            // M1: method, state, flags
            Rtsp.Response r = conn.request("POST", "/pair-setup", "HTTP/1.1", ph,
                    "application/octet-stream", Crypto.tlv(
                            0, new byte[]{0},
                            6, new byte[]{1},
                            19, new byte[]{0x10}));
            Map<Integer, byte[]> m2 = Crypto.readTlv(r.body);
            // 2 = salt, 3 = public key
            if (r.code != 200 || m2.get(3) == null
                    || m2.get(2) == null) {
                throw new IOException("pair-setup M2 failed: " + r.code
                        + " err=" + tlvErr(m2));
            }
            // SRP uses the fixed "Pair-Setup" user and PIN together with the receiver's salt (TLV
            // 2) and public key (TLV 3) from M2.
            Crypto.Srp srp = new Crypto.Srp("Pair-Setup", "3939",
                    m2.get(2), m2.get(3));

            // M3: state, public key, proof
            r = conn.request("POST", "/pair-setup", "HTTP/1.1", ph,
                    "application/octet-stream", Crypto.tlv(
                            6, new byte[]{3},
                            3, srp.publicKey,
                            4, srp.proof));
            Map<Integer, byte[]> m4 = Crypto.readTlv(r.body);
            // 7 = error
            if (r.code != 200 || m4.get(7) != null) {
                last = new IOException("pair-setup M4 failed: " + r.code
                        + " err=" + tlvErr(m4));
                log.d(last.getMessage() + ", retrying");
                continue;
            }
            // A mismatched server proof is only logged, and the session key is still used.
            if (!srp.verifyServer(m4.get(4))) {
                log.d(tag + " note: server proof differs");
            }
            conn.enableEncryption(
                    Crypto.hkdf("Control-Salt", "Control-Write-Encryption-Key", srp.sessionKey),
                    Crypto.hkdf("Control-Salt", "Control-Read-Encryption-Key", srp.sessionKey));
            return srp.sessionKey;
        }
        // Reached only after three M4 failures, so last holds the third failure.
        throw last;
    }

    private void eventKeysFrom(byte[] shared) {
        // Besides the event keys, this draws a fresh random shk, so it must run before setupV2
        // sends shk in the stream SETUP.
        eventOut = Crypto.hkdf("Events-Salt", "Events-Read-Encryption-Key", shared);
        eventIn = Crypto.hkdf("Events-Salt", "Events-Write-Encryption-Key", shared);
        shk = new byte[32];
        Crypto.RANDOM.nextBytes(shk);
    }

    private static String tlvErr(Map<Integer, byte[]> tlv) {
        // Renders the first byte of TLV type 7 as an unsigned number, or "-" when it is absent or
        // empty.
        byte[] e = tlv.get(7);
        return (e == null || e.length == 0) ? "-" : Integer.toString(e[0] & 0xff);
    }

    /* ---- AirPlay 2 ---- */
    private void setupV2() throws IOException {
        // The first SETUP announces the sender and timing port, and its reply's eventPort opens
        // the event channel; the second SETUP describes one stream, and the reply's first stream
        // gives dataPort and controlPort.
        LinkedHashMap<String, Object> setup1 = new LinkedHashMap<>();
        setup1.put("deviceID", "AA:BB:CC:DD:EE:FF");
        setup1.put("sessionUUID", UUID.randomUUID().toString().toUpperCase(Locale.ROOT));
        setup1.put("timingPort", (long) timingSock.getLocalPort());
        setup1.put("timingProtocol", "NTP");
        setup1.put("isMultiSelectAirPlay", true);
        setup1.put("groupContainsGroupLeader", false);
        setup1.put("macAddress", "AA:BB:CC:DD:EE:FF");
        setup1.put("model", "iPhone14,3");
        setup1.put("name", senderName);
        setup1.put("osBuildVersion", "20F66");
        setup1.put("osName", "iPhone OS");
        setup1.put("osVersion", "16.5");
        setup1.put("senderSupportsRelay", false);
        setup1.put("sourceVersion", "690.7.1");
        setup1.put("statsCollectionEnabled", false);
        Rtsp.Response r = exchange("SETUP", null, null, setup1);
        check(r, "SETUP");
        // num() turns a missing or non-numeric eventPort into 0, which skips the event channel.
        int eventPort = num(BPlist.readDict(r.body).get("eventPort"));
        if (eventPort > 0) {
            // Retry the events connection briefly in case the receiver is not yet listening.
            for (int attempt = 0; attempt < 5 && events == null; attempt++) {
                try {
                    events = new Rtsp(receiver.host, eventPort, 5000);
                } catch (IOException e) {
                    sleep(500);
                }
            }
            if (events != null) {
                events.enableEncryption(eventOut, eventIn);
                // No read timeout: the event channel may stay quiet indefinitely.
                events.setTimeout(0);
                startThread("events", this::eventLoop);
            }
        }

        LinkedHashMap<String, Object> stream = new LinkedHashMap<>();
        stream.put("audioFormat", 0x800L);
        stream.put("audioMode", "default");
        stream.put("controlPort", (long) controlSock.getLocalPort());
        stream.put("ct", 1L);
        stream.put("isMedia", true);
        // Latency bounds in frames: at 44.1 kHz, 11025 is 0.25 s and 88200 is 2 s.
        stream.put("latencyMax", 88200L);
        stream.put("latencyMin", 11025L);
        // The random audio key reaches the receiver inside the RTSP channel, which both pairing
        // paths have already switched to encryption.
        stream.put("shk", shk);
        stream.put("spf", 352L);
        stream.put("sr", 44100L);
        stream.put("type", 0x60L);
        stream.put("supportsDynamicStreamID", false);
        stream.put("streamConnectionID", sessionId);

        List<Object> streams = new ArrayList<>();
        streams.add(stream);
        LinkedHashMap<String, Object> setup2 = new LinkedHashMap<>();
        setup2.put("streams", streams);
        r = exchange("SETUP", null, null, setup2);
        check(r, "SETUP stream");
        Object s = BPlist.readDict(r.body).get("streams");
        // The reply must hold a non-empty streams list; only its first entry is read, and missing
        // ports become 0.
        if (!(s instanceof List) || ((List<?>) s).isEmpty()) {
            throw new IOException("no stream in SETUP reply");
        }
        Map<?, ?> sd = (Map<?, ?>) ((List<?>) s).get(0);
        dataPort = num(sd.get("dataPort"));
        controlPort = num(sd.get("controlPort"));
    }

    /* ---- AirPlay 1 ---- */
    private void setupV1() throws IOException {
        // The SDP offers 16-bit stereo L16 at 44.1 kHz as payload type 96, which matches the
        // payload type in sendAudio's RTP header.
        String localIp = rtsp.localIp();
        String sdp = "v=0\r\no=iTunes " + sessionId + " 0 IN IP4 " + localIp
                + "\r\ns=iTunes\r\nc=IN IP4 " + rtsp.remoteIp()
                + "\r\nt=0 0\r\nm=audio 0 RTP/AVP 96\r\na=rtpmap:96 L16/44100/2\r\n";
        Rtsp.Response r = rtsp.request("ANNOUNCE", uri(), "RTSP/1.0", headers(null),
                "application/sdp", sdp.getBytes(StandardCharsets.UTF_8));
        // A 400 or 415 answer to L16 triggers a single ALAC announce; any other non-200 fails at
        // the ANNOUNCE check below.
        if (r.code == 400 || r.code == 415) {
            // Receiver rejected L16: offer Apple Lossless instead. The sender still
            // produces PCM; each packet is wrapped by AlacFrame before transmission.
            String alac = sdp.replace("a=rtpmap:96 L16/44100/2\r\n",
                            "a=rtpmap:96 AppleLossless\r\n")
                    + "a=fmtp:96 352 0 16 40 10 14 2 255 0 0 44100\r\n";
            log.d(receiver.name + " rejected L16 (" + r.code
                    + "); offering ALAC verbatim stereo");
            r = rtsp.request("ANNOUNCE", uri(), "RTSP/1.0", headers(null),
                    "application/sdp", alac.getBytes(StandardCharsets.UTF_8));
            check(r, "ANNOUNCE ALAC");
            alacV1 = true;
        }
        check(r, "ANNOUNCE");
        LinkedHashMap<String, String> tr = new LinkedHashMap<>();
        // Advertises our control and timing ports; in the reply only server_port and control_port
        // are used, e.g. "RTP/AVP/UDP;unicast;server_port=6000;control_port=6001" gives dataPort
        // 6000 and controlPort 6001.
        tr.put("Transport", "RTP/AVP/UDP;unicast;interleaved=0-1;mode=record;control_port="
                + controlSock.getLocalPort() + ";timing_port=" + timingSock.getLocalPort());
        r = exchange("SETUP", null, tr, null);
        check(r, "SETUP");
        String t = r.header("Transport");
        if (t == null) throw new IOException("no Transport in SETUP reply");
        for (String p : t.split(";")) {
            String[] kv = p.split("=", 2);
            if (kv.length == 2) {
                // A non-numeric port value throws NumberFormatException out of open().
                if (kv[0].equals("server_port")) dataPort = Integer.parseInt(kv[1].trim());
                if (kv[0].equals("control_port")) controlPort = Integer.parseInt(kv[1].trim());
            }
        }
        // Keep only the session token, dropping parameters such as a timeout.
        String serverSession = r.header("Session");
        if (serverSession != null) {
            rtspSession = serverSession.split(";")[0].trim();
        }
        if (dataPort == 0) throw new IOException("no server_port");
    }

    private String uri() {
        // Path built from the local IP of the RTSP connection and sessionId; exchange uses it when
        // no path is given.
        return "rtsp://" + rtsp.localIp() + "/" + sessionId;
    }

    private Map<String, String> headers(Map<String, String> extra) {
        // Each call consumes one CSeq; extra entries are added last and can override the standard
        // headers.
        LinkedHashMap<String, String> h = new LinkedHashMap<>();
        h.put("CSeq", Integer.toString(cseq++));
        h.put("DACP-ID", dacpId);
        h.put("Active-Remote", activeRemote);
        h.put("Client-Instance", dacpId);
        h.put("User-Agent", UA);
        if (extra != null) h.putAll(extra);
        return h;
    }

    /**
     * Synchronized on this so requests from open, flush, feedback, setVolume and close never
     * interleave on the shared connection and CSeq values go out in order; a plist body is encoded
     * as a binary plist with the matching content type.
     */
    private synchronized Rtsp.Response exchange(String method, String path,
                                                Map<String, String> extra,
                                                Map<String, Object> bodyPlist) throws IOException {
        byte[] body = bodyPlist == null ? null : BPlist.write(bodyPlist);
        String ctype = bodyPlist != null ? "application/x-apple-binary-plist" : null;
        return rtsp.request(method, path != null ? path : uri(), "RTSP/1.0",
                headers(extra), ctype, body);
    }

    private static void check(Rtsp.Response r, String what) throws IOException {
        // Any status other than 200 becomes an IOException carrying the response start line.
        if (r.code != 200) throw new IOException(what + " failed: " + r.startLine);
    }

    private static int num(Object o) {
        // Non-numbers, including null, map to 0, which callers treat as "absent".
        return o instanceof Number ? ((Number) o).intValue() : 0;
    }

    /* ---- Runtime controls and media ---- */
    public void setVolume(double db) {
        // The dB value is stored for software gain; under software volume the receiver is told 0.0
        // so it does not attenuate again, otherwise it gets the dB value, e.g. -15 becomes
        // "volume: -15.000000", and a failed request fails the session.
        volumeDb = db;
        String value = String.format(Locale.ROOT, "volume: %.6f\r\n",
                softwareVolume() ? 0.0 : db);
        try {
            synchronized (this) {
                rtsp.request("SET_PARAMETER", uri(), "RTSP/1.0", headers(null),
                        "text/parameters", value.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            fail("volume: " + e.getMessage());
        }
    }

    /**
     * Packs one 352-frame PCM packet into RTP (encrypted for AirPlay 2, L16 or
     * ALAC otherwise), keeps it for retransmission and sends it.
     */
    public void sendAudio(byte[] pcm, int offset, boolean marker, long rtpTime) {
        // Needs 1408 bytes from offset of big-endian, interleaved 16-bit stereo; normally called
        // only by audioLoop, and it returns silently once running is false.
        if (!running) return;
        byte[] source = pcm;
        int sourceOffset = offset;
        if (softwareVolume()) {
            // Linear map from dB to gain: -30 dB or lower gives 0, 0 dB or higher gives 1, -15 dB
            // gives 0.5, and -100 or lower is forced to 0.
            double gain = volumeDb <= -100 ? 0.0 : Math.max(0, Math.min(1, (volumeDb + 30) / 30.0));
            for (int i = 0; i < PACKET_BYTES; i += 2) {
                int sample = (short) ((pcm[offset + i] & 0xff) << 8
                        | pcm[offset + i + 1] & 0xff);
                // Ramps from the previous gain to the new one across the packet; i/4 is the frame
                // index, so both channels share a gain and frame 351 hits the target exactly. From
                // 1.0 to 0.5, frame 0 uses 1 − 0.5/352 ≈ 0.9986.
                double current = lastSoftwareGain + (gain - lastSoftwareGain) * (i / 4 + 1) / 352.0;
                int scaled = (int) Math.round(sample * current);
                scaledPcm[i] = (byte) (scaled >> 8);
                scaledPcm[i + 1] = (byte) scaled;
            }
            lastSoftwareGain = gain;
            source = scaledPcm;
            sourceOffset = 0;
        }
        // RTP header: byte 0x80 for version 2, payload type 0x60 (96) with the marker bit making
        // 0xe0, then big-endian seq, timestamp and SSRC.
        byte[] header = new byte[12];
        header[0] = (byte) 0x80;
        header[1] = (byte) (marker ? 0xe0 : 0x60);
        int headerSeq = seq;
        header[2] = (byte) (headerSeq >> 8);
        header[3] = (byte) headerSeq;
        putInt(header, 4, rtpTime);
        putInt(header, 8, sessionId);
        long encryptStarted = System.nanoTime();
        byte[] audio;
        if (v2) {
            // AirPlay 2 packet layout: the 12-byte header, the sealed audio, then the last 8 bytes
            // of the 12-byte nonce.
            byte[] nonce = Crypto.nonce(audioNonce++);
            // Additional authenticated data: RTP timestamp and SSRC.
            byte[] aad = new byte[8];
            System.arraycopy(header, 4, aad, 0, 8);
            byte[] sealed = Crypto.seal(shk, nonce, aad, source, sourceOffset, PACKET_BYTES);
            audio = new byte[12 + sealed.length + 8];
            System.arraycopy(header, 0, audio, 0, 12);
            System.arraycopy(sealed, 0, audio, 12, sealed.length);
            System.arraycopy(nonce, 4, audio, 12 + sealed.length, 8);
        } else {
            // AirPlay 1 packets are unencrypted, carrying either a raw copy of the L16 bytes or an
            // AlacFrame wrapping.
            byte[] payload = alacV1 ? AlacFrame.stereo16(source, sourceOffset, 352)
                    : Arrays.copyOfRange(source, sourceOffset, sourceOffset + PACKET_BYTES);
            audio = new byte[12 + payload.length];
            System.arraycopy(header, 0, audio, 0, 12);
            System.arraycopy(payload, 0, audio, 12, payload.length);
        }
        maxEncryptUs = Math.max(maxEncryptUs, (System.nanoTime() - encryptStarted) / 1000);
        int sentSeq;
        // The slot and its owning sequence are written together under the lock, so controlLoop
        // never pairs a packet with the wrong seq.
        synchronized (backlog) {
            sentSeq = seq;
            backlog[sentSeq % BACKLOG] = audio;
            backlogSeq[sentSeq % BACKLOG] = sentSeq;
        }
        // Wraps from 65535 to 0.
        seq = (sentSeq + 1) & 0xffff;
        try {
            long sendStarted = System.nanoTime();
            // A send failure fails the session, though the packet stays in the backlog.
            dataSock.send(new DatagramPacket(audio, audio.length, addr, dataPort));
            maxSocketUs = Math.max(maxSocketUs, (System.nanoTime() - sendStarted) / 1000);
            diagPackets++;
            diagLastSendNs = System.nanoTime();
            diagLastRtp = rtpTime;
        } catch (IOException e) {
            fail("send: " + e.getMessage());
        }
    }

    private static void putInt(byte[] b, int at, long v) {
        // Writes the low 32 bits big-endian and drops higher bits, e.g. 0x1_0000_0005 writes 00 00
        // 00 05.
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }

    private static long getInt(byte[] b, int at) {
        // Reads 4 big-endian bytes as an unsigned value in a long.
        return ((b[at] & 0xffL) << 24) | ((b[at + 1] & 0xffL) << 16)
                | ((b[at + 2] & 0xffL) << 8) | (b[at + 3] & 0xffL);
    }

    /* ---- Background channels ---- */
    private void timingLoop() {
        // Replies to each request of at least 32 bytes with a 32-byte packet: byte 0 copied, fixed
        // bytes 1 and 3, the request's bytes 24–31 echoed, and the current NTP time in both later
        // slots. IOExceptions, including those from closed sockets, retry after 50 ms while
        // running.
        byte[] buf = new byte[128];
        while (running) {
            try {
                DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                timingSock.receive(pkt);
                if (pkt.getLength() < 32) continue;
                long[] ntp = Timeline.ntpNow();
                byte[] resp = new byte[32];
                resp[0] = buf[0];
                resp[1] = (byte) 0xd3;
                resp[3] = 7;
                System.arraycopy(buf, 24, resp, 8, 8);    // originate
                putInt(resp, 16, ntp[0]);
                putInt(resp, 20, ntp[1]);                 // receive
                putInt(resp, 24, ntp[0]);
                putInt(resp, 28, ntp[1]);                 // send
                timingSock.send(new DatagramPacket(resp, resp.length,
                        pkt.getAddress(), pkt.getPort()));
            } catch (IOException e) {
                if (running) sleep(50);
            }
        }
    }

    private void controlLoop() {
        byte[] buf = new byte[256];
        while (running) {
            try {
                DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                controlSock.receive(pkt);
                // Handles only packets of at least 8 bytes whose byte 1, with the marker bit
                // masked off, is 0x55; bytes 4–5 give the first sequence wanted and bytes 6–7 the
                // count, capped at 64.
                if (pkt.getLength() < 8 || (buf[1] & 0x7f) != 0x55) continue;
                retransmitRequests++;
                int want = ((buf[4] & 0xff) << 8) | (buf[5] & 0xff);
                int count = ((buf[6] & 0xff) << 8) | (buf[7] & 0xff);
                for (int i = 0; i < Math.min(count, 64); i++) {
                    // Wraps like seq: want 65534 with count 3 asks for 65534, 65535 and 0, and
                    // sequences no longer in the backlog are skipped.
                    int s = (want + i) & 0xffff;
                    byte[] saved;
                    synchronized (backlog) {
                        saved = backlogSeq[s % BACKLOG] == s ? backlog[s % BACKLOG] : null;
                    }
                    if (saved == null) continue;
                    // The resend is a 4-byte prefix (0x80, 0xd6, original seq) followed by the
                    // whole original packet, returned to the requester's address and port.
                    byte[] resend = new byte[saved.length + 4];
                    resend[0] = (byte) 0x80;
                    resend[1] = (byte) 0xd6;
                    resend[2] = saved[2];
                    resend[3] = saved[3];
                    System.arraycopy(saved, 0, resend, 4, saved.length);
                    controlSock.send(new DatagramPacket(resend, resend.length,
                            pkt.getAddress(), pkt.getPort()));
                }
            } catch (IOException e) {
                if (running) sleep(50);
            }
        }
    }

    private void syncLoop() {
        // Waits in 20 ms steps until the timeline starts, then sends one sync packet per second to
        // the receiver's control port; only the first uses 0x90 in byte 0, and send errors are
        // logged without stopping the loop.
        boolean first = true;
        while (running) {
            if (!timeline.started()) {
                sleep(20);
                continue;
            }
            // syncPoint yields the RTP time followed by the two NTP words written at offsets 8 and
            // 12.
            long[] sync = timeline.syncPoint();
            long rtp = sync[0];
            long[] ntp = new long[]{sync[1], sync[2]};
            byte[] pkt = new byte[20];
            pkt[0] = (byte) (first ? 0x90 : 0x80);
            pkt[1] = (byte) 0xd4;
            pkt[3] = 7;
            // 66150 frames = 1.5 s of latency at 44.1 kHz
            putInt(pkt, 4, rtp - 66150L);
            putInt(pkt, 8, ntp[0]);
            putInt(pkt, 12, ntp[1]);
            putInt(pkt, 16, rtp);
            try {
                if (controlPort > 0) {
                    controlSock.send(new DatagramPacket(pkt, pkt.length, addr, controlPort));
                    diagLastSyncNs = System.nanoTime();
                }
            } catch (IOException e) {
                if (running) log.d("sync: " + e.getMessage());
            }
            sleep(1000);
            first = false;
        }
    }

    private void feedbackLoop() {
        // Feedback every 2 s for AirPlay 2, 25 s otherwise. Three failures in a
        // row tear the session down instead of leaving a half-dead stream behind.
        int interval = v2 ? 2000 : 25000;
        // A 200 resets this count; non-200 replies and timeouts both add to it, while any other
        // IOException fails at once, and every failure path ends the thread.
        int fails = 0;
        while (running) {
            // Sleeps before the first request, and running is re-checked after waking because
            // close may have happened meanwhile.
            sleep(interval);
            if (!running) return;
            try {
                Rtsp.Response r = exchange("POST", "/feedback", null, null);
                diagFeedbackCode = r.code;
                diagFeedbackNs = System.nanoTime();
                if (r.code == 200) {
                    fails = 0;
                    continue;
                }
                if (++fails < 3) continue;
                fail("feedback returned " + r.code + " three times");
            } catch (SocketTimeoutException e) {
                diagTimeouts++;
                fails++;
                log.d(receiver.name + " feedback timeout " + fails + "/3");
                if (fails < 3) continue;
                fail("feedback timeout three times");
            } catch (IOException e) {
                fail("connection lost: " + e.getMessage());
            }
            return;
        }
    }

    private void eventLoop() {
        // Blocks on event messages, since setupV2 set the timeout to 0, logs each one with its
        // body decoded as a plist when possible and answers OK; the first IOException ends the
        // loop.
        while (running && events != null) {
            try {
                Rtsp.Response r = events.readMessage();
                String desc = "";
                try {
                    // An unparsable body is logged without detail rather than ending the loop.
                    if (r.body.length > 0) desc = " " + BPlist.read(r.body);
                } catch (RuntimeException ignored) {
                }
                log.d(receiver.name + " event: " + r.startLine + desc);
                events.respondOk(r);
            } catch (IOException e) {
                if (running) log.d(receiver.name + " event channel closed: " + e.getMessage());
                return;
            }
        }
    }

    public String diagnostics() {
        long now = System.nanoTime();
        // Ages are in ms, -1 for never, and the RTP time is shown as unsigned 32 bits.
        return receiver.name + "{running=" + isRunning()
                + " packets=" + diagPackets
                + " lastSendMs=" + (diagLastSendNs == 0 ? -1 : (now - diagLastSendNs) / 1_000_000)
                + " rtp=" + (diagLastRtp & 0xffffffffL)
                + " syncAgeMs=" + (diagLastSyncNs == 0 ? -1 : (now - diagLastSyncNs) / 1_000_000)
                + " feedbackAgeMs=" + (diagFeedbackNs == 0 ? -1 : (now - diagFeedbackNs) / 1_000_000)
                + " feedbackCode=" + diagFeedbackCode + " timeouts=" + diagTimeouts
                + " queued=" + audioQueue.size() + " queueDrops=" + queueDrops
                + " maxEncryptUs=" + maxEncryptUs + " maxSocketUs=" + maxSocketUs
                + " retransmits=" + retransmitRequests
                + " error=" + error + "}";
    }

    private void fail(String reason) {
        // Only the first reason is kept, and a session already stopped with an error returns at
        // once.
        if (!running && error != null) return;
        if (error == null) {
            error = reason;
        }
        running = false;
        audioQueue.clear();
        log.d(receiver.name + " error: " + reason);
        // Closing runs on a new thread so the caller, often a session thread or a producer, does
        // not block on the TEARDOWN exchange.
        closeAsync();
    }

    private void closeAsync() {
        Thread t = new Thread(this::close, "AirPlay-close");
        t.setDaemon(true);
        t.start();
    }

    private void startThread(String name, Runnable r) {
        // Daemon threads never keep the process alive; each is registered before starting so
        // close() can interrupt all of them.
        Thread t = new Thread(r, "AirPlay-" + name);
        t.setDaemon(true);
        synchronized (threads) {
            threads.add(t);
        }
        t.start();
    }

    private static void sleep(long ms) {
        try {
            // Swallows interruption and clears the flag, leaving callers to decide by re-checking
            // running.
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    public void close() {
        // compareAndSet lets only the first call proceed; later or concurrent calls return at
        // once.
        if (!closeStarted.compareAndSet(false, true)) return;
        boolean shouldTeardown;
        synchronized (lifecycle) {
            // TEARDOWN happens only if open() completed; a close during setup just releases
            // resources.
            shouldTeardown = opened;
            opened = false;
        }
        running = false;
        audioQueue.clear();
        // Closing the UDP sockets first makes blocked reads/sends in the loops return.
        closeSockets();
        if (shouldTeardown && rtsp != null) {
            try {
                // The short timeout bounds how long close waits on each of the two requests.
                rtsp.setTimeout(1200);
                // Silence the receiver before TEARDOWN.
                Map<String, String> parameterHeaders = new LinkedHashMap<>();
                if (rtspSession != null && !rtspSession.isEmpty()) {
                    parameterHeaders.put("Session", rtspSession);
                }
                try {
                    synchronized (this) {
                        // Failure of the silencing request is ignored, and TEARDOWN is attempted
                        // regardless.
                        rtsp.request("SET_PARAMETER", uri(), "RTSP/1.0",
                                headers(parameterHeaders), "text/parameters",
                                "volume: -144.000000\r\n"
                                        .getBytes(StandardCharsets.UTF_8));
                    }
                } catch (IOException ignored) {
                }
                Rtsp.Response response;
                synchronized (this) {
                    response = rtsp.request("TEARDOWN", uri(), "RTSP/1.0",
                            headers(parameterHeaders), null, null);
                }
                // shouldTeardown now means the receiver acknowledged the teardown, with 200 or 454
                // both counting; this is what the registry receives.
                shouldTeardown = response.code == 200 || response.code == 454;
                log.d(receiver.name + " TEARDOWN session=" + rtspSession
                        + " -> " + response.code + " " + response.startLine);
            } catch (IOException e) {
                shouldTeardown = false;
                log.d(receiver.name + " TEARDOWN failed: " + e.getMessage());
            }
        } else {
            shouldTeardown = false;
        }
        AudioSessionRegistry.closed(this, shouldTeardown);
        if (events != null) events.close();
        if (rtsp != null) rtsp.close();
        // The second pass also closes any socket assigned after the first one.
        closeSockets();
        synchronized (threads) {
            // Interruption wakes loops blocked in sleep or queue poll so they re-check running.
            for (Thread t : threads) t.interrupt();
        }
        log.d(receiver.name + " closed");
    }

    /** Immediate local cleanup without an RTSP teardown. */
    void forceClose(String reason) {
        // Skips SET_PARAMETER and TEARDOWN, does not interrupt threads and always reports false to
        // the registry; setting closeStarted unconditionally makes a later close() return at once.
        closeStarted.set(true);
        synchronized (lifecycle) { opened = false; }
        running = false;
        audioQueue.clear();
        closeSockets();
        if (events != null) events.close();
        if (rtsp != null) rtsp.close();
        AudioSessionRegistry.closed(this, false);
        log.d(receiver.name + " force closed from " + reason);
    }

    /**
     * True once closing has begun or running has dropped, which includes failures.
     */
    boolean closed() { return closeStarted.get() || !running; }

    private void closeSockets() {
        // Fields are read into locals, and close errors are ignored so every socket gets its
        // attempt.
        DatagramSocket data = dataSock;
        DatagramSocket control = controlSock;
        DatagramSocket timing = timingSock;
        for (DatagramSocket s : new DatagramSocket[]{data, control, timing}) {
            if (s != null) {
                try {
                    s.close();
                } catch (RuntimeException ignored) {}
            }
        }
    }

    /**
     * One queued packet: first asks sendAudio for the marker, and queuedNs is the enqueue time
     * audioLoop compares against its 250 ms limit.
     */
    private static final class AudioPacket {
        final byte[] pcm;
        final long rtp;
        final boolean first;
        final long queuedNs;

        AudioPacket(byte[] pcm, long rtp, boolean first) {
            this.pcm = pcm;
            this.rtp = rtp;
            this.first = first;
            this.queuedNs = System.nanoTime();
        }
    }
}
