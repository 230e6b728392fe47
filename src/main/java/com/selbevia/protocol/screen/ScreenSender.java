/*
 * Carries encoded screen video from a local encoder to a peer over a session. Callers push frames
 * with sendFrame into a bounded queue, and a daemon thread started by start() drains it, sending
 * each frame on its own channel. Control listeners registered in the constructor handle receiver
 * reports, keyframe requests, codec failures and stop requests. A report can make the
 * adaptive-bitrate controller pick a new level, which changes the output size, frame rate and
 * bitrate. Every size, level or codec change follows the same order: resend the start message,
 * clear the queued frames, then ask the encoder for a keyframe. Size, fps and codec fields are
 * volatile; the sequence, counters and keyframe throttle use the object lock.
 */
package com.selbevia.protocol.screen;

import com.selbevia.protocol.channel.ChannelContext;
import com.selbevia.protocol.session.Session;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Queues encoded screen frames and sends each one over a session channel,
 * adapting quality to receiver reports.
 */
public final class ScreenSender {
    /**
     * Callbacks run on whichever thread triggered them: a control-listener thread, the drain
     * thread or a caller of sendFrame or stop.
     */
    public interface Listener {
        void onKeyframeRequested();

        void onBitrateChanged(int bitrate);

        default void onEncoderReconfigure(String codec, String format, int width, int height, int fps, int bitrate, int level) {
        }

        default void onCodecFallback(String fromCodec, String toCodec, String reason) {
        }

        void onClosed(String reason);
    }

    /**
     * An immutable snapshot, built under the sender's lock so the frame and byte counts agree with
     * each other.
     */
    public static final class Stats {
        public final long sentFrames;
        public final long droppedFrames;
        public final long sentBytes;
        public final int bitrate;
        public final long elapsedMs;
        public final String codec;
        public final int level;
        public final int width;
        public final int height;
        public final int fps;

        Stats(long sentFrames, long droppedFrames, long sentBytes, int bitrate, long elapsedMs,
              String codec, int level, int width, int height, int fps) {
            this.sentFrames = sentFrames;
            this.droppedFrames = droppedFrames;
            this.sentBytes = sentBytes;
            this.bitrate = bitrate;
            this.elapsedMs = elapsedMs;
            this.codec = codec;
            this.level = level;
            this.width = width;
            this.height = height;
            this.fps = fps;
        }
    }

    private final Session session;
    private final String scope;
    private final Listener listener;
    private final ScreenFrameQueue queue;
    private final ScreenAbrController abr;
    private final AtomicBoolean running = new AtomicBoolean();
    private final long startedAt = System.currentTimeMillis();

    private volatile String codec;
    private volatile String format;
    private volatile int width;
    private volatile int height;
    private volatile int fps;
    /** Source display aspect, ABR only changes the long edge. */
    private volatile int aspectWidth;
    private volatile int aspectHeight;
    /**
     * The sequence number, sent counters and lastKeyRequestMs are only read or written while
     * holding the lock on this object.
     */
    private long sequence;
    private long sentFrames;
    private long sentBytes;
    private long lastKeyRequestMs;
    /**
     * Holds the receiver's last cumulative drop count; -1 means no count has been seen, so the
     * first report only sets the baseline.
     */
    private long lastReceiverDropped = -1;
    private volatile String closeReason;
    private volatile String peerStopReason = "";
    /**
     * Set once under the lock so the H.265-to-H.264 fallback can happen at most once.
     */
    private boolean codecFallback;

    public ScreenSender(Session session, int width, int height, int fps, int bitrate, Listener listener) {
        // Uses H.264 in avcc format and a queue of six frames.
        this(session, "h264", "avcc", width, height, fps, bitrate,
                400_000, Math.max(bitrate, 20_000_000), 6, listener);
    }

