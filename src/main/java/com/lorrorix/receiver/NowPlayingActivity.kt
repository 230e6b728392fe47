package com.lorrorix.receiver

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.WindowManager
import com.lorrorix.receiver.compat.Compat
import com.lorrorix.receiver.lyrics.OnlineLyrics
import com.lorrorix.receiver.nearbo.NearboTvService
import java.lang.ref.WeakReference

/**
 * Full-screen Now Playing page.
 *
 * • Music is NEVER paused, stopped, or muted from here.
 * • A 500 ms poller keeps the screen awake while the track is playing.
 * • The activity closes itself once no audio session has been seen for a
 *   short grace period.
 * • The Nearbo audio overlay is hidden while this page is in the foreground
 *   (see [NearboTvService.hideAudioOverlay]).
 *
 * The player keeps running when this page is dismissed — only the visual
 * disappears.
 */
class NowPlayingActivity : Activity() {

    companion object {
        private const val TAG = "NowPlaying"

        /** True while the activity is actually in the foreground. */
        @JvmStatic
        @Volatile
        var resumedNow: Boolean = false
            /**
             * Only onResume and onPause write this flag. Other classes can only read it.
             */
            private set

        @Volatile
        private var live: WeakReference<NowPlayingActivity>? = null

        /** True while a non-finishing Now Playing instance exists. */
        @JvmStatic
        fun isShowing(): Boolean {
            // A weak reference lets the static field keep no destroyed activity alive. get() may
            // return null after collection.
            val a = live?.get() ?: return false
            return !a.isFinishing && !a.isDestroyed
        }

        /**
         * Callable from any thread. Posts to the UI thread and either brings the
         * existing page to the front or opens a new one.
         */
        @JvmStatic
        fun show(context: Context) {
            Handler(Looper.getMainLooper()).post {
                // From API 29 a background start needs the overlay permission. Without it, this
                // only logs and opens nothing.
                if (Build.VERSION.SDK_INT >= 29 && !Compat.canDrawOverlays(context)) {
                    Log.e(TAG, "No SYSTEM_ALERT_WINDOW permission; cannot open Now Playing from background")
                    return@post
                }
                val warmed = live?.get()
                // An existing page is only reordered to the front. The return target is not
                // remembered again, so the one saved when that page first opened is kept.
                if (warmed != null && !warmed.isFinishing && !warmed.isDestroyed) {
                    val i = Intent(context, NowPlayingActivity::class.java)
                    i.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    )
                    runCatching { context.startActivity(i) }
                        .onFailure { e ->
                            Log.w(TAG, "Could not bring Now Playing to front", e)
                        }
                    return@post
                }

                // Remember where to return to before opening a fresh page.
                CastFlow.rememberReturnTarget(context)
                val i = Intent(context, NowPlayingActivity::class.java)
                i.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                )
                runCatching { context.startActivity(i) }
                    .onFailure { e ->
                        Log.w(TAG, "Could not open Now Playing", e)
                    }
            }
        }

        /** Finish the Now Playing page if it is showing. */
        @JvmStatic
        fun dismiss(context: Context) {
            val target = Handler(Looper.getMainLooper())
            target.post {
                val a = live?.get()
                if (a != null && !a.isFinishing) a.finishAndReturn()
            }
        }

        /**
         * Flip the Now Playing page between the portrait and landscape layouts.
         * Persisted so the next show uses it; a live page is recreated.
         */
        @JvmStatic
        fun toggleOrientation(ctx: Context) {
            val newPortrait = !AppPrefs.desktopPortrait(ctx)
            // The preference is written before recreate() so the recreated instance reads the new
            // orientation.
            AppPrefs.setDesktopPortrait(ctx, newPortrait)
            Log.i(TAG, "orientation -> ${if (newPortrait) "portrait" else "landscape"}")
            live?.get()?.let { a ->
                a.runOnUiThread {
                    // A page that is already finishing is not recreated.
                    if (!a.isFinishing) a.recreate()
                }
            }
        }
    }

    private lateinit var view: NowPlayingView
    private val handler = Handler(Looper.getMainLooper())
    private var service: CastService? = null
    private var bound = false
    private var lastVolumeAt = 0L
    // Elapsed-realtime timestamp of the first poll that saw no audio session.
    // 0 means "we currently have a session". The poller closes the activity
    // once tracks have been absent for the grace period.
    private var missingSince = 0L

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val b = binder as? CastService.LocalBinder ?: return
            // A binder of another type or a null service leaves the page unbound. In that case the
            // poller falls back to the 5000 ms grace.
            val s = b.service ?: return
            service = s
            bound = true
            handler.post(pollRunnable)
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
            bound = false
        }
    }

    // Single poller handles both UI updates and the autoclose/wake state.
    private val pollRunnable = object : Runnable {
        override fun run() {
            // A finishing or destroyed page stops the chain here, because no further run is
            // posted.
            if (isFinishing || isDestroyed) return
            val s = service
            val t = s?.nowPlayingTrack()
            if (t == null) {
                if (missingSince == 0L) missingSince = SystemClock.elapsedRealtime()
                // Brief grace for transient gaps, then close instead of leaving
                // a Now Playing UI behind a playerless session.
                // If the service is not connected yet, wait longer.
                val grace = if (s == null) 5_000L else 1500L
                // The grace is 1500 ms with a connected service and 5000 ms without one. For
                // example, if the first empty poll is at 10000 ms, the page closes on the first
                // poll at or after 11500 ms, which is the fourth 500 ms poll.
                if (SystemClock.elapsedRealtime() - missingSince >= grace) {
                    Log.i(TAG, "No audio session — closing Now Playing")
                    finishAndReturn()
                    return
                }
            } else {
                missingSince = 0L
                lastTrack = t
                view.bind(t)
                // onCreate sets keep-screen-on, but from the first bound track on it follows the
                // playing state. A paused track lets the screen sleep.
                if (t.playing) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else           window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            // Surface sender-side volume changes. Local Vol+/Vol- already
            // pops a HUD at the keydown site.
            if (s != null) {
                val ts = s.nowPlayingSenderVolumeAt()
                // The first poll with no baseline only records the sender-volume marker, so a
                // change made before this page existed never pops the HUD. A HUD appears only when
                // the marker moves past the stored value.
                if (lastVolumeAt == 0L) lastVolumeAt = ts
                else if (ts > lastVolumeAt) {
                    lastVolumeAt = ts
                    val v = s.nowPlayingSenderVolume()
                    // Values outside 0..1, including NaN, fail the range check and draw no HUD.
                    if (v in 0f..1f) view.showVolume(v)
                }
            }

            handler.postDelayed(this, 500)
        }
    }

    private var lastTrack: NowPlayingTrack? = null

    // ── Lifecycle ───────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        live = WeakReference(this)

        window.addFlags(
            WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        )
        window.statusBarColor    = 0x00000000
        window.navigationBarColor = 0x00000000

        view = NowPlayingView(this).apply {
            onControl = { cmd ->
                // "lyrics" is receiver-local and toggles the online lyrics
                // panel. Everything else is forwarded to the sender as a
                // transport command.
                if (cmd == "lyrics") toggleLyrics()
                else service?.sendNowPlayingControl(cmd)
            }
        }
        setContentView(PortraitHost.wrap(this, view))

        CastService.start(this)
        bindService(
            Intent(this, CastService::class.java),
            connection,
            Context.BIND_AUTO_CREATE
        )
        // Polling starts at once, before the service connects. Until it connects, empty polls use
        // the longer grace.
        handler.post(pollRunnable)
        Log.i(TAG, "Now Playing page opened")
    }

    // Keep the control cluster focused for remote/OK handling.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) view.requestControlFocus()
    }

    // When relaunched onto the live activity, refresh the session and focus.
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Removing the pending run before posting keeps a single poll chain. Posting alone would
        // start a second chain and double the poll rate.
        handler.removeCallbacks(pollRunnable)
        handler.post(pollRunnable)
        view.requestControlFocus()
    }

    override fun onResume() {
        super.onResume()
        resumedNow = true
        // The full-screen Now Playing page replaces the audio overlay — never show
        // both.
        val svc = NearboTvService.live()
        svc?.hideAudioOverlay()
        // Capture the sender-volume marker now so a change that happened while we
        // were backgrounded isn't popped on the first poll.
        lastVolumeAt = service?.nowPlayingSenderVolumeAt() ?: 0L
        view.requestControlFocus()
    }

    override fun onPause() {
        super.onPause()
        resumedNow = false
        // Only bring the overlay back if there is still live audio to mirror.
        NearboTvService.live()?.showAudioOverlayIfPlaying()
    }

    /**
     * This returns true only when the panel was actually toggled. That lets DPAD Up/Down be
     * consumed only in that case.
     */
    private fun toggleLyrics(): Boolean {
        // Only AirPlay sessions with non-empty lyrics can toggle the panel.
        if (lastTrack?.source != "airplay") return false
        if (lastTrack?.lyrics.isNullOrEmpty()) return false
        OnlineLyrics.hidden = !OnlineLyrics.hidden
        // Refresh right away so the view picks up the new state.
        handler.removeCallbacks(pollRunnable)
        handler.post(pollRunnable)
        return true
    }

    private fun finishAndReturn() {
        // BACK, dismiss() and the poller can each call this. The flag makes finishCastUi run at
        // most once per instance.
        if (finishing) return
        finishing = true
        CastConnectingOverlay.dismiss()
        CastFlow.finishCastUi(this)
    }

    /** Debounce so repeated dismiss calls don't double-finish. */
    private var finishing = false

    override fun onDestroy() {
        handler.removeCallbacks(pollRunnable)
        // The bind from onCreate is always undone, connected or not. Unbinding can throw if the
        // connection is no longer registered. runCatching keeps onDestroy going either way.
        runCatching { unbindService(connection) }
        bound = false
        // onCreate always overwrites live, so a newer instance may already own it. Clearing it
        // unconditionally would make isShowing() report false while that instance is up.
        if (live?.get() === this) live = null
        super.onDestroy()
    }

    // ── Keys — every key here is local ──────────────────────────────────────

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {

                KeyEvent.KEYCODE_BACK -> {
                    // First BACK reveals controls (if they were hidden),
                    // second BACK exits.
                    if (!view.controlsAreVisible()) {
                        // This first press only reveals the controls and is consumed, so the page
                        // stays open.
                        view.setControlsVisible(true)
                    } else {
                        Log.i(TAG, "BACK — leaving page, music continues")
                        // The service is told before finishing that the dismissal came from the
                        // user, while music keeps playing.
                        service?.noteNowPlayingDismissed()
                        finishAndReturn()
                    }
                    return true
                }

                KeyEvent.KEYCODE_MENU -> { view.onUserKey(); return true }

                // Up/Down toggle the lyrics panel when lyrics are available.
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // Without lyrics the key is not consumed here and continues into the control
                    // and user-key handling below.
                    if (toggleLyrics()) return true
                    // No lyrics → fall through to the normal key handling.
                }

                // Remote VOL±: adjust music stream + draw our HUD.
                KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    val up = event.keyCode == KeyEvent.KEYCODE_VOLUME_UP
                    runCatching {
                        am.adjustStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            if (up) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER,
                            0  // no system UI — we draw our own overlay
                        )
                        // Clamping max to at least 1 avoids dividing by zero. For example, volume
                        // 7 of 15 shows 0.47.
                        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
                        val cur = am.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
                        view.showVolume(cur / max)
                    }
                    view.onUserKey()
                    return true
                }
            }

            // Focused transport controls own DPAD/OK when the HUD is visible.
            // Left/Right moves between the controls; Center/Enter activates
            // the focused one.
            if (view.controlsAreVisible()) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT ->
                        if (view.moveControlFocus(-1)) return true
                    KeyEvent.KEYCODE_DPAD_RIGHT ->
                        if (view.moveControlFocus(1)) return true
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER ->
                        if (view.activateFocusedControl()) return true
                }
            }

            // Any other user key: reveal HUD and consume it if the view handled it.
            if (view.onUserKey()) return true
        }
        return super.dispatchKeyEvent(event)
    }
}
