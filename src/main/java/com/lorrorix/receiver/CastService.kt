package com.lorrorix.receiver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.session.PlaybackState
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import com.velrirel.airplay.DisplayProfile
import com.velrirel.airplay.HevcSupport
import com.velrirel.airplay.PinRequester
import com.velrirel.airplay.StreamStats
import com.lorrorix.receiver.audio.PlayerSpeakers
import com.lorrorix.receiver.audio.TvAudioRoute
import com.lorrorix.receiver.companion.CompanionServer
import com.lorrorix.receiver.compat.Compat
import com.lorrorix.receiver.diag.DiagAutoSender
import com.lorrorix.receiver.diag.DiagState
import com.lorrorix.receiver.dlna.DlnaChannel
import com.lorrorix.receiver.lyrics.OnlineLyrics
import com.lorrorix.receiver.nearbo.NearboText
import com.lorrorix.receiver.nearbo.NearboTvService
import com.lorrorix.receiver.protocol.TvCastProtocolChannel
import com.tallano.appleconnect.ap.AudioSessionRegistry
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Foreground service that owns all three cast channels (AirPlay / DLNA /
 * TvCast+Nearbo) and the companion server.
 */
class CastService : Service(), ChannelEvents {

    /**
     * Set at construction so the companion helpers reach this instance as soon as it exists.
     */
    init {
        liveInstance = this
    }

    inner class LocalBinder : Binder() {
        val service: CastService get() = this@CastService
    }

    private val binder = LocalBinder()

    lateinit var airplay: AirPlayChannel
        private set
    lateinit var dlna: DlnaChannel
        private set
    lateinit var tvcast: TvCastProtocolChannel
        private set

    /** Exactly one live phone session at a time (see [SessionArbiter]). */
    val arbiter: SessionArbiter by lazy { SessionArbiter.get(this) }
    /**
     * Order is AirPlay, DLNA, TvCast. advertise and release follow it.
     */
    private val channels: MutableList<CastChannel> = ArrayList()

    @Volatile var onStateChanged: (() -> Unit)? = null

    /** Protocol+device key → number of open sessions holding that lease. */
    private val leases = ConcurrentHashMap<String, Int>()
    /**
     * Guards the leases, the arbiter and nearboKinds together.
     */
    private val gateLock = Any()
    private val main = Handler(Looper.getMainLooper())
    private var foregroundAttempt = 0
    private val nowPlayingRoute = NowPlayingRoute()

    @Volatile private var destroyed = false

    /** True while a video frame was rendered within the last 1.5 s. */
    private fun hasLiveVideoFrame(): Boolean {
        val lastRenderAt = StreamStats.videoLastRenderAt
        // Zero means nothing has rendered yet. Example: a render at 10 000 counts as live up to 11
        // 499 and not at 11 500.
        return lastRenderAt > 0L && SystemClock.elapsedRealtime() - lastRenderAt < 1500L
    }

    /**
     * A recent video frame counts as connected even when every channel flag is false.
     */
    fun isAnyConnected(): Boolean = airplayConnected || dlnaConnected ||
        tvCastConnected || screenConnected || audioConnected ||
        hasLiveVideoFrame()

    /** Current wireless song state. A Nearbo audio stream wins unless it is
     *  really a screen mirror; AirPlay metadata is exposed only while no
     *  video is playing. */
    fun nowPlayingTrack(): NowPlayingTrack? {
        val nearbo = NearboTvService.live()
        // A Nearbo audio stream whose source is "screen" is treated as part of a mirror, not as
        // music.
        val screenActive = screenConnected || nearbo?.audioSource() == "screen"
        if (audioConnected && nearbo != null && !screenActive) {
            // Nearbo supplies no position timestamp, so positionAtElapsedMs is 0.
            return NowPlayingTrack(
                title = nearbo.audioTitle(),
                artist = nearbo.audioArtist(),
                album = nearbo.audioAlbum(),
                sender = audioSenderName.ifBlank { "Nearbo" },
                source = "nearbo",
                durationMs = nearbo.audioDurationMs(),
                positionMs = nearbo.audioPositionMs(),
                positionAtElapsedMs = 0L,
                playing = !nearbo.audioPaused(),
                artwork = nearbo.audioArtwork(),
                canPlayPause = nearbo.audioControlAvailable(),
                canPrevious = nearbo.audioControlAvailable(),
                canNext = nearbo.audioControlAvailable(),
                lyricsShown = nearbo.audioLyricsShown(),
                lyricsSearching = nearbo.audioLyricsSearching(),
                lyrics = nearbo.audioLyrics(),
                lyricsDelayMs = nearbo.audioLyricsDelayMs()
            )
        }
        val info = airplay.nowPlaying ?: return null
        // Metadata sent alongside a video URL or mirror stream is not audio-only playback.
        if (StreamStats.urlVideoActive ||
            StreamStats.videoWidth > 0 || StreamStats.videoHeight > 0) return null
        val (lyricsText, lyricsSearching) =
            OnlineLyrics.get(info.title.orEmpty(), info.artist.orEmpty(), info.durationMs)
        // The sender label is the first non-blank name not starting with "AirPlay", ignoring case,
        // or else the string resource. liked is null whenever AirPlay remote control is
        // unavailable.
        return NowPlayingTrack(
            title = info.title.orEmpty(),
            artist = info.artist.orEmpty(),
            album = info.album.orEmpty(),
            sender = listOf(info.senderName, airplay.senderName)
                .firstOrNull { it.isNotBlank() && !it.startsWith("AirPlay", true) }
                ?: getString(R.string.cast_wireless),
            source = "airplay",
            durationMs = info.durationMs,
            positionMs = info.positionMs,
            positionAtElapsedMs = info.positionAtElapsedMs,
            playing = info.playing,
            artwork = info.artwork,
            canPlayPause = airplay.remoteControlAvailable,
            canPrevious = airplay.remoteControlAvailable,
            canNext = airplay.remoteControlAvailable,
            lyricsShown = lyricsText.isNotEmpty() && !OnlineLyrics.hidden,
            lyricsSearching = lyricsSearching,
            lyrics = lyricsText,
            liked = if (airplay.remoteControlAvailable) info.liked else null
        )
    }

