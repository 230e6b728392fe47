package com.lorrorix.receiver.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Log
import com.lorrorix.receiver.R
import com.lorrorix.receiver.compat.AudioTrackCompat
import com.lorrorix.receiver.compat.Compat
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Measures how far the speakers play behind the TV: six beeps go out at the same moment, 1 kHz on
 * the TV and 3 kHz on the speakers of [PlayerSpeakers.group], while the TV's microphone listens.
 * The lag is the median time between hearing each TV beep and the speakers' one; it is saved in
 * [SyncSettings] for [SpeakerAudioSink]. The players' sound is kept off the speakers meanwhile
 * ([PlayerSpeakers.calibrating]). Blocks for about ten seconds.
 */
object SyncCalibrator {
    private const val TAG = "SyncCalibrator"
    private const val RATE = 44100
    private const val BEEPS = 6
    private const val TV_HZ = 1000.0
    private const val SPEAKER_HZ = 3000.0
    private const val BEEP_MS = 100
    private const val PERIOD_MS = 1000
    /** Listening goes on after the last beep for the longest lag [SpeakerAudioSink] accepts. */
    private const val TAIL_MS = 3500
    /** 10 ms analysis windows. */
    private const val WINDOW = RATE / 100

    /** Runs the measurement; null when it saved a lag, else the reason it could not. */
    fun run(context: Context): String? {
        val group = PlayerSpeakers.group ?: return "No speakers are playing"
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return context.getString(R.string.audio_route_permission_denied)
        }
        val heard = ShortArray((BEEPS * PERIOD_MS + TAIL_MS) * RATE / 1000)
        var mic: AudioRecord? = null
        var tv: AudioTrack? = null
        PlayerSpeakers.calibrating = true
        try {
            mic = AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, RATE * 2)
            tv = AudioTrackCompat.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
                .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                .setBufferSizeInBytes(WINDOW * 4 * 4)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            val recorder = mic
            recorder.startRecording()
            val listening = Thread({
                var at = 0
                while (at < heard.size) {
                    val n = recorder.read(heard, at, heard.size - at)
                    if (n <= 0) break
                    at += n
                }
            }, "sync-mic").apply { start() }
            tv.play()
            // 10 ms at a time to both outputs; the TV's blocking write keeps the pace real time.
            val toTv = ShortArray(WINDOW * 2)
            val toSpeakers = ByteArray(WINDOW * 4)
            for (frame in 0 until BEEPS * PERIOD_MS * RATE / 1000 step WINDOW) {
                for (i in 0 until WINDOW) {
                    val f = frame + i
                    val on = f % (PERIOD_MS * RATE / 1000) < BEEP_MS * RATE / 1000
                    val a = if (on) (sin(2 * PI * TV_HZ * f / RATE) * 12000).toInt() else 0
                    val b = if (on) (sin(2 * PI * SPEAKER_HZ * f / RATE) * 12000).toInt() else 0
                    toTv[2 * i] = a.toShort(); toTv[2 * i + 1] = a.toShort()
                    for (k in 0..1) { toSpeakers[4 * i + 2 * k] = b.toByte(); toSpeakers[4 * i + 2 * k + 1] = (b shr 8).toByte() }
                }
                group.writeLittleEndian(toSpeakers, 0, toSpeakers.size)
                Compat.write(tv, toTv, 0, toTv.size, AudioTrack.WRITE_BLOCKING)
            }
            listening.join(TAIL_MS + 2000L)
            val tvAt = onsets(heard, TV_HZ)
            val speakersAt = onsets(heard, SPEAKER_HZ)
            if (tvAt.size != BEEPS || speakersAt.size != BEEPS) {
                return "Heard ${tvAt.size} of $BEEPS TV beeps and ${speakersAt.size} of $BEEPS speaker beeps"
            }
            val lag = tvAt.indices.map { speakersAt[it] - tvAt[it] }.sorted()[BEEPS / 2]
            Log.i(TAG, "measured lag $lag ms (tv=$tvAt speakers=$speakersAt)")
            if (lag !in 200L..3000L) return "Measured lag $lag ms is out of range"
            SyncSettings.save(context, lag)
            return null
        } catch (t: Throwable) {
            Log.w(TAG, "calibration failed", t)
            return t.message ?: t.javaClass.simpleName
        } finally {
            PlayerSpeakers.calibrating = false
            runCatching { mic?.stop() }; runCatching { mic?.release() }
            runCatching { tv?.stop() }; runCatching { tv?.release() }
        }
    }

    /**
     * Start times in ms of the beeps at [hz]: windows whose Goertzel power stands well above the
     * recording's median, each beep counted once (half a period must pass before the next).
     */
    private fun onsets(pcm: ShortArray, hz: Double): List<Long> {
        val coeff = 2 * cos(2 * PI * hz / RATE)
        val power = DoubleArray(pcm.size / WINDOW) { w ->
            var s1 = 0.0; var s2 = 0.0
            for (i in w * WINDOW until (w + 1) * WINDOW) {
                val s = pcm[i] + coeff * s1 - s2
                s2 = s1; s1 = s
            }
            s1 * s1 + s2 * s2 - coeff * s1 * s2
        }
        val floor = power.sorted().getOrElse(power.size / 2) { 0.0 }
        val threshold = maxOf(floor * 20, 1e9)
        val found = ArrayList<Long>()
        var w = 0
        while (w < power.size) {
            if (power[w] > threshold) {
                found += w * 10L
                w += PERIOD_MS / 20
            } else w++
        }
        return found
    }
}
