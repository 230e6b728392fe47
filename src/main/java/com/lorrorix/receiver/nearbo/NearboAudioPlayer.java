/*
 * Plays a stream of encoded audio packets through its own decoder and AudioTrack on a dedicated
 * daemon thread. configure stops any previous session, stores the format, resets the jitter buffer
 * and concealment state, and starts playLoop. offer pushes packets into the jitter buffer; a
 * packet with sequence 0 resets that state and asks the loop to flush the track. playLoop opens
 * the codec and track, then repeatedly polls slots due within LEAD_MS, decodes or conceals each
 * one, and writes the PCM without blocking. Shared state is guarded by lock, running and
 * restartRequested are volatile flags the loop checks between steps, and stop joins the thread
 * before releasing the track and decoder.
 */
package com.lorrorix.receiver.nearbo;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.selbevia.protocol.audio.AudioJitterBuffer;
import com.selbevia.protocol.audio.AudioPacket;
import com.selbevia.protocol.audio.AudioPlc;
import com.selbevia.protocol.audio.AudioProtocol;
import com.lorrorix.receiver.compat.AudioTrackCompat;
import com.lorrorix.receiver.compat.Compat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Audio pipeline: AudioJitterBuffer -> MediaCodec -> PCM16 -> owned
 * AudioTrack USAGE_MEDIA.
 *
 * Packets are pulled from the jitter buffer by wall-clock deadline; lost
 * packets are concealed, and framesWritten counts frames handed to the track.
 */
final class NearboAudioPlayer {
    interface Listener {
        void onStopped(String reason);
    }

    private static final String TAG = "NearboAudio";
    /**
     * Look-ahead in milliseconds. Slots due up to this far ahead are polled early, and after a
     * restart playback resumes once this much audio is queued; at 48000 Hz that is 480 frames.
     */
    private static final int LEAD_MS = 10;

    private final Listener listener;
    private final AudioJitterBuffer jitter = new AudioJitterBuffer();
    private final Object lock = new Object();

    private Thread thread;
    private volatile boolean running;
    private volatile boolean restartRequested;

    private AudioTrack track;
    private MediaCodec decoder;
    private AudioPlc plc;

    private String codec = "opus";
    private int sampleRate = 48000;
    private int channels = 2;
    private int frameMs = 20;
    /**
     * Set in configure to 1024 for AAC and otherwise to sampleRate * frameMs / 1000; for example,
     * 48000 * 20 / 1000 = 960.
     */
    private int frameSamples; // samples per channel per packet
    private float volume = 1f;
    /**
     * True once the track has been told to play. A stream restart clears it, so playback resumes
     * only after a fresh lead is queued.
     */
    private boolean started;
    /**
     * Frames per channel written to the track since configure or the last restart; this is
     * compared against the lead threshold.
     */
    private long framesWritten;
    private long decodedPackets;
    private long concealedPackets;
    private long startedAtMs;
    private long lastClockLog;
    /**
     * Config bytes passed to configure, used as csd-0 for non-Opus codecs when non-empty.
     */
    private byte[] configCsd;
    /**
     * Reason given to the most recent stop; a reason starting with "reconfigure" suppresses the
     * listener callback.
     */
    private String stopReason = "";

