package com.lorrorix.receiver.dlna

import android.media.MediaPlayer
import android.media.PlaybackParams
import android.view.Surface
import java.io.IOException

/**
 * DLNA playback engine backed by the system [MediaPlayer]: the default choice of [DlnaEngine.create]
 * for plain URLs. The player's callbacks are handed on to [listener] as they come.
 */
class PlatformEngine(private val listener: DlnaEngine.Listener) : DlnaEngine {

    private val player = MediaPlayer().apply {
        setOnPreparedListener { listener.onPrepared(this@PlatformEngine) }
        setOnCompletionListener { listener.onCompletion(this@PlatformEngine) }
        setOnErrorListener { _, what, extra -> listener.onError(this@PlatformEngine, what, extra) }
        setOnInfoListener { _, what, extra -> listener.onInfo(this@PlatformEngine, what, extra); false }
        setOnVideoSizeChangedListener { _, w, h -> listener.onVideoSize(this@PlatformEngine, w, h) }
        setOnTimedTextListener { _, text -> listener.onText(this@PlatformEngine, text?.text.orEmpty()) }
    }

    @Throws(IOException::class)
    override fun setDataSource(url: String) = player.setDataSource(url)
    override fun prepareAsync() = player.prepareAsync()
    override fun start() = player.start()
    override fun pause() = player.pause()
    override fun stop() = player.stop()
    override fun release() = player.release()
    override fun seekTo(ms: Int) = player.seekTo(ms)
    override fun setVolume(left: Float, right: Float) = player.setVolume(left, right)
    override val currentPosition: Int get() = player.currentPosition
    override val duration: Int get() = player.duration
    override val isPlaying: Boolean get() = player.isPlaying
    override fun setSurface(surface: Surface?) = player.setSurface(surface)

    override fun setSpeed(speed: Float): Boolean {
        // Setting playback params on a paused MediaPlayer starts it, so a player that was not
        // playing is paused again afterwards.
        val wasPlaying = player.isPlaying
        player.playbackParams = PlaybackParams().setSpeed(speed)
        if (!wasPlaying && player.isPlaying) player.pause()
        return true
    }
}
