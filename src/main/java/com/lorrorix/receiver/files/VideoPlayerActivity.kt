package com.lorrorix.receiver.files

import android.app.Activity
import android.content.Context
import android.media.AudioFormat
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.ui.PlayerView
import com.lorrorix.receiver.NearboTvToast
import com.lorrorix.receiver.R
import java.io.File

@OptIn(UnstableApi::class)
class VideoPlayerActivity : Activity() {

    private var player: ExoPlayer? = null
    private var files: List<File> = emptyList()
    // path of the item we last applied a resume check to, so auto-advancing onto
    // the next file in a multi-file queue gets its own resume point (onMediaItemTransition)
    private var resumed: String? = null
    private lateinit var playerView: PlayerView

    @OptIn(UnstableApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val (opened, startIndex) = FileOpen.fromIntent(intent)
        files = opened
        if (files.isEmpty()) {
            finish()
            return
        }

        // The controller auto-hides after 4s; D-pad routing below depends on
        // whether it is fully visible.
        playerView = PlayerView(this).apply {
            setBackgroundColor(android.graphics.Color.BLACK)
            keepScreenOn = true
            setShowSubtitleButton(true)
            controllerShowTimeoutMs = 4_000
        }
        setContentView(playerView)

        start(startIndex)
    }

    @OptIn(UnstableApi::class)
    private fun start(startIndex: Int) {
        // Report AC-3/E-AC-3 passthrough support (up to 8 channels) to the audio
        // sink, instead of relying on the capabilities ExoPlayer detects.
        val renderersFactory = object : DefaultRenderersFactory(this) {
            override fun buildAudioSink(
                context: android.content.Context,
                enableFloatOutput: Boolean,
                enableAudioTrackPlaybackParams: Boolean,
            ) = DefaultAudioSink.Builder(context)
                .setAudioCapabilities(
                    androidx.media3.exoplayer.audio.AudioCapabilities(
                        intArrayOf(
                            AudioFormat.ENCODING_AC3,
                            AudioFormat.ENCODING_E_AC3,
                        ),
                        8,
                    ),
                )
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .build()
        }.setEnableDecoderFallback(true)
        val p = ExoPlayer.Builder(this, renderersFactory)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            // 10s seek step both ways. This also drives seekBack()/seekForward(),
            // so a D-pad seek lands as far as the on-screen rewind/ff buttons.
            .setSeekBackIncrementMs(10_000L)
            .setSeekForwardIncrementMs(10_000L)
            .build()
        // This must be assigned before the listener and resumeIfSaved() run, because current()
        // reads the field and returns null while it is unset.
        player = p
        playerView.player = p

        p.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // With no current item, the message is formatted with an empty name.
                val name = current()?.name.orEmpty()
                NearboTvToast.error(this@VideoPlayerActivity, getString(R.string.files_video_failed, name))
            }

