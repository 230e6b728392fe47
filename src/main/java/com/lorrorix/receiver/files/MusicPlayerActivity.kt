/*
 * Plays a queue of local audio files from the launching intent in ExoPlayer and shows the current
 * track on a now-playing screen. onCreate builds the queue, starts playback at the requested index
 * and gives every file to one background thread, which stores its tags in a shared concurrent map
 * keyed by absolute path. A half-second main-thread poll, and every control action, calls bind,
 * which reads the current item's tags and pushes a snapshot to the view. Key events go through the
 * same control callback as the on-screen buttons. onDestroy stops the poll, then the tag reader,
 * then the player.
 */
package com.lorrorix.receiver.files

import android.app.Activity
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.WindowManager
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.lorrorix.receiver.NearboTvToast
import com.lorrorix.receiver.NowPlayingTrack
import com.lorrorix.receiver.NowPlayingView
import com.lorrorix.receiver.PortraitHost
import com.lorrorix.receiver.R
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Music player — queue navigation, per-track tags via MediaMetadataRetriever. */
class MusicPlayerActivity : Activity() {

    /**
     * Assigned only after the empty-queue check in onCreate, which returns before this is set when
     * there are no files.
     */
    private lateinit var view: NowPlayingView
    /**
     * Set to null after release in onDestroy, so bind and the control callback do nothing from
     * then on.
     */
    private var player: ExoPlayer? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread, so tag reads run one at a time in queue order.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Written on the io thread and read on the main thread in bind; keys are the same
     * absolute-path strings used as media ids.
     */
    private val tags = ConcurrentHashMap<String, Tags>()
    private var files: List<File> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val (items, startIndex) = FileOpen.fromIntent(intent)
        files = items
        // Nothing else is set up on this path, so finishing here leaves no player, view or poll
        // behind.
        if (files.isEmpty()) {
            finish(); return
        }
        view = NowPlayingView(this).apply {
            // Each action ends with bind(), so the screen updates at once instead of waiting for
            // the next poll.
            onControl = { action ->
                val p = player
                when (action) {
                    "playpause" -> p?.let { if (it.isPlaying) it.pause() else it.play() }
                    "next" -> p?.seekToNextMediaItem()
                    "previous" -> p?.let {
                        // Restart the track if past 3 s or at the start of the
                        // queue, otherwise go to the previous one.
                        if (it.currentPosition > 3000L || !it.hasPreviousMediaItem()) it.seekTo(0)
                        else it.seekToPreviousMediaItem()
                    }
                }
                bind()
            }
        }
        setContentView(PortraitHost.wrap(this, view))