    public ScreenSender(Session session,
                        String codec,
                        String format,
                        int width,
                        int height,
                        int fps,
                        int bitrate,
                        int minBitrate,
                        int maxBitrate,
                        int queueCapacity,
                        Listener listener) {
        this(session, codec, format, ScreenAbrController.Profile.AUTO, width, height, fps, queueCapacity, listener);
        // The controller starts on the AUTO profile's own choice, and the caller's bitrate then
        // replaces it.
        abr.overrideBitrate(bitrate);
    }

    public ScreenSender(Session session,
                        String codec,
                        String format,
                        ScreenAbrController.Profile profile,
                        int width,
                        int height,
                        int fps,
                        int queueCapacity,
                        Listener listener) {
        // The caps default to the starting long edge and fps, so adaptation can only go down from
        // the starting quality, never above it.
        this(session, codec, format, profile, width, height, fps,
                Math.max(width, height), fps,
                queueCapacity, listener);
    }

    public ScreenSender(Session session,
                        String codec,
                        String format,
                        ScreenAbrController.Profile profile,
                        int width,
                        int height,
                        int fps,
                        int maxLongEdge,
                        int maxFps,
                        int queueCapacity,
                        Listener listener) {
        this(session, codec, format, profile, width, height, fps, maxLongEdge,
                maxFps, queueCapacity, listener, "display");
    }

    public ScreenSender(Session session,
                        String codec,
                        String format,
                        ScreenAbrController.Profile profile,
                        int width,
                        int height,
                        int fps,
                        int maxLongEdge,
                        int maxFps,
                        int queueCapacity,
                        Listener listener,
                        String scope) {
        this.session = session;
        this.scope = ScreenProtocol.normalizeScope(scope);
        this.codec = codec == null ? "h264" : codec;
        this.format = format == null ? "avcc" : format;
        this.width = width;
        this.height = height;
        this.fps = fps;
        // Clamped to at least 1 so dimensionsFor never divides by zero.
        this.aspectWidth = Math.max(1, width);
        this.aspectHeight = Math.max(1, height);
        this.listener = listener;
        this.queue = new ScreenFrameQueue(queueCapacity);
        // Caps the long edge at the smaller of the source long edge and maxLongEdge, which is
        // floored at 16. For 1920x1080 with maxLongEdge 1280, the cap is 1280.
        this.abr = new ScreenAbrController(this.codec, profile,
                Math.min(Math.max(width, height), Math.max(16, maxLongEdge)),
                Math.min(fps, Math.max(1, maxFps)));
        abr.setWarmupMs(3000L);
        // The controller's first level can differ from the input size. At long edge 1280 with a
        // 1920x1080 aspect, this gives 1280x720.
        int[] dims = dimensions(abr.level().longEdge);
        this.width = dims[0];
        this.height = dims[1];
        this.fps = abr.level().fps;
        // Goes through requestKeyframe, so receiver requests share the 200 ms throttle and are
        // ignored before start.
        session.addControlListener("screen.keyframe", (sess, msg) -> requestKeyframe("receiver"));
        session.addControlListener("screen.codec_fail", (sess, msg) -> {
            String failCodec = string(msg.get("codec"), this.codec);
            String reason = string(msg.get("reason"), "decoder_failed");
            // A missing codec field counts as a failure of the current codec; fallbackToH264 still
            // returns early unless the current codec is H.265.
            if (ScreenCodecNegotiation.shouldFallback(this.codec, failCodec)) {
                fallbackToH264(reason);
            }
        });
        session.addControlListener("screen.report", (sess, msg) -> {
            long rtt = number(msg.get("rtt"), 0);
            int loss = (int) number(msg.get("loss"), 0);
            long behind = number(msg.get("behind"), 0);
            int queueD = (int) number(msg.get("queue"), 0);
            long rxDropped = number(msg.get("dropped"), -1);
            int dropDelta = 0;
            // The receiver sends a cumulative count. Previous 10 and now 14 gives a delta of 4. A
            // lower value gives a delta of 0 and resets the baseline.
            if (rxDropped >= 0) {
                if (lastReceiverDropped >= 0 && rxDropped > lastReceiverDropped) {
                    dropDelta = (int) Math.min(Integer.MAX_VALUE, rxDropped - lastReceiverDropped);
                }
                lastReceiverDropped = rxDropped;
            }
            // Loss is clamped to 0..1000 and lag and queue depth to non-negative values before
            // they reach the controller.
            ScreenAbrController.Decision decision = abr.onReport(
                    rtt,
                    Math.max(0, Math.min(1000, loss)),
                    Math.max(0, behind),
                    Math.max(0, queueD),
                    dropDelta,
                    System.currentTimeMillis());
            // A level change reports its bitrate through onEncoderReconfigure, so onBitrateChanged
            // only fires for bitrate-only changes.
            if (decision.levelChanged()) {
                applyLevel(decision);
            } else if (decision.bitrateChanged() && listener != null) {
                listener.onBitrateChanged(decision.bitrate);
            }
        });
        session.addControlListener("screen.stop", (sess, msg) -> {
            Object reason = msg.get("reason");
            peerStopReason = reason == null ? "" : String.valueOf(reason);
            closeReason = "receiver_stop";
            // Passes false so the peer that asked to stop is not sent a stop message of its own.
            stopInternal(false, "receiver_stop");
        });
    }

