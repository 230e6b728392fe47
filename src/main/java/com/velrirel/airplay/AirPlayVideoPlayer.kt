/*
 * Plays a URL video through a system MediaPlayer fed from MediaProxyServer's proxy URL and mirrors
 * its progress into a MediaSession. play() tears down any previous player, prepares a new one
 * asynchronously and starts the session. onPrepared then applies a pending seek or the start
 * fraction, and starts playback only if the recorded rate is positive. setRate and scrub store
 * their request while the player is unprepared, so early commands still take effect. Session work
 * runs on the main looper, where a one-second tick republishes state, and release() removes the
 * player, the session and the reported stats.
 */
package com.velrirel.airplay

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaMetadata
import android.media.MediaPlayer
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import com.velrirel.util.Logger
import com.lorrorix.receiver.media.MediaProxyServer
import com.lorrorix.receiver.nearbo.NearboTvService

/**
 * AirPlay 视频播放器：用系统 MediaPlayer 经 [MediaProxyServer] 播放 URL 视频，
 * 并可通过 MediaSession 向系统登记播放状态。
 */
class AirPlayVideoPlayer(
    private val context: Context,
    private val surfaceProvider: () -> Surface?,
    private val onEnded: () -> Unit = {},
) {
    // The current player; onPrepared compares the calling player against it, so callbacks from a
    // replaced player are ignored.
    private var mp: MediaPlayer? = null
    // Becomes true only in onPrepared for the current player and is reset by play and release;
    // setRate and scrub act on the player directly only while it is true.
    @Volatile private var prepared = false
    // Fraction of the duration to start at, for example 0.25 of a 120000 ms video seeks to 30000
    // ms; a pending scrub takes precedence over it.
    @Volatile private var startFraction = 0.0
    // 进场时收到的初始速率：先记下，onPrepared 时据此决定是否 start()
    @Volatile private var pendingRate: Double = 1.0

    // mp 还没准备好时收到的 scrub 位置（毫秒），onPrepared 后再 seek
    @Volatile private var pendingSeekMs: Long = -1L

    // MediaSession：把投屏视频的播放状态登记给系统媒体控制
    private var session: MediaSession? = null
    // Session creation, release and the tick loop all run on the main looper.
    private val main = Handler(Looper.getMainLooper())
    private var sessionUrl: String = ""
    // -1 never matches a real duration, so the first publish after play always sends metadata.
    private var lastDuration: Long = -1L

    // Reuses an existing session or creates one whose callbacks route into setRate, scrub and
    // onEnded. Removing tick before posting it keeps a single tick loop running.
    private fun startSession(url: String) {
        sessionUrl = url
        main.post {
            val s = session ?: MediaSession(context, "NearboAirPlayVideo").also { mss ->
                mss.setCallback(object : MediaSession.Callback() {
                    override fun onPlay() = setRate(1f)
                    override fun onPause() = setRate(0f)
                    override fun onStop() = onEnded()
                    // Converts milliseconds to seconds, for example 90000 to 90.0.
                    override fun onSeekTo(pos: Long) = scrub(pos / 1000.0)
                    // Jumps 10 s ahead of the current position and does nothing when there is no
                    // player; the trailing let {} makes the override return Unit.
                    override fun onFastForward() = info()?.let { scrub(it.positionSec + 10) }.let {}
                    // Clamps at zero, so rewinding from 4 s lands on 0 s.
                    override fun onRewind() = info()?.let { scrub((it.positionSec - 10).coerceAtLeast(0.0)) }.let {}
                })
                session = mss
            }
            s.setActive(true)
            NearboTvService.setOwnMediaSession(s.sessionToken)
            main.removeCallbacks(tick)
            main.post(tick)
        }
    }

    // The tick is removed both now and inside the posted block, because a startSession block
    // already queued on the main looper may post the tick again before this block runs.
    private fun stopSession() {
        main.removeCallbacks(tick)
        main.post {
            val s = session ?: return@post
            session = null
            main.removeCallbacks(tick)
            NearboTvService.clearOwnMediaSession(s.sessionToken)
            runCatching { s.isActive = false; s.release() }
        }
    }

    // Reposts itself every 1000 ms until removeCallbacks stops it.
    private val tick = object : Runnable {
        override fun run() {
            publish()
            main.postDelayed(this, 1000)
        }
    }

    // Returns quietly without a session or player. Metadata is rebuilt only when the duration
    // changes, for example from 0 during preparation to the real length.
    private fun publish() {
        val s = session ?: return
        val meta = info() ?: return
        val durMs = (meta.durationSec * 1000).toLong()
        if (durMs != lastDuration) {
            lastDuration = durMs
            s.setMetadata(
                MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, "")
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, "AirPlay")
                    .putString(MediaMetadata.METADATA_KEY_MEDIA_URI, sessionUrl)
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, durMs)
                    .build(),
            )
        }
        // An unprepared player reports buffering. The rate from info is 1.0 only while isPlaying,
        // so any other prepared state reports paused.
        val state =
            if (!meta.readyToPlay) PlaybackState.STATE_BUFFERING
            else if (meta.rate > 0) PlaybackState.STATE_PLAYING
            else PlaybackState.STATE_PAUSED
        s.setPlaybackState(
            PlaybackState.Builder()
                .setActions(
                    PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
                        PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_STOP or
                        PlaybackState.ACTION_SEEK_TO or PlaybackState.ACTION_FAST_FORWARD or
                        PlaybackState.ACTION_REWIND,
                )
                .setState(state, (meta.positionSec * 1000).toLong(),
                    if (state == PlaybackState.STATE_PLAYING) 1f else 0f)
                .build(),
        )
    }

    /**
     * 启动播放：先 release() 上一路，再经 [MediaProxyServer] 异步准备新源。
     * initialRate ≤ 0 时准备好后保持暂停。
     */
    @Synchronized
    fun play(url: String, startPositionFraction: Double, initialRate: Double = 1.0) {
        // Clears the previous player, session and stats first; release also sets urlVideoActive to
        // false, so it has to be set true after this call.
        release()
        StreamStats.urlVideoActive = true
        startFraction = startPositionFraction
        // Clamped into 0..1, so 2.0 becomes 1.0 and -1.0 becomes 0.0.
        pendingRate = initialRate.coerceIn(0.0, 1.0)
        pendingSeekMs = -1L
        Logger.i("AirPlay video: play url=$url start=$startFraction")
        // mp is assigned before the listeners are set, so the identity check in onPrepared matches
        // this player.
        val p = MediaPlayer().also { mp = it }
        prepared = false
        lastDuration = -1L
        runCatching {
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build(),
            )
            // The surface may not exist yet; onPrepared and attachSurface apply it later.
            surfaceProvider()?.let { p.setSurface(it) }
            // 上报解码得到的真实视频分辨率
            p.setOnVideoSizeChangedListener { _, w, h ->
                if (w > 0 && h > 0) {
                    StreamStats.publishSize(this, w, h)
                    Logger.i("AirPlay video: real size ${w}x$h")
                }
            }
            p.setOnPreparedListener { player -> onPrepared(player) }
            p.setOnCompletionListener {
                // 打 position/duration 进度，事后能自证是「提前结束」还是「正常播到底」
                val pos = runCatching { it.currentPosition.toLong() }.getOrDefault(0L)
                val dur = runCatching { it.duration.toLong() }.getOrDefault(0L)
                // With dur 600000 and pos 420000 (below 597000), this logs an early end at 70%. A
                // pos of 598500 or 0 logs a normal completion. When dur is 3000 ms or less the
                // range is empty.
                if (dur > 0 && pos in 1 until (dur - TRUNCATION_SLACK_MS)) {
                    val pct = 100L * pos / dur
                    Logger.e("AirPlay video: 提前结束！position=${pos}ms / duration=${dur}ms (只播了 ${pct}%) — 取流被截断，不是正常播完")
                } else {
                    Logger.i("AirPlay video: completed (${pos}ms / ${dur}ms)")
                }
                StreamStats.lastVideoCompletedAt = SystemClock.elapsedRealtime()
                onEnded()
            }
            p.setOnErrorListener { _, what, extra ->
                Logger.e("AirPlay video error what=$what extra=$extra")
                // Returning true marks the error handled, so MediaPlayer does not go on to call
                // the completion listener.
                true // 已处理
            }
            // 记录 onInfo 事件供诊断
            p.setOnInfoListener { _, what, extra ->
                Logger.i("AirPlay video: onInfo what=$what extra=$extra")
                false // 不消耗
            }
            // 经 MediaProxyServer 代理取流
            p.setDataSource(MediaProxyServer.proxyUrl(url))
            // Returns immediately; the prepared listener fires once the source is ready.
            p.prepareAsync()
            startSession(url)
        }.onFailure { e ->
            Logger.e("AirPlay video: setup failed", e)
            // Any exception during setup tears down the partly built player and session.
            release()
        }
    }

    @Synchronized
    private fun onPrepared(player: MediaPlayer) {
        if (this.mp !== player) return // 可能期间被 release / 已开新路
        // Reapplies the surface in case it was recreated during preparation.
        surfaceProvider()?.let { realSurface -> runCatching { player.setSurface(realSurface) } }
        // A scrub that arrived during preparation wins over startFraction and is consumed here.
        val toSeek = pendingSeekMs
        if (toSeek >= 0L) {
            pendingSeekMs = -1L
            runCatching { player.seekTo(toSeek.toInt()) }
        } else if (startFraction > 0) {
            runCatching { player.seekTo((startFraction * player.duration).toInt()) }
        }
        // Set after the seek so that setRate and scrub calls wait for the initial position.
        prepared = true
        val dur = runCatching { player.duration }.getOrDefault(0)
        // 初始速率决定是否 start()：rate=0 → 保持 prepared 态不 start
        if (pendingRate > 0.0) {
            runCatching { player.start() }
            Logger.i("AirPlay video: prepared dur=${dur}ms → playing (rate=$pendingRate)")
        } else {
            Logger.i("AirPlay video: prepared dur=${dur}ms → 保持暂停，等 /rate?value=1（rate=0）")
        }
    }

    /** rate=0 暂停 / 其他恢复；落到 mp.pause()/start()。记 pendingRate 给 !prepared 期间复用（onPrepared 读它决定起 start 与否） */
    @Synchronized
    fun setRate(rate: Float) {
        // Recorded even when unprepared, so onPrepared uses the latest request; unlike play, this
        // value is not clamped.
        pendingRate = rate.toDouble()
        val p = mp ?: return
        if (!prepared) return
        runCatching {
            if (rate <= 0f) {
                if (p.isPlaying) p.pause()
            } else {
                if (!p.isPlaying) p.start()
            }
        }
    }

    /** 进度跳转：mp 就绪时立即 seek；否则记为 pending，onPrepared 后 seek */
    @Synchronized
    fun scrub(positionSec: Double) {
        // Seconds become milliseconds, so 12.5 seeks to 12500 ms.
        val p = mp
        if (p != null && prepared) {
            runCatching { p.seekTo((positionSec * 1000).toInt()) }
        } else {
            pendingSeekMs = (positionSec * 1000).toLong()
            Logger.d("AirPlay video: scrub $positionSec 秒 — 播放器未就绪，记下来等 onPrepared")
        }
    }

    @Synchronized
    fun info(): PlaybackInfo? {
        val p = mp ?: return null
        // Returns null with no player, and zeros with readyToPlay false until prepared.
        if (!prepared) return PlaybackInfo(0.0, 0.0, 0.0, false)
        val dur = runCatching { p.duration }.getOrDefault(0)
        val pos = runCatching { p.currentPosition }.getOrDefault(0)
        val playing = runCatching { p.isPlaying }.getOrDefault(false)
        // Reports seconds, with the rate reduced to 1.0 or 0.0 from isPlaying.
        return PlaybackInfo(dur / 1000.0, pos / 1000.0, if (playing) 1.0 else 0.0, true)
    }

    /**
     * Surface 重建后重新 attach 到当前播放器
     */
    @Synchronized
    fun attachSurface() {
        // Does nothing when there is no surface or no player.
        val s = surfaceProvider() ?: return
        runCatching { mp?.setSurface(s) }
    }

    // Can be called with no player. Each teardown step has its own runCatching, so a failing step
    // does not skip the later ones.
    @Synchronized
    fun release() {
        StreamStats.urlVideoActive = false
        stopSession()
        mp?.let { p ->
            runCatching { p.setSurface(null) }
            runCatching { p.stop() }
            runCatching { p.release() }
        }
        mp = null
        prepared = false
        StreamStats.clearSize(this)
    }

    // TRUNCATION_SLACK_MS sets how far before the duration a completion still counts as normal.
    private companion object {
        // 提前结束检测：position 距 duration 不足 3s 视为「正常播完」
        const val TRUNCATION_SLACK_MS = 3000L
    }
}
