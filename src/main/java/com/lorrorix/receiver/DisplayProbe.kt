package com.lorrorix.receiver

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import android.util.Log
import android.view.Display
import android.view.PixelCopy
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import com.velrirel.airplay.DisplayProfile
import com.velrirel.airplay.StreamStats
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * Empirical display capability probe.
 *
 * Drives real H.265/H.264 test clips through the configured surface via
 * [ProbeFeeder] and self-checks whether frames actually render
 * (samples PixelCopy; requires non-black output). The advertised height is the
 * highest one that decodes and renders.
 */
object DisplayProbe {

    private const val TAG = "DisplayProbe"
    /**
     * Raising this changes every signature, so older cached results stop matching; only version-2
     * ones can still pass through the structural fallback.
     */
    private const val VERSION = 4
    private const val CANDIDATE_TIMEOUT_MS = 3500L
    /** Marker for a probe result where HEVC must not be advertised. */
    const val HEVC_DISABLED: Int = -1

    @Volatile
    var isRunning: Boolean = false
        private set

    @Volatile private var running = false

    /** Signature of the environment this probe result is valid for. A firmware/display
     *  build change invalidates it and triggers a re-probe. Excludes `pkg=` on purpose. */
    fun signature(ctx: Context): String {
        // Because the HDMI mode is part of the signature, a mode change makes the cached result
        // stale.
        val (w, h, r) = hdmiMode(ctx)
        return listOf("probe=$VERSION", "build=${Build.DISPLAY}", "fp=${Build.FINGERPRINT}", "hdmi=${w}x$h@$r")
            .joinToString("|")
    }

    // A saved signature without a "probe=N" field is the pre-versioning legacy format.
    private fun probeVersion(sig: String): Int =
        sig.split("|").firstOrNull { it.startsWith("probe=") }?.removePrefix("probe=")?.toIntOrNull() ?: 0

    /** A cached result is valid when the FULL current signature matches, OR when the saved
     *  signature is a version-2 one whose fields other than `pkg=` and `probe=` agree
     *  EXACTLY with the current signature. */
    private fun signatureMatches(saved: String, current: String): Boolean {
        if (saved == current) return true
        // Only version-2 signatures get the structural fallback. For example,
        // "probe=2|pkg=…|build=X|fp=Y|hdmi=3840x2160@60" matches
        // "probe=4|build=X|fp=Y|hdmi=3840x2160@60". The remaining fields must agree in the same
        // order.
        if (probeVersion(saved) != 2) return false
        return structuralParts(saved) == structuralParts(current)
    }

    /** Split a signature into its fields, dropping the package version and probe version. */
    private fun structuralParts(sig: String): List<String> =
        sig.split("|").filter { !it.startsWith("pkg=") && !it.startsWith("probe=") }

    /** A cached result is trusted when it came from the current probe version, or when
     *  an older probe found at least 1440p. */
    private fun cachedHeightUsable(saved: String, hevc: Int, h264: Int): Boolean =
        probeVersion(saved) == VERSION || maxOf(hevc, h264) >= 1440

    /**
     * Applies the cached probe result when it is still valid; otherwise advertises a
     * conservative H.264 1080p profile.
     */
    fun applySaved(ctx: Context) {
        val sig = signature(ctx)
        val savedSig = AppPrefs.probeSignature(ctx)
        val hevc = AppPrefs.probeHevcMax(ctx)
        val h264 = AppPrefs.probeH264Max(ctx)
        // HEVC is tested with != 0 rather than > 0 because HEVC_DISABLED (-1) is a valid stored
        // result, while 0 means nothing was saved.
        val usable = hevc != 0 && h264 > 0 && signatureMatches(savedSig, sig) &&
            cachedHeightUsable(savedSig, hevc, h264)
        if (usable) {
            apply(ctx, hevc, h264)
            if (savedSig != sig) {
                Log.i(TAG, "cached display probe: HEVC=$hevc H.264=$h264 (legacy pkg= signature accepted)")
            } else {
                Log.i(TAG, "cached display probe: HEVC=$hevc H.264=$h264")
            }
        } else {
            // Until a probe result is trusted, advertise an H.264 1080p60 baseline.
            DisplayProfile.apply(DisplayProfile.choose(1080, 1080, 1920, 1080, 60, true))
            Log.i(TAG, "no valid display probe — conservative H.264 1080p until measured")
        }
    }