        val exo = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        player = exo
        // On an error the player drops to idle, so prepare() is needed after skipping before
        // play() can continue; the last item has no next one and stays stopped.
        exo.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                NearboTvToast.error(this@MusicPlayerActivity, getString(R.string.files_music_failed, current()?.name ?: ""))
                if (exo.hasNextMediaItem()) {
                    exo.seekToNextMediaItem(); exo.prepare(); exo.play()
                }
            }

            override fun onPlaybackStateChanged(state: Int) {
                // STATE_ENDED is reached after the last item finishes, which closes the screen.
                if (state == Player.STATE_ENDED) finish()
            }
        })
        // The media id carries the absolute path; current() turns it back into a File, and bind
        // uses it as the tag key.
        exo.setMediaItems(
            files.map { MediaItem.Builder().setUri(Uri.fromFile(it)).setMediaId(it.absolutePath).build() },
            startIndex, 0L
        )
        exo.prepare()
        exo.play()

        // Read tags off the main thread; the poll picks them up once stored.
        files.forEach { f ->
            io.execute {
                // With 20 files, 20 tasks are queued; until a file's task finishes, bind shows its
                // file name and no artwork.
                tags[f.absolutePath] = read(f)
            }
        }
        // Starts the self-reposting poll, which runs until onDestroy removes it.
        main.post(poll)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) view.requestControlFocus()
    }

    override fun onDestroy() {
        // The null token removes every pending message, including the poll, so bind cannot run
        // after the player is released.
        main.removeCallbacksAndMessages(null)
        // Interrupts the running read and drops the tag reads that have not started yet.
        io.shutdownNow()
        player?.release()
        player = null
        super.onDestroy()
    }

    private fun current(): File? = player?.currentMediaItem?.mediaId?.let { File(it) }

    private class Tags(val title: String, val artist: String, val album: String, val art: ByteArray?)

    /**
     * Missing or blank titles fall back to the file name without extension, so "song.mp3" shows as
     * "song". Any exception still yields a Tags holding only the name, so every file gets an
     * entry.
     */
    private fun read(file: File): Tags {
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(file.path)
            Tags(
                r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE).orEmpty()
                    .ifBlank { file.nameWithoutExtension },
                r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST).orEmpty(),
                r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM).orEmpty(),
                r.embeddedPicture
            )
        } catch (_: Exception) {
            Tags(file.nameWithoutExtension, "", "", null)
        } finally {
            // runCatching keeps a failing release() from replacing the value already returned.
            runCatching { r.release() }
        }
    }

    private val poll = object : Runnable {
        override fun run() {
            bind()
            main.postDelayed(this, 500)
        }
    }

    private fun bind() {
        val p = player ?: return
        val file = current() ?: return
        val t = tags[file.absolutePath]
        // TIME_UNSET means the duration is not known yet, which is shown as 0.
        val duration = p.duration.takeIf { it != C.TIME_UNSET } ?: 0L
        // currentMediaItemIndex starts at 0, so the third of 12 items gives the arguments 3 and
        // 12.
        val queue = getString(R.string.files_music_queue, p.currentMediaItemIndex + 1, p.mediaItemCount)
        view.bind(
            NowPlayingTrack(
                title = t?.title ?: file.nameWithoutExtension,
                artist = t?.artist.orEmpty(),
                album = listOf(t?.album.orEmpty(), queue).filter { it.isNotBlank() }.joinToString("  ·  "),
                sender = getString(R.string.store_app_files),
                source = "nearbo",
                durationMs = duration,
                positionMs = p.currentPosition,
                positionAtElapsedMs = SystemClock.elapsedRealtime(),
                playing = p.isPlaying,
                artwork = t?.art,
                canPrevious = true,
                canNext = p.hasNextMediaItem(),
                canPlayPause = true
            )
        )
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            val p = player
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    // The first Back press shows hidden controls, and a second press while they
                    // are visible closes the player.
                    if (!view.controlsAreVisible()) view.setControlsVisible(true) else finish()
                    return true
                }
                KeyEvent.KEYCODE_MENU -> { view.onUserKey(); return true }
                KeyEvent.KEYCODE_MEDIA_NEXT -> { view.onControl?.invoke("next"); return true }
                KeyEvent.KEYCODE_MEDIA_PREVIOUS -> { view.onControl?.invoke("previous"); return true }
                KeyEvent.KEYCODE_MEDIA_PLAY -> { p?.play(); return true }
                KeyEvent.KEYCODE_MEDIA_PAUSE -> { p?.pause(); return true }
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { view.onControl?.invoke("playpause"); return true }
                KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    // The Activity consumes the keys, so the system volume overlay
                    // doesn't see them — drive that stream and draw our own bar.
                    val am = getSystemService(AUDIO_SERVICE) as AudioManager
                    // Any AudioManager exception is swallowed, but the key still counts as user
                    // input below.
                    runCatching {
                        am.adjustStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) AudioManager.ADJUST_RAISE
                            else AudioManager.ADJUST_LOWER,
                            0
                        )
                        // coerceAtLeast(1) keeps the division off zero; volume 7 of maximum 15
                        // gives about 0.47.
                        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
                        view.showVolume(am.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max)
                    }
                    view.onUserKey()
                    return true
                }
                else -> when {
                    // D-pad keys are consumed only while the controls are visible and the view
                    // reports that it handled them.
                    view.controlsAreVisible() && when (event.keyCode) {
                        KeyEvent.KEYCODE_DPAD_LEFT -> view.moveControlFocus(-1)
                        KeyEvent.KEYCODE_DPAD_RIGHT -> view.moveControlFocus(+1)
                        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
                        KeyEvent.KEYCODE_NUMPAD_ENTER -> view.activateFocusedControl()
                        else -> false
                    } -> return true
                    // Any other key down is consumed only if onUserKey returns true.
                    view.onUserKey() -> return true
                }
            }
        }
        // Back key-ups and other non-down Back events are consumed too, so the default Back
        // handling never runs.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        return super.dispatchKeyEvent(event)
    }
}
