package com.lorrorix.receiver.dlna

import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import com.velrirel.airplay.StreamStats
import com.lorrorix.receiver.CastBusy
import com.lorrorix.receiver.audio.PlayerSpeakers
import com.lorrorix.receiver.media.MediaProxyServer
import com.lorrorix.receiver.net.ExtraRoots
import com.lorrorix.receiver.subtitle.Subtitles
import java.net.URI
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Plays a DLNA-cast video through a [DlnaEngine]. */
class DlnaVideoPlayer(
    private val context: Context,
    private val surfaceProvider: () -> Surface?,
    private val onStateChanged: (State) -> Unit = {},
    /** Called when [reportEnded] starts reporting the end, and again when that report lapses. */
    private val onReportChanged: () -> Unit = {},
) {
    enum class State { NO_MEDIA, STOPPED, PLAYING, PAUSED_PLAYBACK, TRANSITIONING }

    private var engine: DlnaEngine? = null
    @Volatile private var attachedSurface: Surface? = null
    @Volatile private var uri: String? = null
    @Volatile private var prepared: Boolean = false
    @Volatile private var pendingPlay: Boolean = false
    @Volatile private var resumeAtMs: Long = -1L
    @Volatile private var state: State = State.NO_MEDIA
    /** Set by [holdPlay]: the state says playing while the engine is left as it is. */
    @Volatile var held: Boolean = false
        private set
    @Volatile private var lastDurationMs: Long = 0L
    @Volatile private var proxied: String? = null
    @Volatile private var proxiedAudio: String? = null
    /** When the released [engine] finished freeing itself; 0 = nothing has been released yet. */
    @Volatile private var lastReleaseDone: Long = 0L
    /** The released [engine] is freed on a worker thread; the next load waits for it first. */
    @Volatile private var pendingRelease: Future<*>? = null
    /** When [reportEnded] last reported the end; 0 = no end is being reported. */
    @Volatile private var reportedEndAt: Long = 0L
    /** The source stopped by [prepareRendererSwap], to be reloaded at [suspendedAtMs]. */
    @Volatile private var suspendedUri: String? = null
    @Volatile private var suspendedAtMs: Long = 0L
    @Volatile private var suspendedPlaying: Boolean = false
    /** True while [setUri] is loading a source. */
    @Volatile private var loading: Boolean = false

    /** Counts [setUri] requests; a request that is no longer the newest is skipped. */
    private val uriGeneration = AtomicInteger()

    private val engineListener = object : DlnaEngine.Listener {
        override fun onVideoSize(engine: DlnaEngine, width: Int, height: Int) {
            if (width > 0 && height > 0) {
                StreamStats.publishSize(this@DlnaVideoPlayer, width, height)
                Log.i(TAG, "DLNA video: real size ${width}x$height")
            }
        }

        override fun onPrepared(engine: DlnaEngine) = this@DlnaVideoPlayer.onPrepared(engine)

        override fun onSubtitleTrack(engine: DlnaEngine) {
            if (engine === this@DlnaVideoPlayer.engine) Subtitles.embedded(uri)
        }

        override fun onText(engine: DlnaEngine, text: String) {
            if (engine === this@DlnaVideoPlayer.engine) Subtitles.embeddedLine(text)
        }

        override fun onCompletion(engine: DlnaEngine) {
            if (engine !== this@DlnaVideoPlayer.engine) return
            val position = runCatching { engine.currentPosition.toLong() }.getOrDefault(0L)
            val duration = runCatching { engine.duration.toLong() }.getOrDefault(0L)
            // Completing well before the known duration means the stream was cut off.
            if (duration > 0 && position in 1 until (duration - TRUNCATION_SLACK_MS)) {
                Log.e(
                    TAG,
                    "DLNA video: 提前结束！position=${position}ms / duration=${duration}ms " +
                        "(只播了 ${position * 100 / duration}%) — 取流被截断，不是正常播完",
                )
            } else {
                Log.i(TAG, "DLNA video: completed (${position}ms / ${duration}ms)")
            }
            StreamStats.lastVideoCompletedAt = SystemClock.elapsedRealtime()
            setState(State.STOPPED)
        }

        override fun onError(engine: DlnaEngine, what: Int, extra: Int): Boolean {
            if (engine !== this@DlnaVideoPlayer.engine) {
                // A late error from a replaced engine must not stop the current stream.
                Log.i(TAG, "DLNA video: error $what/$extra from a replaced player — ignored")
                return true
            }
            Log.e(TAG, "DLNA 播放出错 what=$what extra=$extra")
            setState(State.STOPPED)
            return true
        }

        override fun onInfo(engine: DlnaEngine, what: Int, extra: Int) {
            Log.i(TAG, "DLNA video: onInfo what=$what extra=$extra")
            // 3: the first video frame is being rendered.
            if (what == 3 && engine === this@DlnaVideoPlayer.engine) {
                StreamStats.episodeSwitchSince = 0L
                // For an ExoEngine, the first frame does not end the busy state; only the 9001
                // info code below ends it.
                if (engine !is ExoEngine) CastBusy.end()
            }
            if (what == DlnaEngine.INFO_AUDIO_SYNCED && engine === this@DlnaVideoPlayer.engine) {
                CastBusy.end()
            }
        }
    }

    init {
        // Pauses a prepared engine before the output changes. The listener below then reloads at
        // the same position.
        PlayerSpeakers.addBeforeChangeListener {
            val current = engine
            if (current != null && prepared && uri != null) {
                CastBusy.begin(CastBusy.Reason.SWITCHING_OUTPUT)
                runCatching { current.pause() }
            }
        }
        PlayerSpeakers.addListener {
            val source = uri
            val current = engine
            // Skipped while a load holds the lock.
            if (current == null || !prepared || source == null || loading) return@addListener
            val position = position()
            // The pause before the change leaves the state alone, so the state still says whether
            // to resume playing.
            val shouldPlay = state == State.PLAYING
            reload(source, position, shouldPlay, "TV sound output changed")
        }
    }

    // ---- the end of the video --------------------------------------------------------------------

    /**
     * Pauses at the current spot and reports the episode as finished: [transportState] says STOPPED
     * and [position] the duration until a new video is set or [REPORTED_END_MS] passes.
     */
    fun reportEnded() {
        val mp = engine ?: return
        if (!prepared) return
        runCatching { if (mp.isPlaying) mp.pause() }
        reportedEndAt = SystemClock.elapsedRealtime()
        Log.i(TAG, "DLNA video: reporting the episode as finished (no seek)")
        onReportChanged()
    }

    /**
     * Whether an end reported by [reportEnded] still stands. After [REPORTED_END_MS] without a new
     * video, playback resumes and [onReportChanged] fires.
     */
    private fun reportingEnd(): Boolean {
        val reportedAt = reportedEndAt
        if (reportedAt == 0L) return false
        // Example: an end reported at 100,000 ms lapses at any query after 115,000 ms. No timer
        // runs, so the lapse is only noticed when position() or transportState() calls this.
        if (SystemClock.elapsedRealtime() - reportedAt > REPORTED_END_MS) {
            reportedEndAt = 0L
            Log.i(TAG, "DLNA video: the app did not send a next video; resuming")
            // A lapse resumes the engine as a side effect of a query.
            runCatching { engine?.start() }
            onReportChanged()
            return false
        }
        return true
    }

    // ---- Loading ---------------------------------------------------------------------------------

    /** Whether [url] points at an HLS playlist; those are played directly, not through the proxy. */
    private fun isPlaylist(url: String): Boolean {
        val path = url.substringBefore('?').lowercase()
        // The query string is dropped first, so ".m3u8" inside a parameter does not count as a
        // playlist.
        return path.endsWith(".m3u8") || path.contains("/m3u8") || path.endsWith(".m3u")
    }

    /** Whether [url]'s host is loopback or a private IPv4 address. */
    private fun isLan(url: String): Boolean {
        val host = runCatching { URI(url).host }.getOrNull() ?: return false
        if (host == "localhost" || host.startsWith("127.")) return true
        val privateIp = host.split('.').mapNotNull { it.toIntOrNull() }
        return privateIp.size == 4 && (
            privateIp[0] == 10 ||
                (privateIp[0] == 192 && privateIp[1] == 168) ||
                (privateIp[0] == 172 && privateIp[1] in 16..31)
            )
    }

    fun setUri(url: String) = setUri(url, resumeAt = -1L, autoPlay = false)

    /** Loads [remoteUrl] under the lock; a request superseded by a newer one is skipped. */
    private fun setUri(remoteUrl: String, resumeAt: Long, autoPlay: Boolean) {
        // The generation is taken before the lock. A request that waits on the lock behind a newer
        // one therefore sees a higher count and is skipped, so only the newest of a burst loads.
        val generation = uriGeneration.incrementAndGet()
        synchronized(this) {
            loading = true
            try {
                setUriLocked(remoteUrl, generation, resumeAt, autoPlay)
            } finally {
                loading = false
            }
        }
    }

    /** What actually loads [remoteUrl]; only ever called from [setUri] holding the lock. */
    private fun setUriLocked(remoteUrl: String, generation: Int, resumeAt: Long, autoPlay: Boolean) {
        if (generation != uriGeneration.get()) {
            Log.i(TAG, "DLNA video: skipped, a newer video was already requested")
            return
        }
        // A fresh source supersedes any suspension; a reload at a position keeps the known duration.
        suspendedUri = null
        // A fresh source comes in with -1. A reload comes in with a value of at least 0 and keeps
        // lastDurationMs, which duration() returns until the new engine is prepared.
        if (resumeAt < 0) lastDurationMs = 0L
        release(keepSize = true)

        // Let the previous engine finish freeing itself before a new one is created.
        awaitPreviousRelease()

        // Example: if the last release finished 400 ms ago, this sleeps 1,100 ms to reach the
        // 1,500 ms gap. If lastReleaseDone is 0, nothing was released and there is no wait.
        val sinceRelease = SystemClock.elapsedRealtime() - lastReleaseDone
        if (lastReleaseDone > 0 && sinceRelease < DECODER_GAP_MS) {
            runCatching { Thread.sleep(DECODER_GAP_MS - sinceRelease) }
        }
        // A newer request may have arrived while waiting.
        if (generation != uriGeneration.get()) {
            Log.i(TAG, "DLNA video: skipped, a newer video was requested while waiting")
            return
        }
        // uri changes only after both generation checks, so a skipped request never changes the
        // reported source.
        uri = remoteUrl
        reportedEndAt = 0L
        setState(State.TRANSITIONING)

        val player = DlnaEngine.create(context, engineListener, remoteUrl)
        if (player is ExoEngine) {
            Log.i(
                TAG,
                "DLNA video: playing through ExoPlayer" +
                    if (DlnaEngine.isFlv(remoteUrl) && !PlayerSpeakers.active) " (FLV)" else ", sound on the HomePods",
            )
        }
        engine = player
        prepared = false
        resumeAtMs = resumeAt
        pendingPlay = autoPlay

        try {
            // A missing or invalid surface is tried again in onPrepared and in attachSurface.
            val surface = surfaceProvider()?.takeIf { it.isValid }
            if (surface != null) {
                runCatching {
                    player.setSurface(surface)
                    attachedSurface = surface
                }.onFailure { Log.w(TAG, "surface not usable yet: ${it.message}") }
            }
            ExtraRoots.installDefault(context)
            // For DASH, the video and the audio URL; otherwise the audio URL is null.
            val (videoUrl, audioUrl) = DlnaEngine.splitDash(remoteUrl)
            // Playlists and LAN sources are played directly; everything else goes through the proxy.
            var videoSource = videoUrl
            if (!isPlaylist(videoUrl) && !isLan(videoUrl)) {
                videoSource = MediaProxyServer.proxyUrl(videoUrl)
                // Kept so release() can abort this proxied stream.
                proxied = videoSource
            } else {
                Log.i(
                    TAG,
                    "DLNA video: direct (no proxy) — ${if (isPlaylist(videoUrl)) "HLS playlist" else "LAN source"}",
                )
            }
            player.setDataSource(videoSource)

            // Only an ExoEngine gets the separate audio; any other engine plays the video part
            // alone.
            if (audioUrl != null && player is ExoEngine) {
                Log.i(TAG, "DLNA video: DASH, picture and sound apart")
                val audioSource = MediaProxyServer.proxyUrl(audioUrl)
                proxiedAudio = audioSource
                player.audioUrl = audioSource
            }
            player.prepareAsync()
        } catch (t: Throwable) {
            Log.e(TAG, "DLNA setUri 失败", t)
            // On any failure the new engine is released, so engine is null and transport calls
            // return early.
            release()
        }
    }

    @Synchronized
    private fun onPrepared(player: DlnaEngine) {
        // Callbacks from an engine that has been replaced are ignored.
        if (engine !== player) return
        // available records whether the current speed took. apply checks that this engine is still
        // current and prepared, so after a replacement it returns false.
        PlaybackSpeed.available = runCatching { player.setSpeed(PlaybackSpeed.value) }.getOrDefault(false)
        PlaybackSpeed.apply = { value -> engine === player && prepared && runCatching { player.setSpeed(value) }.getOrDefault(false) }
        val surface = surfaceProvider()?.takeIf { it.isValid }
        if (surface != null) runCatching {
            player.setSurface(surface)
            attachedSurface = surface
        }
        prepared = true

        val resume = resumeAtMs
        // Cleared so that position() stops reporting the resume point once the engine is prepared.
        resumeAtMs = -1L
        // A resume of 0 means start from the beginning without a seek, yet it still counts as a
        // reload below.
        if (resume > 0) runCatching { player.seekTo(resume.toInt()) }

        if (pendingPlay) {
            runCatching { player.start() }
            setState(State.PLAYING)
        } else if (resume >= 0) {
            setState(State.PAUSED_PLAYBACK)
        }
        pendingPlay = false
    }

    // ---- Transport -------------------------------------------------------------------------------

    /** Reports playing without starting the engine, until [releaseHold]; without an engine it is [play]. */
    @Synchronized
    fun holdPlay() {
        if (engine == null) {
            play()
            return
        }
        held = true
        setState(State.PLAYING)
    }

    /** Ends [holdPlay], seeking to [seekMs] first when it is positive, and plays. */
    @Synchronized
    fun releaseHold(seekMs: Long) {
        if (!held) return
        held = false
        if (seekMs > 0) {
            // Before prepare, the seek is stored in resumeAtMs and onPrepared applies it.
            if (prepared) runCatching { engine?.seekTo(seekMs.toInt()) } else resumeAtMs = seekMs
        }
        play()
    }

    @Synchronized
    fun play() {
        held = false
        val player = engine ?: return
        if (!prepared) {
            // onPrepared starts the engine later.
            pendingPlay = true
            return
        }
        if (player is ExoEngine) CastBusy.begin(CastBusy.Reason.SYNCING)
        runCatching { player.start() }
        setState(State.PLAYING)
    }

    @Synchronized
    fun pause() {
        held = false
        val player = engine ?: return
        if (!prepared) {
            // Only the state and the pending play change; an unprepared engine is not touched.
            pendingPlay = false
            setState(State.PAUSED_PLAYBACK)
            return
        }
        runCatching { player.pause() }
        setState(State.PAUSED_PLAYBACK)
    }

    @Synchronized
    fun stop() {
        PlaybackSpeed.reset()
        StreamStats.episodeSwitchSince = 0L
        suspendedUri = null
        release()
        setState(State.STOPPED)
    }

    /** No-op while not prepared. */
    @Synchronized
    fun seekTo(ms: Long) {
        if (prepared && engine is ExoEngine) CastBusy.begin(CastBusy.Reason.SYNCING)
        if (prepared) runCatching { engine?.seekTo(ms.toInt()) }
    }

    /** Attaches the surface, or reloads the source at the position a renderer swap interrupted. */
    fun attachSurface() {
        // loading is read outside the lock, so while setUri holds the lock this call returns at
        // once instead of waiting.
        if (loading) return
        synchronized(this) {
            val surface = surfaceProvider()?.takeIf { it.isValid } ?: return
            val pending = suspendedUri
            if (pending != null) {
                suspendedUri = null
                reload(pending, suspendedAtMs, suspendedPlaying, reason = "new surface after a renderer swap")
                return
            }
            val player = engine ?: return
            val rotated = StreamStats.displayRotationDegrees != 0
            val source = uri
            // With a rotated display, a new surface during playback means a full reload.
            if (rotated && prepared && attachedSurface !== surface && source != null) {
                val position = position()
                val shouldPlay = state == State.PLAYING
                release(keepSize = true)
                reload(source, position, shouldPlay, reason = "surface changed while playing")
                return
            }
            runCatching { player.setSurface(surface) }
            attachedSurface = surface
        }
    }

    /**
     * Stops the engine before a renderer swap and remembers where it was. [attachSurface] reloads at
     * that spot once a new surface comes; without one, it is reloaded after [SWAP_SURFACE_WAIT_MS].
     */
    fun prepareRendererSwap() {
        if (loading) return
        val source: String
        synchronized(this) {
            source = uri ?: return
            // A pending swap (suspendedUri set) makes a second call do nothing.
            if (engine == null || !prepared || suspendedUri != null) return
            suspendedAtMs = position()
            suspendedPlaying = state == State.PLAYING
            // Keep the duration so the position is still reported against it while released.
            lastDurationMs = duration()
            suspendedUri = source
            Log.i(TAG, "renderer swap — stopping the decoder at ${suspendedAtMs}ms (playing=$suspendedPlaying)")
            release(keepSize = true)
        }
        Thread({
            runCatching { Thread.sleep(SWAP_SURFACE_WAIT_MS) }
            // Taking and clearing suspendedUri under the lock means exactly one of attachSurface
            // and this thread reloads. If attachSurface took it first, this thread exits.
            val resume = synchronized(this) {
                val pending = suspendedUri ?: return@Thread
                suspendedUri = null
                pending
            }
            reload(resume, suspendedAtMs, suspendedPlaying, reason = "no new surface after ${SWAP_SURFACE_WAIT_MS}ms")
        }, "DlnaSwapWait").apply { isDaemon = true }.start()
    }

    /** Loads [source] again on a worker thread, at [positionMs]. */
    private fun reload(source: String, positionMs: Long, shouldPlay: Boolean, reason: String) {
        Log.i(TAG, "$reason — reloading at ${positionMs}ms (playing=$shouldPlay)")
        // setUri can sleep and wait on a release, so it runs on its own thread. coerceAtLeast(0)
        // keeps a reload from being treated as a fresh source, which would clear the known
        // duration.
        Thread({ setUri(source, resumeAt = positionMs.coerceAtLeast(0L), autoPlay = shouldPlay) }, "DlnaReload").start()
    }

    // ---- Queries ---------------------------------------------------------------------------------

    fun currentUri(): String? = uri

    /**
     * The playback position. While an end is reported it is the duration; before the engine is
     * prepared it is the position a swap or reload will resume at.
     */
    fun position(): Long {
        // reportingEnd() may resume playback when the report has lapsed.
        if (reportingEnd()) return duration()
        if (!prepared) {
            // During a swap the engine is released, so the position comes from suspendedAtMs. A
            // resume of 0 falls through to 0.
            val resume = if (suspendedUri != null) suspendedAtMs else resumeAtMs
            if (resume > 0) return resume
        }
        return runCatching { if (prepared) engine?.currentPosition?.toLong() ?: 0L else 0L }.getOrDefault(0L)
    }

    /** The engine's duration, or the last known one while not prepared. */
    fun duration(): Long = runCatching {
        if (prepared) engine?.duration?.toLong() ?: 0L else lastDurationMs
    }.getOrDefault(0L)

    /** UPnP transport-state string. */
    fun transportState(): String = when {
        // A reported end overrides the state, which may still say PLAYING or PAUSED_PLAYBACK.
        reportingEnd() -> "STOPPED"
        else -> when (state) {
        State.NO_MEDIA -> "NO_MEDIA_PRESENT"
        State.TRANSITIONING -> "TRANSITIONING"
        State.PLAYING -> "PLAYING"
        State.PAUSED_PLAYBACK -> "PAUSED_PLAYBACK"
        State.STOPPED -> "STOPPED"
        }
    }

    // ---- Release ---------------------------------------------------------------------------------

    /** @param keepSize keep the frame size published to [StreamStats]. */
    @Synchronized
    fun release(keepSize: Boolean = false) {
        PlaybackSpeed.available = false
        PlaybackSpeed.apply = null
        val player = engine
        if (player != null) {
            // Silence and pause first; pausing is only attempted once prepared.
            if (prepared) {
                runCatching { player.setVolume(0f, 0f) }
                runCatching { if (player.isPlaying) player.pause() }
            }
            runCatching { player.setSurface(null) }
            proxied?.let(MediaProxyServer::abort)
            proxiedAudio?.let(MediaProxyServer::abort)
            // stop() and release() can block, so they run on a worker thread; the next load waits
            // for it in [awaitPreviousRelease].
            val task = FutureTask {
                runCatching { player.stop() }
                runCatching { player.release() }
                lastReleaseDone = SystemClock.elapsedRealtime()
            }
            Thread(task, "DlnaPlayerRelease").apply { isDaemon = true }.start()
            // Only the latest release is tracked; awaitPreviousRelease waits on this one.
            pendingRelease = task
        }
        // These fields are cleared even when there was no engine.
        engine = null
        proxied = null
        proxiedAudio = null
        attachedSurface = null
        prepared = false
        pendingPlay = false
        held = false
        if (!keepSize) StreamStats.clearSize(this)
    }

    /** Waits up to 2.5 s for the previous engine's release to finish; on timeout it goes on anyway. */
    private fun awaitPreviousRelease() {
        val pending = pendingRelease ?: return
        val started = System.nanoTime()
        // After a timeout, loading goes ahead while the old engine may still be freeing itself.
        runCatching { pending.get(2500L, TimeUnit.MILLISECONDS) }
            .onFailure { Log.w(TAG, "previous player still releasing after 2.5 s", it) }
        val waitedMs = (System.nanoTime() - started) / 1_000_000
        if (waitedMs > 50) Log.i(TAG, "waited ${waitedMs}ms for the previous player to release")
    }

    private fun setState(value: State) {
        state = value
        onStateChanged(value)
    }

    companion object {
        private const val TAG = "DlnaVideoPlayer"
        /** How far before the duration a completion counts as a cut-off stream. */
        private const val TRUNCATION_SLACK_MS = 3_000L
        /** How long a reported end stands before playback resumes on its own. */
        private const val REPORTED_END_MS = 15_000L
        /** Minimum gap between the previous engine's release and loading the next source. */
        private const val DECODER_GAP_MS = 1_500L
        /** How long a renderer swap waits for a new surface before reloading anyway. */
        private const val SWAP_SURFACE_WAIT_MS = 3_000L
    }
}