    /** Sender-owned volume relayed by the active wireless source. */
    fun nowPlayingSenderVolume(): Float = if (audioConnected) {
        // Returns -1f when no Nearbo service is live.
        NearboTvService.live()?.audioVolume() ?: -1f
    } else airplay.senderVolume

    /** Local TV uptime for [nowPlayingSenderVolume]; zero means never set. */
    fun nowPlayingSenderVolumeAt(): Long = if (audioConnected) {
        NearboTvService.live()?.audioVolumeAt() ?: 0L
    } else airplay.senderVolumeAt

    /** Dispatch one remote command to the active wireless source. */
    fun sendNowPlayingControl(command: String): Boolean {
        if (audioConnected) {
            val nearbo = NearboTvService.live() ?: return false
            // Anything other than previous or next is sent as playpause.
            return when (command) {
                "previous" -> nearbo.sendAudioControl("previous")
                "next" -> nearbo.sendAudioControl("next")
                else -> nearbo.sendAudioControl("playpause")
            }
        }
        // AirPlay commands need current metadata. "like" toggles the like state, and any other
        // unknown command becomes playpause.
        if (airplay.nowPlaying == null) return false
        if (command == "like") return airplay.toggleLike()
        val remote = when (command) {
            "previous" -> "previtem"
            "next" -> "nextitem"
            else -> "playpause"
        }
        return airplay.sendRemoteCommand(remote) { ok ->
            if (!ok) Log.w(TAG, "remote command $remote failed")
        }
    }

    /** The user closed the Now Playing screen for the current AirPlay episode. */
    fun noteNowPlayingDismissed() = nowPlayingRoute.userDismissed()

    /** The active cast source as a human label, or null when idle. */
    fun activeProtocolName(): String? = when {
        // Nearbo media, screen and audio casts are checked before AirPlay. TvCast is checked last.
        mediaConnected || screenConnected || audioConnected -> "Nearbo"
        airplayConnected -> getString(R.string.cast_wireless)
        dlnaConnected -> "DLNA"
        tvCastConnected -> "Nearbo"
        else -> null
    }
    @Volatile var airplayConnected = false;  private set
    @Volatile var dlnaConnected    = false;    private set
    @Volatile var tvCastConnected  = false;    private set
    /** Live-connection states for the Nearbo screen / audio / media casts. */
    @Volatile var screenConnected  = false;    private set
    @Volatile var audioConnected   = false;    private set
    @Volatile var mediaConnected   = false;    private set

    /** Name of the sender holding the session when a new one was refused.
     *  Empty = TV is free. */
    @Volatile var busyOwnerName: String = ""; private set

    /** Panel size (pixels) reported to the channels. */
    @Volatile var panelW = 1920; private set
    @Volatile var panelH = 1080; private set

    // Human labels for the active casts; populated on connect, cleared on stop.
    @Volatile var screenSenderName = "";   private set
    @Volatile var audioSenderName = "";    private set
    @Volatile var audioTitle = "";         private set
    @Volatile var audioArtist = "";        private set
    @Volatile var mediaSenderName = "";    private set
    @Volatile var mediaTitle = "";         private set

