/*
 * Collects attributes, format, buffer size and transfer mode through chained setters, then creates
 * an AudioTrack. It uses AudioTrack.Builder on API 23 and above, and the constructor that takes
 * AudioAttributes and AudioFormat otherwise. Media-usage attributes and a default-built
 * AudioFormat are filled in when none were set.
 */
package com.lorrorix.receiver.compat

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build

/**
 * Builds an [AudioTrack] with [AudioTrack.Builder] on API 23+ and with the
 * deprecated constructor before.
 */
object AudioTrackCompat {

    @Suppress("DEPRECATION", "deprecation") // the deprecated constructor IS the pre-23 leg
    class Builder {
        private var attributes: AudioAttributes? = null
        private var format: AudioFormat? = null
        /**
         * Stays 0 unless set, and is passed to either leg unchanged.
         */
        private var bufferBytes = 0
        private var mode = AudioTrack.MODE_STREAM
        fun setAudioAttributes(value: AudioAttributes) = apply { attributes = value }
        fun setAudioFormat(value: AudioFormat) = apply { format = value }
        fun setBufferSizeInBytes(value: Int) = apply { bufferBytes = value }
        fun setTransferMode(value: Int) = apply { mode = value }
        fun build(): AudioTrack {
            // Both legs get the same defaults, so a caller who only sets a format still gets media
            // usage.
            val attrs = attributes ?: AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()
            val format = this.format ?: AudioFormat.Builder()
                .build()
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AudioTrack.Builder()
                    .setAudioAttributes(attrs)
                    .setAudioFormat(format)
                    .setBufferSizeInBytes(bufferBytes)
                    .setTransferMode(mode)
                    .build()
            } else {
                // The trailing 0 fills the constructor's session-id parameter.
                @Suppress("DEPRECATION")
                AudioTrack(
                    attrs,
                    format,
                    bufferBytes,
                    mode,
                    0,
                )
            }
        }
    }
}