    fun isStale(ctx: Context): Boolean {
        val savedSig = AppPrefs.probeSignature(ctx)
        val hevc = AppPrefs.probeHevcMax(ctx)
        val h264 = AppPrefs.probeH264Max(ctx)
        // This is the negation of the usable test in applySaved.
        return hevc == 0 || h264 <= 0 || !signatureMatches(savedSig, signature(ctx)) ||
            !cachedHeightUsable(savedSig, hevc, h264)
    }

    fun clear(ctx: Context) = AppPrefs.clearProbe(ctx)

    /**
     * Runs the empirical probe on a background thread, rendering into [view].
     * Calls [done] with true on the UI thread when finished, or with false right away when
     * the probe is not needed or a session is active. The probe shows [view] while it runs
     * and sets it to GONE afterwards.
     */
    fun runIfNeeded(
        activity: Activity,
        view: SurfaceView,
        force: Boolean,
        done: (ran: Boolean) -> Unit,
    ) {
        // A second call while a probe runs returns without ever calling done.
        if (running) return
        // force skips the staleness check but not the active-session check.
        if (!force && !isStale(activity)) {
            done(false); return
        }
        if (SessionArbiter.get(activity).owner != null) {
            Log.i(TAG, "probe skipped — a session is active")
            done(false); return
        }
        // Both flags are set before the thread starts, so a call arriving during startup is
        // already turned away.
        running = true
        isRunning = true

        Thread({ runBlocking(activity, view, done) }, "DisplayProbe").start()
    }

    private fun runBlocking(
        activity: Activity,
        view: SurfaceView,
        done: (Boolean) -> Unit,
    ) {
        try {
            // Show the surface so the SurfaceHolder creates a real Surface.
            val creationLatch = CountDownLatch(1)
            activity.runOnUiThread { view.visibility = View.VISIBLE; creationLatch.countDown() }
            creationLatch.await(1, TimeUnit.SECONDS)
            // Give SurfaceFlinger time to commit the surface.
            Thread.sleep(400)

            val holder = view.holder
            if (!awaitSurface(holder)) {
                Log.w(TAG, "probe surface never became available")
                // This early return still runs the finally block, so done(true) is posted even
                // though nothing was saved or applied.
                return
            }

            // Preferred path: empirical decode (actual content on screen).
            // Try 2160 → 1440 → 1080; the first height that renders wins.
            val heights = intArrayOf(2160, 1440, 1080)
            // firstOrNull stops at the first passing height, so lower heights are not tried after
            // a pass. 0 means no height rendered.
            var hevcMax = heights.firstOrNull { probeOne(activity, view, "hevc", it) } ?: 0
            var h264Max = heights.firstOrNull { probeOne(activity, view, "h264", it) } ?: 0

            // Nothing rendered at all: fall back to the heights the decoders declare.
            if (hevcMax == 0 && h264Max == 0) {
                hevcMax = declaredHeight("video/hevc")
                h264Max = declaredHeight("video/avc")
                Log.i(TAG, "probe could not read the video layer; decoder limits HEVC=$hevcMax H.264=$h264Max")
            }

            // These two defaults only take effect when exactly one codec rendered nothing, because
            // declaredHeight never returns 0.
            if (hevcMax == 0) hevcMax = HEVC_DISABLED
            if (h264Max == 0) h264Max = 1080

            // The stored values are never 0, so the check in applySaved accepts a fresh result
            // under the same signature.
            AppPrefs.saveProbe(activity, hevcMax, h264Max, signature(activity), System.currentTimeMillis())
            apply(activity, hevcMax, h264Max)
            Log.i(TAG, "probe result: HEVC=${hevcMax}p H.264=${h264Max}p")
        } finally {
            running = false
            isRunning = false
            activity.runOnUiThread { view.visibility = View.GONE }
            // Defer "done" so the visibility-GONE layout pass completes first.
            android.os.Handler(android.os.Looper.getMainLooper()).post { done(true) }
        }
    }