    private var companion: CompanionServer? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate() {
        super.onCreate()
        BlackBoxLog.start(this)
        VersionTag.install(application)
        // Speaker sessions that a crash left open are torn down now.
        AudioSessionRegistry.reapStale(this)
        DiagState.install(this)
        DiagState.watchShutdown(this)
        DiagAutoSender.start(this)
        MdnsSelfHeal.start(this)
        ServiceKeeper.schedule(this)
        // Non-positive metrics keep the 1920x1080 defaults.
        resources.displayMetrics.let { dm ->
            if (dm.widthPixels > 0 && dm.heightPixels > 0) {
                panelW = dm.widthPixels; panelH = dm.heightPixels
            }
        }
        // Must promote to foreground immediately (system requirement).
        startForegroundNotification()
        DisplayProbe.applySaved(applicationContext)
        restoreHevcFailure()
        runHevcStartupProbe()
        // The channels must exist before the session gate is installed and Nearbo starts, because
        // the gate's canControl reads airplay.nowPlaying.
        buildChannels()
        NearboTvService.setScreenListener(object : NearboTvService.ScreenListener {
            override fun onScreenStarted(peerName: String) {
                screenConnected = true; screenSenderName = peerName; onStateChanged?.invoke()
            }
            override fun onScreenStopped() {
                screenConnected = false; screenSenderName = ""; onStateChanged?.invoke()
            }
        })
        NearboTvService.setAudioListener(object : NearboTvService.AudioListener {
            override fun onAudioStarted(peerName: String, title: String, artist: String) {
                audioConnected = true; audioSenderName = peerName
                audioTitle = title; audioArtist = artist
                // Show the Now Playing screen unless the audio belongs to a screen mirror.
                val nearbo = NearboTvService.live()
                val sourceIsScreen = nearbo?.audioSource() == "screen"
                if (!screenConnected && !sourceIsScreen) NowPlayingActivity.show(this@CastService)
                onStateChanged?.invoke()
            }
            override fun onAudioStopped() {
                audioConnected = false; audioSenderName = ""
                audioTitle = ""; audioArtist = ""
                NowPlayingActivity.dismiss(this@CastService)
                onStateChanged?.invoke()
            }
        })
        NearboTvService.setMediaListener(object : NearboTvService.MediaListener {
            override fun onMediaStarted(peerName: String, title: String) {
                mediaConnected = true; mediaSenderName = peerName; mediaTitle = title
                onStateChanged?.invoke()
            }
            override fun onMediaStopped() {
                mediaConnected = false; mediaSenderName = ""; mediaTitle = ""
                onStateChanged?.invoke()
            }
        })
        NearboTvService.setSessionGate(object : NearboTvService.SessionGate {
            override fun onSessionStart(protocol: String, deviceKey: String,
                                        name: String, address: String): String? {
                val busy = acquireSession("nearbo", deviceKey, name, address)
                if (busy == null) {
                    // A kind is recorded only when the gate let the session in. Each start adds
                    // one entry, which may be a duplicate, and each end removes one, so the two
                    // stay balanced.
                    nearboKinds.getOrPut(deviceKey) { CopyOnWriteArrayList() }.add(protocol)
                }
                return busy
            }
            override fun onSessionEnd(protocol: String, deviceKey: String) {
                nearboKinds[deviceKey]?.let { kinds ->
                    kinds.remove(protocol)
                    // The empty list is dropped so that kindsOf returns empty and the
                    // shared-Nearbo check below does not pass.
                    if (kinds.isEmpty()) nearboKinds.remove(deviceKey)
                }
                releaseSession("nearbo", deviceKey)
            }
            override fun canControl(deviceKey: String): Boolean {
                // With no owner every device may control. Otherwise only the exact owner key may.
                val owner = arbiter.owner ?: return true
                return owner.deviceKey == deviceKey
            }
            // Address of the phone casting over DLNA, or "" when none.
            override fun appCastAddress(): String =
                arbiter.owner?.takeIf { it.protocol == "dlna" }?.address ?: ""
            // With no owner, anyone may control. Otherwise control is allowed for shared
            // protocols, AirPlay audio-only playback, or a Nearbo owner whose flows are all
            // shared. Failing those, only the owner matches, by key or by a non-empty equal
            // address, so an empty address never matches.
            override fun canControl(deviceKey: String, address: String): Boolean {
                val owner = arbiter.owner ?: return true
                if (owner.protocol in SHARED_CONTROL) return true
                // AirPlay audio-only playback is shared as well.
                if (owner.protocol == "airplay" && airplay.nowPlaying != null &&
                    !StreamStats.urlVideoActive &&
                    StreamStats.videoWidth <= 0 && StreamStats.videoHeight <= 0) return true
                // A Nearbo owner whose open flows are all shareable is shared.
                if (owner.protocol == "nearbo") {
                    val kinds = kindsOf(owner.deviceKey)
                    // isNotEmpty is required because all{} on an empty list is true. Without it, a
                    // Nearbo owner with no recorded flows would be shared with every sender.
                    if (kinds.isNotEmpty() && kinds.all { it in SHARED_CONTROL }) {
                        return true
                    }
                }
                // Otherwise only the owner itself, by key or by address.
                return owner.deviceKey == deviceKey ||
                    (address.isNotEmpty() && owner.address == address)
            }
        })
        // Started only after all listeners and the gate are set, so its first session already
        // passes through acquireSession.
        NearboTvService.start(this)
        channels.forEach {
            // Each channel advertises on its own, so one failure does not stop the others.
            try { it.advertise() } catch (t: Throwable) { Log.e(TAG, "advertise 失败", t) }
        }
        startCompanion()
        watchFirstNetwork()
        Log.i(TAG, "投屏服务已启动，三条通道开始广播（panel=${panelW}x$panelH）")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ServiceKeeper.schedule(this)
        // Restart the Nearbo service if it is not running.
        if (NearboTvService.live() == null) {
            Log.i(TAG, "Nearbo 服务不在 — 由 CastService 重新启动")
            NearboTvService.start(this)
        }
        when (intent?.action) {
            ACTION_RESET -> resetConnections()
            ACTION_INTERRUPT -> interruptCurrent("settings")
            ACTION_RENAME_DEVICE -> intent.getStringExtra(EXTRA_DEVICE_NAME)
                ?.let { renameDevice(it) }
            ACTION_DLNA_SWITCH -> {
                // Apply the persisted DLNA toggle live: advertise, or end the
                // session and withdraw the advertisement.
                if (AppPrefs.dlnaEnabled(this)) {
                    runCatching { dlna.advertise() }
                } else {
                    runCatching { dlna.endSession() }
                    runCatching { dlna.withdraw() }
                }
                Log.i(TAG, "DLNA 开关：${AppPrefs.dlnaEnabled(this)}")
            }
            ACTION_REPAIR -> {
                // Off-main: the repair sleeps while Wi-Fi re-associates.
                Thread({ repairNetwork() }, "NetworkRepair").start()
            }
            ACTION_AIRPLAY_RECONFIGURE -> {
                Log.i(TAG, "设定变了 — 重启 AirPlay 广播以应用 PIN 模式/名称")
                airplay.resetConnection()
            }
            ACTION_AIRPLAY_PAIRING_CHANGED -> {
                Log.i(TAG, "已配对设备清单变了 — 只刷新 PIN 宣告，不打断会话")
                airplay.refreshPairingAdvertisement()
            }
            else -> { }
        }
        // After a kill the system recreates the service with a null intent, which matches no
        // action.
        return START_STICKY
    }