    NearboAudioPlayer(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns true whenever it completes. It runs under lock and first waits up to one second for
     * any previous loop thread to end. A rate or channel count of zero or below falls back to
     * 48000 and 2, a null codec falls back to opus, and frameMs is clamped by AudioProtocol.
     */
    boolean configure(String newCodec, int newSampleRate, int newChannels, int newFrameMs, byte[] config) {
        synchronized (lock) {
            stopLocked("reconfigure");
            codec = newCodec == null ? "opus" : newCodec;
            sampleRate = newSampleRate > 0 ? newSampleRate : 48_000;
            channels = newChannels > 0 ? newChannels : 2;
            frameMs = AudioProtocol.clampFrameMs(newFrameMs);
            frameSamples = AudioProtocol.isAac(codec) ? 1024 : sampleRate * frameMs / 1000;
            configCsd = config;
            plc = new AudioPlc(channels);
            jitter.reset();
            jitter.setFrameMs(frameMs);
            framesWritten = 0;
            decodedPackets = 0;
            concealedPackets = 0;
            started = false;
            startedAtMs = System.currentTimeMillis();
            lastClockLog = 0;
            stopReason = "";
            // running is set before the thread starts, so the loop's first check sees it true.
            running = true;
            // As a daemon thread, a loop that is still running does not keep the process alive.
            thread = new Thread(this::playLoop, "NearboAudioPlay");
            thread.setDaemon(true);
            thread.start();
            Log.i(TAG, "AUDIO_START codec=" + codec + " rate=" + sampleRate + " ch=" + channels
                    + " frameMs=" + frameMs + " target=" + jitter.targetMs());
            return true;
        }
    }

    /**
     * Forwarded straight to the jitter buffer without taking lock.
     */
    void setClockOffsetMs(double offsetMs) {
        jitter.setClockOffsetMs(offsetMs);
        Log.i(TAG, "AUDIO_CLOCK_OFFSET " + offsetMs);
    }

    /**
     * Returns false when no session is running or the packet is null. Otherwise it returns the
     * jitter buffer's own result, with the packet stamped at the current wall-clock time.
     */
    boolean offer(AudioPacket packet) {
        if (!running || packet == null) return false;
        // New encoder/stream epoch (sequence 0 / stream restart): drain stale buffered
        // packets and reset the jitter buffer + PLC so the counters
        // reflect only THIS delivery, not the old in-memory backlog.
        if (packet.sequence == 0) {
            synchronized (lock) {
                jitter.reset();
                plc.reset();
                decodedPackets = 0;
                concealedPackets = 0;
                // The track is not touched here; the loop thread consumes this flag at the top of
                // its next iteration and does the flush itself.
                restartRequested = true;
                Log.i(TAG, "AUDIO_STREAM_RESTART target=" + jitter.targetMs());
            }
        }
        return jitter.offer(packet, System.currentTimeMillis());
    }

    /**
     * Clamps the value to 0..1, so 1.5 becomes 1 and -0.2 becomes 0. The value is stored for
     * tracks opened later and applied to a live track directly, with failures ignored.
     */
    void setVolume(float newVolume) {
        volume = Math.max(0f, Math.min(1f, newVolume));
        AudioTrack current = track;
        if (current != null) {
            try {
                current.setVolume(volume);
            } catch (RuntimeException ignored) {
            }
        }
    }

    void stop(String reason) {
        synchronized (lock) {
            stopLocked(reason);
        }
    }

    /**
     * The caller must hold lock. A second call after a completed stop returns at once. Clearing
     * running and then joining the loop gives it up to one second to exit before the track and
     * decoder it uses are released; the join is skipped when the loop thread calls this itself.
     */
    private void stopLocked(String reason) {
        if (!running && thread == null) return;
        stopReason = reason == null ? "" : reason;
        running = false;
        Thread current = thread;
        thread = null;
        if (current != null && current != Thread.currentThread()) {
            try {
                current.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        AudioTrack t = track;
        track = null;
        if (t != null) {
            try {
                // Pausing and then flushing discards queued audio instead of letting it drain, and
                // release still runs if these calls throw.
                t.pause();
                t.flush();
                t.stop();
            } catch (RuntimeException ignored) {
            }
            t.release();
        }
        closeDecoderLocked();
        Log.i(TAG, "AUDIO_STOP reason=" + stopReason + " decoded=" + decodedPackets
                + " concealed=" + concealedPackets + " frames=" + framesWritten);
        // The listener hears about every stop except reconfiguration, where configure immediately
        // starts a new session.
        if (listener != null && !stopReason.startsWith("reconfigure")) listener.onStopped(stopReason);
    }

    /**
     * stop and release are tried separately, so a stop that throws still lets the decoder be
     * released.
     */
    private void closeDecoderLocked() {
        MediaCodec d = decoder;
        decoder = null;
        if (d != null) {
            try {
                d.stop();
            } catch (RuntimeException ignored) {
            }
            try {
                d.release();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void playLoop() {
        if (!openCodec() || !openTrack()) {
            // Already stopped or replaced: the new owner handles cleanup and reporting.
            if (!running) return;
            synchronized (lock) {
                if (thread != Thread.currentThread()) return;
                running = false;
            }
            // Reported at most once, because running was cleared under lock by the thread that
            // still owned the session.
            if (listener != null) listener.onStopped("codec_open_failed");
            return;
        }
        // For example, 48000 * 10 / 1000 = 480 frames per channel must be queued before a
        // restarted track plays again.
        int leadSamples = sampleRate * LEAD_MS / 1000;
        while (running) {
            // Handles the sequence-0 reset requested by offer. Flushing drops audio from the old
            // stream, and zeroing framesWritten and started makes the track wait for a fresh lead.
            if (restartRequested) {
                restartRequested = false;
                AudioTrack trk = track;
                if (trk != null) {
                    try {
                        trk.pause();
                        trk.flush();
                    } catch (RuntimeException ignored) {
                    }
                }
                framesWritten = 0;
                started = false;
                Log.i(TAG, "AUDIO_TRACK_RESTART");
            }
            long now = System.currentTimeMillis();
            // Asks for every slot due by now plus LEAD_MS, so audio is written slightly ahead of
            // when it must sound.
            List<AudioJitterBuffer.Slot> slots = jitter.poll(now + LEAD_MS);
            if (slots.isEmpty()) {
                // A short sleep keeps the loop from spinning while nothing is due.
                sleep(2);
            } else {
                for (AudioJitterBuffer.Slot slot : slots) {
                    if (!running) return;
                    short[] pcm;
                    // A gap slot has no packet and is filled by concealment. A real packet whose
                    // decode yields nothing also falls back to concealment on the next line.
                    if (slot.gap) {
                        pcm = conceal();
                    } else {
                        pcm = decode(slot);
                    }
                    if (pcm == null) pcm = conceal();
                    if (pcm == null || pcm.length <= 0) continue;
                    // Only gap slots count as concealed; a real packet that failed to decode and
                    // was concealed is not counted here.
                    if (slot.gap) concealedPackets++;
                    long frameStart = framesWritten;
                    write(pcm);
                    // openTrack already starts playback and sets started, so this branch fires
                    // only after a stream restart has cleared started.
                    if (!started && framesWritten >= leadSamples) {
                        startTrack();
                    }
                    // Logs one slot in every 250 by sequence number; with 20 ms frames that is
                    // about every 5 seconds.
                    if (slot.sequence % 250 == 0) {
                        Log.d(TAG, "AUDIO_PLAY seq=" + slot.sequence + " pts=" + slot.presentationTimeUs
                                + " deadline=" + slot.playAtMs + " frameStart=" + frameStart
                                + " framesWritten=" + framesWritten + " wall=" + System.currentTimeMillis()
                                + " target=" + jitter.targetMs());
                    }
                }
            }
            now = System.currentTimeMillis();
            // Logs the track clock at most about twice a second, and only while the track is
            // playing.
            if (started && now - lastClockLog >= 500) {
                lastClockLog = now;
                logClock();
            }
        }
        if (!started) {
            Log.i(TAG, "AUDIO_NEVER_STARTED buffered=" + framesWritten);
        }
    }

    /**
     * Opus gets a generated header as csd-0, while other codecs use configCsd when non-empty. AAC
     * on Android N and later requests 16-bit PCM output to match the track. The named Opus decoder
     * is tried first, with any decoder for the MIME type as the fallback. On failure the decoder
     * is closed and false is returned.
     */
    private boolean openCodec() {
        try {
            MediaFormat format = MediaFormat.createAudioFormat(mime(codec), sampleRate, channels);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && AudioProtocol.isAac(codec)) {
                format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            }
            if (AudioProtocol.isOpus(codec)) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(opusHead()));
            } else if (configCsd != null && configCsd.length > 0) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(configCsd));
            }
            if (AudioProtocol.isOpus(codec)) {
                try {
                    decoder = MediaCodec.createByCodecName("OMX.google.opus.decoder");
                } catch (Exception ignored) {
                    decoder = MediaCodec.createDecoderByType(mime(codec));
                }
            } else {
                decoder = MediaCodec.createDecoderByType(mime(codec));
            }
            decoder.configure(format, null, null, 0);
            decoder.start();
            Log.i(TAG, "AUDIO_DECODER name=" + decoder.getName() + " input=" + decoder.getInputFormat());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "AUDIO_DECODER_FAIL codec=" + codec, e);
            closeDecoderLocked();
            return false;
        }
    }