    // Hardware decoders for [mime]: the software-only OMX.google.* / c2.android.* codecs are skipped.
    private fun decoderCandidates(mime: String): List<MediaCodecInfo> =
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filter { !it.isEncoder && it.supportedTypes.any { t -> t.equals(mime, ignoreCase = true) } }
            .filter { !it.name.startsWith("OMX.google.") && !it.name.startsWith("c2.android.") }

    /**
     * Height hint from the capability database, used only when every empirical probe
     * produced nothing: 2160 when 3840x2160@30 is declared, 1440 when 2560x1440@60 is
     * declared, else 1080.
     */
    private fun declaredHeight(mime: String): Int {
        val candidates = decoderCandidates(mime)
        fun caps(w: Int, h: Int, fps: Double) =
            candidates.any {
                try { it.getCapabilitiesForType(mime).videoCapabilities.areSizeAndRateSupported(w, h, fps) }
                catch (e: Throwable) { false }
            }
        // 2160@30 is checked before 1440@60, so a decoder declaring only 4K at 30 fps still yields
        // 2160.
        return if (caps(3840, 2160, 30.0)) 2160 else if (caps(2560, 1440, 60.0)) 1440 else 1080
    }

    /**
     * The highest frame rate (60 or 50) [mime] is declared to decode at [width]x[height]
     * on a hardware decoder, or 30 when neither is declared.
     */
    private fun declaredRate(mime: String, width: Int, height: Int): Int {
        val candidates = decoderCandidates(mime)
        fun fits(fps: Int): Boolean = candidates.any {
            try {
                it.getCapabilitiesForType(mime).videoCapabilities.areSizeAndRateSupported(width, height, fps.toDouble())
            } catch (e: Throwable) { false }
        }
        // 60 is preferred over 50 when both are declared.
        for (fps in intArrayOf(60, 50)) if (fits(fps)) return fps
        return 30
    }

