package com.velrirel.airplay

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.view.Surface
import com.velrirel.util.Logger
import java.nio.ByteBuffer

/**
 * H.264 / H.265 video decoder using Android MediaCodec.
 * 
 * This decoder receives NAL units from the AirPlay video stream
 * and renders them to the provided Surface.
 * 
 * Lifecycle:
 * 1. initialize() / initializeHevc() - Configure decoder with parameter sets
 * 2. decodeNalUnit() - Feed NAL units to decoder (called repeatedly)
 * 3. release() - Clean up decoder resources
 */
/**
 * @param maxHevcHeightOverride when > 0, overrides the measured [DisplayProfile] HEVC limit for this
 *   specific decoder.
 */
class VideoDecoder(
    private val outputSurface: Surface,
    private val maxHevcHeightOverride: Int = 0,
) {
    
    companion object {
        /** Direct-display height ceiling in pixels. */
        const val MAX_DIRECT_DISPLAY_HEIGHT = 1440

        // Timeout for dequeueing input buffers (microseconds).
        private const val INPUT_BUFFER_TIMEOUT_US = 100_000L

        // ---- SPS resolution parsing (pure Kotlin, no libraries) ----

        /**
         * Strip the NAL header ([headerBytes]: 1 for H.264, 2 for HEVC) plus any Annex-B start code
         * and remove emulation-prevention bytes, leaving the raw RBSP a BitReader can walk.
         */
        internal fun rbspOf(nal: ByteArray, headerBytes: Int = 1): ByteArray? {
            // Strip a leading Annex-B start code if present defensively (AirPlay NALs are bare).
            var i = 0
            // The 3-byte start code is only checked when the array has at least 4 bytes, so a
            // 3-byte array is read as a bare NAL.
            if (nal.size >= 4 && nal[0].toInt() == 0 && nal[1].toInt() == 0 &&
                (nal[2].toInt() == 1 || (nal[2].toInt() == 0 && nal[3].toInt() == 1))) {
                i = if (nal[2].toInt() == 1) 3 else 4
            }
            // Null when nothing is left after the start code and the header bytes, for example a
            // bare 2-byte HEVC NAL.
            if (i + headerBytes >= nal.size) return null

            val out = ByteArray(nal.size - i - headerBytes)
            var outIdx = 0
            var zeros = 0
            for (j in i + headerBytes until nal.size) {
                val b = nal[j].toInt() and 0xFF
                // Emulation prevention: after two zero bytes, a 03 is removed, so 00 00 03 01
                // becomes 00 00 01. The zero count restarts after the drop, so a run like 00 00 03
                // 00 00 03 loses both 03 bytes.
                if (zeros >= 2 && b == 3) { zeros = 0; continue }   // drop emulation-prevention byte
                out[outIdx++] = nal[j]
                zeros = if (b == 0) zeros + 1 else 0
            }
            // The output is trimmed to the bytes actually written, which is fewer than allocated
            // when emulation bytes were dropped.
            return out.copyOf(outIdx)
        }

        /**
         * Returns the NAL with an Annex-B start code: a copy if it already has a 3- or 4-byte
         * start code, otherwise the NAL prefixed with 00 00 00 01.
         */
        internal fun withStartCode(nal: ByteArray): ByteArray {
            // A bare NAL gets a 4-byte start code. Input that already starts with 00 00 01 or 00
            // 00 00 01 is copied unchanged, so the result never has a doubled prefix.
            if (nal.size >= 3 && nal[0].toInt() == 0 && nal[1].toInt() == 0 &&
                (nal[2].toInt() == 1 || (nal.size >= 4 && nal[2].toInt() == 0 && nal[3].toInt() == 1))) {
                return nal.copyOf()
            }
            return byteArrayOf(0, 0, 0, 1) + nal
        }

        /**
         * Parse the actual coded resolution from an H.264 SPS NAL.
         * Returns Pair(width, height) in pixels, or null on any parse failure.
         * 
         * Handles frame_cropping for non-macroblock-aligned dimensions (e.g. 1170x2532).
         */
        internal fun parseSpsResolution(sps: ByteArray): Pair<Int, Int>? {
            // SPS fields are variable-length Exp-Golomb codes, so the RBSP is walked bit by bit. A
            // bad or truncated NAL ends in an exception, and the catch below turns it into null so
            // the caller falls back to the hint dimensions.
            return try {
                // Walk the RBSP bit-by-bit: SPS Exp-Golomb fields are variable-length, so no fixed
                // byte slice is valid before width/height (scaling lists make any skip wrong).
                val rbsp = rbspOf(sps) ?: return null
                if (rbsp.size < 4) return null
                val br = SpsBitReader(rbsp, 0)

                val profile = br.readBits(8)          // profile_idc
                br.readBits(8)                        // constraint flags
                br.readBits(8)                        // level_idc
                br.readUe()                           // seq_parameter_set_id

                var chromaFormatIdc = 1               // default 4:2:0
                var separateColourPlane = 0

                // Only these profile_idc values carry chroma_format_idc, bit depths and scaling
                // lists. Every other profile keeps the 4:2:0 default and goes straight to
                // log2_max_frame_num.
                if (profile in setOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)) {
                    chromaFormatIdc = br.readUe()
                    if (chromaFormatIdc == 3) separateColourPlane = br.readBits(1)   // separate_colour_plane_flag
                    br.readUe()                       // bit_depth_luma_minus8
                    br.readUe()                       // bit_depth_chroma_minus8
                    br.readBits(1)                    // qpprime_y_zero_transform_bypass_flag
                    val scalingEnabled = br.readBits(1)
                    if (scalingEnabled == 1) {
                        // There are 8 scaling lists, or 12 for 4:4:4. The first 6 are 4x4 lists
                        // with 16 entries and the rest are 8x8 lists with 64 entries. Each is
                        // skipped only when its present flag is set.
                        val listCount = if (chromaFormatIdc != 3) 8 else 12
                        for (i in 0 until listCount) {
                            if (br.readBits(1) == 1) br.skipScalingList(if (i < 6) 16 else 64)
                        }
                    }
                }

                br.readUe()                           // log2_max_frame_num_minus4
                val picOrderCntType = br.readUe()
                when (picOrderCntType) {
                    0 -> br.readUe()                  // log2_max_pic_order_cnt_lsb_minus4
                    1 -> {
                        br.readBits(1)                // delta_pic_order_always_zero_flag
                        br.readSe()                   // offset_for_non_ref_pic
                        br.readSe()                   // offset_for_top_to_bottom_field
                        val n = br.readUe()           // num_ref_frames_in_pic_order_cnt_cycle
                        repeat(n) { br.readSe() }     // offset_for_ref_frame[i]
                    }
                }

                br.readUe()                           // max_num_ref_frames
                br.readBits(1)                        // gaps_in_frame_num_value_allowed_flag

                val widthInMbs = br.readUe() + 1
                val heightInMapUnits = br.readUe() + 1
                val frameMbsOnlyFlag = br.readBits(1)
                if (frameMbsOnlyFlag == 0) br.readBits(1)   // mb_adaptive_frame_field_flag
                br.readBits(1)                        // direct_8x8_inference_flag

                var cropLeft = 0; var cropRight = 0; var cropTop = 0; var cropBottom = 0
                if (br.readBits(1) == 1) {
                    cropLeft = br.readUe(); cropRight = br.readUe()
                    cropTop = br.readUe(); cropBottom = br.readUe()
                }

                // With frame_mbs_only_flag 0, map units are field pairs, so the height in map
                // units is doubled.
                val frameHeightFactor = 2 - frameMbsOnlyFlag
                val width = widthInMbs * 16
                val height = heightInMapUnits * 16 * frameHeightFactor

                // Apply frame cropping (values are in chroma-sample units × crop unit factors)
                val cropUnitX = when {
                    separateColourPlane != 0 -> 1
                    chromaFormatIdc == 0 -> 1
                    chromaFormatIdc == 1 || chromaFormatIdc == 2 -> 2
                    else -> 1
                }
                // For interlaced 4:2:0 the vertical crop unit is 4 rows, which is 2 for chroma
                // times 2 for fields.
                val cropUnitY = when {
                    separateColourPlane != 0 -> frameHeightFactor
                    chromaFormatIdc == 0 -> frameHeightFactor
                    chromaFormatIdc == 1 -> 2 * frameHeightFactor
                    else -> frameHeightFactor
                }

                // Example for 1170x2532: widthInMbs 74 gives 1184, and cropRight 7 times 2 removes
                // 14, leaving 1170. For 1080p: 68 map units give 1088, and cropBottom 4 times 2
                // removes 8, leaving 1080.
                val actualWidth = width - (cropLeft + cropRight) * cropUnitX
                val actualHeight = height - (cropTop + cropBottom) * cropUnitY
                // Crop offsets larger than the coded size are rejected here rather than returned
                // as a zero or negative size.
                if (actualWidth <= 0 || actualHeight <= 0) return null

                Logger.d("SPS parsed: ${actualWidth}x$actualHeight (profile=$profile)")
                actualWidth to actualHeight
            } catch (e: Exception) {
                Logger.w("SPS resolution parsing failed: ${e.message} — will use hint dimensions")
                null
            }
        }

        /**
         * Parse resolution from an H.265 SPS NAL (NAL type 33). profile_tier_level lives inside
         * the SPS (unlike H.264), so it must be walked to reach the picture dimensions.
         * Returns Pair(width, height) or null on parse failure.
         */
        internal fun parseHevcSpsResolution(sps: ByteArray): Pair<Int, Int>? {
            return try {
                // HEVC NAL header is 2 bytes.
                val rbsp = rbspOf(sps, headerBytes = 2) ?: return null
                if (rbsp.size < 8) return null
                val br = SpsBitReader(rbsp, 0)

                // These 4+3+1 bits are the first RBSP byte after the 2-byte NAL header.
                br.skipBits(4)                        // sps_video_parameter_set_id
                val maxSubLayersMinus1 = br.readBits(3)
                br.skipBits(1)                        // sps_temporal_id_nesting_flag
                skipHevcProfileTierLevel(br, maxSubLayersMinus1)
                br.readUe()                           // sps_seq_parameter_set_id
                val chromaFormatIdc = br.readUe()
                if (chromaFormatIdc == 3) br.skipBits(1)   // separate_colour_plane_flag
                val picWidth = br.readUe()
                val picHeight = br.readUe()
                var confLeft = 0; var confRight = 0; var confTop = 0; var confBottom = 0
                if (br.readBits(1) == 1) {            // conformance_window_flag
                    confLeft = br.readUe(); confRight = br.readUe()
                    confTop = br.readUe(); confBottom = br.readUe()
                }
                // SubWidthC/SubHeightC: 2 for subsampled chroma directions, otherwise 1.
                val subWidthC = if (chromaFormatIdc == 1 || chromaFormatIdc == 2) 2 else 1
                val subHeightC = if (chromaFormatIdc == 1) 2 else 1
                // Example for 4:2:0: a 1920x1088 picture with conf_win_bottom 4 removes 4 times 2
                // rows, giving 1920x1080.
                val actualWidth = picWidth - (confLeft + confRight) * subWidthC
                val actualHeight = picHeight - (confTop + confBottom) * subHeightC
                if (actualWidth <= 0 || actualHeight <= 0) return null
                Logger.d("HEVC SPS parsed: ${actualWidth}x$actualHeight (chroma=$chromaFormatIdc)")
                actualWidth to actualHeight
            } catch (e: Exception) {
                Logger.w("HEVC SPS resolution parsing failed: ${e.message} — will use hint dimensions")
                null
            }
        }

        /**
         * Skip the HEVC profile_tier_level() structure so the reader lands on
         * sps_seq_parameter_set_id. Layout: 2+1+5 (profile_space/tier/idc), 32 compatibility flags,
         * 48 constraint flags, 8 general level idc, then per-sublayer 2 presence flags, reserved
         * 2-bit fields when there is more than one sub-layer, and the conditional sub-layer
         * profile/level data.
         */
        private fun skipHevcProfileTierLevel(br: SpsBitReader, maxSubLayersMinus1: Int) {
            br.skipBits(2 + 1 + 5)            // profile space/tier/idc
            br.skipBits(32)                   // compatibility flags
            br.skipBits(48)                   // general constraint flags
            br.skipBits(8)                    // general level idc
            // The arrays are empty when there is a single sub-layer, so both loops below do
            // nothing.
            val subLayerProfile = BooleanArray(maxSubLayersMinus1)
            val subLayerLevel = BooleanArray(maxSubLayersMinus1)
            for (i in 0 until maxSubLayersMinus1) {
                subLayerProfile[i] = br.readBits(1) == 1
                subLayerLevel[i] = br.readBits(1) == 1
            }
            if (maxSubLayersMinus1 > 0) {
                // Two reserved bits are read for each index from maxSubLayersMinus1 up to 7. For
                // example, maxSubLayersMinus1 = 2 gives 6 fields, which is 12 bits.
                for (i in maxSubLayersMinus1 until 8) br.skipBits(2)   // reserved_zero_2bits
            }
            for (i in 0 until maxSubLayersMinus1) {
                // 88 bits is the sub-layer profile block, 2+1+5+32+48, matching the general fields
                // above. 8 bits is the sub-layer level.
                if (subLayerProfile[i]) br.skipBits(88)
                if (subLayerLevel[i]) br.skipBits(8)
            }
        }

        /** Bit-level, MSB-first reader over RBSP bytes with Exp-Golomb decoding. */
        class SpsBitReader(private val data: ByteArray, startOffset: Int) {
            private var bytePos = startOffset
            private var bitPos = 7   // bit 7 is the MSB of the current byte

            fun readBit(): Int {
                if (bytePos >= data.size) throw IndexOutOfBoundsException("SPS RBSP underflow")
                // Bits are taken MSB first. bytePos moves forward only after bit 0 of the byte is
                // read.
                val bit = (data[bytePos].toInt() ushr bitPos) and 1
                bitPos--
                if (bitPos < 0) { bitPos = 7; bytePos++ }
                return bit
            }

            fun readBits(n: Int): Int {
                var v = 0
                repeat(n) { v = (v shl 1) or readBit() }
                return v
            }

            fun skipBits(n: Int) { repeat(n) { readBit() } }

            /** Unsigned Exp-Golomb: ue(v). */
            fun readUe(): Int {
                var leadingZeros = 0
                while (readBit() == 0) {
                    leadingZeros++
                    if (leadingZeros > 31) throw ArithmeticException("ue(v) overflow")
                }
                if (leadingZeros == 0) return 0
                val suffix = readBits(leadingZeros)
                // Example: the bits 0 0 1 1 1 have 2 leading zeros and suffix 3, so the value is
                // (4 - 1) + 3 = 6. More than 31 leading zeros throws before the shift.
                return (1 shl leadingZeros) - 1 + suffix
            }

            /** Signed Exp-Golomb: se(v). */
            fun readSe(): Int {
                val v = readUe()
                if (v == 0) return 0
                // The mapping is 1 to 1, 2 to -1, 3 to 2, 4 to -2: odd codes are positive and even
                // codes are negative.
                val magnitude = (v + 1) / 2
                return if (v % 2 == 1) magnitude else -magnitude
            }

            /** Skip a scaling list of [size] entries (values read and discarded). */
            fun skipScalingList(size: Int) {
                var lastScale = 8
                var nextScale = 8
                repeat(size) {
                    // Once nextScale reaches 0, no more deltas are read and the remaining entries
                    // repeat lastScale. The bit position must match this exactly, or every later
                    // SPS field is misread.
                    if (nextScale != 0) {
                        val delta = readSe()
                        nextScale = (lastScale + delta + 256) % 256
                    }
                    lastScale = if (nextScale == 0) lastScale else nextScale
                }
            }
        }
    }
    
    private var mediaCodec: MediaCodec? = null

    /**
     * Whether the decoder has been initialized and is ready to receive data.
     * Set to true in initialize() after MediaCodec.start() succeeds, set to false in release().
     */
    @Volatile
    private var isInitialized = false

    /** MIME type of the configured decoder (H.264 or HEVC). */
    @Volatile var mimeType: String = MediaFormat.MIMETYPE_VIDEO_AVC
        private set

    /**
     * False once MediaCodec throws IllegalStateException while feeding/draining — the codec
     * entered its internal Error state and the owner should rebuild it.
     */
    @Volatile var isHealthy: Boolean = true
        private set

    /**
     * When false, decoded frames are released WITHOUT rendering to the surface.
     */
    @Volatile var render: Boolean = true
    
    /**
     * Initialize the H.264 video decoder.
     * 
     * Call once before decodeNalUnit(); a second call is ignored. The decoder uses the SPS bytes
     * to determine the stream's actual resolution — the width/height passed by the sender are
     * only used when the in-band SPS can't be parsed.
     * 
     * @param spsBytes Sequence Parameter Set (drives the actual decode resolution)
     * @param ppsBytes Picture Parameter Set
     * @param width Advertised stream width — only the fallback if the SPS can't be parsed
     * @param height Advertised stream height — only the fallback if the SPS can't be parsed
     * @param publishInitialSize whether to publish the configured size to [StreamStats] right away
     */
    fun initialize(
        spsBytes: ByteArray,
        ppsBytes: ByteArray,
        width: Int,
        height: Int,
        publishInitialSize: Boolean = true,
    ) {
        // A second call is ignored only while a codec is live. After release(), or after
        // startCodec fails, isInitialized is false again and initialization can be retried.
        if (isInitialized) {
            Logger.w("VideoDecoder.initialize() called twice — ignoring second call")
            return
        }
        
        // Derive the real coded resolution from the SPS; the sender's (width, height) hint is
        // only a fallback.
        val spsResolution = parseSpsResolution(spsBytes)
        // The SPS size is trusted only within 64..8192. Otherwise the sender's hint is used as
        // given, without a range check.
        val (actualWidth, actualHeight) = if (spsResolution != null && isPlausibleSize(spsResolution.first, spsResolution.second)) {
            spsResolution
        } else {
            Logger.w("SPS resolution $spsResolution implausible/failed — using hint ${width}x$height")
            width to height
        }
        Logger.i("Initializing H.264 decoder: ${actualWidth}x$actualHeight (hint was ${width}x$height)")

        // Refuse streams beyond the measured H.264 display ceiling, when a probe height is known.
        val h264Limit = DisplayProfile.h264MaxHeight
        // The H.264 ceiling applies only once a probe height has been measured. HEVC below is
        // always checked.
        if (DisplayProfile.probeH264Height > 0 && actualHeight > h264Limit) {
            // Throwing here happens before any size is published or codec is created, so nothing
            // needs cleanup.
            throw IllegalArgumentException(
                "H.264 ${actualHeight}p exceeds the measured display limit ${h264Limit}p; refusing instead of producing a black layer"
            )
        }

        // The size published here is the configured size. Later sizes come from
        // INFO_OUTPUT_FORMAT_CHANGED in publishOutputSize.
        if (publishInitialSize) {
            StreamStats.publishSize(this, actualWidth, actualHeight)
        }

        val format = MediaFormat.createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            actualWidth,
            actualHeight
        )
        
        // Set SPS and PPS as csd-0/csd-1, each with an Annex-B start code.
        format.setByteBuffer("csd-0", ByteBuffer.wrap(withStartCode(spsBytes)))
        format.setByteBuffer("csd-1", ByteBuffer.wrap(withStartCode(ppsBytes)))
        
        startCodec(MediaFormat.MIMETYPE_VIDEO_AVC, format, "H.264")
    }

    /**
     * Initialize the H.265 (HEVC) video decoder. Same contract as [initialize], but csd-0 is
     * VPS+SPS+PPS concatenated with Annex-B start codes — the layout MediaCodec's HEVC decoders
     * expect. The HEVC SPS syntax differs from H.264's, so dimensions come from [parseHevcSpsResolution].
     */
    fun initializeHevc(
        vpsBytes: ByteArray,
        spsBytes: ByteArray,
        ppsBytes: ByteArray,
        width: Int,
        height: Int,
        publishInitialSize: Boolean = true,
    ) {
        if (isInitialized) {
            Logger.w("VideoDecoder.initializeHevc() called twice — ignoring second call")
            return
        }

        val resolution = parseHevcSpsResolution(spsBytes)
        val (actualWidth, actualHeight) = if (resolution != null && isPlausibleSize(resolution.first, resolution.second)) {
            resolution
        } else {
            Logger.w("HEVC SPS resolution $resolution implausible/failed — using hint ${width}x$height")
            width to height
        }
        Logger.i("Initializing H.265 decoder: ${actualWidth}x$actualHeight (hint was ${width}x$height, vps=${vpsBytes.size}B sps=${spsBytes.size}B pps=${ppsBytes.size}B)")

        // Refuse streams beyond the measured HEVC display ceiling.
        // A positive owner override replaces the measured limit.
        val hevcMax = if (maxHevcHeightOverride > 0) maxHevcHeightOverride else DisplayProfile.hevcMaxHeight
        if (actualHeight > hevcMax) {
            throw IllegalArgumentException(
                "HEVC ${actualHeight}p exceeds the measured display limit ${hevcMax}p; refusing instead of producing a black AFBC layer"
            )
        }

        if (publishInitialSize) {
            StreamStats.publishSize(this, actualWidth, actualHeight)
        }

        // Each of VPS, SPS and PPS carries its own start code, so the three can be concatenated
        // into one csd-0 buffer.
        val csd = withStartCode(vpsBytes) + withStartCode(spsBytes) + withStartCode(ppsBytes)
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, actualWidth, actualHeight)
        format.setByteBuffer("csd-0", ByteBuffer.wrap(csd))

        startCodec(MediaFormat.MIMETYPE_VIDEO_HEVC, format, "H.265")
    }

    /**
     * Creates, configures and starts a decoder MediaCodec. On failure the codec is released,
     * the decoder is left uninitialized and the exception is rethrown.
     */
    private fun startCodec(mime: String, format: MediaFormat, label: String) {
        val codec = MediaCodec.createDecoderByType(mime)
        // mimeType is set before configure succeeds. On failure it stays at this value while
        // mediaCodec returns to null.
        mediaCodec = codec
        mimeType = mime
        try {
            codec.configure(format, outputSurface, null, 0)
            codec.start()
        } catch (e: Exception) {
            Logger.e("$label decoder init failed — releasing the codec instance so it isn't leaked", e)
            // release() is wrapped in runCatching so that a failing release cannot replace the
            // original exception, which is rethrown below.
            runCatching { codec.release() }
            mediaCodec = null
            isInitialized = false
            throw e
        }
        // isInitialized becomes true only after start() returns, so a failed start leaves retries
        // possible.
        isInitialized = true
        StreamStats.publishFormat(this, mime)
        Logger.i("$label decoder initialized successfully")
    }

    /**
     * Decode a single NAL unit.
     * 
     * This method must be called repeatedly with NAL units from the AirPlay stream.
     * 
     * @param nalUnit Raw NAL unit data from AirPlay stream
     * @param presentationTimeUs Presentation timestamp in microseconds (not used; the codec is
     *                           fed monotonic system time instead)
     */
    fun decodeNalUnit(nalUnit: ByteArray, presentationTimeUs: Long) {
        val codec = mediaCodec
        if (codec == null) {
            Logger.w("decodeNalUnit() called but decoder not initialized")
            return
        }
        
        try {
            // Drain existing output
            releaseOutputBuffers(codec)
            
            // Get input buffer
            val inputBufferIndex = codec.dequeueInputBuffer(INPUT_BUFFER_TIMEOUT_US)
            if (inputBufferIndex >= 0) {
                val inputBuffer = codec.getInputBuffer(inputBufferIndex)!!
                inputBuffer.clear()
                inputBuffer.put(nalUnit)
                
                // Use monotonic system time for presentation so the decoder
                // processes frames in the order they arrive.
                val mediaPresentationTimeUs = System.nanoTime() / 1_000
                codec.queueInputBuffer(
                    inputBufferIndex,
                    0,
                    nalUnit.size,
                    mediaPresentationTimeUs,
                    0
                )
            } else {
                // When no buffer frees up within INPUT_BUFFER_TIMEOUT_US, the NAL is lost and is
                // not queued for retry.
                Logger.v("VideoDecoder: no input buffer available, dropping NAL unit")
            }
            
            // Drain decoded output
            releaseOutputBuffers(codec)
            
        } catch (e: IllegalStateException) {
            // The codec is in its error state; mark unhealthy so the owner rebuilds it.
            Logger.e("VideoDecoder entered error state — will recreate", e)
            // isHealthy is never set back to true in this class, so the owner has to create a new
            // decoder.
            isHealthy = false
        } catch (e: Exception) {
            // Other failures, such as a NAL larger than the input buffer, drop only this NAL and
            // leave isHealthy unchanged.
            Logger.e("Error decoding NAL unit", e)
        }
    }
    
    /**
     * Swap the output surface in place without tearing the codec down.
     *
     * @return true if the swap happened, false if the codec is uninitialized, the device is
     *         pre-API-23, or the codec rejected the surface.
     */
    fun switchSurface(surface: Surface): Boolean {
        val codec = mediaCodec ?: return false
        // setOutputSurface needs API 23. Below that, false tells the caller to rebuild.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
        return try {
            codec.setOutputSurface(surface)
            true
        } catch (e: Exception) {
            // Return false so the caller can rebuild instead of leaving the decoder wired to a
            // Surface it can't use.
            Logger.w("setOutputSurface failed: ${e.message ?: e.javaClass.simpleName}")
            false
        }
    }

    /**
     * Drain all available output buffers from MediaCodec.
     *
     * @param codec The MediaCodec instance to drain output from
     */
    private fun releaseOutputBuffers(codec: MediaCodec) {
        val bufferInfo = MediaCodec.BufferInfo()
        
        while (true) {
            // A timeout of 0 makes the drain non-blocking. The loop ends at the first index that
            // is neither a buffer nor a format change.
            val outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0)
            if (outputBufferIndex >= 0) {
                if (!render) {
                    // With render off, the buffer is still released so the codec does not run out
                    // of output buffers. It is not counted as a render.
                    codec.releaseOutputBuffer(outputBufferIndex, false)
                    continue
                }
                StreamStats.publishRender(this)  // only real renders are counted
                codec.releaseOutputBuffer(outputBufferIndex, true)
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Output format changed (resolution/crop change).
                // Just update the tracked dimensions, don't release any buffer.
                val newFormat = codec.outputFormat
                publishOutputSize(newFormat)
            } else {
                // INFO_TRY_AGAIN_LATER or other negative codes - no more output available
                break
            }
        }
    }

    /**
     * MediaCodec reports buffer and crop dimensions separately; publish the visible crop size
     * together with the buffer size.
     */
    private fun publishOutputSize(newFormat: MediaFormat) {
        val bufferWidth = newFormat.getInteger(MediaFormat.KEY_WIDTH)
        val bufferHeight = newFormat.getInteger(MediaFormat.KEY_HEIGHT)
        val hasCrop = newFormat.containsKey("crop-left") && newFormat.containsKey("crop-right")
        val visibleWidth = if (hasCrop) {
            // Crop bounds are inclusive. Example: crop-left 0 and crop-right 1169 give a width of
            // 1170.
            newFormat.getInteger("crop-right") - newFormat.getInteger("crop-left") + 1
        } else {
            bufferWidth
        }
        val visibleHeight = if (hasCrop) {
            newFormat.getInteger("crop-bottom") - newFormat.getInteger("crop-top") + 1
        } else {
            bufferHeight
        }
        // An implausible crop result publishes nothing, and the previously published size stays in
        // place.
        if (!isPlausibleSize(visibleWidth, visibleHeight)) return
        // The buffer size is the stride/slice-height when reported, never smaller than the visible size.
        val bufW = if (newFormat.containsKey(MediaFormat.KEY_STRIDE)) newFormat.getInteger(MediaFormat.KEY_STRIDE) else bufferWidth
        val bufH = if (newFormat.containsKey(MediaFormat.KEY_SLICE_HEIGHT)) newFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT) else bufferHeight
        // The stride or slice height can be padded past the visible size, for example 1088 rows
        // for 1080. maxOf keeps the buffer size from ever being smaller than the visible size.
        val surfaceW = maxOf(bufW, visibleWidth)
        val surfaceH = maxOf(bufH, visibleHeight)
        Logger.i("Video output format ${newFormat} -> ${visibleWidth}x$visibleHeight buffer=${surfaceW}x$surfaceH")
        StreamStats.publishSize(this, visibleWidth, visibleHeight, surfaceW, surfaceH)
        Logger.i("Video output size ${visibleWidth}x$visibleHeight buffer=${surfaceW}x$surfaceH")
    }
    
    /**
     * Release all decoder resources.
     * 
     * MUST be called when done with the decoder to avoid resource leaks.
     * Safe to call multiple times.
     */
    fun release() {
        Logger.d("Releasing VideoDecoder")
        
        try {
            // If stop() throws, for example in the codec's error state, release() still runs. The
            // finally drops the reference and resets the state.
            runCatching { mediaCodec?.stop() }
                .onFailure { Logger.w("MediaCodec stop failed: ${it.message ?: it.javaClass.simpleName}") }
            mediaCodec?.release()
        } catch (e: Exception) {
            Logger.e("Error releasing MediaCodec (non-fatal)", e)
            // Swallow the error — a failed release() should not prevent
            // the caller from creating a replacement decoder.
        } finally {
            // Always clean up state, even on exception
            mediaCodec = null
            isInitialized = false
            // The MIME type goes back to the H.264 default so a released decoder reports the same
            // value as a new one.
            mimeType = MediaFormat.MIMETYPE_VIDEO_AVC
            StreamStats.clearSize(this)
            StreamStats.clearRender(this)
        }
    }

    /** Sizes outside 64..8192 in either dimension are treated as implausible. */
    private fun isPlausibleSize(width: Int, height: Int): Boolean =
        width in 64..8192 && height in 64..8192
}
