package com.lorrorix.receiver

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import com.velrirel.airplay.HevcSupport
import com.velrirel.airplay.StreamStats
import com.lorrorix.receiver.nearbo.media.HevcGuard
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Checks once per display geometry whether the HEVC decoder really renders a
 * portrait 666x1440 stream: a bundled clip is fed to the decoder and the
 * rendered frames are counted.
 *
 * A pass is remembered for the current HDMI geometry. If a previous probe for
 * the same geometry never finished, HEVC is marked unreliable on this box.
 */
object HevcStartupProbe {

    private const val TAG = "HevcStartupProbe"
    private const val PREFS = "hevc_startup_probe"

    private const val KEY_PASSED = "passed"
    private const val KEY_RUNNING = "running"

    /** How long to wait for the first rendered frame or a decoder error. */
    private const val TIMEOUT_MS = 2500L

    /** How long frames may take from feeding to visibly rendering. */
    private const val RENDER_WAIT_MS = 1000L

    /**
     * Whether HEVC may be used from now on. Runs the on-device 666x1440
     * probe once per HDMI geometry and remembers the pass. Blocks up to the
     * probe budget on the first launch of a new geometry.
     */
    fun run(context: Context): Boolean {
        // Without a decoder there is nothing to probe, and no pass or marker is written.
        if (!HevcSupport.isAvailable()) return false
        if (HevcGuard.unreliable(context)) {
            Log.w(TAG, "H.265 marked unreliable on this box: probe skipped, H.264 only")
            return false
        }
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val currentDisplay = DisplayProbe.hdmiMode(context)
        // The key holds width, height and the third value of the HDMI mode, so a 1920x1080@60 box
        // that switches to @50 probes again.
        val displayKey = "352|" +
            "${currentDisplay.first}x${currentDisplay.second}@${currentDisplay.third}"

        // A crash leaves the in-progress marker behind. When it matches this
        // display geometry, treat it as HEVC-unreliable; otherwise it is just
        // a crash on another display mode and should not suppress this one.
        if (prefs.getString(KEY_RUNNING, null) == displayKey) {
            Log.w(TAG, "previous probe never finished (box died in it): HEVC off for $displayKey")
            // The marker is cleared first so this stale crash is acted on only once; from then on
            // the HevcGuard check above returns early.
            prefs.edit().remove(KEY_RUNNING).commit()
            HevcGuard.markUnreliable(context, "startup probe $displayKey")
            return false
        }
        if (prefs.getString(KEY_PASSED, null) == displayKey) {
            Log.i(TAG, "portrait 666x1440 HEVC PASS (remembered for $displayKey)")
            return true
        }

        // `.commit()`, not `.apply()`: the marker has to be on disk before the
        // probe starts, in case the process dies during it.
        prefs.edit().putString(KEY_RUNNING, displayKey).commit()
        val ok = probe(context)
        val editor = prefs.edit().remove(KEY_RUNNING)
        // Only one geometry's pass is kept. A failure does not mark HEVC unreliable, so the probe
        // runs again on the next launch.
        if (ok) editor.putString(KEY_PASSED, displayKey) else editor.remove(KEY_PASSED)
        editor.commit()
        return ok
    }

    private fun probe(context: Context): Boolean {
        // An offscreen output surface; frames rendered into it are only counted, never shown.
        val st = SurfaceTexture(0)
        val surface = Surface(st)
        var error: String? = null
        val done = CountDownLatch(1)
        // Lazy: the clip is only read when the feeder asks for it.
        val clip by lazy {
            context.resources.openRawResource(R.raw.probe_hevc_666x1440).use { it.readBytes() }
        }
        // The counters start at zero, so only frames from this clip are counted. The finally block
        // resets them again so probe frames do not show up in later stream stats.
        StreamStats.resetStreams()
        val feeder = ProbeFeeder(
            codec = "hevc",
            textureSurface = { surface },
            log = { Log.i(TAG, it) },
            onError = { error = it; done.countDown() },
            bytesProvider = { clip },
            maxFrames = 48,
            onFinished = { done.countDown() },
            maxHevcHeight = 2160,
        )
        return try {
            feeder.start()
            // Wakes once the 48 frames are fed, or on an error. A timeout is not treated as a failure
            // by itself: the frame count below decides.
            done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            val deadline = SystemClock.elapsedRealtime() + RENDER_WAIT_MS
            var frames = 0L
            // Polls every 50 ms for up to 1000 ms, needing at least 4 rendered frames.
            while (SystemClock.elapsedRealtime() < deadline) {
                frames = StreamStats.videoRenderedFrames
                if (frames >= 4) break
                Thread.sleep(50)
            }
            val pass = error == null && frames >= 4
            Log.i(TAG, "portrait 666x1440 HEVC ${if (pass) "PASS" else "FAIL"} " +
                "rendered=$frames${error?.let { " error=$it" } ?: ""}")
            pass
        } catch (e: Exception) {
            Log.w(TAG, "portrait 666x1440 HEVC probe crashed", e)
            false
        } finally {
            // Each release is wrapped separately so one failure does not skip the rest.
            runCatching { feeder.stop() }
            runCatching { surface.release() }
            runCatching { st.release() }
            StreamStats.resetStreams()
        }
    }
}