    private fun probeOne(activity: Activity, view: SurfaceView, codec: String, height: Int): Boolean {
        val holder = view.holder
        val clipRes = when {
            height >= 2160 -> if (codec == "hevc") R.raw.probe_hevc_2160 else R.raw.probe_h264_2160
            height >= 1440 -> if (codec == "hevc") R.raw.probe_hevc_1440 else R.raw.probe_h264_1440
            else -> if (codec == "hevc") R.raw.probe_hevc_1080 else R.raw.probe_h264_1080
        }
        val bs = activity.resources.openRawResource(clipRes).use { it.readBytes() }
        val width = when {
            height >= 2160 -> 3840
            height >= 1440 -> 2560
            else -> 1920
        }

        // Reset the surface to this candidate's size and let SurfaceFlinger recompose.
        val sizeLatch = CountDownLatch(1)
        activity.runOnUiThread {
            // A failure of setFixedSize is ignored; the latch is still released and probing goes
            // on at the previous size.
            runCatching { holder.setFixedSize(width, height) }
            sizeLatch.countDown()
        }
        sizeLatch.await(1, TimeUnit.SECONDS)
        Thread.sleep(150)

        // Reset so videoRenderedFrames counts only this candidate's frames.
        StreamStats.resetStreams()
        var feederError: String? = null
        val done = CountDownLatch(1)
        var codecOk = true
        val feeder = ProbeFeeder(
            codec = codec,
            textureSurface = { holder.surface },
            log = { Log.d(TAG, "[$codec ${width}x$height] $it") },
            onError = { message -> feederError = message; done.countDown() },
            bytesProvider = { bs },
            onFinished = { done.countDown() },
            maxFrames = 2160 / 16,
        )
        feeder.start()
        // The await result is ignored: sampling happens whether playback ended, errored, or the
        // timeout elapsed.
        done.await(CANDIDATE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        // Give SurfaceFlinger a beat to present the new frame before sampling.
        val settleDeadline = System.currentTimeMillis() + 1200
        // Waits until at least 4 frames have rendered or 1200 ms pass, whichever comes first.
        while (System.currentTimeMillis() < settleDeadline && StreamStats.videoRenderedFrames < 4) {
            Thread.sleep(50)
        }
        Thread.sleep(250)
        Log.d(TAG, "[$codec ${width}x$height] rendered=${StreamStats.videoRenderedFrames} surface=${holder.surfaceFrame.width()}x${holder.surfaceFrame.height()}")
        val pass = feederError == null && readLuma(view, width, height)
        if (!pass) codecOk = false
        // The feeder is stopped only after sampling, so the last decoded frame is still on the
        // surface during PixelCopy.
        feeder.stop()

        val reason = if (pass) "PASS" else "FAIL"
        val err = feederError?.let { " error=$it" } ?: ""
        Log.i(TAG, "[$codec ${width}x$height] $reason$err")

        // Let the decoder wind down before the next candidate.
        StreamStats.resetStreams()
        Thread.sleep(250)

        return codecOk
    }

    /** Samples the decoder's actual Surface output (PixelCopy). Requires non-black decoded content. */
    private fun readLuma(view: SurfaceView, width: Int, height: Int): Boolean {
        // The laid-out view size is used when known; before layout it falls back to the
        // candidate's size.
        val pixelW = view.width.takeIf { it > 0 } ?: width
        val pixelH = view.height.takeIf { it > 0 } ?: height
        val bitmap = runCatching {
            Bitmap.createBitmap(pixelW, pixelH, Bitmap.Config.ARGB_8888)
        }.getOrNull() ?: return false
        val latch = CountDownLatch(1)
        // This sentinel stays in place when no copy callback arrives within the wait, and it never
        // equals PixelCopy.SUCCESS.
        var copyResult = -999
        var maxLuma = 0
        var nonDarkPixels = 0
        try {
            view.post {
                try {
                    // Below API 24 the throw lands in the catch below, which releases the latch,
                    // so the candidate fails.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        throw IllegalStateException("PixelCopy needs Android 7")
                    }
                    PixelCopy.request(
                        view,
                        bitmap,
                        PixelCopy.OnPixelCopyFinishedListener { res ->
                            copyResult = res
                            if (res == PixelCopy.SUCCESS) {
                                // Sample every 32nd pixel in both directions.
                                for (y in 0 until bitmap.height step 32) {
                                    // At a 1920x1080 view this samples 60x34 = 2040 points. The
                                    // nonDarkPixels >= 20 check therefore needs about 1% of
                                    // samples above 12, and at least one sample must reach 16.
                                    for (x in 0 until bitmap.width step 32) {
                                        val c = bitmap.getPixel(x, y)
                                        // Integer Rec.601 luma: white (255,255,255) gives 255,
                                        // pure red (255,0,0) gives 76, and pure blue gives 29.
                                        val luma = ((c shr 16 and 0xFF) * 299 + (c shr 8 and 0xFF) * 587 + (c and 0xFF) * 114) / 1000
                                        if (luma > maxLuma) maxLuma = luma
                                        if (luma > 12) nonDarkPixels++
                                    }
                                }
                            }
                            latch.countDown()
                        },
                        android.os.Handler(android.os.Looper.getMainLooper()),
                    )
                } catch (e: Exception) {
                    Log.w(TAG, "PixelCopy request failed", e)
                    latch.countDown()
                }
            }
            latch.await(3, TimeUnit.SECONDS)
        } finally {
            bitmap.recycle()
        }
        Log.i(TAG, "PixelCopy result=$copyResult maxLuma=$maxLuma bright=$nonDarkPixels size=${pixelW}x${pixelH}")
        // A successful copy alone is not enough: the frame must show some bright content.
        return copyResult == PixelCopy.SUCCESS && maxLuma >= 16 && nonDarkPixels >= 20
    }

    private fun awaitSurface(holder: SurfaceHolder): Boolean {
        // Polls up to 40 times at 100 ms (about 4 s), then checks once more.
        repeat(40) {
            val s = holder.surface
            if (s != null && s.isValid) return true
            Thread.sleep(100)
        }
        return holder.surface?.isValid == true
    }

