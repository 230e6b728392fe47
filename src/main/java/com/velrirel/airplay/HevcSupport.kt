package com.velrirel.airplay

import android.media.MediaCodecList
import com.velrirel.util.Logger

/**
 * H.265/HEVC decode support and the AirPlay feature bit 42 that advertises it.
 */
object HevcSupport {
    /** AirPlay feature bit 42 = H.265 video, set in [featureBits] iff [isAvailable]. */
    const val FEATURE_BIT = 42

    /** Runtime-disabled with the reason (null = fine). Set by [disable] or [restorePersistedFailure]. */
    @Volatile
    private var disabledReason: String? = null

    /** Display-profile gate: bit 42 is only available while this is true. Set by [setProfileEnabled]. */
    @Volatile
    private var profileEnabled: Boolean = false

    /** Actual decoder name from the probe (diagnostic, "" until probed). */
    @Volatile
    var decoderName: String = ""
        private set

    /**
     * One-shot signal that the advertised feature bits changed and must be
     * re-advertised; read and cleared by [consumeNeedsReadvertise].
     */
    @Volatile
    private var needsReadvertise: Boolean = false

    /** True when the current disabled state is a persisted failure, which the
     *  self-heal in [setProfileEnabled] leaves in place. */
    @Volatile
    private var persistedFailure = false

    /**
     * Persistence hook, invoked once per runtime disable with the reason.
     */
    @Volatile
    var onPersistFailure: ((String) -> Unit)? = null

    /**
     * Restore a failure persisted by a previous session; applied only when
     * [savedKey] matches [currentKey].
     */
    fun restorePersistedFailure(reason: String?, savedKey: String, currentKey: String) {
        // Blank reasons and reasons saved under a different key are ignored, so a failure from
        // another display or build is not carried over.
        if (!reason.isNullOrBlank() && savedKey == currentKey) {
            disabledReason = reason
            // Marks the failure as persisted, so enabling the profile again does not clear it.
            persistedFailure = true
            needsReadvertise = true
            Logger.w("HEVC restored disabled from a previous session: $reason")
        }
    }

    /** Erase any failure, persisted or not, so the display/build is retested. */
    fun clearPersistedFailure() {
        if (disabledReason != null) {
            Logger.i("HEVC failure cleared — retesting this display/build")
        }
        disabledReason = null
        persistedFailure = false
        // Also drops a pending re-advertise, so clearing alone does not trigger one.
        needsReadvertise = false
    }

    fun setProfileEnabled(enabled: Boolean) {
        // A failure that was not persisted is cleared when the profile is enabled again.
        if (enabled && disabledReason != null && !persistedFailure) {
            disabledReason = null
            // The pending re-advertise is dropped together with the failure.
            needsReadvertise = false
            Logger.i("HEVC re-enabled by a successful display probe")
        }
        profileEnabled = enabled
    }

    /** Not runtime-disabled AND the display profile is enabled. */
    fun isAvailable(): Boolean = disabledReason == null && profileEnabled

    /**
     * Run the device probe: does `MediaCodecList` expose a `video/hevc`
     * DECODER that supports 1920x1080?
     */
    private fun probe(): Boolean = try {
        // Picks the first decoder (encoders are skipped) that lists video/hevc, compared
        // case-insensitively.
        val codecInfo = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            .codecInfos
            .firstOrNull { !it.isEncoder && it.supportedTypes.any { t -> t.equals("video/hevc", true) } }
        if (codecInfo == null) {
            Logger.w("HEVC probe: no video/hevc decoder in MediaCodecList — bit 42 stays off")
            false
        } else {
            // Set before the size check, so the name is kept even when the probe reports false.
            decoderName = codecInfo.name
            @Suppress("MagicNumber")
            val ok = try {
                val vc = codecInfo.getCapabilitiesForType("video/hevc").videoCapabilities
                // Null video capabilities count as unsupported.
                vc != null && vc.isSizeSupported(1920, 1080)
            } catch (t: Throwable) {
                // A failing capability query counts as supported.
                true
            }
            Logger.i("HEVC probe: decoder='${codecInfo.name}' supports1920x1080=$ok — bit 42 ${if (ok) "ON" else "OFF"}")
            ok
        }
    } catch (e: Exception) {
        // Any exception from the codec list disables bit 42 rather than propagating.
        Logger.e("HEVC probe failed — bit 42 stays off", e)
        false
    }

    /**
     * Disable HEVC at runtime, queue a re-advertise and hand the reason to
     * [onPersistFailure]. Only the first call takes effect.
     */
    fun disable(reason: String) {
        // Later calls with other reasons are ignored and do not call the hook again.
        if (disabledReason == null) {
            disabledReason = reason
            // Persisted, so a later setProfileEnabled(true) leaves this failure in place.
            persistedFailure = true
            needsReadvertise = true
            Logger.e("HEVC disabled at runtime: $reason — next session will advertise H.264 only")
            // Hook errors are swallowed, so the runtime disable stays in effect even when saving
            // fails.
            try {
                onPersistFailure?.invoke(reason)
            } catch (t: Throwable) {
                Logger.w("HEVC failure could not be persisted: ${t.message}")
            }
        }
    }

    /** Advertised feature bits: the base set, plus bit 42 while [isAvailable]. */
    fun featureBits(): Long = (if (isAvailable()) 1L shl FEATURE_BIT else 0L) or 0x1E5A7FFFF7L

    /** True only once after a change that must be re-advertised. */
    fun consumeNeedsReadvertise(): Boolean {
        // Check-and-clear is not atomic, so two concurrent callers may both see true.
        if (!needsReadvertise) return false
        needsReadvertise = false
        return true
    }
}
