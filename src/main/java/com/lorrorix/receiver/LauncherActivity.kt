package com.lorrorix.receiver

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.widget.FrameLayout
import java.lang.ref.WeakReference

/**
 * The TV home screen (launcher mode; HOME comes through [LauncherAlias][LauncherMode]). This form
 * holds what the rest of the app reads: whether it is in front, the orientation flip, the grid's
 * geometry for [LauncherGridLayoutManager], and the cast state from the bound [CastService].
 */
class LauncherActivity : Activity() {

    companion object {
        private const val TAG = "Launcher"
        /** Tile columns of the home grid. */
        private const val COLS = 5

        /** True while the home screen is in the foreground. */
        @JvmStatic
        @Volatile
        var resumedNow: Boolean = false
            private set

        @Volatile
        private var live: WeakReference<LauncherActivity>? = null

        /** Flip the home screen between portrait and landscape; a live screen is recreated. */
        @JvmStatic
        fun toggleDesktopOrientation(ctx: Context) {
            val portrait = !AppPrefs.desktopPortrait(ctx)
            AppPrefs.setDesktopPortrait(ctx, portrait)
            Log.i(TAG, "orientation -> ${if (portrait) "portrait" else "landscape"}")
            live?.get()?.let { a -> a.runOnUiThread { if (!a.isFinishing) a.recreate() } }
        }
    }

    /** Span count of the tile grid. */
    val cols: Int = COLS
    /** How far the home screen's content is scrolled, in pixels. */
    var scrollY: Int = 0
        private set
    private var service: CastService? = null
    private lateinit var content: FrameLayout

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            service = (binder as CastService.LocalBinder).service.also {
                it.onStateChanged = CastStateNotifier(this@LauncherActivity)
            }
            onCastStateChanged()
        }
        override fun onServiceDisconnected(name: ComponentName?) { service = null }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        live = WeakReference(this)
        content = FrameLayout(this)
        setContentView(PortraitHost.wrap(this, content))
        CastService.start(this)
        bindService(Intent(this, CastService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    /** Scroll offset that brings grid row [row] (below the first) to the top of the screen. */
    fun expandedOffsetFor(row: Int): Int = row * dp(ROW_PITCH_DP)

    /** Someone started or stopped casting (posted to the UI thread by [CastStateNotifier]). */
    fun onCastStateChanged() {
        val s = service ?: return
        Log.i(TAG, "cast state: connected=${s.isAnyConnected()} ${s.activeProtocolName().orEmpty()}")
    }

    override fun onResume() {
        super.onResume()
        resumedNow = true
    }

    override fun onPause() {
        resumedNow = false
        super.onPause()
    }

    override fun onDestroy() {
        service?.let { if (it.onStateChanged is CastStateNotifier) it.onStateChanged = null }
        runCatching { unbindService(connection) }
        if (live?.get() === this) live = null
        super.onDestroy()
    }
}

/** Height of one tile row with its gap. */
private const val ROW_PITCH_DP = 168