    private fun apply(
        ctx: Context,
        hevcMax: Int,
        h264Max: Int,
    ) {
        val (hw, hh, hr) = hdmiMode(ctx)
        val quality = AppPrefs.qualityMode(ctx) == AppPrefs.QualityMode.QUALITY
        var resolved = DisplayProfile.choose(hevcMax, h264Max, hw, hh, hr, quality)
        // A 2160 advertisement must not promise a higher rate than the decoder declares at 4K:
        // quality mode lowers the rate, otherwise the height is capped to 1440.
        if (resolved.advertisedHeight >= 2160) {
            // Only the decoder for the codec actually advertised is checked at 3840x2160.
            val rate = declaredRate(if (resolved.usesHevc) "video/hevc" else "video/avc", 3840, 2160)
            if (rate < resolved.maxFps) {
                resolved = if (quality) {
                    resolved.copy(maxFps = rate)
                } else {
                    // Both inputs are capped at 1440 and the profile is chosen again. For example,
                    // if HEVC probed 2160 and the decoder declares only 30 fps at 4K against a
                    // maxFps of 60, the advertisement drops to 1440.
                    DisplayProfile.choose(minOf(hevcMax, 1440), minOf(h264Max, 1440), hw, hh, hr, quality)
                }
            }
        }
        DisplayProfile.apply(resolved)
        Log.i(TAG, "advertise ${resolved.advertisedWidth}x${resolved.advertisedHeight}@${resolved.maxFps} " +
            "hevc=${resolved.hevcEnabled} " +
            "(probe ${if (hevcMax == HEVC_DISABLED) "disabled" else hevcMax}/$h264Max, HDMI ${hw}x$hh)")
    }

    // ---- HDMI / active mode ------------------------------------------------------------

    fun hdmiMode(ctx: Context): Triple<Int, Int, Int> {
        val dm = ctx.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
        val display = dm?.getDisplay(Display.DEFAULT_DISPLAY)
        val real = Point().also { display?.getRealSize(it) }
        var w = real.x; var h = real.y
        var r = display?.refreshRate ?: 0f
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            display?.mode?.let { m ->
                w = m.physicalWidth; h = m.physicalHeight; r = m.refreshRate
            }
        }
        if (w <= 0) w = 1920
        if (h <= 0) h = 1080
        // A missing or zero refresh rate becomes 60; otherwise it is rounded, e.g. 59.94 becomes
        // 60.
        val rr = if (r > 0f) r.roundToInt() else 60

        // A forced HDMI format in this property pins the output to 1280 wide (formats 5, 6)
        // or to at least 1920x1080 (formats 7..16).
        val forcedHdmi = systemProperty("persist.disp.device_config.hdmi")
        // The format is the second comma-separated field of the property value; a missing or
        // non-numeric field leaves the mode unchanged.
        val forcedFmt = forcedHdmi?.split(',')?.getOrNull(1)?.trim()?.toIntOrNull()
        when {
            forcedFmt == 5 || forcedFmt == 6 -> {
                w = 1280; h = maxOf(h, 720)
            }
            forcedFmt != null && forcedFmt in 7..16 && h < 1080 -> {
                w = 1920; h = 1080
            }
        }

        // The Amlogic active mode wins when it reports a taller output.
        val amlogicMode = amlogicMode()
        // Width comes from height: 2160 and above map to 3840, 1440 to 2159 map to 2560, and
        // anything else maps to 1920. A missing refresh falls back to rr.
        if (amlogicMode != null && amlogicMode.first > h) {
            val ampW = if (amlogicMode.first >= 2160) 3840 else if (amlogicMode.first >= 1440) 2560 else 1920
            return Triple(ampW, amlogicMode.first, amlogicMode.second ?: rr)
        }
        return Triple(w, h, rr)
    }

    /**
     * Returns Amlogic's active display mode string, e.g. "2160p60hz" → (2160, 60), or null.
     * Height is the authoritative resolution; refresh parsed when present.
     */
    private fun amlogicMode(): Pair<Int, Int?>? = try {
        val raw = File("/sys/class/display/mode").readText().trim()
        // "1080i50hz" gives (1080, 50) and "720p" gives (720, null). Refresh rates outside 24..120
        // become null, and heights outside 480..4320 make the result null.
        Regex("^(\\d{3,4})[pi](\\d{2,3})?").find(raw)?.let { m ->
            val h = m.groupValues[1].toInt()
            if (h !in 480..4320) null
            else h to m.groupValues[2].toIntOrNull()?.takeIf { it in 24..120 }
        }
    } catch (e: Throwable) { null }

    /** Reads an Android system property via reflection. */
    private fun systemProperty(key: String): String? = try {
        // A blank property value is returned as null.
        val c = Class.forName("android.os.SystemProperties")
        (c.getMethod("get", String::class.java).invoke(null, key) as? String).takeUnless { it.isNullOrBlank() }
    } catch (e: Throwable) { null }
}
