package com.lorrorix.receiver.audio

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.lorrorix.receiver.AppPrefs
import com.lorrorix.receiver.R
import com.tallano.appleconnect.ap.CastGroup
import com.tallano.appleconnect.ap.Receiver
import java.util.concurrent.Executors

/**
 * Sends the TV's own sound to the speakers of [TvAudioRoute.pending] (Android 10 and later):
 * captures what the TV plays through the MediaProjection that [TvAudioCaptureActivity] obtained,
 * and feeds it, resampled to 44.1 kHz stereo PCM, to one [CastGroup]. It runs in the foreground while it sends
 * and ends with `stopService` ([TvAudioRoute.selectTv]), which tears the speaker sessions down.
 */
class TvAudioRouteService : Service() {

    companion object {
        const val EXTRA_RESULT_CODE = "capture_result_code"
        const val EXTRA_RESULT_DATA = "capture_result_data"
        private const val TAG = "TvAudioRouteService"
        private const val CHANNEL_ID = "tv_audio_route"
        private const val NOTIFICATION_ID = 43
        /** The TV mixes at 48 kHz; the speakers take 44.1 kHz. */
        private const val SAMPLE_RATE = 48000
        private const val SPEAKER_RATE = 44100

        /** One thread opens, closes and sets the volume of the group, in the order asked. */
        private val io = Executors.newSingleThreadExecutor { r ->
            Thread(r, "tv-audio-route").apply { isDaemon = true }
        }

        /** The live group while the TV's sound goes to speakers. */
        @Volatile private var group: CastGroup? = null

        /** Sets one speaker of the running route to [db] (no-op when none runs). */
        fun applyDeviceVolume(deviceId: String, db: Double) {
            val g = group ?: return
            io.execute { runCatching { g.setVolume(deviceId, db) } }
        }

        /** Sets every speaker of the running route to [level] 0..1, as -30..0 dB; zero mutes. */
        fun applyVolume(level: Double) {
            val g = group ?: return
            val db = if (level <= 0.0) -144.0 else level * 30.0 - 30.0
            io.execute { runCatching { g.setVolume(db) } }
        }
    }

