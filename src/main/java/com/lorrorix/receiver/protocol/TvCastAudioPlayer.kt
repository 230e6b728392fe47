package com.lorrorix.receiver.protocol

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import com.lorrorix.receiver.compat.AudioTrackCompat
import java.nio.ByteBuffer

/**
 * TvCast 音频：AUDIO_CONFIG 给出的 AAC（csd-0 = AudioSpecificConfig）用 MediaCodec 解成 PCM16，
 * 写入电视自己的 AudioTrack（USAGE_MEDIA，流模式）。
 *
 * 只在 [TvCastStreamServer] 的解码线程里调用，所以不加锁；CONFIG 之前到的音频帧直接忽略。
 */
class TvCastAudioPlayer {
    companion object {
        private const val TAG = "TvCastAudio"
        private const val INPUT_TIMEOUT_US = 10_000L
    }

    private var decoder: MediaCodec? = null
    private var track: AudioTrack? = null

    /** 按新的音频配置重建解码器和 AudioTrack；失败只记日志，之后的帧被忽略。 */
    fun configure(config: TvCastWireProtocol.AudioConfig) {
        release()
        try {
            val mime = MediaFormat.MIMETYPE_AUDIO_AAC
            val format = MediaFormat.createAudioFormat(mime, config.sampleRate, config.channelCount)
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            if (config.csd0.isNotEmpty()) format.setByteBuffer("csd-0", ByteBuffer.wrap(config.csd0))
            decoder = MediaCodec.createDecoderByType(mime).also {
                it.configure(format, null, null, 0)
                it.start()
            }
            // 单声道以外一律按立体声输出
            val mask = if (config.channelCount == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
            val minBuffer = AudioTrack.getMinBufferSize(config.sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT)
            // 至少放得下约 8 个 AAC 帧（1024 样本/帧）
            val buffer = maxOf(minBuffer, 1024 * 2 * config.channelCount * 8)
            track = AudioTrackCompat.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(config.sampleRate)
                        .setChannelMask(mask)
                        .build()
                )
                .setBufferSizeInBytes(buffer)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
                .also { it.play() }
            Log.i(TAG, "音频解码器已建立 ${config.sampleRate}Hz x${config.channelCount}ch")
        } catch (e: Exception) {
            Log.e(TAG, "音频解码器/AudioTrack 建立失败", e)
            release()
        }
    }

    /** 送入一帧原始 AAC，并把已解出的 PCM 写进 AudioTrack。 */
    fun decodeFrame(aac: ByteArray) {
        val dec = decoder ?: return
        val out = track ?: return
        try {
            val index = dec.dequeueInputBuffer(INPUT_TIMEOUT_US)
            if (index >= 0) {
                dec.getInputBuffer(index)?.apply { clear(); put(aac) }
                dec.queueInputBuffer(index, 0, aac.size, 0, 0)
            }
            val info = MediaCodec.BufferInfo()
            while (true) {
                val outIndex = dec.dequeueOutputBuffer(info, 0)
                if (outIndex >= 0) {
                    val pcm = dec.getOutputBuffer(outIndex)
                    if (pcm != null && info.size > 0) {
                        pcm.position(info.offset)
                        pcm.limit(info.offset + info.size)
                        out.write(pcm, info.size, AudioTrack.WRITE_BLOCKING)
                    }
                    dec.releaseOutputBuffer(outIndex, false)
                } else if (outIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    break
                }
            }
        } catch (e: RuntimeException) {
            Log.w(TAG, "音频帧解码失败: $e")
        }
    }

    fun release() {
        decoder?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        decoder = null
        track?.let {
            runCatching { it.pause(); it.flush(); it.stop() }
            runCatching { it.release() }
        }
        track = null
    }
}