    /** Re-advertise under the localized name when the system language changes. */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val name = AppPrefs.deviceDisplayName(createConfigurationContext(newConfig))
        // While any session is live, at least one of the AirPlay and DLNA names carries the in-use
        // tag, so only the TvCast name, which never gets the tag, is compared.
        if (tvcast.displayName == name) return
        Log.i(TAG, "系统语言变化，设备名改为 $name，重新广播")
        airplay.displayName = name
        dlna.displayName = name
        tvcast.displayName = name
        companion?.updateDeviceName(name)
        NearboTvService.live()?.renamed()
        endAllSessions()
        airplay.resetConnection()
        dlna.resetConnection()
        tvcast.refreshAdvertisedName()
    }

    /** Bind so the Activity can route lifecycle events (video surface,
     *  commands) into the channels. */
    override fun onBind(intent: Intent?): IBinder = binder

    /** If no validated network exists at startup, wait for the first one and
     *  then re-advertise all three channels once. */
    private fun watchFirstNetwork() {
        // Without a ConnectivityManager no watch is installed.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val ready = runCatching {
            Compat.activeCaps(cm)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        }.getOrDefault(false)
        if (ready) {
            Log.i(TAG, "启动时网络已就绪 — 不额外重置广播")
            return
        }
        val cb = object : ConnectivityManager.NetworkCallback() {
            // onAvailable can run more than once before the unregister takes effect. Only the
            // first call re-advertises.
            private var fired = false
            override fun onAvailable(network: Network) {
                if (fired) return
                fired = true
                Log.i(TAG, "启动时网络未就绪，现在可用了 — 重新广播三条通道")
                // The callback runs off the main thread, so the channel work is posted. Once
                // onDestroy has set destroyed, the post is skipped.
                main.post {
                    if (destroyed) return@post
                    runCatching { airplay.resetConnection() }
                        .getOrElse { Log.w(TAG, "网络就绪后 AirPlay 重新广播失败", it) }
                    runCatching { dlna.resetConnection() }
                        .getOrElse { Log.w(TAG, "网络就绪后 DLNA 重新广播失败", it) }
                    runCatching { tvcast.refreshAdvertisedName() }
                        .getOrElse { Log.w(TAG, "网络就绪后 TvCast 重新广播失败", it) }
                }
                // The callback unregisters itself after the first network. onDestroy unregisters
                // it again, and that second call is wrapped in runCatching.
                runCatching { cm.unregisterNetworkCallback(this) }
            }
        }
        runCatching {
            // registerDefaultNetworkCallback needs API 24. Older releases watch any network with
            // INTERNET capability instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) cm.registerDefaultNetworkCallback(cb)
            else cm.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), cb)
            // Stored only when registration did not throw, so onDestroy has nothing to unregister
            // otherwise.
            networkCallback = cb
        }.onFailure { Log.w(TAG, "注册网络回调失败", it) }
    }

    override fun onDestroy() {
        Log.i(TAG, "投屏服务停止 — 释放所有通道")
        // Set first so that runnables already posted to main see it and do nothing.
        destroyed = true
        runCatching {
            networkCallback?.let {
                (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                    .unregisterNetworkCallback(it)
            }
        }
        networkCallback = null
        companion?.stop()
        companion = null
        showCompanionPin(null)
        showAirPlayPin(null)
        NearboTvService.setScreenListener(null)
        NearboTvService.setAudioListener(null)
        NearboTvService.setMediaListener(null)
        NearboTvService.setSessionGate(null)
        channels.forEach { runCatching { it.release() } }
        channels.clear()
        currentSurface = null
        // Cleared only if it still points here, so a newer instance set by its own init is kept.
        if (liveInstance === this) liveInstance = null
        super.onDestroy()
    }

    private fun hevcFailureKey(): String =
        "1.0.170|" + DisplayProbe.signature(this)

    private fun restoreHevcFailure() {
        val current = hevcFailureKey()
        val stored = AppPrefs.hevcFailureKey(this)
        // A stored failure recorded under a different key, meaning a different display signature,
        // is discarded. An empty or equal key is handed to restorePersistedFailure.
        if (stored.isNotEmpty() && stored != current) {
            AppPrefs.clearHevcFailure(this)
            HevcSupport.clearPersistedFailure()
        } else {
            HevcSupport.restorePersistedFailure(
                AppPrefs.hevcFailureReason(this), stored, current)
        }
        // The key is recomputed when the failure is saved, so it matches the display in use at
        // that moment.
        HevcSupport.onPersistFailure = { reason ->
            AppPrefs.saveHevcFailure(this, hevcFailureKey(), reason)
        }
    }

    private fun runHevcStartupProbe() {
        if (!HevcSupport.isAvailable()) return
        if (HevcStartupProbe.run(this)) return
        // After a failed probe HEVC is turned off, and the display profile is chosen again from
        // the HDMI mode and the quality setting.
        HevcSupport.disable("startup 666x1440 HEVC probe failed")
        val (logicalWidth, logicalHeight, densityDpi) = DisplayProbe.hdmiMode(this)
        val quality = AppPrefs.qualityMode(this) == AppPrefs.QualityMode.QUALITY
        DisplayProfile.apply(
            DisplayProfile.choose(
            -1, DisplayProfile.probeH264Height,
            logicalWidth, logicalHeight, densityDpi, quality))
    }

    private fun buildChannels() {
        val appCtx = applicationContext
        airplay = AirPlayChannel(
            context = appCtx,
            displayName = AppPrefs.deviceDisplayName(applicationContext),
            events = this,
            panelSize = { panelW to panelH },
            onConnectionChanged = { up ->
                airplayConnected = up
                onStateChanged?.invoke()
            },
            onSessionAdmit = { key, sender, address ->
                acquireSession("airplay", key, sender, address)
            },
            onSessionRelease = { key -> releaseSession("airplay", key) },
            onPinChanged = { pin -> showAirPlayPin(pin) },
            onAudioOnlyChanged = { audioOnly ->
                if (audioOnly) {
                    if (nowPlayingRoute.audioOnlyChanged(true)) {
                        NowPlayingActivity.show(this)
                    }
                } else {
                    nowPlayingRoute.audioOnlyChanged(false)
                    NowPlayingActivity.dismiss(this)
                }
            },
            onVideoStarted = {
                nowPlayingRoute.videoStarted()
                NowPlayingActivity.dismiss(this)
                main.post { bringUiToFront() }
            },
            onVideoStopped = {
                if (nowPlayingRoute.videoStopped()) NowPlayingActivity.show(this)
            },
        )
        channels += airplay
        dlna = DlnaChannel(
            context = appCtx,
            displayName = AppPrefs.deviceDisplayName(applicationContext),
            events = this,
            onConnectionChanged = { up ->
                dlnaConnected = up
                onStateChanged?.invoke()
            },
            onSessionAdmit = { key, sender, address ->
                acquireSession("dlna", key, sender, address)
            },
            onSessionRelease = { key -> releaseSession("dlna", key) },
        )
        channels += dlna
        tvcast = TvCastProtocolChannel(
            context = appCtx,
            displayName = AppPrefs.deviceDisplayName(applicationContext),
            events = this,
            panelSize = { panelW to panelH },
            onConnectionChanged = { up ->
                tvCastConnected = up
                onStateChanged?.invoke()
            },
            onSessionAdmit = { key, sender, address ->
                acquireSession("tvcast", key, sender, address)
            },
            onSessionRelease = { key -> releaseSession("tvcast", key) },
        )
        channels += tvcast
    }

    /** Called by the Activity when the window size is known. */
    fun updatePanelSize(w: Int, h: Int) {
        // Non-positive sizes and unchanged sizes are ignored.
        if (w > 0 && h > 0 && (w != panelW || h != panelH)) {
            panelW = w; panelH = h
            Log.i(TAG, "画布尺寸更新为 ${w}x$h")
        }
    }

    /** Show (non-null) or hide (null) the AirPlay PIN overlay. The PIN is also
     *  recorded for [currentPin]; while the home screen is resumed no overlay
     *  is shown. */
    fun showAirPlayPin(pin: String?) {
        // Recorded synchronously, before the post, so currentPin sees the PIN even while the
        // overlay is suppressed on the home screen. A null pin also resets the time.
        visiblePin = pin; visiblePinAt = SystemClock.elapsedRealtime()
        main.post {
            if (pin != null && CastHomeActivity.resumed) {
                airPlayPin?.dismiss(); airPlayPin = null
                return@post
            }
            if (pin == null) {
                airPlayPin?.dismiss(); airPlayPin = null
            } else {
                // The previous overlay is dismissed first, so at most one AirPlay PIN overlay is
                // shown.
                airPlayPin?.dismiss()
                airPlayPin = runCatching {
                    AirPlayPinOverlay.show(this, pin, null, PinRequester.who)
                }
                    .onFailure { Log.w(TAG, "显示 AirPlay PIN 失败", it) }
                    .getOrNull()
            }
        }
    }

    private fun startCompanion() {
        // Calling this again while the server runs does nothing.
        if (companion?.isRunning == true) return
        val server = CompanionServer(
            context = this,
            deviceName = AppPrefs.deviceDisplayName(applicationContext),
            showPin = { pin, who -> showCompanionPin(pin, who) },
        )
        server.start()
        companion = server
    }

    /** Show / hide the remote-pairing PIN. Independent of the AirPlay PIN. */
    fun showCompanionPin(pin: String?, who: String? = null) {
        main.post {
            if (pin == null) { companionPin?.dismiss(); companionPin = null }
            else {
                companionPin?.dismiss()
                val sub = NearboText.t(
                    this, "Remote Pairing Code", "遥控器配对码", "遙控器配對碼")
                // If the overlay cannot be shown, the handle stays null and the failure is only
                // logged.
                companionPin = runCatching { AirPlayPinOverlay.show(this, pin, sub, who) }
                    .onFailure { Log.w(TAG, "显示遥控器 PIN 失败", it) }
                    .getOrNull()
            }
        }
    }

    @Volatile private var airPlayPin: AirPlayPinOverlay.Handle? = null
    @Volatile private var companionPin: AirPlayPinOverlay.Handle? = null

    // ── Surface lifecycle routing (called by Activity from surfaceCreated etc.) ──

    @Volatile private var currentSurface: Surface? = null

    fun attachSurface(surface: Surface) {
        currentSurface = surface
        airplay.attachSurface(surface)
        dlna.attachSurface(surface)
        tvcast.attachSurface(surface)
    }

    /** Before swapping to a different renderer surface. */
    fun prepareRendererSwap() {
        dlna.prepareRendererSwap()
    }

    fun detachSurface(surface: Surface) {
        // A late detach of an old surface leaves a newer current surface in place.
        if (currentSurface === surface) currentSurface = null
        airplay.detachSurface(surface)
        dlna.detachSurface(surface)
        tvcast.detachSurface(surface)
    }

    fun reportHevcNoDisplay(reason: String) {
        airplay.reportHevcNoDisplay(reason)
    }

    /** Tear down all active sessions and clear the arbiter state. */
    fun endAllSessions() {
        // Channels and Nearbo flows are stopped before the lease table is cleared under the lock.
        // Any releaseSession they trigger later then finds no lease and does nothing, so the
        // arbiter is never released twice.
        channels.forEach { runCatching { it.endSession() } }
        NearboTvService.live()?.stopScreen("user")
        NearboTvService.live()?.stopAudio("user")
        NearboTvService.live()?.stopMedia("user")
        synchronized(gateLock) {
            arbiter.forceRelease("user")
            leases.clear()
            nearboKinds.clear()
        }
        updateAdvertisedNames(null)
    }

    /** One-shot network repair: end all casts, ask Wi-Fi to re-associate, wait
     *  for the link to drop and come back, then re-announce. Concurrent
     *  triggers are ignored. */
    private val repairing = AtomicBoolean(false)
    private fun repairNetwork() {
        // A second trigger while one repair runs returns at once.
        if (!repairing.compareAndSet(false, true)) return        // already repairing
        // repairDoneAt stays 0 for as long as the repair runs.
        repairDoneAt = 0L; repairRunning = true
        try {
            val appCtx = applicationContext
            val wm = appCtx.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            // The sessions end on the main thread. The one-second sleep gives that time to happen
            // before Wi-Fi re-associates.
            main.post { endAllSessions() }
            Thread.sleep(1000)
            Log.w(TAG, "修复连接: casts ended; re-associating Wi-Fi")
            val reassoc: Boolean = runCatching { wm?.reassociate() ?: false }.getOrDefault(false)

            // Wait for the link to drop, then for it to come back.
            if (reassoc) {
                // The wait allows up to 5 s for the link to drop, then up to 30 s for it to
                // return. With the 1 s before and the 10 s after, the worst case is about 46 s.
                val linkDeadline = SystemClock.elapsedRealtime() + 5_000
                while (linked(wm) && SystemClock.elapsedRealtime() < linkDeadline) Thread.sleep(200)
                val relinkDeadline = SystemClock.elapsedRealtime() + 30_000
                while (!linked(wm) && SystemClock.elapsedRealtime() < relinkDeadline) Thread.sleep(500)
            } else {
                Log.w(TAG, "修复连接: reassociate refused")
            }
            // The 10 s settle applies even when reassociate was refused or the link never came
            // back.
            Thread.sleep(10_000)
            Log.w(TAG, "修复连接: announcing again (linked=${linked(wm)})")
            main.post {
                runCatching { airplay.refreshPairingAdvertisement() }
                    .onFailure { Log.w(TAG, "repair airplay", it) }
                runCatching { tvcast.refreshAdvertisedName() }
                    .onFailure { Log.w(TAG, "repair tvcast", it) }
            }
            // Set only on normal completion. The finally block still clears the running flags when
            // a sleep is interrupted.
            repairDoneAt = SystemClock.elapsedRealtime()
        } finally {
            repairRunning = false; repairing.set(false)
        }
    }

    private fun linked(wm: WifiManager?): Boolean = runCatching {
        val i = wm?.connectionInfo
        // Linked means the supplicant has COMPLETED and a non-zero IPv4 address is assigned.
        i != null && i.supplicantState == SupplicantState.COMPLETED && i.ipAddress != 0
    }.getOrDefault(false)

    /** End all sessions and reset all three channels. */
    fun resetConnections() {
        endAllSessions()
        airplay.resetConnection()
        dlna.resetConnection()
        tvcast.resetConnection()
    }

    /** Persist a new name prefix, then rename and re-advertise every protocol. */
    fun renameDevice(prefix: String) {
        val appCtx = applicationContext
        AppPrefs.setDeviceNamePrefix(appCtx, prefix)
        val fullName = AppPrefs.deviceDisplayName(applicationContext)
        Log.i(TAG, "设备改名为 '$fullName'")
        airplay.displayName = fullName
        dlna.displayName = fullName
        tvcast.displayName = fullName
        companion?.updateDeviceName(fullName)
        NearboTvService.live()?.renamed()
        endAllSessions()
        airplay.resetConnection()
        dlna.resetConnection()
        tvcast.refreshAdvertisedName()
    }

    /**
     * Session-switch gate (see [SessionArbiter]). Returns null if this sender
     * may proceed (and is now a tenant), or the busy message to reject with.
     * Re-acquiring a session already held bumps a lease count so its teardown
     * is balanced.
     */
    fun acquireSession(protocol: String, deviceKey: String,
                       senderName: String, address: String): String? {
        val sender = shownSenderName(senderName, address)
        // Lease key example: protocol "dlna" and device "abc" give "dlna|abc". The same device
        // under another protocol gets a separate lease.
        val key = "$protocol|$deviceKey"
        synchronized(gateLock) {
            // A repeat acquire for the same protocol and device only bumps the count and never
            // reaches the arbiter. Each extra acquire needs one matching releaseSession, and only
            // the last one frees the arbiter. Example: two opens then one close leaves the count
            // at 1, still owned.
            leases[key]?.let { leases[key] = it + 1; return null }
            // Runs only for the first lease of an AirPlay key, because repeat acquires return
            // earlier.
            if (protocol == "airplay") nowPlayingRoute.connected()
            val cur = arbiter.owner
            // A mirror from the phone that is already app-casting over DLNA is not stacked.
            if (protocol == "nearbo" && cur?.protocol == "dlna" &&
                address.isNotEmpty() && cur.address == address) {
                Log.i(TAG, "nearbo 来自正在 App 投屏的同一台手机 ${cur.deviceName}：不叠加，交给手机控制卡片")
                // A Nearbo session from the phone whose address already holds the DLNA app cast is
                // refused with this marker instead of an owner name. It is not stacked, and it
                // never reaches the arbiter.
                return "\u0001app_cast"
            }
            // The owner is read before acquire so the DLNA-over-mirror case can tell that the
            // previous owner was Nearbo. On SAME_DEVICE the mirror is stopped on the main thread.
            // 800 ms later the UI comes to the front only if DLNA still owns the session.
            val d = arbiter.acquire(protocol, deviceKey, sender, address)
            // DLNA from the phone that is mirroring: stop the mirror, show the app cast.
            if (protocol == "dlna" && cur?.protocol == "nearbo" &&
                d.result == SessionArbiter.Result.SAME_DEVICE) {
                Log.i(TAG, "dlna 来自正在镜像的同一台手机 ${cur.deviceName}：停止镜像，改由 App 投屏")
                main.post { NearboTvService.live()?.stopScreen("app_cast") }
                main.postDelayed({ if (arbiter.owner?.protocol == "dlna") bringUiToFront() }, 800)
            }
            if (d.result == SessionArbiter.Result.BUSY) {
                // Recorded only on refusal and cleared on a successful acquire, so an empty value
                // means the last attempt got through.
                busyOwnerName = d.owner?.deviceName.orEmpty()
                Log.i(TAG, "$protocol/$sender 被拒：电视正被 ${d.owner?.deviceName} 使用")
                // A blank owner name falls back to a fixed label, so the refusal is never an empty
                // string and cannot be confused with null, which means success.
                return d.owner?.deviceName?.takeIf { it.isNotBlank() } ?: "设备"
            }
            val preempted = d.preempted
            if (preempted != null) {
                // Dropping every lease of the preempted protocol means that protocol's later
                // releaseSession calls find no lease and return early. Without this they could
                // release the new owner in the arbiter or reroute the TV sound.
                leases.keys.removeAll { it.startsWith("${preempted.protocol}|") }
                Log.i(TAG, "$protocol/$sender 接管，停止旧会话 ${preempted.protocol}/${preempted.deviceName}")
                stopOwner(preempted)
            }
            leases[key] = 1
            busyOwnerName = ""
            updateAdvertisedNames(arbiter.owner)
            return null
        }
    }

    private fun shownSenderName(name: String, address: String): String {
        val normalized = name.trim().lowercase(Locale.ROOT)
        // Example: a sender named "Android" is in the generic set, so the address label is used.
        // If the address is blank, the original name is kept.
        if (name.isNotBlank() && name != address && normalized !in GENERIC_SENDERS) return name
        return address.takeIf(String::isNotBlank)
            ?.let { getString(R.string.cast_other_device, it) }
            ?: name
    }

    fun releaseSession(protocol: String, deviceKey: String) {
        val key = "$protocol|$deviceKey"
        synchronized(gateLock) {
            // A release with no matching lease is ignored. This covers a key already cleared by
            // preemption, endAllSessions or interruptCurrent.
            val n = leases[key] ?: return
            if (n > 1) leases[key] = n - 1
            else {
                leases.remove(key)
                arbiter.release(protocol, deviceKey)
                updateAdvertisedNames(arbiter.owner)
                // Only when no owner is left does the sound go back to the TV and the rotation
                // reset to 0. A release that leaves another owner in place keeps both.
                if (arbiter.owner == null) {
                    backToTvSound("$protocol ended")
                    // Reset orientation on last disconnect.
                    StreamStats.displayRotationDegrees = 0
                }
            }

        }
    }

    /** When the last cast ends, route sound back to the TV if the player
     *  speakers are active. */
    private fun backToTvSound(why: String) {
        if (!PlayerSpeakers.active) return
        Log.i(TAG, "投屏结束（$why）— 声音改回电视本机")
        TvAudioRoute.selectTv(this)
    }

    /** Force-release the current owner and stop its session. */
    fun interruptCurrent(reason: String = "user") {
        // The arbiter, leases and kinds are all reset under gateLock. With no owner, nothing is
        // stopped and the UI is left as it is.
        val owner = synchronized(gateLock) {
            arbiter.forceRelease(reason).also { leases.clear(); nearboKinds.clear(); busyOwnerName = "" }
        } ?: return
        stopOwner(owner)
        updateAdvertisedNames(null)
        main.post { onStateChanged?.invoke() }
        // The cast UI is not brought forward in desktop mode.
        if (!CastFlow.isDesktopMode(this)) bringUiToFront()
    }

    private fun stopOwner(owner: SessionArbiter.Owner) {
        when (owner.protocol) {
            "airplay" -> airplay.endSession()
            "dlna" -> dlna.endSession()
            "tvcast" -> tvcast.endSession()
            "nearbo" -> {
                NearboTvService.live()?.stopScreen("arbiter")
                NearboTvService.live()?.stopAudio("arbiter")
                NearboTvService.live()?.stopMedia("arbiter")
            }
        }
    }

    /** While a session is live, the AirPlay and DLNA names of the non-owning
     *  protocols carry an "in use" tag; idle names are plain. */
    private fun updateAdvertisedNames(owner: SessionArbiter.Owner?) {
        // Example: base "Living Room", DLNA owner, non-Chinese locale. AirPlay becomes "Living
        // Room (In use)" and DLNA stays "Living Room". The TvCast name never gets the tag.
        val tag = if (owner == null) "" else if (Locale.getDefault().language == "zh") "（使用中）" else " (In use)"
        val base = AppPrefs.deviceDisplayName(applicationContext)
        val a = if (owner?.protocol == "airplay") base else base + tag
        val d = if (owner?.protocol == "dlna") base else base + tag
        // A name is re-announced only when it actually changed.
        if (airplay.displayName != a) { airplay.displayName = a; airplay.refreshAdvertisedName() }
        if (dlna.displayName != d) { dlna.displayName = d; dlna.refreshAdvertisedName() }
    }

    // ── ChannelEvents ──

    override fun onSessionRequest(channel: CastChannel, protocolName: String) {
        Log.i(TAG, "$protocolName 会话建立: ${channel.id}（已通过仲裁）")
        // For AirPlay, the stream-type callbacks decide between Now Playing and the video UI.
        if (channel.id == "airplay") {
            Log.i(TAG, "AirPlay connected — waiting for audio-only/video stream type")
            return
        }
        NowPlayingActivity.dismiss(this)
        bringUiToFront()
    }

    private fun bringUiToFront() {
        // On Q+ a background activity start needs the overlay permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            !Compat.canDrawOverlays(this)) {
            Log.e(TAG, "没有悬浮窗权限，无法从后台亮出界面 — 手机会显示投屏成功但电视只有声音。" +
                    "执行一次：adb shell appops set $packageName SYSTEM_ALERT_WINDOW allow")
            return
        }
        try {
            CastFlow.startCastUi(this, protocol = activeProtocolName())
            Log.i(TAG, "已请求亮出投屏界面")
        } catch (t: Throwable) {
            Log.e(TAG, "亮出投屏界面失败", t)
        }
    }

    // ── Notification ──

    private fun startForegroundNotification() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "投屏服务",
                NotificationManager.IMPORTANCE_MIN,
            ).apply {
                setShowBadge(false)
            }
            nm.createNotificationChannel(channel)
        }
        val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL_ID) else Notification.Builder(this))
            .setContentTitle("Nearbo TV 投屏已就绪")
            .setContentText("手机可以随时投屏到这台电视")
            .setSmallIcon(R.drawable.ic_stat_nearbo)
            .setOngoing(true)
            .build()
        try {
            startForeground(NOTIFICATION_ID, notification)
        } catch (e: RuntimeException) {
            // Retry a few times if the system refuses the foreground start.
            Log.w(TAG, "startForeground failed (attempt ${foregroundAttempt + 1})", e)
            // At most 3 retries, 700 ms apart, so 4 attempts in all. The counter is never reset.
            if (++foregroundAttempt <= 3) main.postDelayed(::startForegroundNotification, 700)
        }
    }

    /** True while wireless audio is playing: Nearbo audio that is not a screen
     *  mirror, or AirPlay metadata. */
    fun isAudioPlaying(): Boolean =
        (audioConnected && !screenConnected && NearboTvService.live()?.audioSource() != "screen") ||
            airplay.nowPlaying != null

    companion object {
        private const val TAG = "CastService"

        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "tvcast_service"

        const val ACTION_RESET = "com.lorrorix.receiver.action.RESET"
        /** Interrupt the current cast session. */
        const val ACTION_INTERRUPT = "com.lorrorix.receiver.action.INTERRUPT"
        /** Refresh only the AirPlay pairing advertisement, keeping live sessions. */
        const val ACTION_AIRPLAY_PAIRING_CHANGED =
            "com.lorrorix.receiver.action.AIRPLAY_PAIRING_CHANGED"
        /** Restart AirPlay advertising so changed PIN mode / name take effect. */
        const val ACTION_AIRPLAY_RECONFIGURE =
            "com.lorrorix.receiver.action.AIRPLAY_RECONFIGURE"
        const val ACTION_DLNA_SWITCH = "com.lorrorix.receiver.action.DLNA_SWITCH"
        /** Rename the device; the new prefix comes in [EXTRA_DEVICE_NAME]. */
        const val ACTION_RENAME_DEVICE = "com.lorrorix.receiver.action.RENAME_DEVICE"
        const val EXTRA_DEVICE_NAME = "device_name"
        /** Manual network repair. */
        const val ACTION_REPAIR = "com.lorrorix.receiver.action.REPAIR_NETWORK"

        /** The last AirPlay PIN passed to showAirPlayPin and when it was set. */
        @Volatile var visiblePin: String? = null
        @Volatile var visiblePinAt: Long = 0L
        /** The PIN to show, or null if none / older than one minute. */
        fun currentPin(): String? {
            val p = visiblePin ?: return null
            // The PIN expires after one minute. Example: set at 10 000, it reads null from 70 000.
            if (SystemClock.elapsedRealtime() - visiblePinAt >= 60_000L) return null
            return p
        }

        @JvmStatic
        fun endAll() { liveInstance?.endAllSessions() }

        @JvmStatic
        fun audioPlayingNow(): Boolean = liveInstance?.isAudioPlaying() == true

        /** Play/pause: the wireless track when it can play/pause, otherwise the
         *  local playback controller. */
        @JvmStatic
        fun playPauseNow(context: Context): Boolean {
            val wireless = liveInstance
            if (wireless != null) {
                val track = wireless.nowPlayingTrack()
                // The command is posted to main, and true is returned without waiting for its
                // result.
                if (track != null && track.canPlayPause) {
                    Handler(Looper.getMainLooper()).post {
                        wireless.sendNowPlayingControl("playpause")
                    }
                    return true
                }
            }
            val controller = CastPlaybackBar.controller(context) ?: return false
            // While the bar is hidden it is restored instead of being toggled.
            if (!CastPlaybackBar.hostVisible) {
                Handler(Looper.getMainLooper()).post { CastPlaybackBar.restore(context) }
                return true
            }
            // Any state other than PLAYING leads to play.
            if (controller.playbackState?.state == PlaybackState.STATE_PLAYING) {
                controller.transportControls.pause()
            } else {
                controller.transportControls.play()
            }
            return true
        }

        /** Live service instance; null when CastService isn't running. */
        @Volatile private var liveInstance: CastService? = null

        @JvmStatic fun isRunning(): Boolean = liveInstance != null

        /** Time (SystemClock.elapsedRealtime) the last repair finished; 0 = none. */
        @Volatile var repairDoneAt = 0L
        /** True while a network repair is in flight. */
        @Volatile var repairRunning = false

        fun start(context: Context) {
            val intent = Intent(context, CastService::class.java)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On O and later this pairs with the startForeground call in onCreate.
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (t: Throwable) {
                Log.e(TAG, "启动投屏服务失败", t)
            }
        }

        fun sendAction(context: Context, action: String, deviceName: String? = null) {
            try {
                val intent = Intent(context, CastService::class.java).setAction(action)
                deviceName?.let { intent.putExtra(EXTRA_DEVICE_NAME, it) }
                // Start failures, such as background start limits, are logged and dropped.
                context.startService(intent)
            } catch (t: Throwable) {
                Log.e(TAG, "发送服务动作 $action 失败", t)
            }
        }

        /** Sender names too generic to show; the address label is used instead. */
        private val GENERIC_SENDERS = setOf(
            "linux", "android", "dalvik", "unknown", "dlna", "upnp", "airplay")

        /** Owner protocols whose transport controls any sender may use. */
        private val SHARED_CONTROL = setOf("nearbo-audio", "nearbo-media", "dlna")

        /** Carrier kinds each Nearbo sender currently holds for control purposes. */
        private val nearboKinds = ConcurrentHashMap<String, MutableList<String>>()

        /** Snapshot of the kinds held by [deviceKey]; empty when none. */
        fun kindsOf(deviceKey: String): List<String> =
            nearboKinds[deviceKey]?.toList() ?: emptyList()
    }
}
