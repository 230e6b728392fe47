package com.lorrorix.receiver

import android.view.Surface
import com.velrirel.airplay.StreamStats
import com.velrirel.airplay.VideoDecoder
import java.io.File

/**
 * Decode probe: feeds a raw H.264/H.265 elementary stream into [VideoDecoder] on a
 * render surface, with no network involved. The stream comes from an in-memory
 * [bytesProvider] or, failing that, from the file at [path].
 */
class ProbeFeeder(
    /** Path of a raw elementary stream file, used when [bytesProvider] yields nothing. */
    private val path: String? = null,
    private val codec: String = "h264",
    private val textureSurface: () -> Surface? = { null },
    private val log: (String) -> Unit = {},
    private val onError: (String) -> Unit = {},
    /**
     * Optional source for an in-memory elementary byte stream. When supplied it takes
     * precedence over [path] and is parsed straight from memory (no file read). Returning
     * null falls back to [path].
     */
    private val bytesProvider: (() -> ByteArray?)? = null,
    /**
     * 0 = keep looping the clip until stopped or timed out. > 0 = stop after decoding that
     * many frames (counting loops) and fire [onFinished].
     */
    private val maxFrames: Int = 0,
    /** Fired once when a [maxFrames]-bounded run completes (never fired on stop/error). */
    private val onFinished: () -> Unit = {},
    /** Height cap handed to [VideoDecoder]. */
    private val maxHevcHeight: Int = 0,
    /** Hard ceiling on the whole run, in **milliseconds**; <= 0 means no cap. */
    private val maxDurationMs: Long = DEFAULT_MAX_DURATION_MS,
) {
    // The comparison is case-sensitive, and any other codec string is treated as H.264.
    private fun isHevc(): Boolean = codec == "hevc" || codec == "h265" || codec == "h.265"

    @Volatile
    private var decoder: VideoDecoder? = null

    @Volatile
    private var running = false
    private var thread: Thread? = null

    @Synchronized
    fun start() {
        if (running) return
        running = true
        thread = Thread({ run() }, "ProbeFeeder").apply { start() }
    }

    @Synchronized
    fun stop() {
        running = false
        // The interrupt wakes the feeder from its pacing, hold or surface sleeps.
        thread?.interrupt()
        thread = null
        // The finally block in run() releases as well. Both calls go through runCatching, so
        // exceptions from release are dropped.
        runCatching { decoder?.release() }
        decoder = null
    }

    private fun run() {
        var own: VideoDecoder? = null
        try {
            val bytes = bytesProvider?.invoke()
                ?: run {
                    // With no provider bytes and no path, the probe exits without calling onError.
                    // The finally block still runs.
                    val p = path ?: return
                    val file = File(p)
                    // onError returns Unit, and the let discards it so this return leaves run().
                    if (!file.canRead()) return onError("cannot read $path").let { }
                    file.readBytes()
                }
            val hevc = isHevc()
            val (vps, sps, pps) = parameterSets(bytes, hevc) ?: run {
                onError("no VPS/SPS/PPS in $path")
                return
            }
            val frames = accessUnits(bytes, hevc)
            if (frames.isEmpty()) {
                onError("no access units in $path")
                return
            }
            log("bytes=${bytes.size}B codec=${if (hevc) "HEVC" else "H.264"} frames=${frames.size}")

            val surface = awaitSurface(textureSurface) ?: run {
                onError("video surface not available")
                return
            }

            val dec = VideoDecoder(surface, maxHevcHeight)
            decoder = dec
            own = dec

            if (hevc) {
                val (w, h) = VideoDecoder.parseHevcSpsResolution(sps) ?: (1008 to 2160)
                // vps is non-null here, because parameterSets returns null for HEVC streams
                // without a VPS.
                log("init HEVC ${w}x$h vps=${vps!!.size}B sps=${sps.size}B pps=${pps.size}B")
                dec.initializeHevc(vps, sps, pps, w, h)
            } else {
                val (w, h) = VideoDecoder.parseSpsResolution(sps) ?: (1920 to 1080)
                log("init H.264 ${w}x$h sps=${sps.size}B pps=${pps.size}B")
                dec.initialize(sps, pps, w, h)
            }

            val t0 = System.nanoTime()
            // Absolute deadline in nanoTime terms; maxDurationMs <= 0 means no cap.
            val deadlineNs = if (maxDurationMs > 0) t0 + maxDurationMs * 1_000_000L else Long.MAX_VALUE
            var n = 0L
            while (running) {
                if (System.nanoTime() >= deadlineNs) {
                    log("timeout after ${maxDurationMs}ms")
                    break
                }
                val idx = (n % frames.size).toInt()
                // Synthetic 60fps presentation time in microseconds.
                val pts = (n * 16_666_666L / 1000L)
                dec.decodeNalUnit(frames[idx], pts)
                n++
                if (n % 60 == 0L) {
                    log("frames=$n rendered=${StreamStats.videoRenderedFrames} " +
                        "size=${StreamStats.videoWidth}x${StreamStats.videoHeight} " +
                        "buffer=${StreamStats.videoBufferWidth}x${StreamStats.videoBufferHeight}")
                }
                if (maxFrames > 0 && n >= maxFrames) {
                    onFinished()
                    // Keep the decoder alive until stop() or the deadline.
                    while (running && System.nanoTime() < deadlineNs) Thread.sleep(50)
                    // running is still true only when the deadline ended the wait, not stop().
                    if (running) log("timeout after ${maxDurationMs}ms")
                    break
                }
                // ~60fps pacing.
                val nextNs = t0 + n * 16_666_666L
                val sleepNs = nextNs - System.nanoTime()
                // sleepNs is positive here, so the nanosecond remainder stays within 0..999_999,
                // the range Thread.sleep accepts.
                if (sleepNs > 0) Thread.sleep(sleepNs / 1_000_000, (sleepNs % 1_000_000).toInt())
            }
        } catch (e: InterruptedException) {
            // stop() — fall through to cleanup.
        } catch (e: Exception) {
            // Exceptions raised after stop() are not reported as errors.
            if (running) onError("feeder failed: ${e.message ?: e.javaClass.simpleName}")
        } finally {
            runCatching { own?.release() }
            synchronized(this) {
                // While this thread is still the current one, this resets running so start() can
                // launch a new thread; a newer run keeps its own state.
                if (thread === Thread.currentThread()) {
                    decoder = null
                    running = false
                }
            }
            log("ProbeFeeder stopped")
        }
    }

    /** Wait up to ~10s for the provider to report a valid surface. */
    private fun awaitSurface(provider: () -> Surface?): Surface? {
        // 100 tries × 100 ms gives about 10 s. The loop gives up early once stopped or
        // interrupted.
        repeat(100) {
            if (!running) return null
            val s = provider()
            if (s != null && s.isValid) return s
            try { Thread.sleep(100) } catch (e: InterruptedException) { return null }
        }
        return provider()?.takeIf { it.isValid }
    }

    /** Group Annex-B NALs into access units, splitting on AUD NAL (type 35 H.265 / 9 H.264). */
    private fun accessUnits(bytes: ByteArray, hevc: Boolean): List<ByteArray> {
        val nals = splitNals(bytes)
        if (nals.isEmpty()) return emptyList()
        val audType = if (hevc) 35 else 9
        val units = mutableListOf<ByteArray>()
        var current: MutableList<ByteArray>? = null
        for (nal in nals) {
            if (nalType(nal, hevc) == audType) {
                if (current != null && current!!.isNotEmpty()) units.add(concat(current!!))
                current = mutableListOf()
            }
            // NALs before the first AUD belong to no unit, because current is still null there.
            current?.add(nal)
        }
        if (current != null && current!!.isNotEmpty()) units.add(concat(current!!))
        if (units.isNotEmpty()) return units

        // The fallback frames hold only VCL NALs (HEVC types 0..31, H.264 types 1..5). Parameter
        // sets are fed only through initialization.
        log("no AUD found — falling back to one VCL NAL per frame")
        return nals
            .filter { n -> val t = nalType(n, hevc); if (hevc) t in 0..31 else t in 1..5 }
    }

    /** Pull the first VPS/SPS/PPS out of the stream; VPS is null for H.264. */
    private fun parameterSets(bytes: ByteArray, hevc: Boolean): Triple<ByteArray?, ByteArray, ByteArray>? {
        var vps: ByteArray? = null
        var sps: ByteArray? = null
        var pps: ByteArray? = null
        for (nal in splitNals(bytes)) {
            if (hevc) {
                when (nalType(nal, hevc)) {
                    // Only the first VPS/SPS/PPS is kept, and later duplicates are ignored.
                    32 -> if (vps == null) vps = nal
                    33 -> if (sps == null) sps = nal
                    34 -> if (pps == null) pps = nal
                }
            } else {
                when (nalType(nal, hevc)) {
                    7 -> if (sps == null) sps = nal
                    8 -> if (pps == null) pps = nal
                }
            }
        }
        if (sps == null || pps == null || (hevc && vps == null)) return null
        return Triple(vps, sps, pps)
    }

    /** Split an Annex-B buffer on 00 00 (00) 01 start codes. */
    private fun splitNals(bytes: ByteArray): List<ByteArray> {
        val starts = mutableListOf<Int>()
        var i = 0
        while (i + 2 < bytes.size) {
            if (bytes[i] == 0.toByte() && bytes[i + 1] == 0.toByte() && bytes[i + 2] == 1.toByte()) {
                var s = i
                // A zero just before 00 00 01 is taken as part of a 4-byte start code, so the
                // previous NAL does not end with a stray zero byte.
                if (i > 0 && bytes[i - 1] == 0.toByte()) s = i - 1
                starts.add(s)
                i += 3
            } else {
                i++
            }
        }
        val out = mutableListOf<ByteArray>()
        for (k in starts.indices) {
            val from = starts[k]
            val to = if (k + 1 < starts.size) starts[k + 1] else bytes.size
            if (to > from) out.add(bytes.copyOfRange(from, to))
        }
        return out
    }

    /** NAL unit type for an Annex-B NAL. */
    private fun nalType(nal: ByteArray, hevc: Boolean): Int {
        var off = 0
        // Each NAL still carries its start code, so the header byte follows a 4- or 3-byte prefix.
        if (nal.size >= 4 && nal[0] == 0.toByte() && nal[1] == 0.toByte() && nal[2] == 0.toByte()) off = 4
        else if (nal.size >= 3 && nal[0] == 0.toByte() && nal[1] == 0.toByte()) off = 3
        if (off >= nal.size) return -1
        val b = nal[off].toInt()
        // The HEVC type sits in bits 1..6 of the first header byte, and the H.264 type in its low
        // 5 bits. Infix calls bind left to right, so this reads ((b and 0xFF) shr 1) and 0x3F. For
        // example, 0x40 gives 32 (VPS) and 0x67 gives 7 (SPS).
        return if (hevc) (b and 0xFF shr 1) and 0x3F else b and 0x1F
    }

    private fun concat(nals: List<ByteArray>): ByteArray {
        val size = nals.sumOf { it.size }
        val out = ByteArray(size)
        var pos = 0
        for (n in nals) {
            System.arraycopy(n, 0, out, pos, n.size)
            pos += n.size
        }
        return out
    }

    companion object {
        /** Default ceiling for a run. */
        const val DEFAULT_MAX_DURATION_MS = 60_000L
    }
}