    public void start() {
        // A second call does nothing. The start message goes out before the drain thread exists,
        // so the receiver learns the format before any frame arrives.
        if (!running.compareAndSet(false, true)) {
            return;
        }
        sendStart();
        Thread thread = new Thread(this::drain, "nearbo-screen-send");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns false once the session closes, even while the drain thread has not yet cleared the
     * running flag.
     */
    public boolean isRunning() {
        return running.get() && !session.isClosed();
    }

    public String codec() {
        return codec;
    }

    public String format() {
        return format;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int fps() {
        return fps;
    }

    public int bitrate() {
        return abr.bitrate();
    }

    public int level() {
        return abr.levelIndex();
    }

    public int maxBitrate() {
        return abr.level().maxBitrate;
    }

    public ScreenAbrController.Level levelSpec() {
        return abr.level();
    }

    public void updateBitrate(int bitrate) {
        abr.overrideBitrate(bitrate);
    }

    /**
     * Frames given while the sender is stopped, or with no payload, are discarded without a
     * sequence number.
     */
    public void sendFrame(byte[] payload, boolean keyframe, long presentationTimeUs, byte[] config) {
        if (!isRunning() || payload == null || payload.length == 0) {
            return;
        }
        long seq;
        synchronized (this) {
            // Numbers are unique and increasing, but a frame the queue later drops still uses up
            // its number.
            seq = sequence++;
        }
        // Stamps the size current at enqueue time, so each frame's headers match the size it was
        // encoded at.
        ScreenFrame frame = new ScreenFrame(
                seq,
                presentationTimeUs,
                keyframe,
                payload,
                config,
                width,
                height);
        // offer returns how many frames it dropped. Any drop leaves later frames depending on
        // missing data, so a fresh keyframe is requested.
        int dropped = queue.offer(frame);
        if (dropped > 0) {
            requestKeyframe("queue");
        }
    }

    public Stats stats() {
        synchronized (this) {
            return new Stats(
                    sentFrames,
                    queue.droppedCount(),
                    sentBytes,
                    abr.bitrate(),
                    System.currentTimeMillis() - startedAt,
                    codec,
                    abr.levelIndex(),
                    width,
                    height,
                    fps);
        }
    }

    /**
     * Sends a volume control message to the peer.
     */
    public void setVolume(double volume) {
        // A failed send is ignored here; unlike send(), it leaves closeReason unchanged.
        if (!running.get() || session.isClosed()) {
            return;
        }
        try {
            session.sendControlMessage(ScreenProtocol.volumeMessage(volume));
        } catch (IOException ignored) {
        }
    }

    public void stop() {
        stopInternal(true, "sender_stop");
    }

    /**
     * Takes the new size and fps together under the lock so stats() never sees a mix of old and
     * new values.
     */
    private void applyLevel(ScreenAbrController.Decision decision) {
        ScreenAbrController.Level level = decision.level;
        int[] dims;
        synchronized (this) {
            dims = dimensions(level.longEdge);
            width = dims[0];
            height = dims[1];
            fps = level.fps;
        }
        sendStart();
        // Frames still queued were encoded at the old level and are discarded.
        queue.clear();
        requestKeyframe("abr");
        Listener l = listener;
        if (l != null) {
            l.onEncoderReconfigure(codec, format, dims[0], dims[1], level.fps, decision.bitrate, level.index);
        }
    }

    private void fallbackToH264(String reason) {
        synchronized (this) {
            // Checks and sets the flag in one step, so a codec_fail message and forceH264 racing
            // each other fall back only once.
            if (codecFallback || !ScreenCodecNegotiation.isH265(codec)) {
                return;
            }
            codecFallback = true;
        }
        String from = codec;
        codec = "h264";
        format = "avcc";
        abr.setCodec("h264");
        sendStart();
        queue.clear();
        Listener l = listener;
        if (l != null) {
            l.onCodecFallback(from, "h264", reason);
            // The encoder is reconfigured before the keyframe request that follows, so that
            // keyframe is produced in H.264.
            l.onEncoderReconfigure(codec, format, width, height, fps, abr.bitrate(), abr.levelIndex());
        }
        requestKeyframe("codec_fail");
    }

    private void sendStart() {
        send(ScreenProtocol.startMessage(codec, format, width, height, fps, abr.bitrate(), false, scope));
    }

    /**
     * Adopts a new output size (rounded down to even, at least 16) and restarts
     * the stream so receivers decode at it.
     */
    public void setStreamSize(int w, int h) {
        // Clearing the low bit rounds down to even: 1919 becomes 1918, while 10 is raised to 16.
        int nw = Math.max(16, w & ~1);
        int nh = Math.max(16, h & ~1);
        synchronized (this) {
            // An unchanged size does not restart the stream.
            if (nw == width && nh == height) {
                return;
            }
            width = nw;
            height = nh;
            // The new shape becomes the aspect that later ABR levels scale from.
            aspectWidth = nw;
            aspectHeight = nh;
        }
        sendStart();
        queue.clear();
        requestKeyframe("resize");
    }

    private int[] dimensions(int longEdge) {
        return dimensionsFor(aspectWidth, aspectHeight, longEdge);
    }

    /** Dims with the given long edge and source aspect, even and at least 16. */
    static int[] dimensionsFor(int aspectW, int aspectH, int longEdge) {
        int w;
        int h;
        if (aspectW >= aspectH) {
            w = longEdge;
            h = (int) Math.round(longEdge * (double) aspectH / aspectW);
        } else {
            h = longEdge;
            w = (int) Math.round(longEdge * (double) aspectW / aspectH);
        }
        w = Math.max(16, w & ~1);
        h = Math.max(16, h & ~1);
        return new int[]{w, h};
    }

    public String peerStopReason() {
        return peerStopReason;
    }

    public void forceH264(String reason) {
        // Does nothing when the codec is not H.265 or a fallback has already happened.
        fallbackToH264(reason == null ? "local" : reason);
    }

    private void stopInternal(boolean notifyPeer, String reason) {
        // Only the call that clears the running flag goes on, so onClosed fires at most once
        // whichever side stops first.
        if (!running.compareAndSet(true, false)) {
            return;
        }
        closeReason = reason;
        if (notifyPeer) {
            java.util.Map<String, Object> stop = new java.util.LinkedHashMap<>();
            stop.put("op", "screen.stop");
            stop.put("reason", reason);
            send(stop);
        }
        // Clearing the queue lets no frame go out after the stop; the drain loop then exits on the
        // flag.
        queue.clear();
        Listener l = listener;
        if (l != null) {
            l.onClosed(reason);
        }
    }

    private void requestKeyframe(String reason) {
        if (!isRunning()) {
            return;
        }
        long now = System.currentTimeMillis();
        synchronized (this) {
            // Requests closer than 200 ms to the last accepted one are dropped. lastKeyRequestMs
            // starts at 0, so the first request always passes.
            if (now - lastKeyRequestMs < 200) {
                return;
            }
            lastKeyRequestMs = now;
        }
        Listener l = listener;
        if (l != null) {
            l.onKeyframeRequested();
        }
    }

    private void drain() {
        while (running.get() && !session.isClosed()) {
            ScreenFrame frame;
            try {
                // An exception from poll ends the loop, so the sender stops with the normal exit
                // reason.
                frame = queue.poll();
            } catch (RuntimeException e) {
                break;
            }
            // An empty result is followed by a 4 ms sleep. An interrupt ends the thread without
            // calling stopInternal.
            if (frame == null) {
                try {
                    Thread.sleep(4);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                continue;
            }
            ChannelContext channel = null;
            try {
                java.util.Map<String, Object> headers = new java.util.LinkedHashMap<>();
                // Codec and format are read at send time, not stored in the frame; a codec
                // fallback clears the queue so the two stay in step.
                headers.put("codec", codec);
                headers.put("fmt", format);
                headers.put("w", frame.width);
                headers.put("h", frame.height);
                headers.put("seq", frame.sequence);
                headers.put("key", frame.keyframe);
                headers.put("ts", frame.presentationTimeUs);
                if (frame.config != null && frame.config.length > 0) {
                    headers.put("csd", ScreenProtocol.encodeConfig(frame.config));
                }
                // Each frame uses its own channel, which is closed and released once the frame has
                // been sent.
                channel = session.openChannel("screen", headers);

                byte[] header = ScreenProtocol.header(
                        frame.sequence,
                        frame.presentationTimeUs,
                        frame.keyframe);
                byte[] buffer = new byte[header.length + frame.payload.length];
                System.arraycopy(header, 0, buffer, 0, header.length);
                System.arraycopy(frame.payload, 0, buffer, header.length, frame.payload.length);
                channel.send(buffer);
                session.sendClose(channel.streamId(), "frame");
                // Set to null after release so the catch block never releases the same channel
                // twice.
                session.releaseChannel(channel);
                channel = null;
                synchronized (this) {
                    sentFrames++;
                    // Sent bytes include the protocol header, not just the encoded payload.
                    sentBytes += buffer.length;
                }
            } catch (RuntimeException e) {
                if (channel != null) {
                    try {
                        session.releaseChannel(channel);
                    } catch (RuntimeException ignored) {
                    }
                }
                // On a closed session the earlier reason is kept, and a null reason becomes
                // send_failed.
                if (!session.isClosed()) {
                    closeReason = "send_failed: " + e.getMessage();
                }
                stopInternal(false, closeReason == null ? "send_failed" : closeReason);
                return;
            }
        }
        // Reached when the flag was cleared by stop(), or when the session closed.
        stopInternal(false, session.isClosed() ? "session_closed" : "stopped");
    }

    private void send(java.util.Map<String, Object> message) {
        try {
            session.sendControlMessage(message);
        } catch (IOException | RuntimeException e) {
            // A failed control send does not throw. It only records session_closed, and streaming
            // continues until the drain loop sees the session closed.
            closeReason = "session_closed";
        }
    }

    private static long number(Object value, long fallback) {
        // A missing or non-numeric value gives the fallback, and fractional numbers are truncated.
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }

    private static String string(Object value, String fallback) {
        // A missing or non-string value gives the fallback.
        return value instanceof String ? (String) value : fallback;
    }
}
