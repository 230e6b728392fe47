package com.lorrorix.receiver

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.velrirel.airplay.DisplayProfile

import kotlin.jvm.JvmStatic

/**
 * Waiting screen for the display test run by [DisplayProbe]; it finishes once
 * the probe reports back.
 *
 * Automatic launch happens at most once per process, only when the saved
 * result is stale, no probe is running and no session holds the arbiter.
 */
class DisplayProbeActivity : Activity() {

    /**
     * Main-looper handler used to delay the start of the probe.
     */
    private val main = Handler(Looper.getMainLooper())
    /** The hidden surface the test renders into. */
    private lateinit var probeSurface: SurfaceView
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(PortraitHost.wrap(this, build()))
        // Start the probe shortly after the window is shown.
        main.postDelayed({ start() }, 600)
    }

    /** Back is ignored while the probe runs. */
    override fun onBackPressed() {
        // While the probe runs, Back does nothing. Once it has stopped, the default behaviour
        // returns.
        if (!DisplayProbe.isRunning) super.onBackPressed()
    }

    private fun start() {
        // The start is posted 600 ms later, and the activity may already be closing by then.
        if (isFinishing) return
        DisplayProbe.runIfNeeded(this, probeSurface, true) { ran ->
            // Ask the service to reconfigure AirPlay unless a session owns the arbiter.
            if (ran && SessionArbiter.get(this).owner == null) {
                CastService.sendAction(this, "com.lorrorix.receiver.action.AIRPLAY_RECONFIGURE")
            }
            Log.i(TAG, "display test done ran=$ran HEVC=${DisplayProfile.hevcMaxHeight} " +
                "H.264=${DisplayProfile.h264MaxHeight}")
            // The result toast appears only when a test actually ran.
            if (ran) {
                NearboTvToast.show(this,
                    getString(R.string.display_test_done,
                        DisplayProfile.hevcMaxHeight, DisplayProfile.h264MaxHeight))
            }
            // The activity closes whether or not the test ran.
            finish()
        }
    }

    // ---------------- UI ----------------

    private fun build(): View {
        val c = NearboTvTheme.colors(this)
        val root = FrameLayout(this)

        // Hidden surface for the probe; the themed page is laid over it.
        probeSurface = SurfaceView(this).apply { visibility = View.GONE }
        root.addView(probeSurface, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))

        // Added after the probe surface, so the page draws on top of it.
        val pageLayer = FrameLayout(this)
        pageLayer.background = NearboTvTheme.pageBackground(this)
        root.addView(pageLayer, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // Themed panel with a spinner, the title and the description.
            background = NearboTvTheme.panelBackground(this@DisplayProbeActivity)
            setPadding(dp(40), dp(34), dp(40), dp(30))
        }
        col.addView(ProgressBar(this).apply { isIndeterminate = true },
            LinearLayout.LayoutParams(dp(44), dp(44)).apply { bottomMargin = dp(18) })
        col.addView(text(getString(R.string.display_test_title), 24f, c.text, true))
        status = text(getString(R.string.display_test_desc), 15f, c.textDim, false).apply {
            setPadding(0, dp(10), 0, 0)
            setLineSpacing(0f, 1.15f)
        }
        col.addView(status)
        // The panel is a fixed 560 dp wide and centred on the page.
        pageLayer.addView(col, FrameLayout.LayoutParams(dp(560),
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        return root
    }

    private fun text(s: String, sp: Float, color: Int, bold: Boolean): TextView =
        TextView(this).apply {
            text = s; textSize = sp; setTextColor(color); gravity = Gravity.CENTER
            if (bold) typeface = android.graphics.Typeface.create(
                "sans-serif-medium", android.graphics.Typeface.NORMAL)
        }

    private fun dp(v: Int): Int = LauncherVisuals.dp(this, v)

    companion object {
        private const val TAG = "DisplayProbeActivity"

        /** At most one automatic launch per process. */
        @Volatile private var autoTried = false

        /**
         * Launches the test unless it was already tried automatically, a probe
         * is running, the saved result is still valid, or a cast session is
         * active.
         */
        @JvmStatic
        fun startIfNeeded(context: Context) {
            // Each check returns early without setting autoTried, so only the session check and
            // the flag order below decide whether a later call may retry.
            if (autoTried) return
            if (DisplayProbe.isRunning) return
            if (!DisplayProbe.isStale(context)) return
            // Not while a session is active; autoTried stays unset so a later call may retry.
            if (SessionArbiter.get(context).owner != null) return
            // Set before open, so a launch that fails to start is not retried in this process.
            autoTried = true
            open(context)
        }

        /** Opens the display test; a failure to start is only logged. */
        @JvmStatic
        fun open(context: Context) {
            runCatching {
                context.startActivity(Intent(context, DisplayProbeActivity::class.java)
                    .addFlags(if (context is Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK))
            }.onFailure { Log.w(TAG, "cannot open the display test", it) }
        }
    }
}
