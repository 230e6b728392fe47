/*
 * Connects DlnaVideoPlayer to an Android MediaSession. Media keys and transport controls are
 * forwarded to player calls, and a main-thread Runnable polls the player once a second to publish
 * metadata and playback state. start activates the session, registers its token with
 * NearboTvService and begins polling. stop reverses those steps and publishes STOPPED. release
 * calls stop and then frees the session. The last* fields cache what was last published, so
 * metadata is rebuilt only when title, duration or URI changes.
 */
package com.lorrorix.receiver.dlna

import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import com.lorrorix.receiver.nearbo.NearboTvService

/**
 * 把 DLNA 播放接进系统 MediaSession：响应媒体键与传输控制，并每秒同步元数据与播放状态。
 */
class DlnaMediaSession(
    context: Context,
    private val player: DlnaVideoPlayer,
    /** 懒取：当前标题，空白时按无标题处理。 */
    private val title: () -> String?,
    /** 懒取：作为 artist 显示的发送方名称。 */
    private val sender: () -> String
) {
    /**
     * The tick always runs on the main looper, whichever thread calls start or stop.
     */
    private val main = Handler(Looper.getMainLooper())
    private val session = MediaSession(context, "NearboDlna").apply {
        setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
        setCallback(object : MediaSession.Callback() {
            override fun onPlay() = player.play()
            override fun onPause() = player.pause()
            override fun onStop() = player.stop()
            override fun onSeekTo(pos: Long) = player.seekTo(pos)
            // This jumps 10 s past the current position, e.g. 65 000 → 75 000 ms.
            override fun onFastForward() = player.seekTo(player.position() + SKIP_MS)
            // The result is clamped at zero, e.g. 4 000 − 10 000 → 0.
            override fun onRewind() = player.seekTo((player.position() - SKIP_MS).coerceAtLeast(0))
            /** 下一集：按播放结束上报。 */
            override fun onSkipToNext() = player.reportEnded()
        })
    }

    /** 上次设置的元数据，无变化时不再重设。 */
    private var lastTitle: String? = null
    /**
     * The -1 start makes the first update differ and publish metadata, unless duration() itself
     * returns -1.
     */
    private var lastDuration = -1L
    private var lastUri: String? = null

    fun start() {
        session.isActive = true
        // 把自己的会话 token 登记给 NearboTvService。
        NearboTvService.setOwnMediaSession(session.sessionToken)
        // Removing any pending tick first means calling start twice still leaves a single 1 s
        // loop.
        main.removeCallbacks(tick)
        main.post(tick)
    }

    fun stop() {
        // Cancelling polling first stops later ticks from pushing a live state again.
        main.removeCallbacks(tick)
        // 先撤回会话登记，再把状态置为停止并停用会话。
        NearboTvService.clearOwnMediaSession(session.sessionToken)
        // runCatching swallows session exceptions, so stop and release still finish if the session
        // is already unusable.
        runCatching {
            session.setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_STOPPED, 0, 0f).build())
            session.isActive = false
        }
    }

    fun release() {
        stop()
        // stop runs first, so polling and the token registration are cleared before the session is
        // released.
        runCatching { session.release() }
    }

    /** 每秒刷新一次。 */
    private val tick = object : Runnable {
        override fun run() {
            update()
            // The delay counts from the end of update, so the period is 1 s plus update's run
            // time.
            main.postDelayed(this, 1000)
        }
    }

    /** 元数据只在标题 / 时长 / URI 变化时才重设，播放状态每次都推。 */
    private fun update() {
        // Blank titles become null, so switching between "" and null causes no metadata rebuild
        // and is published as "".
        val t = title()?.takeUnless { it.isBlank() }
        val dur = player.duration()
        val uri = player.currentUri()
        if (t != lastTitle || dur != lastDuration || uri != lastUri) {
            lastTitle = t
            lastDuration = dur
            lastUri = uri
            session.setMetadata(MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, t ?: "")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, sender())
                .putString(MediaMetadata.METADATA_KEY_MEDIA_URI, player.currentUri() ?: "")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, dur)
                .build())
        }
        // This maps UPnP AVTransport state names; any other value, such as "STOPPED" or
        // "NO_MEDIA_PRESENT", reports STOPPED.
        val state = when (player.transportState()) {
            "PLAYING" -> android.media.session.PlaybackState.STATE_PLAYING
            "PAUSED_PLAYBACK" -> android.media.session.PlaybackState.STATE_PAUSED
            "TRANSITIONING" -> android.media.session.PlaybackState.STATE_BUFFERING
            else -> android.media.session.PlaybackState.STATE_STOPPED
        }
        // The speed is 1f only while playing, so system UIs advance the position between ticks
        // only in that state. The actions listed match the callbacks set above.
        session.setPlaybackState(PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
                PlaybackState.ACTION_STOP or PlaybackState.ACTION_SEEK_TO or
                PlaybackState.ACTION_FAST_FORWARD or PlaybackState.ACTION_REWIND or
                PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_PLAY_PAUSE)
            .setState(state, player.position(), if (state == android.media.session.PlaybackState.STATE_PLAYING) 1f else 0f)
            .build())
    }

    companion object {
        /**
         * This is the fast-forward and rewind step in milliseconds.
         */
        private const val SKIP_MS = 10_000L
    }
}