    private var projection: MediaProjection? = null
    @Volatile private var record: AudioRecord? = null
    @Volatile private var capturing: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A media projection may only be taken from a service already in the foreground.
        startForegroundNotification()
        val speakers = TvAudioRoute.pending
        val reason = when {
            speakers.isEmpty() -> null
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ->
                getString(R.string.audio_route_permission_denied)
            else -> runCatching { startCapture(intent) }.fold({ null }, {
                Log.w(TAG, "capture failed", it)
                getString(R.string.audio_route_capture_unavailable)
            })
        }
        if (speakers.isEmpty() || reason != null) {
            fail(reason)
            return START_NOT_STICKY
        }
        val capture = record!!
        io.execute { open(speakers, capture) }
        return START_NOT_STICKY
    }

    /** The TV's playback (media, games, the rest) as 48 kHz stereo 16-bit PCM. */
    private fun startCapture(intent: Intent?) {
        stopCapture()
        val manager = getSystemService(MediaProjectionManager::class.java)!!
        @Suppress("DEPRECATION")
        val data = intent?.getParcelableExtra<Intent>(EXTRA_RESULT_DATA)
        val code = intent?.getIntExtra(EXTRA_RESULT_CODE, 0) ?: 0
        val p = (if (data == null) null else manager.getMediaProjection(code, data))
            ?: throw IllegalStateException("no media projection")
        projection = p
        val config = AudioPlaybackCaptureConfiguration.Builder(p)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build()
        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
            .build()
        val size = maxOf(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO,
            AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE * 4 / 10)
        record = AudioRecord.Builder()
            .setAudioFormat(format)
            .setBufferSizeInBytes(size)
            .setAudioPlaybackCaptureConfig(config)
            .build()
    }

    /** Opens the group on the io thread, then pumps the captured sound into it. */
    private fun open(speakers: List<Receiver>, capture: AudioRecord) {
        closeGroup()
        try {
            val g = CastGroup(speakers, AppPrefs.deviceDisplayName(this), true) { dev, err ->
                Log.w(TAG, "speaker lost ${dev.name}: $err")
            }
            g.open()
            // The selection changed or the service stopped while opening: drop this session.
            if (TvAudioRoute.pending != speakers || record !== capture) { runCatching { g.close() }; return }
            group = g
            for (r in speakers) {
                // Each speaker starts at the volume of its group's leader.
                val v = TvAudioRoute.volumeOf(TvAudioRoute.leaderOf(r.deviceId()))
                runCatching { g.setVolume(r.deviceId(), if (v <= 0.0) -144.0 else v * 30.0 - 30.0) }
            }
            TvAudioRoute.targets = speakers
            TvAudioRoute.lastError = null
            Log.i(TAG, "TV sound to ${speakers.joinToString { it.name }}")
            // Set before it starts: the thread runs while it is the one in capturing.
            capturing = Thread({ pump(capture, g) }, "tv-audio-capture").apply { isDaemon = true }
            capturing?.start()
        } catch (t: Throwable) {
            Log.w(TAG, "speakers failed", t)
            TvAudioRoute.targets = emptyList()
            TvAudioRoute.lastError = t.message ?: t.javaClass.simpleName
            stopSelf()
        }
        TvAudioRoute.notifyChanged()
    }

    private fun pump(capture: AudioRecord, g: CastGroup) {
        val buf = ByteArray(1920 * 4)
        val out = ByteArray((buf.size / 4 * SPEAKER_RATE / SAMPLE_RATE + 2) * 4)
        val ratio = SAMPLE_RATE.toDouble() / SPEAKER_RATE
        // Linear resampling; the fractional position and the last frame carry over between reads.
        var phase = 0.0
        val last = IntArray(2)
        fun sample(frame: Int, ch: Int) = if (frame < 0) last[ch]
            else (buf[frame * 4 + ch * 2].toInt() and 0xff) or (buf[frame * 4 + ch * 2 + 1].toInt() shl 8)
        try {
            capture.startRecording()
            while (capturing === Thread.currentThread()) {
                val n = capture.read(buf, 0, buf.size)
                if (n < 0) break
                val frames = n / 4
                var s = phase
                var outN = 0
                while (s < frames) {
                    val i = s.toInt(); val f = s - i
                    for (ch in 0..1) {
                        val a = sample(i - 1, ch); val v = (a + (sample(i, ch) - a) * f).toInt()
                        out[outN * 4 + ch * 2] = v.toByte(); out[outN * 4 + ch * 2 + 1] = (v shr 8).toByte()
                    }
                    outN++; s += ratio
                }
                phase = s - frames
                if (frames > 0) { last[0] = sample(frames - 1, 0); last[1] = sample(frames - 1, 1) }
                if (outN > 0) g.writeLittleEndian(out, 0, outN * 4)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "capture ended", t)
        }
    }

    private fun fail(reason: String?) {
        reason?.let { Log.w(TAG, it) }
        TvAudioRoute.targets = emptyList()
        TvAudioRoute.lastError = reason
        TvAudioRoute.notifyChanged()
        stopSelf()
    }

    override fun onDestroy() {
        stopCapture()
        io.execute {
            closeGroup()
            TvAudioRoute.targets = emptyList()
            TvAudioRoute.notifyChanged()
        }
        super.onDestroy()
    }

    private fun stopCapture() {
        capturing = null
        record?.let { r -> runCatching { r.stop() }; runCatching { r.release() } }
        record = null
        projection?.let { runCatching { it.stop() } }
        projection = null
    }

    private fun closeGroup() {
        val g = group ?: return
        group = null
        runCatching { g.close() }
    }

    private fun startForegroundNotification() {
        val nm = getSystemService(NotificationManager::class.java)!!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.audio_route_channel),
                NotificationManager.IMPORTANCE_MIN))
        }
        val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL_ID)
            else Notification.Builder(this))
            .setContentTitle(getString(R.string.audio_route_notification))
            .setSmallIcon(R.drawable.ic_stat_nearbo)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }
}
