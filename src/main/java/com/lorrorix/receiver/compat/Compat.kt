package com.lorrorix.receiver.compat

import android.content.Context
import android.media.AudioManager
import android.media.AudioTrack
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Process
import android.provider.Settings
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.jvm.JvmStatic

object Compat {
    /**
     * Evaluated once, when the object is first used.
     */
    private val M = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    /** API 23 query; always true before 23. */
    @JvmStatic
    fun canDrawOverlays(context: Context): Boolean {
        // Before API 23 the overlay permission is treated as granted.
        return if (M) Settings.canDrawOverlays(context) else true
    }

    /**
     * API 23 instance; pre-23 there are no runtime-grantable
     * permissions and [Context.checkPermission] for this process is used.
     */
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int {
        return if (M) {
            context.checkSelfPermission(permission)
        } else {
            // Uses this process's pid and uid, so it reports what this app holds.
            @Suppress("DEPRECATION")
            context.checkPermission(permission, Process.myPid(), Process.myUid())
        }
    }

    /**
     * API 23+ has a per-stream mute query; pre-23 it is looked up
     * reflectively, and volume 0 stands in when that fails.
     */
    @JvmStatic
    fun isStreamMute(audio: AudioManager, stream: Int): Boolean {
        if (M) return audio.isStreamMute(stream)
        // Any reflection failure, including a missing method or a failed cast, falls back to the
        // volume-0 check.
        return runCatching {
            AudioManager::class.java
                .getMethod("isStreamMute", Int::class.javaPrimitiveType)
                .invoke(audio, stream) as Boolean
        }.getOrElse {
            @Suppress("DEPRECATION")
            audio.getStreamVolume(stream) == 0
        }
    }

    /**
     * The capabilities of the active network — [ConnectivityManager.activeNetwork]
     * is API 23: pre-23 the first connected network of the active network's type
     * is taken from the all-networks enumeration. Null = no/unknown.
     */
    @JvmStatic
    fun activeCaps(cm: ConnectivityManager?): NetworkCapabilities? {
        if (cm == null) return null
        // Any exception from the manager yields null instead of propagating.
        return runCatching {
            if (M) {
                cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
            } else {
                @Suppress("DEPRECATION")
                val info = cm.activeNetworkInfo
                // The first network matching the active type and connected wins.
                if (info == null) null
                else cm.allNetworks
                    .firstOrNull { net ->
                        cm.getNetworkInfo(net)?.let { it.type == info.type && it.isConnected } ?: false
                    }
                    ?.let { cm.getNetworkCapabilities(it) }
            }
        }.getOrNull()
    }

    /**
     * [AudioTrack.write] with a write mode: the byte-array overload is API 23;
     * before that the same bytes go through `ByteBuffer.wrap(pcm, offset, size)`.
     */
    @JvmStatic
    fun write(track: AudioTrack, pcm: ByteArray, offset: Int, size: Int, writeMode: Int): Int {
        return if (M) {
            @Suppress("NewApi")
            track.write(pcm, offset, size, writeMode)
        } else {
            // wrap sets position to offset and limit to offset+size, so the same slice is written.
            track.write(ByteBuffer.wrap(pcm, offset, size), size, writeMode)
        }
    }

    /** 16-bit shorts variant; pre-23 copied into a native-order buffer, result in shorts. */
    @JvmStatic
    fun write(track: AudioTrack, pcm: ShortArray, offset: Int, size: Int, writeMode: Int): Int {
        if (M) {
            @Suppress("NewApi")
            return track.write(pcm, offset, size, writeMode)
        }
        // Two bytes per short, in native order, so each sample's bytes keep the layout the
        // platform reads.
        val bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.nativeOrder())
        bytes.asShortBuffer().put(pcm, offset, size)
        val result = track.write(bytes, size * 2, writeMode)
        // Byte count back to shorts: 480 shorts go out as 960 bytes, and 960 written returns 480.
        // Negative error codes pass through unchanged.
        return if (result < 0) result else result / 2
    }
}
