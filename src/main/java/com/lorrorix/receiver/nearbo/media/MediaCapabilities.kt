/*
 * Probes the device's decoders, default display and audio output to build the capability map sent
 * through MediaProtocol, plus a Caps record of the same findings. inspect walks every decoder,
 * collecting wire codec names in first-seen order and tracking the largest decoded frame with its
 * best frame rate, then adds HDR types from displayHdr and passthrough encodings from directAudio.
 * Sizes are capped at 3840x2160 per decoder and at 1920x1080@60 in the reported limit. Nothing is
 * cached, so each inspect call repeats the full probe.
 */
package com.lorrorix.receiver.nearbo.media

import android.content.Context
import android.hardware.display.DisplayManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import android.view.Display
import com.selbevia.protocol.media.MediaProtocol
import kotlin.jvm.JvmStatic

// 设备与显示能力探测，生成 CAPABILITIES 协议数据。
// HEVC 解码器先经 [HevcGuard] 判断是否可靠，可靠时才写进 CAPABILITIES。
object MediaCapabilities {
    private const val TAG = "NearboMediaCaps"

    // 探知到的能力，以及发给协议用的 map。
    data class Caps(
        val map: Map<String, Any>,
        val maxWidth: Int,
        val maxHeight: Int,
        val maxFps: Int,
        val hdr: List<String>,
        val passthrough: List<String>,
        // 是否有可用的 HEVC 解码器
        val hevc: Boolean,
        val avc: Boolean,
    ) {
        /**
         * Only the protocol map is printed, not the other fields.
         */
        fun summary(): String = map.toString()
    }

    @JvmStatic
    fun inspect(context: Context): Caps {
        // Encoders are dropped, so only decoders contribute codec names and sizes.
        val decoders = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filterNot { it.isEncoder }
        // The sets drop duplicates when several decoders handle the same type, keeping the order
        // each name first appeared.
        val videoWire = LinkedHashSet<String>()
        val audioWire = LinkedHashSet<String>()
        var bestW = 0
        var bestH = 0
        var bestFps = 0
        var hevc = false
        var avc = false
        for (info in decoders) {
            for (type in info.supportedTypes) {
                when (type) {
                    MediaFormat.MIMETYPE_VIDEO_AVC -> {
                        videoWire.add("h264")
                        avc = true
                    }
                    MediaFormat.MIMETYPE_VIDEO_HEVC -> {
                        // HevcGuard 判定不可靠的机型不上报 h265
                        if (!HevcGuard.unreliable(context)) {
                            videoWire.add("h265")
                            hevc = true
                        }
                    }
                    MediaFormat.MIMETYPE_VIDEO_VP9 -> videoWire.add("vp9")
                    MediaFormat.MIMETYPE_VIDEO_AV1 -> videoWire.add("av1")
                    MediaFormat.MIMETYPE_AUDIO_AAC -> audioWire.add("aac")
                    MediaFormat.MIMETYPE_AUDIO_AC3 -> audioWire.add("ac3")
                    MediaFormat.MIMETYPE_AUDIO_EAC3 -> audioWire.add("eac3")
                    MediaFormat.MIMETYPE_AUDIO_OPUS -> audioWire.add("opus")
                    MediaFormat.MIMETYPE_AUDIO_FLAC -> audioWire.add("flac")
                }
                if (type.startsWith("video/")) {
                    // A thrown exception or null capabilities skips this type instead of failing
                    // the whole probe.
                    val video = runCatching { info.getCapabilitiesForType(type).videoCapabilities }.getOrNull() ?: continue
                    val size = runCatching { Pair(video.supportedWidths, video.supportedHeights) }.getOrNull() ?: continue
                    // A decoder reporting 4096x2304 is counted as 3840x2160.
                    val width = minOf(size.first.upper, 3840)
                    val height = minOf(size.second.upper, 2160)
                    if (width <= 0 || height <= 0) continue
                    // The rate is checked at the capped size, not at the decoder's own upper
                    // bound.
                    val fps = bestSupportedFps(video, width, height)
                    val area = width * height
                    // Larger area wins, and on equal area the higher rate wins: 1920x1080@30 is
                    // replaced by a later 1920x1080@60, but 1280x720@60 never replaces
                    // 1920x1080@30.
                    if (area > bestW * bestH || (area == bestW * bestH && fps > bestFps)) {
                        bestW = width
                        bestH = height
                        bestFps = fps
                    }
                }
            }
        }

        val hdr = displayHdr(context)
        val directAudio = directAudio()
        // Passthrough encodings join the audio list too; ac3 or eac3 already added by a decoder is
        // not repeated.
        audioWire.addAll(directAudio)
        // A best of 3840x2160@30 is reported as 1920x1080@30.
        val maxW = bestW.coerceAtMost(1920)
        val maxH = bestH.coerceAtMost(1080)
        val maxFps = bestFps.coerceAtMost(60)
        // The rate in the string is raised to at least 24; with no usable video size it falls back
        // to 1920x1080@60 while the Caps fields stay 0.
        val maxS = if (maxW > 0 && maxH > 0) "${maxW}x$maxH@${maxFps.coerceAtLeast(24)}" else "1920x1080@60"
        val map = MediaProtocol.capabilities(
            listOf("mp4", "mkv", "ts", "mov"),
            videoWire.toList(),
            audioWire.toList(),
            hdr,
            maxS,
            directAudio,
        )
        val out = Caps(map, maxW, maxH, maxFps, hdr, directAudio, hevc, avc)
        Log.i(TAG, "MEDIA_CAPS $map hdr=$hdr passthrough=$directAudio decoders=${videoWire.toList()}/${audioWire.toList()} max=$maxS device=${Build.MODEL}")
        return out
    }