    private void queueCodecConfig() {
        byte[] data = configCsd != null && configCsd.length > 0
                ? configCsd : (AudioProtocol.isOpus(codec) ? opusHead() : null);
        if (data == null) return;
        try {
            int index = decoder.dequeueInputBuffer(10_000);
            if (index < 0) return;
            ByteBuffer input = decoder.getInputBuffer(index);
            if (input == null) return;
            input.clear();
            input.put(data);
            decoder.queueInputBuffer(index, 0, data.length, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            Log.i(TAG, "AUDIO_CODEC_CONFIG bytes=" + data.length);
        } catch (RuntimeException e) {
            Log.w(TAG, "AUDIO_CODEC_CONFIG_FAIL", e);
        }
    }

    /**
     * Builds a 19-byte Opus identification header. It holds the ASCII signature, 1 at byte 8, the
     * channel count at byte 9, and two fixed bytes. The sample rate follows as a little-endian
     * 32-bit value in bytes 12 to 15 (48000 gives 0x80, 0xBB, 0x00, 0x00), and the remaining bytes
     * are left zero.
     */
    private byte[] opusHead() {
        byte[] head = new byte[19];
        byte[] sig = {'O', 'p', 'u', 's', 'H', 'e', 'a', 'd'};
        System.arraycopy(sig, 0, head, 0, sig.length);
        head[8] = 1;
        head[9] = (byte) channels;
        head[10] = (byte) 56;
        head[11] = (byte) 1;
        head[12] = (byte) (sampleRate & 0xff);
        head[13] = (byte) ((sampleRate >> 8) & 0xff);
        head[14] = (byte) ((sampleRate >> 16) & 0xff);
        head[15] = (byte) ((sampleRate >> 24) & 0xff);
        head[18] = 0;
        return head;
    }

    /**
     * Any channel count other than 1 plays as stereo. The buffer size is the larger of the
     * platform minimum and frameSamples * channels * 12; for 20 ms stereo at 48 kHz that is 960 *
     * 2 * 12 = 23040.
     */
    private boolean openTrack() {
        try {
            int mask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int minBuffer = AudioTrack.getMinBufferSize(sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT);
            int buffer = Math.max(minBuffer, frameSamples * channels * 12);
            track = new AudioTrackCompat.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(mask)
                            .build())
                    .setBufferSizeInBytes(buffer)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            // A track that comes back uninitialized is handled by the same failure path as an
            // exception.
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioTrack not initialized");
            }
            track.setVolume(volume);
            track.play();
            started = true;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "AUDIO_TRACK_FAIL", e);
            return false;
        }
    }

    /**
     * Feeds one packet to the decoder and waits for one output buffer, making up to 10 dequeue
     * attempts of 5 ms each. It gives up when a try-again result comes after the first attempt.
     * Output is stored in the PLC for later concealment. Any failure returns null, which the loop
     * turns into concealment.
     */
    private short[] decode(AudioJitterBuffer.Slot slot) {
        MediaCodec dec = decoder;
        if (dec == null || slot.payload == null) return null;
        // AAC payloads of two bytes or fewer are skipped as config data, and the loop conceals the
        // slot instead.
        if (AudioProtocol.isAac(codec) && slot.payload.length <= 2) {
            Log.i(TAG, "AUDIO_SKIP_CONFIG bytes=" + slot.payload.length);
            return null;
        }
        try {
            int index = dec.dequeueInputBuffer(10_000);
            if (index < 0) return null;
            ByteBuffer input = dec.getInputBuffer(index);
            if (input == null) return null;
            input.clear();
            input.put(slot.payload);
            // The presentation time comes from the sequence number: sequence 50 at 20 ms gives 50
            // * 20 * 1000 = 1,000,000 µs.
            dec.queueInputBuffer(index, 0, slot.payload.length, slot.sequence * frameMs * 1000L, 0);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (int attempt = 0; attempt < 10 && running; attempt++) {
                int outIndex = dec.dequeueOutputBuffer(info, 5000);
                if (outIndex >= 0) {
                    short[] pcm = null;
                    ByteBuffer out = dec.getOutputBuffer(outIndex);
                    if (out != null && info.size > 0) {
                        out.position(info.offset);
                        out.limit(info.offset + info.size);
                        // info.size counts bytes, so the sample count is half of it: 3840 bytes
                        // give 1920 samples, which is 960 frames in stereo.
                        pcm = new short[info.size / 2];
                        out.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
                        plc.remember(pcm);
                        decodedPackets++;
                    }
                    // The output buffer is returned to the codec even when it held no data.
                    dec.releaseOutputBuffer(outIndex, false);
                    if (pcm != null) return pcm;
                } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Log.i(TAG, "AUDIO_DECODED_FORMAT " + dec.getOutputFormat());
                } else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER && attempt > 0) {
                    return null;
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "AUDIO_DECODE_FAIL " + e, e);
        }
        return null;
    }

    /**
     * Before configure has created the PLC, this returns silence of frameSamples * channels zeros;
     * otherwise it asks the PLC for frameSamples samples per channel.
     */
    private short[] conceal() {
        AudioPlc p = plc;
        if (p == null) return new short[frameSamples * channels];
        return p.conceal(frameSamples);
    }

    /**
     * Writes in non-blocking mode and retries every 2 ms until the whole array is queued or
     * running clears. The returned count is treated as samples, so 1920 samples in stereo add 960
     * frames.
     */
    private void write(short[] pcm) {
        AudioTrack t = track;
        if (t == null) return;
        int offset = 0;
        while (offset < pcm.length && running) {
            int wrote = Compat.write(t, pcm, offset, pcm.length - offset, AudioTrack.WRITE_NON_BLOCKING);
            if (wrote > 0) {
                offset += wrote;
                framesWritten += wrote / channels;
            } else {
                sleep(2);
            }
        }
    }

    /**
     * A failed play is only logged. started stays false, so the next written slot tries again.
     */
    private void startTrack() {
        AudioTrack t = track;
        if (t == null) return;
        try {
            t.play();
            started = true;
            Log.i(TAG, "AUDIO_TRACK_PLAY leadMs=" + LEAD_MS + " bufferedFrames=" + framesWritten);
        } catch (RuntimeException e) {
            Log.w(TAG, "AUDIO_TRACK_PLAY_FAIL", e);
        }
    }

    /**
     * Compares the track's reported frame position with framesWritten and jitter statistics. The
     * underrun count needs Android N; on older versions it is logged as -1.
     */
    private void logClock() {
        AudioTrack t = track;
        if (t == null) return;
        try {
            AudioTimestamp ts = new AudioTimestamp();
            boolean ok = t.getTimestamp(ts);
            Log.i(TAG, "AUDIO_CLOCK framePos=" + ts.framePosition + " nanoTime=" + ts.nanoTime
                    + " status=" + ok + " framesWritten=" + framesWritten
                    + " wall=" + System.currentTimeMillis() + " nowNano=" + System.nanoTime()
                    + " underrun=" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? t.getUnderrunCount() : -1)
                    + " target=" + jitter.targetMs() + " depth=" + jitter.depth()
                    + " lost=" + jitter.stats().lost + " recovered=" + jitter.stats().recovered
                    + " late=" + jitter.stats().late + " decoded=" + decodedPackets
                    + " concealed=" + concealedPackets);
        } catch (RuntimeException e) {
            Log.w(TAG, "AUDIO_CLOCK_FAIL", e);
        }
    }

    /**
     * Reads the jitter counters and the decoded and concealed counts without taking lock.
     */
    String statsLine() {
        AudioJitterBuffer.Stats s = jitter.stats();
        return "recv=" + s.received + " delivered=" + s.delivered + " lost=" + s.lost
                + " recovered=" + s.recovered + " late=" + s.late + " dropped=" + s.dropped
                + " overflow=" + s.overflow + " target=" + s.targetMs + " depth=" + s.depth
                + " decoded=" + decodedPackets + " concealed=" + concealedPackets;
    }

    int targetMs() { return jitter.targetMs(); }

    long received() { return jitter.stats().received; }

    long lost() { return jitter.stats().lost; }

    long recovered() { return jitter.stats().recovered; }

    long decodedPackets() { return decodedPackets; }

    long concealedPackets() { return concealedPackets; }

    boolean isRunning() { return running; }

    /**
     * Any codec that is not recognised as AAC is decoded as Opus.
     */
    private static String mime(String codec) {
        return AudioProtocol.isAac(codec) ? MediaFormat.MIMETYPE_AUDIO_AAC : MediaFormat.MIMETYPE_AUDIO_OPUS;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
