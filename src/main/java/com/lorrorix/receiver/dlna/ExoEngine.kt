package com.lorrorix.receiver.dlna

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.lorrorix.receiver.audio.PlayerSpeakers
import com.lorrorix.receiver.net.TvLoadControl
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * DLNA playback engine backed by ExoPlayer.
 *
 * **Threading:** ExoPlayer is confined to its own looper thread: it is built, driven
 * and released there. The video Surface is assigned there too, synchronously. All
 * commands are posted FIFO to that thread, so ordering is guaranteed. Reads
 * (getters/position) never touch the player outside that thread: they come from
 * cached `@Volatile` state refreshed by a 100 ms tick.
 */
class ExoEngine(
    context: Context,
    private val listener: DlnaEngine.Listener,
    private val speakers: Boolean = true,
) : DlnaEngine {

    private lateinit var player: ExoPlayer
    private val thread = HandlerThread("DlnaExo").apply { start() }
    private val handler = Handler(thread.looper)
    private val appContext = context.applicationContext

    @Volatile private var url = ""
    @Volatile var audioUrl: String? = null
    @Volatile var prepared = false

    /** Last known state, refreshed periodically and on events. */
    @Volatile private var playing = false
    @Volatile private var positionMs = 0
    @Volatile private var durationMs = 0

    /** Position at pause, restored on the next `start`. */
    @Volatile private var pausedAt = -1L
    /** Position after start/seek; once playback passes it by 250 ms, onInfo 9001 is sent. */
    private var syncFrom = 0L

    @Volatile private var released = false

    private val tick = object : Runnable {
        override fun run() {
            if (released) return
            refresh()
            val s = syncFrom
            // 9001 fires once per start or seek: -1 marks it sent. After seekTo(10000), it fires
            // on the first tick that sees at least 10250 ms while playing.
            if (s >= 0 && player.isPlaying && player.currentPosition >= s + 250) {
                syncFrom = -1L
                listener.onInfo(this@ExoEngine, DlnaEngine.INFO_AUDIO_SYNCED, 0)
            }
            handler.postDelayed(this, 100)
        }
    }

    init {
        // Build the player on its own looper thread and wait for it.
        sync {
            val factory = if (speakers) SpeakerRenderersFactory(appContext) else DefaultRenderersFactory(appContext)
            // Decoder fallback lets another decoder be tried if one fails. false below leaves
            // audio focus unhandled by the player.
            player = ExoPlayer.Builder(appContext, factory
                .setEnableDecoderFallback(true))
                .setLoadControl(TvLoadControl.make(appContext))
                .setLooper(thread.looper)
                .setAudioAttributes(
                    AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
                    false,
                )
                .build()
            // Prefer Chinese, then English subtitles; accept undetermined language.
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setPreferredTextLanguages("zh", "en")
                .setSelectUndeterminedTextLanguage(true)
                .build()
            player.addListener(object : Player.Listener {
                override fun onTracksChanged(tracks: Tracks) {
                    if (tracks.isTypeSelected(C.TRACK_TYPE_TEXT)) listener.onSubtitleTrack(this@ExoEngine)
                }

                override fun onCues(cueGroup: CueGroup) {
                    // An empty cue group yields "", so subtitle text is cleared.
                    listener.onText(this@ExoEngine, cueGroup.cues.joinToString("\n") { it.text?.toString().orEmpty() }.trim())
                }

                override fun onPlaybackStateChanged(state: Int) {
                    refresh()
                    // onPrepared fires only on the first READY. Later READY states after
                    // rebuffering don't repeat it.
                    if (state == Player.STATE_READY && !prepared) {
                        prepared = true
                        listener.onPrepared(this@ExoEngine)
                    }
                    // Report rebuffering once prepared.
                    if (state == Player.STATE_BUFFERING && prepared) listener.onInfo(this@ExoEngine, 701, 0)
                    if (state == Player.STATE_ENDED) listener.onCompletion(this@ExoEngine)
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) = refresh()

                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    // Zero sizes, such as before a video size is known, are not reported.
                    if (videoSize.width > 0 && videoSize.height > 0) {
                        listener.onVideoSize(this@ExoEngine, videoSize.width, videoSize.height)
                    }
                }

                override fun onRenderedFirstFrame() = listener.onInfo(this@ExoEngine, 3, 0)

                override fun onPlayerError(error: PlaybackException) {
                    listener.onError(this@ExoEngine, 1, error.errorCode)
                }
            })
        }
        handler.post(tick)
    }

    /** Refresh the cached state. Call from the player thread only. */
    private fun refresh() {
        playing = player.isPlaying
        positionMs = player.currentPosition.toInt()
        val d = player.duration
        // Duration is C.TIME_UNSET until known, so the last known value is kept rather than the
        // sentinel.
        if (d != C.TIME_UNSET) durationMs = d.toInt()
    }

    /** Run a block **on the player thread** and wait for it (at most 3 s). */
    private fun sync(block: () -> Unit) {
        // On the player thread the block must run inline, because posting and then waiting would
        // block the looper until the timeout.
        if (Thread.currentThread() === thread) {
            block()
            return
        }
        val latch = CountDownLatch(1)
        handler.post {
            try {
                block()
            } finally {
                latch.countDown()
            }
        }
        // After 3 s the caller continues even if the block has not run or finished.
        latch.await(3, TimeUnit.SECONDS)
    }

    /** Fire-and-forget on the player thread (ordering guaranteed by the queue). */
    private fun post(block: () -> Unit) {
        // Checked again when the block runs, because release may land between posting and running.
        // After that the player must not be touched.
        if (!released) handler.post { if (!released) block() }
    }

    // Reads: cached state, never the player.
    override val isPlaying get() = playing
    override val currentPosition get() = positionMs
    override val duration get() = durationMs

    override fun setSurface(surface: Surface?) = sync {
        if (!released) player.setVideoSurface(surface)
    }

    override fun setDataSource(url: String) {
        this.url = url
    }

    /**
     * url and audioUrl are read when this runs on the player thread, not when it is called.
     */
    override fun prepareAsync() = post {
        val audio = audioUrl
        // With a separate audio URL, both are loaded as progressive sources and merged so they
        // play together.
        if (audio == null) {
            player.setMediaItem(MediaItem.fromUri(url))
        } else {
            val f = ProgressiveMediaSource.Factory(DefaultDataSource.Factory(appContext))
            player.setMediaSource(
                MergingMediaSource(f.createMediaSource(MediaItem.fromUri(url)), f.createMediaSource(MediaItem.fromUri(audio))),
            )
        }
        player.prepare()
    }

    override fun start() {
        playing = true // immediate feedback; the real flag confirms via onIsPlayingChanged
        post {
            // A pause position (-1 = none) is restored before resuming. Taking it clears it, so
            // only one start uses it.
            val want = pausedAt
            pausedAt = -1L
            if (want >= 0) player.seekTo(want)
            syncFrom = player.currentPosition
            player.play()
        }
    }

    override fun pause() {
        playing = false
        post {
            pausedAt = player.currentPosition
            player.pause()
            PlayerSpeakers.flush()
        }
    }

    override fun seekTo(ms: Int) {
        positionMs = ms // immediate feedback
        post {
            // A seek replaces any pause position, so the next start does not jump back.
            pausedAt = -1L
            syncFrom = ms.toLong()
            player.seekTo(ms.toLong())
        }
    }

    override fun setVolume(left: Float, right: Float) {
        // Only full mute acts, by pausing. Other volumes are ignored. The cached playing flag
        // catches up on the next refresh.
        if (left == 0f && right == 0f) post {
            player.pause()
            PlayerSpeakers.flush()
        }
    }

    override fun setSpeed(speed: Float): Boolean {
        // Speed is refused when audio goes to the speaker sink. false tells the caller it was not
        // applied.
        if (speakers) return false
        post { player.setPlaybackSpeed(speed) }
        return true
    }

    override fun stop() = sync {
        if (!released) {
            player.stop()
            PlayerSpeakers.flush()
        }
    }

    /** Synchronous release on the player thread, then thread stop. */
    override fun release() {
        sync {
            if (!released) {
                released = true
                player.release()
            }
        }
        // Runs after release, so posted blocks still due see released and skip.
        thread.quitSafely()
    }
}
