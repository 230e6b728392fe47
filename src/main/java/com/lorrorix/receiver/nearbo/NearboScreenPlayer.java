/*
 * Decodes a stream of H.264 or H.265 screen frames with MediaCodec and renders them onto an
 * Android Surface. Callers set the stream parameters through configure, attach a Surface and push
 * frames through submit, which starts a daemon worker the first time a frame arrives while a
 * surface is attached. The worker drains a small bounded queue into the decoder and releases each
 * output buffer straight to the surface. Decoder creation and release and the configuration fields
 * are guarded by lock, while frame counters and timestamps are updated outside it. Codec config
 * bytes may arrive as avcC/hvcC records, length-prefixed units or start-code streams, and static
 * helpers turn them into start-code-prefixed parameter sets. Repeated decode errors or init
 * failures mark the codec failed and notify the listener.
 */
package com.lorrorix.receiver.nearbo;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.selbevia.protocol.screen.ScreenFrame;
import com.selbevia.protocol.screen.ScreenFrameQueue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class NearboScreenPlayer {
    private static final String TAG = "NearboScreen";
    /**
     * Frames the queue may hold; submit treats a positive count returned by offer as frames
     * dropped to make room.
     */
    private static final int QUEUE_CAPACITY = 5;
    /**
     * onFirstFrame and onCodecFailed are called from the decode thread, onStopped from whoever
     * calls stop, and onKeyframeRequested from either submit or the decode thread.
     */
    public interface Listener {
        void onFirstFrame();
        void onKeyframeRequested();
        /**
         * Default no-op, so implementers only handle codec failures if they need to.
         */
        default void onCodecFailed(String codec, String reason, int decodeErrors) {}
        void onStopped(String reason);
    }

    private final Listener listener;
    private final ScreenFrameQueue queue = new ScreenFrameQueue(QUEUE_CAPACITY);
    private final Object lock = new Object();

    private Surface surface;
    private Thread thread;
    private volatile boolean running;
    private MediaCodec decoder;
    private String codec = "h264";
    /**
     * "avcc" means frame payloads carry 4-byte lengths and are rewritten to start codes before
     * decoding; any other value passes payloads through unchanged.
     */
    private volatile String format = "avcc";
    private volatile int width = 1920;
    private volatile int height = 1080;
    private byte[] config;
    private volatile boolean hasConfig;
    /**
     * Set while a config is held; the worker only tries to build a decoder while this is true and
     * a surface is attached.
     */
    private volatile boolean configured;
    private long decodedFrames;
    private long firstFrameAt;
    private long lastSequence = -1L;
    private long lastPtsUs;
    /**
     * Local clock time in microseconds handed to the decoder as presentation time, not the
     * sender's timestamp.
     */
    private long lastLocalPtsUs;
    private int lastReportedQueue;
    // Actual decoder output dimensions (stride/height from the output format);
    // zero until the decoder reports them.
    private volatile int bufferWidth;
    private volatile int bufferHeight;
    private long lastDecodeAt;
    private long lastSubmitAt;
    // Codec failure tracking: repeated decode errors or init failures mark the
    // codec as failed and are reported to the listener.
    private int decodeErrors;
    private long lastDecodeErrorAt;
    /**
     * While set to the current codec, createDecoderLocked refuses to build a decoder; configure
     * with another codec, setForcedFailureCodec(null) or stop clears it.
     */
    private String failedCodec;
    /**
     * A codec name matched case-insensitively; creating a decoder for it reports a
     * "decoder_init_forced" failure instead.
     */
    private String forcedFailureCodec;
    private boolean forceKeyframePending;

    public NearboScreenPlayer(Listener listener) {
        this.listener = listener;
    }

    public void setForcedFailureCodec(String codec) {
        synchronized (lock) {
            forcedFailureCodec = codec;
            // Clearing the forced codec also clears any recorded failure so the codec can be
            // retried.
            if (codec == null) failedCodec = null;
        }
    }

    /**
     * Zero until a config is held; configure already clamps stored sizes to at least 16.
     */
    public int videoWidth() { return hasConfig ? Math.max(16, width) : 0; }
    public int videoHeight() { return hasConfig ? Math.max(16, height) : 0; }
    /**
     * Falls back to the configured size until the decoder reports stride and height through
     * INFO_OUTPUT_FORMAT_CHANGED.
     */
    public int bufferWidth() { return bufferWidth > 0 ? bufferWidth : videoWidth(); }
    public int bufferHeight() { return bufferHeight > 0 ? bufferHeight : videoHeight(); }

    public void configure(String codec, String format, int width, int height, byte[] config) {
        synchronized (lock) {
            // Any change of codec, format or size counts; going from 1920x1080 to 1280x720 with
            // the same codec releases the decoder.
            boolean formatChanged = !codec.equals(this.codec)
                    || !format.equals(this.format)
                    || width != this.width
                    || height != this.height;
            // A null or empty config never counts as a change; same() reports an old null config
            // as different, so a first config always does.
            boolean configChanged = config != null && config.length > 0 && !same(config, this.config);
            boolean resetDecoder = formatChanged || configChanged;
            // Moving to a codec other than the failed one lifts the failure so the new codec may
            // start.
            if (failedCodec != null && !failedCodec.equals(codec)) {
                failedCodec = null;
                decodeErrors = 0;
                forceKeyframePending = true;
            }
            this.codec = codec;
            this.format = format;
            this.width = Math.max(16, width);
            this.height = Math.max(16, height);
            if (config != null && config.length > 0) {
                this.config = config;
                this.hasConfig = true;
            } else if (formatChanged || this.config == null) {
                this.config = null;
                this.hasConfig = false;
            }
            if (resetDecoder) {
                // Reset cached buffer dims; the next INFO_OUTPUT_FORMAT_CHANGED
                // event will repopulate them.
                bufferWidth = 0;
                bufferHeight = 0;
                // After the release the worker sees a null decoder and rebuilds it on its next
                // pass with the new parameters.
                configured = this.config != null;
                releaseDecoderLocked();
            }
        }
    }

    public boolean isRunning() { return running; }
    /**
     * Zeroing firstFrameAt makes the next decoded frame fire onFirstFrame again; queue drop counts
     * and lastPtsUs are left alone.
     */
    public void resetSessionStats() {
        decodedFrames = 0L;
        firstFrameAt = 0L;
        lastDecodeAt = 0L;
        lastSubmitAt = 0L;
    }
    public long decodedFrames() { return decodedFrames; }
    public long droppedFrames() { return queue.droppedCount(); }
    public int queueDepth() { return queue.size(); }
    // Estimated lag: queued frames at a nominal frame interval plus the wall
    // time between the last submit and the last decode, capped at two seconds.
    public long behindMs() {
        int depth = queue.size();
        long submitAt = lastSubmitAt;
        // Example: depth 3, last submit at 1000 ms and last decode at 900 ms gives 99 + 100 = 199
        // ms; with nothing submitted only the queue term counts.
        long nominalInterval = 33L; // ~30 fps
        long queueBehindMs = depth * nominalInterval;
        long wallSinceLastDecode = (submitAt == 0L) ? 0L : Math.max(0L, submitAt - lastDecodeAt);
        return Math.min(2000L, queueBehindMs + wallSinceLastDecode);
    }
    public long lastPtsUs() { return lastPtsUs; }

    public void attachSurface(Surface surface) {
        synchronized (lock) {
            // A decoder is configured with its output surface, so a different surface (or null)
            // means discarding it; the worker rebuilds it only if a config is held.
            if (this.surface == surface) return;
            this.surface = surface;
            releaseDecoderLocked();
            this.configured = config != null;
        }
    }

    public void detachSurface(Surface surface) {
        synchronized (lock) {
            // Only the current surface is detached, so a late detach of an old surface leaves the
            // new one working.
            if (this.surface == surface) {
                this.surface = null;
                releaseDecoderLocked();
            }
        }
    }

    public void submit(ScreenFrame frame) {
        if (frame == null) return;
        // Without a surface the worker is not started, but the frame is still queued and a later
        // submit starts it.
        if (!running) startWorker();
        lastSubmitAt = System.currentTimeMillis();
        long dropped = queue.offer(frame);
        if (dropped > 0) {
            requestKeyframe("queue");
        } else if (frame.keyframe && queue.size() > 1) {
            queue.clear();
            queue.offer(frame);
        }
        lastPtsUs = frame.presentationTimeUs;
        lastSequence = frame.sequence;
        lastReportedQueue = queue.size();
    }

    public void stop(String reason) {
        // Clearing running ends the worker loop; the decoder and config are cleared under lock so
        // the worker sees a null decoder, and the interrupt cuts short its sleep. A new configure
        // is needed before decoding can resume.
        boolean wasRunning = running;
        failedCodec = null;
        forcedFailureCodec = null;
        decodeErrors = 0;
        running = false;
        Thread worker = thread;
        thread = null;
        synchronized (lock) {
            releaseDecoderLocked();
            surface = null;
            config = null;
            hasConfig = false;
        }
        queue.clear();
        if (worker != null) worker.interrupt();
        // onStopped fires only if a worker had been started.
        if (wasRunning) listener.onStopped(reason);
    }

    private void startWorker() {
        // The thread is a daemon, so it does not keep the process alive.
        if (running || surface == null) return;
        running = true;
        Thread ready = new Thread(this::decodeLoop, "NearboScreenDecode");
        ready.setDaemon(true);
        thread = ready;
        ready.start();
    }

    /**
     * Each pass gets or builds a decoder, feeds at most one queued frame if an input buffer frees
     * up within 2 ms, then waits up to 3 ms for output, or not at all once input was fed.
     */
    private void decodeLoop() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (running) {
            MediaCodec current = null;
            try {
                // Read without the lock; configure, attachSurface and failure handling may null it
                // at any time, which surfaces here as IllegalStateException.
                current = decoder;
                if (current == null) {
                    synchronized (lock) {
                        current = configured && surface != null ? createDecoderLocked() : null;
                    }
                    // No surface, config or usable codec yet: poll again in 5 ms.
                    if (current == null) { sleep(5); continue; }
                }
                long timeout = 3000L;
                if (queue.size() > 0) {
                    int input = current.dequeueInputBuffer(2000L);
                    if (input >= 0) {
                        ScreenFrame frame = queue.poll();
                        if (frame != null) {
                            ByteBuffer inputBuffer = current.getInputBuffer(input);
                            byte[] payload = "avcc".equals(format)
                                    ? annexBFromAvcc(frame.payload)
                                    : frame.payload;
                            // An oversized payload is dropped: the buffer goes back empty and a
                            // keyframe is requested because later frames depend on the lost one.
                            if (inputBuffer != null && payload.length <= inputBuffer.capacity()) {
                                ((Buffer) inputBuffer).clear();
                                inputBuffer.put(payload);
                                lastLocalPtsUs = System.nanoTime() / 1000L;
                                current.queueInputBuffer(input, 0, payload.length, lastLocalPtsUs, 0);
                                // Zero output timeout lets the loop come back immediately to feed
                                // the next frame.
                                timeout = 0L;
                            } else {
                                current.queueInputBuffer(input, 0, 0, 0L, 0);
                                requestKeyframe("buffer");
                            }
                        } else {
                            // The queue emptied between the size check and poll (for example after
                            // a failure cleared it), so the buffer is returned empty.
                            current.queueInputBuffer(input, 0, 0, 0L, 0);
                        }
                    }
                }
                int output = current.dequeueOutputBuffer(info, timeout);
                if (output >= 0) {
                    // Passing true renders the buffer to the attached surface.
                    current.releaseOutputBuffer(output, true);
                    decodedFrames++;
                    // A cleanly decoded frame means the codec is healthy;
                    // reset the error counter.
                    decodeErrors = 0;
                    lastDecodeAt = System.currentTimeMillis();
                    if (firstFrameAt == 0L) {
                        firstFrameAt = lastDecodeAt;
                        android.util.Log.i(TAG, "SCREEN_DECODE_FIRST seq=" + lastSequence
                                + " ptsUs=" + lastPtsUs + " localPtsUs=" + lastLocalPtsUs
                                + " at=" + lastDecodeAt);
                        listener.onFirstFrame();
                    }
                    // Logs each of the first ten decoded frames, then every 30th.
                    if (decodedFrames <= 10L) {
                        android.util.Log.i(TAG, "SCREEN_DECODE_TRACE seq=" + lastSequence
                                + " ptsUs=" + lastPtsUs
                                + " at=" + lastDecodeAt
                                + " decoded=" + decodedFrames);
                    } else if ((decodedFrames % 30L) == 0L) {
                        android.util.Log.i(TAG, "SCREEN_DECODE seq=" + lastSequence
                                + " ptsUs=" + lastPtsUs
                                + " at=" + lastDecodeAt
                                + " decoded=" + decodedFrames
                                + " queue=" + queue.size()
                                + " dropped=" + queue.droppedCount());
                    }
                } else if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = current.getOutputFormat();
                    // Stride is preferred because decoded rows may be wider than the visible
                    // width; non-positive values keep the previous dimensions.
                    int outWidth = outputFormat.getInteger(outputFormat.containsKey("stride")
                            ? "stride" : "width");
                    int outHeight = outputFormat.getInteger("height");
                    if (outWidth > 0 && outHeight > 0) {
                        bufferWidth = outWidth;
                        bufferHeight = outHeight;
                    }
                    android.util.Log.i(TAG, "decoder output format " + outputFormat);
                }
            } catch (IllegalStateException error) {
                if (!running) break;
                // A decoder swapped or released under the lock is not a decode error; the loop
                // retries with whatever decoder is current.
                synchronized (lock) {
                    // The decoder was released or replaced by another thread; not a decode error.
                    if (current != decoder) continue;
                }
                android.util.Log.w(TAG, "decoder state error", error);
                noteDecodeError("state");
            } catch (RuntimeException error) {
                if (!running) break;
                android.util.Log.w(TAG, "decode failed", error);
                noteDecodeError("decode");
                // Other failures count toward the error limit and back off 10 ms before the next
                // pass.
                sleep(10);
            }
        }
    }

    /**
     * Called by the worker with lock held; null means "try again later", and the decoder field is
     * set only once a codec has started.
     */
    private MediaCodec createDecoderLocked() {
        if (surface == null || config == null) return null;
        if (failedCodec != null && failedCodec.equals(codec)) {
            // Clearing configured stops the worker retrying until configure or
            // setForcedFailureCodec changes things.
            configured = false;
            return null;
        }
        if (forcedFailureCodec != null && forcedFailureCodec.equalsIgnoreCase(codec)) {
            reportCodecFailure(codec, "decoder_init_forced", 0);
            return null;
        }
        boolean h265 = "h265".equals(codec);
        try {
            String mime = h265 ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
            MediaCodec created = MediaCodec.createDecoderByType(mime);
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(mime, width, height);
            List<byte[]> units = codecParameterSets(codec, config);
            if ("h265".equals(codec)) {
                ByteArrayOutputStream csd0 = new ByteArrayOutputStream();
                boolean hasVps = false;
                boolean hasSps = false;
                boolean hasPps = false;
                for (byte[] unit : units) {
                    // HEVC NAL type sits in bits 1 to 6 of the first byte: first byte 0x40 gives
                    // 32 (VPS), 0x42 gives 33 (SPS), 0x44 gives 34 (PPS).
                    int type = unit.length == 0 ? -1 : ((unit[0] >> 1) & 0x3f);
                    // Only VPS, SPS and PPS go into csd-0, each with a start code, in the order
                    // found; other unit types are skipped.
                    if (type != 32 && type != 33 && type != 34) continue;
                    hasVps |= type == 32;
                    hasSps |= type == 33;
                    hasPps |= type == 34;
                    byte[] prefixed = withStartCode(unit);
                    csd0.write(prefixed, 0, prefixed.length);
                }
                // Missing parameter sets are logged and the codec released without marking a
                // failure, so configured stays set and the worker tries again on a later pass.
                if (!hasVps || !hasSps || !hasPps) {
                    android.util.Log.w(TAG, "SCREEN_CONFIG_BAD codec=h265 units=" + units.size()
                            + " vps=" + hasVps + " sps=" + hasSps + " pps=" + hasPps);
                    created.release();
                    return null;
                }
                byte[] csd = csd0.toByteArray();
                mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(csd));
            } else {
                byte[] sps = null;
                byte[] pps = null;
                for (byte[] unit : units) {
                    // H.264 NAL type is the low five bits: 0x67 gives 7 (SPS), 0x68 gives 8 (PPS);
                    // if several of a type appear the last one wins.
                    int type = unit.length == 0 ? -1 : (unit[0] & 0x1f);
                    if (type == 7) sps = unit;
                    else if (type == 8) pps = unit;
                }
                if (sps == null || pps == null) {
                    android.util.Log.w(TAG, "SCREEN_CONFIG_BAD codec=h264"
                            + " units=" + units.size()
                            + " sps=" + (sps != null) + " pps=" + (pps != null)
                            + " fmt=" + format);
                    created.release();
                    return null;
                }
                sps = withStartCode(sps);
                pps = withStartCode(pps);
                mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
                mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
            }
            // The low-latency key exists only from API level R onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                mediaFormat.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
            }
            try {
                created.configure(mediaFormat, surface, null, 0);
                created.start();
            } catch (RuntimeException error) {
                try { created.release(); } catch (RuntimeException ignored) {}
                throw error;
            }
            decoder = created;
            android.util.Log.i(TAG, "decoder started " + mime + " " + width + "x" + height
                    + " fmt=" + format + " csd=" + units.size() + " units");
            return created;
        } catch (IOException | RuntimeException error) {
            android.util.Log.e(TAG, "could not start decoder", error);
            // Report decoder init failures to the listener.
            reportCodecFailure(codec, "decoder_init", 0);
            return null;
        }
    }

    private void reportCodecFailure(String failedCodec, String reason, int errors) {
        synchronized (lock) {
            // A failure already recorded for this codec is not reported twice.
            if (failedCodec.equals(this.failedCodec)) return;
            this.failedCodec = failedCodec;
            configured = false;
            // Queued frames belong to the failed codec and could not be decoded, so they are
            // discarded along with the decoder.
            queue.clear();
            releaseDecoderLocked();
        }
        android.util.Log.w(TAG, "SCREEN_CODEC_FAIL codec=" + failedCodec + " reason=" + reason
                + " errors=" + errors);
        if (listener != null) listener.onCodecFailed(failedCodec, reason, errors);
    }

    private void noteDecodeError(String reason) {
        long now = System.currentTimeMillis();
        // Errors more than 5 s apart restart the count: errors at 0, 2 and 4 s reach 3 and fail
        // the codec, while one at 0 s and one at 6 s leave the count at 1. A successful decode
        // also resets it.
        if (now - lastDecodeErrorAt > 5_000L) decodeErrors = 0;
        lastDecodeErrorAt = now;
        decodeErrors++;
        android.util.Log.w(TAG, "decode error " + decodeErrors + " codec=" + codec + " (" + reason + ")");
        if (decodeErrors >= 3) reportCodecFailure(this.codec, "decode_errors", decodeErrors);
    }

    /**
     * Tries the container record for the codec, then a start-code split if the bytes begin with
     * one, then 4-byte length prefixes, and finally a start-code scan, which yields an empty list
     * when no start code appears.
     */
    static List<byte[]> codecParameterSets(String codec, byte[] config) {
        if (config == null || config.length == 0) return new ArrayList<>();
        List<byte[]> units = "h265".equals(codec) ? parseHvcC(config) : parseAvcC(config);
        if (!units.isEmpty()) return units;
        if (startsWithStartCode(config)) return splitAnnexB(config);
        units = splitLengthPrefixed(config);
        return units.isEmpty() ? splitAnnexB(config) : units;
    }

    /**
     * Replaces each 4-byte length with a start code: [00 00 00 02 AA BB] becomes [00 00 00 01 AA
     * BB]. Data that is not cleanly length-prefixed, such as data already in start-code form, is
     * returned as is.
     */
    static byte[] annexBFromAvcc(byte[] access) {
        if (access == null || access.length == 0) return access;
        List<byte[]> units = splitLengthPrefixed(access);
        if (units.isEmpty()) return access;
        // Each 4-byte length is replaced by a 4-byte start code, so the result is as long as the
        // input.
        ByteArrayOutputStream out = new ByteArrayOutputStream(access.length + units.size() * 4);
        for (byte[] unit : units) {
            out.write(0); out.write(0); out.write(0); out.write(1);
            out.write(unit, 0, unit.length);
        }
        return out.toByteArray();
    }

    static boolean startsWithStartCode(byte[] bytes) {
        return bytes != null && bytes.length >= 3
                && ((bytes[0] == 0 && bytes[1] == 0 && bytes[2] == 1)
                || (bytes.length >= 4 && bytes[0] == 0 && bytes[1] == 0 && bytes[2] == 0 && bytes[3] == 1));
    }

    /**
     * Lengths are big-endian 32-bit values read as long so a top byte of 0x80 or more stays
     * positive. [00 00 00 02 AA BB 00 00 00 01 CC] gives [AA BB] and [CC]; a zero length, an
     * overrun or 1 to 3 trailing bytes give an empty list.
     */
    static List<byte[]> splitLengthPrefixed(byte[] bytes) {
        List<byte[]> units = new ArrayList<>();
        if (bytes == null || bytes.length < 4) return units;
        int offset = 0;
        while (offset + 4 <= bytes.length) {
            long length = ((long) (bytes[offset] & 0xff) << 24)
                    | ((long) (bytes[offset + 1] & 0xff) << 16)
                    | ((long) (bytes[offset + 2] & 0xff) << 8)
                    | (bytes[offset + 3] & 0xff);
            offset += 4;
            if (length <= 0 || length > bytes.length - offset) return new ArrayList<>();
            units.add(range(bytes, offset, offset + (int) length));
            offset += (int) length;
        }
        return offset == bytes.length ? units : new ArrayList<>();
    }

    /**
     * avcC layout: version 1, byte 4's top six reserved bits set, low five bits of byte 5 as SPS
     * count, each SPS with a 16-bit length, then a PPS count byte and 16-bit-length PPS entries.
     * [01 64 00 1F FF E1 00 04 67 64 00 1F 01 00 02 68 EE] yields SPS [67 64 00 1F] and PPS [68
     * EE]. Any inconsistency returns an empty list so the caller falls back to other splits.
     */
    static List<byte[]> parseAvcC(byte[] config) {
        List<byte[]> units = new ArrayList<>();
        if (config == null || config.length < 7 || config[0] != 1 || (config[4] & 0xfc) != 0xfc) return units;
        int sps = config[5] & 0x1f;
        if (sps <= 0 || sps > 31) return new ArrayList<>();
        int offset = 6;
        for (int i = 0; i < sps; i++) {
            if (offset + 2 > config.length) return new ArrayList<>();
            int length = ((config[offset] & 0xff) << 8) | (config[offset + 1] & 0xff);
            offset += 2;
            if (length <= 0 || offset + length > config.length) return new ArrayList<>();
            units.add(range(config, offset, offset + length));
            offset += length;
        }
        if (offset >= config.length) return new ArrayList<>();
        int pps = config[offset++] & 0xff;
        if (pps <= 0) return new ArrayList<>();
        for (int i = 0; i < pps; i++) {
            if (offset + 2 > config.length) return new ArrayList<>();
            int length = ((config[offset] & 0xff) << 8) | (config[offset + 1] & 0xff);
            offset += 2;
            if (length <= 0 || offset + length > config.length) return new ArrayList<>();
            units.add(range(config, offset, offset + length));
            offset += length;
        }
        return units;
    }

    /**
     * hvcC has a 23-byte header: byte 21's low two bits must be 3 (4-byte NAL lengths) and byte 22
     * gives 1 to 8 arrays. Each array has a type byte that is skipped, a 16-bit count and
     * 16-bit-length units. Every unit is returned regardless of type; createDecoderLocked filters
     * them.
     */
    static List<byte[]> parseHvcC(byte[] config) {
        List<byte[]> units = new ArrayList<>();
        if (config == null || config.length < 24 || config[0] != 1 || (config[21] & 0x03) != 0x03) return units;
        int arrays = config[22] & 0xff;
        if (arrays <= 0 || arrays > 8) return new ArrayList<>();
        int offset = 23;
        for (int array = 0; array < arrays; array++) {
            if (offset + 3 > config.length) return new ArrayList<>();
            int count = ((config[offset + 1] & 0xff) << 8) | (config[offset + 2] & 0xff);
            offset += 3;
            for (int i = 0; i < count; i++) {
                if (offset + 2 > config.length) return new ArrayList<>();
                int length = ((config[offset] & 0xff) << 8) | (config[offset + 1] & 0xff);
                offset += 2;
                if (length <= 0 || offset + length > config.length) return new ArrayList<>();
                units.add(range(config, offset, offset + length));
                offset += length;
            }
        }
        return units;
    }

    /**
     * Units already starting with a 3- or 4-byte start code are returned as the same array; others
     * get 00 00 00 01 prepended in a new one.
     */
    private static byte[] withStartCode(byte[] unit) {
        if (unit == null || unit.length == 0) return new byte[0];
        if (unit.length >= 4 && unit[0] == 0 && unit[1] == 0 && unit[2] == 0 && unit[3] == 1) return unit;
        if (unit.length >= 3 && unit[0] == 0 && unit[1] == 0 && unit[2] == 1) return unit;
        byte[] out = new byte[unit.length + 4];
        out[3] = 1;
        System.arraycopy(unit, 0, out, 4, unit.length);
        return out;
    }

    private void releaseDecoderLocked() {
        MediaCodec old = decoder;
        // The field is cleared first so the worker's check of current against decoder sees the
        // change; stop and release errors are ignored so both are attempted.
        decoder = null;
        if (old != null) {
            try { old.stop(); } catch (RuntimeException ignored) {}
            try { old.release(); } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Used when frames were dropped or discarded, so the sender can supply a frame the decoder can
     * resync from.
     */
    private void requestKeyframe(String reason) {
        if (listener != null) listener.onKeyframeRequested();
    }

    private static void sleep(long millis) {
        // Restores the interrupt flag instead of swallowing it, so a later sleep on this thread
        // returns at once.
        try { Thread.sleep(millis); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }

    private static boolean same(byte[] first, byte[] second) {
        // Null on either side counts as different.
        if (first == null || second == null || first.length != second.length) return false;
        for (int i = 0; i < first.length; i++) if (first[i] != second[i]) return false;
        return true;
    }

    /**
     * Scans for 00 00 01 or 00 00 00 01 and returns the bytes between codes; bytes before the
     * first code are dropped. [00 00 01 67 AA 00 00 00 01 68 BB] gives [67 AA] and [68 BB]. Input
     * with no start code gives an empty list.
     */
    static List<byte[]> splitAnnexB(byte[] bytes) {
        List<byte[]> units = new ArrayList<>();
        int start = -1;
        int i = 0;
        // Stopping three bytes short means a start code in the last three bytes is treated as
        // payload of the final unit.
        while (i + 3 < bytes.length) {
            int codeLength = 0;
            if (bytes[i] == 0 && bytes[i + 1] == 0 && bytes[i + 2] == 1) codeLength = 3;
            else if (bytes[i] == 0 && bytes[i + 1] == 0 && bytes[i + 2] == 0 && bytes[i + 3] == 1) codeLength = 4;
            if (codeLength == 0) { i++; continue; }
            if (start >= 0 && i > start) units.add(range(bytes, start, i));
            i += codeLength;
            start = i;
        }
        if (start >= 0 && start < bytes.length) units.add(range(bytes, start, bytes.length));
        return units;
    }

    /**
     * Copies the half-open range [start, end) into a new array.
     */
    private static byte[] range(byte[] bytes, int start, int end) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(end - start);
        out.write(bytes, start, end - start);
        return out.toByteArray();
    }
}
