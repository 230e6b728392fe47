package com.lorrorix.receiver

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.SurfaceTexture
import android.media.MediaMetadata
import android.media.session.PlaybackState
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.lorrorix.receiver.danmaku.Danmaku
import com.lorrorix.receiver.danmaku.DanmakuView
import com.lorrorix.receiver.diag.DiagPrompt
import com.lorrorix.receiver.nearbo.NearboText
import com.lorrorix.receiver.subtitle.SubtitleView
import com.lorrorix.receiver.subtitle.Subtitles
import com.lorrorix.receiver.update.AppUpdate
import com.velrirel.airplay.StreamStats
import java.net.NetworkInterface

/**
 * The cast video screen and the app's entry (MAIN/LAUNCHER). It starts and binds [CastService],
 * hands it the video surfaces, and shows the waiting overlay (name, addresses, network, hints)
 * while nothing is cast. Subtitles and bullet comments run over the video; the playback bar
 * comes up on the remote's keys.
 */
class MainActivity : Activity() {

    companion object {
        private const val TAG = "MainActivity"
        /** Launch extra: only run the display probe, then close (desktop mode). */
        const val EXTRA_PROBE_ONLY = "probe_only"
        private const val TICK_MS = 500L
        /** A frame newer than this counts as live video. */
        private const val FRAME_FRESH_MS = 2_000L
    }

    var service: CastService? = null
    var probeOnly = false