    private fun bestSupportedFps(video: MediaCodecInfo.VideoCapabilities, width: Int, height: Int): Int {
        // Rates are tried from highest down, so the first supported one is returned.
        val fps = intArrayOf(60, 50, 30, 25, 24)
        for (it in fps) {
            // A query that throws counts as unsupported.
            if (runCatching { video.areSizeAndRateSupported(width, height, it.toDouble()) }.getOrDefault(false)) {
                return it
            }
        }
        // 24 is returned even when no listed rate passed.
        return 24
    }

    private fun displayHdr(context: Context): List<String> {
        val out = ArrayList<String>()
        try {
            val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            val display = dm.getDisplay(Display.DEFAULT_DISPLAY)
            // HDR capabilities are read only on API 24 and above with a default display; otherwise
            // the list stays empty.
            val types = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && display != null) {
                display.hdrCapabilities?.supportedHdrTypes
            } else null
            val set = types?.toSet().orEmpty()
            // Only HDR10 and HLG are mapped; any other type the display reports is ignored.
            if (set.contains(Display.HdrCapabilities.HDR_TYPE_HDR10)) out.add("hdr10")
            if (set.contains(Display.HdrCapabilities.HDR_TYPE_HLG)) out.add("hlg")
        } catch (e: RuntimeException) {
            // A failure returns whatever was added before it, usually an empty list.
            Log.w(TAG, "HDR capabilities unavailable", e)
        }
        return out
    }

    private fun directAudio(): List<String> {
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
            .build()
        val out = ArrayList<String>()
        if (direct(AudioFormat.ENCODING_AC3, attrs)) out.add("ac3")
        if (direct(AudioFormat.ENCODING_E_AC3, attrs)) out.add("eac3")
        return out
    }

    // AudioTrack.isDirectPlaybackSupported（API 29+）查询音频输出能否直通该编码
    private fun direct(encoding: Int, attrs: AudioAttributes): Boolean {
        // Below Android 10 no encoding is ever reported as direct.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        return try {
            // Each encoding is probed at 48 kHz with the 5.1 mask combined with the back left and
            // right bits.
            AudioTrack.isDirectPlaybackSupported(
                AudioFormat.Builder()
                    .setEncoding(encoding)
                    .setSampleRate(48_000)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_5POINT1 or AudioFormat.CHANNEL_OUT_BACK_LEFT or AudioFormat.CHANNEL_OUT_BACK_RIGHT)
                    .build(), attrs,
            )
        } catch (e: RuntimeException) {
            Log.w(TAG, "direct audio probe failed encoding=$encoding", e)
            false
        }
    }
}
