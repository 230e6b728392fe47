package com.velrirel.airplay

import android.os.SystemClock
import android.view.Surface
import com.velrirel.util.Logger
import java.io.DataInputStream
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The screen-mirroring stream (SETUP stream type 110): one TCP connection from the sender carrying
 * packets of a 128-byte header and a payload. Codec data (type 1: an avcC record, or hvcC for H.265)
 * sets up the [VideoDecoder] on the surface the cast screen gives; video (type 0) is AES-128-CTR
 * encrypted, with length-prefixed NAL units that reach the decoder with start codes. A stream that
 * arrives before the surface waits for [attachSurface].
 */
internal class MirrorStreamServer(
    key: ByteArray,
    iv: ByteArray,
    private val hintWidth: Int,
    private val hintHeight: Int,
    private val hevcAllowed: Boolean,
    private val surfaceProvider: () -> Surface?,
    private val onHevcNoDisplay: (String) -> Unit,
) {
    companion object {
        private const val HEADER = 128
        private const val TYPE_VIDEO = 0
        private const val TYPE_CODEC = 1
        /** An H.265 stream that shows no frame this long after its first one is reported. */
        private const val HEVC_NO_DISPLAY_MS = 4000L
    }

    private val server = ServerSocket(0)
    val dataPort: Int get() = server.localPort
    private var client: Socket? = null
    private val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        .apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }

    private val lock = Any()
    private var decoder: VideoDecoder? = null
    // The latest parameter sets: (vps, sps, pps) for H.265, (null, sps, pps) for H.264.
    private var params: Triple<ByteArray?, ByteArray, ByteArray>? = null
    private var width = hintWidth
    private var height = hintHeight
    private var hevcFirstFrameAt = 0L
    private var hevcReported = false

    fun start(scope: CoroutineScope) {
        scope.launch {
            try {
                val s = server.accept().also { client = it }
                Logger.i("AirPlay mirroring from ${s.inetAddress.hostAddress}")
                read(DataInputStream(s.getInputStream().buffered()))
            } catch (e: Exception) {
                Logger.d("AirPlay mirroring stream ended: $e")
            } catch (e: OutOfMemoryError) {
                Logger.w("AirPlay mirroring: packet too large — stream ended")
            } finally {
                stop()
            }
        }
    }

    private fun read(input: DataInputStream) {
        val header = ByteArray(HEADER)
        while (true) {
            input.readFully(header)
            val h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            val payload = ByteArray(h.getInt(0))
            input.readFully(payload)
            when (header[4].toInt()) {
                TYPE_CODEC -> {
                    // The source size rides in the codec packet's header; the SPS has the last word.
                    val w = h.getFloat(56).toInt(); val hh = h.getFloat(60).toInt()
                    if (w > 0 && hh > 0) { width = w; height = hh }
                    codecData(payload)
                }
                TYPE_VIDEO -> frame(cipher.update(payload) ?: ByteArray(0), h.getLong(8))
                // Heartbeats (2) and the sender's reports carry nothing to show.
            }
        }
    }

    /** avcC: its SPS starts with NAL type 7 at byte 8; anything else is read as hvcC. */
    private fun codecData(p: ByteArray) {
        val sets = if (p.size > 8 && p[8].toInt() and 0x1F == 7) {
            val spsLen = u16(p, 6)
            val sps = p.copyOfRange(8, 8 + spsLen)
            val at = 8 + spsLen + 1
            Triple(null, sps, p.copyOfRange(at + 2, at + 2 + u16(p, at)))
        } else if (hevcAllowed) hvcC(p) else {
            Logger.w("AirPlay mirroring: H.265 codec data while H.265 is off — ignored")
            return
        }
        synchronized(lock) {
            params = sets
            decoder?.release(); decoder = null
            openDecoder()
        }
    }

    private fun hvcC(p: ByteArray): Triple<ByteArray?, ByteArray, ByteArray> {
        val nals = HashMap<Int, ByteArray>()
        var at = 23
        repeat(p[22].toInt() and 0xFF) {
            val type = p[at].toInt() and 0x3F
            val count = u16(p, at + 1)
            at += 3
            repeat(count) {
                val len = u16(p, at)
                nals.putIfAbsent(type, p.copyOfRange(at + 2, at + 2 + len))
                at += 2 + len
            }
        }
        return Triple(nals.getValue(32), nals.getValue(33), nals.getValue(34))
    }

    /** Opens the decoder once both the parameter sets and a surface are there (caller holds [lock]). */
    private fun openDecoder() {
        val (vps, sps, pps) = params ?: return
        val surface = surfaceProvider() ?: return
        val d = VideoDecoder(surface)
        try {
            if (vps != null) d.initializeHevc(vps, sps, pps, width, height) else d.initialize(sps, pps, width, height)
            decoder = d
            hevcFirstFrameAt = 0L
        } catch (e: Exception) {
            Logger.e("AirPlay mirroring: decoder failed", e)
            d.release()
            if (vps != null) hevcNoDisplay("H.265 decoder failed: ${e.message}")
        }
    }

    private fun frame(data: ByteArray, ntp: Long) {
        // Length-prefixed NAL units become Annex-B, which the decoder reads.
        val au = ByteBuffer.allocate(data.size)
        var at = 0
        while (at + 4 <= data.size) {
            val len = ByteBuffer.wrap(data, at, 4).int
            if (len <= 0 || at + 4 + len > data.size) break
            au.put(byteArrayOf(0, 0, 0, 1)).put(data, at + 4, len)
            at += 4 + len
        }
        val d = synchronized(lock) { decoder } ?: return
        d.decodeNalUnit(au.array().copyOf(au.position()), TimingHandler.ntpToUs(ntp ushr 32, ntp and 0xFFFFFFFFL))
        if (d.mimeType == "video/hevc") watchHevc()
    }

    /** An H.265 decoder that takes frames yet shows none leaves the screen black. */
    private fun watchHevc() {
        val now = SystemClock.elapsedRealtime()
        if (hevcFirstFrameAt == 0L) hevcFirstFrameAt = now
        else if (now - hevcFirstFrameAt > HEVC_NO_DISPLAY_MS && StreamStats.videoLastRenderAt < hevcFirstFrameAt)
            hevcNoDisplay("no H.265 frame shown in ${HEVC_NO_DISPLAY_MS / 1000} s")
    }

    private fun hevcNoDisplay(reason: String) {
        if (hevcReported) return
        hevcReported = true
        onHevcNoDisplay(reason)
    }

    /** The cast screen's surface came or changed: the decoder moves to it, or opens on it. */
    fun attachSurface() = synchronized(lock) {
        val s = surfaceProvider() ?: return@synchronized
        val d = decoder
        if (d == null) openDecoder()
        else if (!d.switchSurface(s)) { d.release(); decoder = null; openDecoder() }
    }

    fun stop() {
        runCatching { client?.close() }
        runCatching { server.close() }
        synchronized(lock) { decoder?.release(); decoder = null }
    }

    private fun u16(b: ByteArray, at: Int) = ((b[at].toInt() and 0xFF) shl 8) or (b[at + 1].toInt() and 0xFF)
}