            // Advancing onto a new item needs the same resume-point check start()
            // does for the first item.
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // An automatic advance means the previous item played to its end, so its
                // saved position is cleared.
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                    resumed?.let { Resume.clear(this@VideoPlayerActivity, File(it)) }
                }
                // Repeat transitions do not re-apply the saved position.
                if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) resumeIfSaved()
            }

            // Playback reached the end — a fully-watched file shouldn't offer to
            // resume from near the end next time, so clear its saved position
            // before this activity finishes.
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) {
                    current()?.let { Resume.clear(this@VideoPlayerActivity, it) }
                    finish()
                }
            }
        })

        // The queue starts at 0 ms; resumeIfSaved() below then seeks to any saved spot for the
        // start item.
        p.setMediaItems(files.map(::item), startIndex, 0L)
        p.prepare()
        // Always autoplay on open, from the saved spot if there is one.
        resumeIfSaved()
        p.playWhenReady = true
    }

    /** Builds a [MediaItem] for [file], attaching any sidecar subtitle file that
     *  shares its name as a selectable track, so the subtitle button picks them up
     *  without any manual hookup. */
    private fun item(file: File): MediaItem {
        val subtitles = subtitleFor(file).map { (sub, mime) ->
            MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(sub))
                .setMimeType(mime)
                .setLabel(sub.name)
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .build()
        }
        return MediaItem.Builder()
            .setUri(Uri.fromFile(file))
            .setMediaId(file.absolutePath)
            .setSubtitleConfigurations(subtitles)
            .build()
    }

    /** Sidecar subtitle files whose name starts with [video]'s name, paired with the
     *  mime type ExoPlayer needs to parse them. Sorted shortest-name-first. */
    private fun subtitleFor(video: File): List<Pair<File, String>> {
        val base = video.nameWithoutExtension
        val mimeByExt = mapOf(
            "srt" to MimeTypes.APPLICATION_SUBRIP,
            "ass" to MimeTypes.TEXT_SSA,
            "ssa" to MimeTypes.TEXT_SSA,
            "vtt" to MimeTypes.TEXT_VTT,
        )
        // listFiles() returns null for an unreadable or missing directory, which yields no
        // subtitles. Sorting puts "name.srt" ahead of longer variants such as "name.en.srt".
        return video.parentFile?.listFiles()
            ?.filter { it.isFile && it.name.startsWith(base) && mimeByExt.containsKey(TvFiles.ext(it)) }
            ?.sortedBy { it.name.length }
            ?.map { it to mimeByExt.getValue(TvFiles.ext(it)) }
            .orEmpty()
    }

    private fun current(): File? {
        val p = player ?: return null
        // mediaId is the absolute path set in item(), so building a File from it recovers the
        // queued file.
        val id = p.currentMediaItem?.mediaId ?: return null
        return File(id)
    }

    /** Resumes only when a saved spot exists, no toast for a fresh start.
     *  `resumed` guards against re-applying for the same item. */
    private fun resumeIfSaved() {
        val p = player ?: return
        val file = current() ?: return
        // The guard is set before seeking, so a later transition back onto the same path does not
        // seek or toast again.
        if (file.absolutePath == resumed) return
        resumed = file.absolutePath
        val at = Resume.get(this, file)
        // get() returns 0 when nothing is stored, so a fresh file neither seeks nor toasts.
        if (at > 0) {
            p.seekTo(at)
            NearboTvToast.show(this, getString(R.string.files_video_resume, TvFiles.time(at)))
        }
    }

    override fun onResume() {
        super.onResume()
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    override fun onPause() {
        super.onPause()
        val p = player ?: return
        // The position is saved before pausing, while current() still reports the item being left.
        // After STATE_ENDED the position is near the duration, so this clears the entry again
        // instead of storing it.
        current()?.let { Resume.save(this, it, p.currentPosition, p.duration) }
        p.pause()
    }

    override fun onDestroy() {
        player?.release()
        // Clearing the field makes onPause, dispatchKeyEvent and resumeIfSaved return early after
        // release.
        player = null
        super.onDestroy()
    }

    /** While the controller is not fully visible, LEFT/RIGHT seek and show it,
     *  and UP/DOWN/CENTER/ENTER just show it. Otherwise keys go to the player
     *  view so the controller's own focus navigation keeps working. */
    @OptIn(UnstableApi::class)
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val p = player
        // Only ACTION_DOWN is intercepted. The matching ACTION_UP events fall through to the
        // player view.
        if (p != null && event.action == KeyEvent.ACTION_DOWN && !playerView.isControllerFullyVisible) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> { p.seekBack(); playerView.showController(); return true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { p.seekForward(); playerView.showController(); return true }
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    // Reveal the bar so a subsequent arrow press has focus targets to act on
                    playerView.showController(); return true
                }
            }
        }
        // Keys the player view does not consume, such as BACK, go to the default Activity
        // handling.
        return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event)
    }

    /** remembers where each video was left off. key includes length so a different
     *  file that happens to share a path+name doesn't pick up the old spot. */
    private object Resume {
        private fun prefs(c: Context) =
            c.getSharedPreferences("nearbo_files_resume", Context.MODE_PRIVATE)

        /**
         * The key is the absolute path, then ':', then the length in bytes. The same path with a
         * different size gets a separate entry.
         */
        private fun key(f: File) = f.absolutePath + ':' + f.length()

        fun get(c: Context, f: File): Long = prefs(c).getLong(key(f), 0L)

        fun save(c: Context, f: File, at: Long, duration: Long) {
            // For example, leaving at 14_000 ms clears the entry, so the next open starts from the
            // beginning.
            if (at < 15_000) { clear(c, f); return }                    // barely started — don't bother
            // duration is non-positive when the length is unknown, and then only the 15s rule
            // applies. For example, with duration 3_600_000 and at 3_590_000, 10_000 ms remain,
            // which is under 20_000, so the entry is cleared.
            if (duration > 0 && duration - at < 20_000) { clear(c, f); return } // finished — start fresh next time
            prefs(c).edit().putLong(key(f), at).apply()
        }

        fun clear(c: Context, f: File) = prefs(c).edit().remove(key(f)).apply()
    }
}
