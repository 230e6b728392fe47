package com.velrirel.airplay

/**
 * Streaming profile: chooses the codec, advertised size and frame-rate cap from the codec
 * probes and the HDMI target.
 */
object DisplayProfile {

    /** Lowest height cap applied to the probed codec heights, whatever the HDMI target. */
    const val CAPTURE_FLOOR_HEIGHT = 1440

    @Volatile var hdmiWidth = 1920
    @Volatile var hdmiHeight = 1080
    @Volatile var hdmiFps = 60

    @Volatile var qualityPreferred = true

    @Volatile var probeHevcHeight = 0
    @Volatile var probeH264Height = 0

    data class Result(
        val hevcEnabled: Boolean,
        val hevcHeight: Int,
        val h264Height: Int,
        val advertisedHeight: Int,
        val advertisedWidth: Int,
        val usesHevc: Boolean,
        val maxFps: Int,
    )

    /** Current profile; starts at 1080p H.264 at 60 fps until [apply] is called. */
    @Volatile var result: Result = Result(false, 1080, 1080, 1080, 1920, false, 60)

    val hevcEnabled: Boolean get() = result.hevcEnabled
    val advertisedWidth: Int get() = result.advertisedWidth
    val advertisedHeight: Int get() = result.advertisedHeight
    val maxFps: Int get() = result.maxFps
    val hevcMaxHeight: Int get() = result.hevcHeight
    val h264MaxHeight: Int get() = result.h264Height

    fun choose(
        probeHevc: Int,
        probeH264: Int,
        hdmiW: Int,
        hdmiH: Int,
        hdmiFps: Int,
        resolutionFirst: Boolean,
    ): Result {
        // Normalize the target; out-of-range values fall back to defaults.
        val h = if (hdmiH in 240..4320) hdmiH else 1080
        val f = if (hdmiFps in 24..120) hdmiFps else 60

        // An out-of-range probe is treated as 1080.
        val measuredHevc = if (probeHevc in 240..4320) probeHevc else 1080
        val measuredH264 = if (probeH264 in 240..4320) probeH264 else 1080
        val hevc = measuredHevc.coerceAtMost(maxOf(h, CAPTURE_FLOOR_HEIGHT))
        val h264 = measuredH264.coerceAtMost(maxOf(h, CAPTURE_FLOOR_HEIGHT))
        // HEVC is used only when both codecs were probed, HEVC reaches 1080, and a resolution-first
        // preference doesn't favour H.264's larger height at or above the floor.
        val bothProbed = probeHevc > 0 && probeH264 > 0
        val usesHevc = bothProbed &&
            !(resolutionFirst && h264 > hevc && h264 >= CAPTURE_FLOOR_HEIGHT) &&
            hevc >= 1080
        val advertisedHeight = if (usesHevc) hevc else h264

        val width = when {
            advertisedHeight >= 2160 -> 3840
            advertisedHeight >= 1440 -> 2560
            else -> 1920
        }

        // H.264 above 1440 is capped at 50 fps.
        val fpsCap = when {
            usesHevc -> f
            advertisedHeight > 1440 -> minOf(f, 50)
            else -> f
        }

        return Result(usesHevc, hevc, h264, advertisedHeight, width, usesHevc, fpsCap)
    }

    fun apply(r: Result) {
        result = r
        HevcSupport.setProfileEnabled(r.hevcEnabled)
    }

    /** Reset to the initial profile. */
    fun resetForTest() {
        result = Result(false, 1080, 1080, 1080, 1920, false, 60)
        HevcSupport.setProfileEnabled(false)
    }
}