    private val main = Handler(Looper.getMainLooper())
    private lateinit var surfaceView: SurfaceView
    private lateinit var textureView: TextureView
    private lateinit var waiting: View
    private lateinit var subtitleView: SubtitleView
    private lateinit var danmakuView: DanmakuView
    private var textureSurface: Surface? = null
    private var castLaunch = false
    private var wasConnected = false
    private var mediaUri: String? = null
    private var busyShown = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val s = (binder as CastService.LocalBinder).service
            service = s
            s.onStateChanged = MainActivityOnServiceConnected(this@MainActivity)
            surfaceView.holder.surface?.takeIf { it.isValid }?.let { s.attachSurface(it) }
            if (surfaceView.width > 0) s.updatePanelSize(surfaceView.width, surfaceView.height)
            updateWaitingOverlay()
        }
        override fun onServiceDisconnected(name: ComponentName?) { service = null }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        probeOnly = intent.getBooleanExtra(EXTRA_PROBE_ONLY, false)
        surfaceView = requireViewById(R.id.airplay_surface_view)
        textureView = requireViewById(R.id.airplay_surface)
        waiting = requireViewById(R.id.waiting_overlay)
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) { service?.attachSurface(holder.surface) }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
                service?.updatePanelSize(w, h)
            }
            override fun surfaceDestroyed(holder: SurfaceHolder) { service?.detachSurface(holder.surface) }
        })
        // The TextureView takes over for rotated video; the player is told before the swap.
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                val s = Surface(st); textureSurface = s
                service?.prepareRendererSwap(); service?.attachSurface(s)
            }
            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                textureSurface?.let { service?.detachSurface(it); it.release() }
                textureSurface = null
                return true
            }
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }
        val root = requireViewById<View>(R.id.airplay_surface_view).parent as FrameLayout
        danmakuView = DanmakuView(this) { clock() }
        subtitleView = SubtitleView(this, position = { clock() }, lifted = MainActivityShowingCheck(),
            live = MainActivityEmbeddedSubtitleText(Subtitles))
        root.addView(danmakuView, root.indexOfChild(waiting),
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.addView(subtitleView, root.indexOfChild(waiting),
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = resources.displayMetrics.heightPixels / 12 })
        requireViewById<Button>(R.id.btn_autostart).setOnClickListener {
            AppPrefs.setAutoStartOnBoot(this, !AppPrefs.autoStartOnBoot(this))
            updateWaitingOverlay()
        }
        onCastIntent(intent)
        CastService.start(this)
        bindService(Intent(this, CastService::class.java), connection, Context.BIND_AUTO_CREATE)
        DisplayProbe.runIfNeeded(this, requireViewById(R.id.probe_surface), probeOnly, MainActivityOnCreateToggle(this))
        updateWaitingOverlay()
        main.post(tick)
        Log.i(TAG, "cast screen opened (probeOnly=$probeOnly)")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        onCastIntent(intent)
    }

    /** A launch from [CastFlow.startCastUi] shows the connecting card until the picture comes. */
    private fun onCastIntent(intent: Intent) {
        if (!intent.getBooleanExtra(CastFlow.EXTRA_CAST_FULLSCREEN, false)) return
        castLaunch = true
        if (CastFlow.consumeCastLaunchPending() && !frameLive()) {
            val who = intent.getStringExtra(CastFlow.EXTRA_CAST_PROTOCOL) ?: getString(R.string.cast_wireless)
            CastConnectingOverlay.show(this, getString(R.string.cast_home_connecting_title, who))
        }
    }

    override fun onResume() {
        super.onResume()
        CastFlow.castUiVisible = castLaunch
        AppUpdate.onResume(this)
        DiagPrompt.maybeShow(this)
    }

    override fun onDestroy() {
        main.removeCallbacks(tick)
        CastConnectingOverlay.dismiss()
        EpisodeSwitchOverlay.dismiss()
        if (busyShown) CastStatusScreen.dismiss("busy")
        service?.let { s ->
            if (s.onStateChanged is MainActivityOnServiceConnected) s.onStateChanged = null
            surfaceView.holder.surface?.let { s.detachSurface(it) }
        }
        runCatching { unbindService(connection) }
        service = null
        if (isFinishing) CastFlow.castUiVisible = false
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && CastService.playPauseNow(this)) return true
        // While a video plays, the remote's keys bring the playback bar up.
        if (service?.isAnyConnected() == true && keyCode != KeyEvent.KEYCODE_BACK &&
            keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
            keyCode != KeyEvent.KEYCODE_VOLUME_MUTE) {
            CastPlaybackBar.restore(this)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun frameLive() = StreamStats.videoRenderedFrames > 0 &&
        SystemClock.elapsedRealtime() - StreamStats.videoLastRenderAt < FRAME_FRESH_MS

    /** The playing video's clock, from the active media session, for subtitles and comments. */
    private fun clock(): Long {
        val st = CastPlaybackBar.controller(this)?.playbackState ?: return 0L
        if (st.state != PlaybackState.STATE_PLAYING) return st.position
        return st.position + ((SystemClock.elapsedRealtime() - st.lastPositionUpdateTime) * st.playbackSpeed).toLong()
    }

    private val tick = object : Runnable {
        override fun run() {
            updateWaitingOverlay()
            follow()
            main.postDelayed(this, TICK_MS)
        }
    }

    /** Keeps the renderer, the overlays and the subtitle/comment sources in step with the cast. */
    private fun follow() {
        val s = service ?: return
        val connected = s.isAnyConnected()
        // Rotated video plays on the TextureView, turned by the display rotation.
        val rotated = StreamStats.displayRotationDegrees != 0
        if (rotated != (textureView.visibility == View.VISIBLE)) {
            textureView.visibility = if (rotated) View.VISIBLE else View.GONE
        }
        textureView.rotation = StreamStats.displayRotationDegrees.toFloat()
        if (frameLive() || !connected) CastConnectingOverlay.dismiss()
        if (StreamStats.episodeSwitchSince > 0) EpisodeSwitchOverlay.show(this, s.dlna.nowPlayingTitle)
        else EpisodeSwitchOverlay.dismiss()
        when (CastBusy.current()) {
            CastBusy.Reason.SYNCING -> { busyShown = true; CastStatusScreen.show(this, "busy",
                getString(R.string.cast_busy_sync_eyebrow), getString(R.string.cast_busy_sync_title),
                getString(R.string.cast_busy_sync_body)) }
            CastBusy.Reason.SWITCHING_OUTPUT -> { busyShown = true; CastStatusScreen.show(this, "busy",
                getString(R.string.cast_busy_output_eyebrow), getString(R.string.cast_busy_output_title),
                getString(R.string.cast_busy_output_tv)) }
            null -> if (busyShown) { busyShown = false; CastStatusScreen.dismiss("busy") }
        }
        val uri = CastPlaybackBar.controller(this)?.metadata?.getString(MediaMetadata.METADATA_KEY_MEDIA_URI)
            ?.takeIf { it.isNotEmpty() }
        if (uri != mediaUri) loadOverlays(uri)
        // The sender stopped: in desktop mode the TV goes back to the app that was on screen.
        if (wasConnected && !connected && castLaunch && CastFlow.shouldReturnAfterCast(this)) {
            CastFlow.finishCastUi(this)
        }
        wasConnected = connected
    }

    /** Subtitles the sender offered and the site's bullet comments, for a new video. */
    private fun loadOverlays(uri: String?) {
        mediaUri = uri
        subtitleView.setCues(emptyList())
        danmakuView.setItems(emptyList())
        if (uri == null) return
        subtitleView.on = Subtitles.enabled(this)
        danmakuView.visibility = if (Danmaku.enabled(this)) View.VISIBLE else View.GONE
        Thread({
            Subtitles.sourceFor(uri)?.let { src ->
                val cues = Subtitles.load(src)
                runOnUiThread { if (mediaUri == uri) subtitleView.setCues(cues) }
            }
            Danmaku.sourceOf(uri)?.let { src ->
                Danmaku.loadStreaming(src) { items ->
                    runOnUiThread { if (mediaUri == uri) danmakuView.updateItems(items) }
                    mediaUri == uri && !isDestroyed
                }
            }
        }, "CastOverlays").start()
    }

    /** Name, addresses, network and hints while nothing is cast; hidden during a cast. */
    fun updateWaitingOverlay() {
        val s = service
        val connected = s?.isAnyConnected() == true
        waiting.visibility = if (connected && !probeOnly) View.GONE else View.VISIBLE
        requireViewById<TextView>(R.id.waiting_title).text = AppPrefs.deviceDisplayName(this)
        requireViewById<TextView>(R.id.waiting_status).text = when {
            s == null -> getString(R.string.cast_connecting)
            StreamStats.decodeError != null &&
                SystemClock.elapsedRealtime() - StreamStats.codecFallbackAt < FRAME_FRESH_MS ->
                getString(R.string.cast_switching_codec)
            s.busyOwnerName.isNotEmpty() -> listOfNotNull(s.activeProtocolName(), s.busyOwnerName).joinToString(" · ")
            connected -> getString(R.string.cast_waiting_picture)
            else -> getString(R.string.cast_home_waiting_title)
        }
        val ips = NetworkInterface.getNetworkInterfaces()?.asSequence().orEmpty()
            .filter(MainActivityLocalIpFilter).flatMap(MainActivityLocalIpAddresses)
            .filter(MainActivityLocalIpInet4Filter).map { it.hostAddress }.toList()
        requireViewById<TextView>(R.id.waiting_ip).text = getString(R.string.launcher_address) + ": " +
            (ips.joinToString("  ").ifEmpty { getString(R.string.launcher_address_unknown) })
        requireViewById<TextView>(R.id.waiting_network).text = NetworkStatus.describe(this)
        requireViewById<TextView>(R.id.waiting_hint).text =
            NetworkStatus.wifiHint(this) ?: getString(R.string.cast_home_waiting_body)
        requireViewById<Button>(R.id.btn_autostart).text = if (AppPrefs.autoStartOnBoot(this))
            NearboText.t(this, "Start with the TV: on", "开机自启：开", "開機自啟：開")
        else NearboText.t(this, "Start with the TV: off", "开机自启：关", "開機自啟：關")
    }
}
