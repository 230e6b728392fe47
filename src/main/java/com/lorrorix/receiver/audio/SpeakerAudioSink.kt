/*
 * Plays decoded audio on the local track through a forwarding AudioSink, while a TeeAudioProcessor
 * inside the wrapped DefaultAudioSink copies the decoded PCM16 buffers to the external speaker
 * group. Before the first buffer, and again after each flush or reset, the sink queues a lag's
 * worth of zeroed audio locally and tells the tee to drop that many frames, so only real audio
 * reaches the speakers. The tee resamples each buffer, writes it to the group and keeps a ledger
 * of which source time starts at which speaker frame. While a group exists, position and
 * end-of-stream come from that ledger.
 */
package com.lorrorix.receiver.audio

import android.content.Context
import android.media.AudioFormat
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.DefaultAudioTrackBufferSizeProvider
import androidx.media3.exoplayer.audio.ForwardingAudioSink
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import com.tallano.appleconnect.ap.Timeline
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayDeque

/**
 * Holds the tee so the overrides can feed it timestamps, play state and resets alongside the
 * wrapped sink.
 */
class SpeakerAudioSink private constructor(
    private val tee: Tee,
    private val lagUs: Long,
    sink: AudioSink,
) : ForwardingAudioSink(sink) {

    constructor(context: Context) : this(Tee(), context, tvLagMs(context) * 1000L)

    /**
     * Takes the tee as a parameter so the same instance reaches both the processor chain built by
     * createSink and the tee field.
     */
    private constructor(tee: Tee, context: Context, lagUs: Long) :
        this(tee, lagUs, createSink(tee, context, lagUs))

    /**
     * Input sample rate and channel count from the last configure; silence priming waits until
     * both are positive.
     */
    private var inRate = 0
    private var inChannels = 0
    /**
     * False until the lag of silence has been accepted by the wrapped sink; flush and reset clear
     * it again.
     */
    private var primed = false
    private var silence: ByteBuffer? = null
    private var silencePts = 0L
    /**
     * Volume the player asked for; the wrapped sink gets localVolume instead.
     */
    private var volume = 1f

    // Muted locally while the external speakers play without the TV.
    private val localVolume: Float
        get() = if (PlayerSpeakers.active && !PlayerSpeakers.includeTv) 0f else volume

    override fun handleBuffer(
        buffer: ByteBuffer, presentationTimeUs: Long, encodedAccessUnitCount: Int,
    ): Boolean {
        tee.noteTime(presentationTimeUs)
        if (!primed && inRate > 0 && inChannels > 0) {
            val silence = this.silence ?: run {
                // Silence length in input frames, e.g. a 1,300,000 us lag at 48000 Hz gives 62400
                // frames, 249600 bytes for stereo PCM16 (allocateDirect zero-fills it).
                val frames = (lagUs * inRate / 1_000_000L).toInt()
                ByteBuffer.allocateDirect(frames * inChannels * 2)
                    .order(ByteOrder.nativeOrder()).also {
                        this.silence = it
                        // Places the silence so it ends where the first real buffer starts, e.g.
                        // 1,300,000 us before it in the example above.
                        silencePts = presentationTimeUs - frames * 1_000_000L / inRate
                        // The silence also passes through the TeeAudioProcessor, so the tee must
                        // drop exactly these frames.
                        tee.skip(frames)
                    }
            }
            // If the wrapped sink cannot take the silence yet, returning false makes the caller
            // resend the same buffer; the cached silence and its timestamp are reused, and skip is
            // not repeated.
            if (!super.handleBuffer(silence, silencePts, 1)) return false
            primed = true
            this.silence = null
        }
        return super.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount)
    }

    override fun getCurrentPositionUs(sourceEnded: Boolean): Long =
        if (PlayerSpeakers.group == null) super.getCurrentPositionUs(sourceEnded)
        else tee.heardUs() ?: Long.MIN_VALUE

    /**
     * Counts audio the speakers have yet to play, so playback does not end while only the external
     * group is still sounding.
     */
    override fun hasPendingData() = super.hasPendingData() || tee.pending()

    override fun isEnded() = super.isEnded() && !tee.pending()

    override fun setVolume(volume: Float) {
        this.volume = volume
        super.setVolume(localVolume)
    }

    override fun configure(inputFormat: Format, specifiedBufferSize: Int, outputChannels: IntArray?) {
        inRate = inputFormat.sampleRate
        inChannels = inputFormat.channelCount
        super.configure(inputFormat, specifiedBufferSize, outputChannels)
        super.setVolume(localVolume)
    }

    override fun play() {
        // Reapplied because the speaker state read by localVolume may have changed since the last
        // call.
        super.setVolume(localVolume)
        tee.playing = true
        super.play()
    }

    override fun pause() {
        tee.playing = false
        super.pause()
    }

    override fun flush() {
        super.flush()
        PlayerSpeakers.flushNow()
        tee.reset()
        primed = false
        silence = null
    }

    override fun reset() {
        super.reset()
        tee.reset()
        primed = false
        silence = null
    }

    // Taps the decoded PCM on its way to the local AudioTrack and routes it, resampled to
    // 44.1 kHz stereo, to the external speakers.
    private class Tee : TeeAudioProcessor.AudioBufferSink {

        /**
         * One ledger entry: the speaker frame where a routed segment starts, the source time of
         * its first frame, and its length in 44.1 kHz frames.
         */
        private class Due(val frame: Long, val us: Long, val frames: Int)

        private val lock = Any()
        private val due = ArrayDeque<Due>()
        private var inRate = 0
        private var channels = 0
        private var encoding = 0
        /**
         * Set and read outside the lock.
         */
        @Volatile
        private var startUs = C.TIME_UNSET
        /**
         * Input frames seen since the last reset, excluding skipped ones; gives the source offset
         * of the next buffer from startUs.
         */
        private var inFrames = 0L
        private var skipFrames = 0
        @Volatile
        var playing = false

        fun skip(frames: Int) { skipFrames = frames }

        fun noteTime(us: Long) { if (startUs == C.TIME_UNSET) startUs = us }

        // Resampled output reused across buffers; reallocated only when too small.
        private var out = ByteArray(0)

        // fractional source position carried across buffers (linear resampling between frame pairs)
        private var phase = 0.0
        private var lastL = 0
        private var lastR = 0

        fun reset() {
            synchronized(lock) {
                due.clear()
                startUs = C.TIME_UNSET
                inFrames = 0
                phase = 0.0
            }
        }

        override fun flush(sampleRateHz: Int, channelCount: Int, encoding: Int) {
            inRate = sampleRateHz
            channels = channelCount
            this.encoding = encoding
            reset()
        }

        override fun handleBuffer(buffer: ByteBuffer) {
            val group = PlayerSpeakers.group ?: return
            if (PlayerSpeakers.calibrating) return
            if (encoding != C.ENCODING_PCM_16BIT || inRate <= 0 || channels <= 0) return
            val start = startUs
            if (start == C.TIME_UNSET) return
            // Duplicate so reading and skipping do not move the position of the buffer the
            // processor passes on.
            val b = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
            if (skipFrames > 0) {
                // Skipping may span several buffers; whatever this one cannot cover stays in
                // skipFrames.
                val skipped = minOf(skipFrames, b.remaining() / (channels * 2))
                b.position(b.position() + skipped * channels * 2)
                skipFrames -= skipped
            }
            val n = b.remaining() / (channels * 2)
            if (n == 0) return
            if (!playing) {
                // While paused nothing is routed, but the count still advances so later segments
                // carry the right source time.
                synchronized(lock) { inFrames += n }
                return
            }
            val startFrame = inFrames * 1_000_000L / inRate
            val dueUs = start + startFrame
            val ratio = inRate.toDouble() / 44100
            // Room for every output frame plus slack, 4 bytes each; e.g. n=1024 at 48000 Hz gives
            // ratio about 1.0884 and (941+2)*4 = 3772 bytes, enough for the 941 frames the loop
            // writes.
            val needed = (((n + 1) / ratio).toInt() + 2) * 4
            if (out.size < needed) out = ByteArray(needed)

            // Linear-resample n input frames to 44.1 kHz. Phase carries any fractional
            // position across buffers.
            val sStart = phase; var s = sStart
            val pairs = b.position()
            var outN = 0
            while (s < n.toDouble()) {
                val i = s.toInt(); val f = s - i
                // Output at position s lies between input frames i-1 and i; at i = 0 the previous
                // frame is the last one kept from the prior buffer.
                val la = if (i == 0) lastL else stereo(b, pairs, i - 1, true)
                val ra = if (i == 0) lastR else stereo(b, pairs, i - 1, false)
                val lb = stereo(b, pairs, i, true); val rb = stereo(b, pairs, i, false)
                val left = (la + (lb - la) * f).toInt()
                val right = (ra + (rb - ra) * f).toInt()
                val idx = outN * 4
                out[idx] = left.toByte(); out[idx + 1] = (left shr 8).toByte()
                out[idx + 2] = right.toByte(); out[idx + 3] = (right shr 8).toByte()
                outN++; s += ratio
            }
            // In the 48000 Hz example s ends near 1024.217, so the next buffer starts at phase
            // 0.217.
            phase = s - n
            lastL = stereo(b, pairs, n - 1, true); lastR = stereo(b, pairs, n - 1, false)

            // Record duration by frames delivered, not estimated.
            val frame = group.nextHeardFrame()
            synchronized(lock) {
                due.addLast(Due(frame, dueUs, outN))
                // Caps the ledger at 400 segments by dropping the oldest.
                while (due.size > 400) due.removeFirst()
                inFrames += n
            }
            // Written after the ledger entry so the entry exists before its audio is queued.
            group.writeLittleEndian(out, 0, outN * 4)
        }

        private fun stereo(b: ByteBuffer, pairs: Int, frame: Int, left: Boolean): Int {
            val base = pairs + frame * channels * 2
            return when (channels) {
                // Mono sends the same sample to both sides.
                1 -> b.getShort(base).toInt()
                2 -> b.getShort(base + if (left) 0 else 2).toInt()
                // 5.1 L,R,C,LFE,Ls,Rs: fold centre and surrounds into stereo.
                else -> (b.getShort(base + if (left) 0 else 2) +
                    (if (channels > 2) b.getShort(base + 4).toInt() else 0) * 0.707 +
                    (if (channels >= 6) b.getShort(base + if (left) 8 else 10).toInt() else 0) * 0.707)
                    .toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            }
        }

        // Source position of the audio the speakers are playing now, taken from the ledger of
        // routed segments; segments already passed are dropped.
        fun heardUs(): Long? {
            val frame = Timeline.nowFrames()
            synchronized(lock) {
                if (due.isEmpty()) return null
                // Last consumed = last segment whose start is at or before the current frame.
                var crossed: Due? = null
                // Assumes entries are in ascending frame order and stops at the first one still
                // ahead.
                for (d in due) { if (d.frame <= frame) crossed = d else break }
                val c = crossed ?: return due.first().us  // still before the first segment
                // Capped at the segment length so the position stops at a segment's end instead of
                // running on. E.g. c.us = 5,000,000 and 22050 frames in with a long segment gives
                // 5,500,000; with c.frames = 941 it holds at about 5,021,338.
                val into = (frame - c.frame).coerceAtMost(c.frames.toLong())
                // Drops only segments before the current one; the current one stays for the next
                // call.
                while (due.size > 1 && due.first() !== c) due.removeFirst()
                return c.us + into * 1_000_000L / 44100
            }
        }

        fun pending(): Boolean {
            val frame = Timeline.nowFrames()
            return synchronized(lock) {
                val c = due.peekLast() ?: return false
                // True while the newest segment's last frame is still ahead of the current frame.
                c.frame + c.frames > frame
            }
        }
    }

    companion object {
        private const val LAG_PROP = "debug.nearbo.tv_lag_ms"
        private const val DEFAULT_TV_LAG_MS = 1300L

        /**
         * The track buffer min and max both equal the lag, and the large multiplication factor
         * pushes the computed size up to that cap, so the local track holds about one lag of
         * audio.
         */
        private fun createSink(tee: Tee, context: Context, lagUs: Long): AudioSink =
            DefaultAudioSink.Builder(context)
                // The sync Tee below reads the decoded PCM16; keep it in 16-bit.
                .setEnableFloatOutput(false)
                // PCM16 only, up to 8 channels.
                .setAudioCapabilities(AudioCapabilities(intArrayOf(AudioFormat.ENCODING_PCM_16BIT), 8))
                .setAudioProcessors(arrayOf<AudioProcessor>(TeeAudioProcessor(tee)))
                .setAudioTrackBufferSizeProvider(
                    DefaultAudioTrackBufferSizeProvider.Builder()
                        .setMinPcmBufferDurationUs(lagUs.toInt())
                        .setMaxPcmBufferDurationUs(lagUs.toInt())
                        .setPcmBufferMultiplicationFactor(1000)
                        .build(),
                ).build()

        // Lag from the system property when within 200..3000 ms, else the saved setting or the
        // default. Settable at runtime for tuning:
        //   adb shell setprop debug.nearbo.tv_lag_ms 1300
        @JvmStatic
        fun tvLagMs(context: Context): Long =
            runCatching {
                // Any failure running or reading getprop is caught by runCatching and falls
                // through to the saved setting.
                ProcessBuilder("getprop", LAG_PROP).start().inputStream
                    .bufferedReader().use { it.readLine()?.trim()?.toLongOrNull() }
            }.getOrNull()?.takeIf { it in 200L..3000L }
                ?: SyncSettings.lagMs(context)
                ?: DEFAULT_TV_LAG_MS
    }
}
