/*
 * Receives one TCP stream of encrypted audio packets, decrypts each with the shared key, and
 * queues it. A separate playback coroutine decodes it as ALAC or as AAC-LC through MediaCodec and
 * writes the PCM to an AudioTrack, timed against the sender's timeline anchor. start launches
 * three IO coroutines: TCP receive, UDP control drain and playback. They share the bounded
 * drop-oldest queue and the volatile running, paused and anchor state. handleControl runs on the
 * caller's thread and can set the anchor, pause or resume through the rate, and flush. stop closes
 * all sockets so the blocking accept, read and receive calls throw, and the loops see running
 * false.
 */
package com.velrirel.airplay.handshake

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import com.velrirel.airplay.AirPlayClock
import com.velrirel.airplay.StreamStats
import com.velrirel.util.Logger
import com.lorrorix.receiver.compat.AudioTrackCompat
import com.lorrorix.receiver.compat.Compat
import java.io.BufferedInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Buffered audio receiver. Two paths:
 *
 * - **Control plane**: `SETPEERS` / `SETRATEANCHORTIME` / `FLUSHBUFFERED` plist bodies,
 *   handed in via [handleControl].
 * - **Data plane** (TCP): encrypted AAC/ALAC packets, decoded and played out paced against
 *   the sender's timeline anchor.
 */
class BufferedAudioServer(
    private val spec: BufferedAudioSpec,
    private val clock: AirPlayClock,
    /** Invoked once, on the first decoded PCM packet. */
    private val onFirstPcm: () -> Unit = {},
    /** Invoked when the data connection ends while the server is still running. */
    private val onStreamEnded: () -> Unit = {},
) {
    // Codec type constants, matched against spec.codecType in initDecoder; any other value leaves
    // both decoders unset.
    companion object {
        const val CT_ALAC = 2
        const val CT_AAC_LC =4

        /** Subtracted from the scheduled play time to account for output latency. */
        const val OUTPUT_LATENCY_US = 30_000L
        /** Late-packet drop threshold: past this, skip rather than render out of order. */
        private const val MAX_LATE_US = 250_000L
        /**
         * Upper bound on queued packets; when it is reached, the receive loop discards the oldest
         * packet instead of blocking the socket read.
         */
        private const val QUEUE_CAPACITY = 256

        /**
         * The socket is created unbound so reuseAddress can be set before bind. It binds an
         * ephemeral port on the IPv6 wildcard, and if that throws it falls back to a plain
         * DatagramSocket(0).
         */
        private fun udpSocket(): DatagramSocket {
            val sock = DatagramSocket(null)
            try {
                sock.reuseAddress = true
                sock.bind(InetSocketAddress(InetAddress.getByName("::"), 0))
            } catch (_: Exception) {
                runCatching { sock.close() }; return DatagramSocket(0).also { it.reuseAddress = true }
            }
            return sock
        }
    }

    // The socket is opened with an ephemeral port at construction, so dataPort and controlPort can
    // be read before start is called.
    private val serverSocket = ServerSocket(0)
    // UDP control port; incoming datagrams are only drained and logged.
    private val controlSocket = udpSocket()

    val dataPort: Int get() = serverSocket.localPort
    val controlPort: Int get() = controlSocket.localPort

    // Written by handleControl and read by the receive and playback threads, hence @Volatile.
    @Volatile private var paused    = false
    @Volatile private var running = false
    @Volatile private var volumeGain = 1.0f // 0f..1f, set via setVolume()
    // Hands packets from the receive thread to the playback thread; it is cleared by pause, flush
    // and stop.
    private val queue = LinkedBlockingQueue<BufferedAudioCrypto.Packet>(QUEUE_CAPACITY)

    // Only the playback thread creates, uses and releases these two; initDecoder sets at most one
    // of them.
    private var codec: MediaCodec? = null
    private var alac: AlacDecoder? = null
    // Volatile because handleControl, setVolume and stop call pause, play, flush or setVolume on
    // it from other threads while playback writes to it.
    @Volatile private var audioTrack: AudioTrack? = null
    private var firstAudibleLogged = false
    private var firstPcmLogged = false
    private var firstPcmCallbackSent = false   // onFirstPcm fires once, not per packet
    // Diagnostic counters, updated from the receive and playout threads.
    @Volatile private var receivedPackets = 0L
    @Volatile private var decryptFailures = 0L
    @Volatile private var decodeFailures  = 0L
    @Volatile private var latePackets     = 0L
    @Volatile private var droppedPackets  = 0L   // queue-overflow drops (sender ran ahead of decode)

    // Sender's timeline anchor, received via SETRATEANCHORTIME.
    @Volatile private var anchor: Anchor? = null
    // Kept so stop can close the connection and unblock the read in runAccept.
    @Volatile private var client: Socket? = null

    // localMonoUs is compared against System.nanoTime()/1000 in scheduleAndWrite. rtpTime is the
    // sender sample count at that instant.
    private data class Anchor(val localMonoUs: Long, val rtpTime: Long, val rate: Double)

    // running is set before the coroutines launch so their while (running) loops do not exit at
    // once.
    fun start(scope: CoroutineScope) {
        running = true
        StreamStats.audioActive = true
        scope.launch(Dispatchers.IO) { runAccept() }
        scope.launch(Dispatchers.IO) { runControlDrain() }
        scope.launch(Dispatchers.IO) { runPlayback() }
        Logger.i("BufferedAudioServer listening: TCP $dataPort, control UDP $controlPort, " +
            "ct=${spec.codecType} ${spec.sampleRate}Hz x${spec.channels} spf=${spec.framesPerPacket} " +
            "shk=${spec.sharedKey?.size ?: 0}B")
    }

    // wasRunning keeps a second stop from logging the summary again. Closing the sockets makes
    // accept, read and receive throw. The playback thread notices running is false within its 200
    // ms poll timeout and releases the codec and track in its own finally.
    fun stop() {
        val wasRunning = running
        running = false
        runCatching { client?.close() }
        runCatching { serverSocket.close() }
        runCatching { controlSocket.close() }
        runCatching { audioTrack?.pause() }
        queue.clear()
        StreamStats.audioActive = false
        if (wasRunning) {
            Logger.i("BufferedAudioServer stopped (rx=$receivedPackets bad=$decryptFailures " +
                "decodeFail=$decodeFailures late=$latePackets drop=$droppedPackets)")
        }
    }

    /** Accepts one TCP connection and queues decrypted packets until the stream ends. */
    private fun runAccept() {
        // Only one connection is accepted; once it ends, the server socket is never accepted on
        // again.
        try {
            val sock = serverSocket.accept()
            client = sock
            sock.tcpNoDelay = true
            Logger.i("Buffered audio TCP connection from ${sock.inetAddress.hostAddress}")
            val reader = BufferedPacketReader(BufferedInputStream(sock.getInputStream(), 65536))
            var pktLogged = 0
            while (running) {
                // A null from the reader ends the stream; empty frames are skipped and not counted
                // as received.
                val rtp = reader.next() ?: break
                if (rtp.isEmpty()) continue
                receivedPackets++
                val pkt = BufferedAudioCrypto.decrypt(rtp, spec.sharedKey)
                if (pkt == null) {
                    decryptFailures++
                    if (decryptFailures <= 5L)
                        Logger.w("Buffered packet decrypt/framing FAILED " +
                            "(${rtp.size}B, seq=${((rtp[2].toInt() and 0xff) shl 8) or (rtp[3].toInt() and 0xff)}) — dropped")
                    continue
                }
                if (pktLogged < 5) {   // first few payloads
                    Logger.i("Buffered RTP[$pktLogged] ${rtp.size}B seq=${pkt.sequence} ts=${pkt.rtpTimestamp} ssrc=${pkt.ssrc} audio=${pkt.payload.size}B")
                    pktLogged++
                }
                // Packets arriving while paused are decrypted and counted but never queued, so
                // resuming starts from fresh audio.
                if (!paused) {   // while paused, discard
                    // With 256 queued, offer fails, the head is polled off and the new packet is
                    // appended. The size stays at 256 and droppedPackets rises by one.
                    if (!queue.offer(pkt)) { queue.poll(); queue.offer(pkt); droppedPackets++ }  // full → drop oldest
                    StreamStats.audioQueue = queue.size   // playout backlog
                    // receivedPackets includes decrypt failures, so this fires on every 500th
                    // frame received, but only while not paused.
                    if (receivedPackets % 500L == 0L)
                        Logger.i("Buffered stats: rx=$receivedPackets bad=$decryptFailures decodeFail=$decodeFailures late=$latePackets drop=$droppedPackets queue=${queue.size}")
                }
            }
            Logger.i("Buffered audio TCP stream ended (rx=$receivedPackets)")
        } catch (e: Exception) {
            // After stop the closed socket makes the read throw, so errors are logged only while
            // still running.
            if (running) Logger.e("Buffered audio TCP error", e)
        } finally {
            runCatching { client?.close() }; client = null
            // The callback fires only when the sender ended the stream, not when stop closed it.
            if (running) onStreamEnded()   // sender gone
        }
    }

    /** Drains the UDP control socket, logging the first few datagrams. */
    private fun runControlDrain() {
        // One buffer and packet are reused; the length is reset each pass because receive shrinks
        // it to the last datagram's size.
        val buf = ByteArray(2048); val pkt = DatagramPacket(buf, buf.size)
        var n = 0
        try {
            while (running) {
                pkt.length = buf.size
                controlSocket.receive(pkt)
                if (n < 4) { Logger.d("Buffered CTRL[$n] ${pkt.length}B from ${pkt.address?.hostAddress}"); n++ }
            }
        } catch (_: Exception) {}
    }

    /** Decode + paced AudioTrack playout. Polls the queue with a timeout so `stop()`
     *  takes effect even when no data arrives. */
    private fun runPlayback() {
        try {
            initDecoder(); initAudioTrack()
            while (running) {
                // The timeout lets the loop recheck running even when nothing arrives.
                val pkt = queue.poll(200, TimeUnit.MILLISECONDS) ?: continue
                // A packet dequeued just as a pause arrives is discarded, not held for resume.
                if (paused) continue
                // If neither decoder was set (unsupported codec type), pcm is null and every
                // packet counts as a decode failure.
                val pcm = when {
                    alac != null  -> alac!!.decode(pkt.payload)
                    codec != null -> decodeAac(pkt.payload)
                    else          -> null
                }
                if (pcm == null || pcm.isEmpty()) { decodeFailures++; continue }
                // The RMS only drives the first-audible log; a value of 500 or more counts as
                // audible.
                val r = rms(pcm)
                if (!firstPcmLogged) {
                    firstPcmLogged = true
                    Logger.i("Buffered audio: first decoded PCM ${pcm.size}B (${spec.sampleRate}Hz x${spec.channels}, ct=${spec.codecType}) rms=$r")
                }
                if (!firstAudibleLogged && r >= 500) {
                    firstAudibleLogged = true
                    Logger.i("Buffered audio: first audible PCM rms=$r (ct=${spec.codecType})")
                }
                // Notify once on the first decoded PCM.
                if (!firstPcmCallbackSent) { firstPcmCallbackSent = true; runCatching { onFirstPcm() } }
                // The callback runs before the first packet is scheduled, and an exception from it
                // is swallowed by runCatching.
                scheduleAndWrite(pcm, pkt.rtpTimestamp)
            }
        } catch (e: Exception) {
            if (running) Logger.e("Buffered audio playback error", e)
        } finally {
            // Cleanup runs here on the playback thread, whether it exits through stop, an error or
            // an init failure, and the fields are nulled afterwards.
            runCatching { codec?.stop() }; runCatching { codec?.release() }
            runCatching { alac?.close() }
            runCatching { audioTrack?.pause() }; runCatching { audioTrack?.flush() }; runCatching { audioTrack?.release() }
            codec = null; alac = null; audioTrack = null
            Logger.i("BufferedAudioServer playback thread exited")
        }
    }

    /**
     * Paced playout:
     *
     * `localPlayTimeUs = anchorLocal + ((rtp − anchorRtp) × 1_000_000 / sampleRate) − OUTPUT_LATENCY_US`
     *
     * Early → sleep until the play time. Later than [MAX_LATE_US] → drop. Then a blocking write.
     * Without an anchor the packet is written immediately.
     */
    private fun scheduleAndWrite(pcm: ByteArray, rtpTimestamp: Long) {
        // With no track this returns silently. Without an anchor, or with rate ≤ 0, pacing is
        // skipped. rate only gates pacing; the delta is not scaled by it.
        val track = audioTrack ?: return
        val a = anchor
        if (a != null && a.rate > 0.0) {
            // The difference is truncated to 32 bits so a wrapped RTP clock still gives a small
            // signed delta. With anchor rtp 4_294_967_000 and packet rtp 200, toInt gives 496. At
            // 44100 Hz that is 496×1e6/44100 = 11247 µs, so the play time is anchor+11247−30000.
            val delta = (rtpTimestamp - a.rtpTime).toInt()   // signed rtp delta → wrap-safe
            val localPlayTimeUs = a.localMonoUs +
                (delta.toLong() * 1_000_000L / spec.sampleRate) - OUTPUT_LATENCY_US
            val nowUs = System.nanoTime() / 1000L
            if (localPlayTimeUs > nowUs) {
                // Due in the future → sleep until play time.
                val deltaUs = localPlayTimeUs - nowUs
                if (deltaUs > 1_000L) {
                    // Sleep is split into milliseconds and nanoseconds; 12_345 µs becomes 12 ms
                    // plus 345_000 ns. Waits of 1 ms or less are not slept. An interrupt drops the
                    // packet.
                    try { Thread.sleep(deltaUs / 1_000L, ((deltaUs % 1_000L) * 1_000L).toInt()) }
                    catch (_: InterruptedException) { return }
                }
            } else {
                val lateUs = nowUs - localPlayTimeUs
                // Packets up to 250 ms late are still written at once; one 300 ms late is counted
                // and skipped.
                if (lateUs > MAX_LATE_US) {      // already too late to render → skip
                    latePackets++
                    if (latePackets <= 5L) Logger.w("Buffered audio packet late by ${lateUs / 1000L}ms — dropped")
                    return
                }
            }
        }
        // Blocking audio write.
        if (running && !paused) Compat.write(track, pcm, 0, pcm.size, 0)
    }

    private fun initDecoder() {
        when (spec.codecType) {
            CT_AAC_LC -> {
                // The AudioSpecificConfig bytes are passed as csd-0, the codec-specific-data key
                // MediaCodec reads to configure an AAC decoder.
                val asc = AudioStreamServer.buildAacLcAsc(spec.sampleRate, spec.channels)
                val fmt = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC, spec.sampleRate, spec.channels
                ).apply {
                    setInteger(MediaFormat.KEY_AAC_PROFILE,
                        MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    setByteBuffer("csd-0", ByteBuffer.wrap(asc))
                }
                codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
                    .apply { configure(fmt, null, null, 0); start() }
                Logger.i("Buffered audio decoder: AAC-LC ${spec.sampleRate}Hz x${spec.channels} " +
                    "asc=${asc.joinToString(" ") { "%02x".format(it) }}")
            }
            CT_ALAC -> {
                alac = AlacDecoder(spec.sampleRate, spec.channels, spec.framesPerPacket)
                Logger.i("Buffered audio decoder: ALAC ${spec.sampleRate}Hz x${spec.channels} spf=${spec.framesPerPacket}")
            }
            else -> Logger.e("Buffered audio: unsupported codec type ${spec.codecType} — no decoder")
        }
    }

    private fun initAudioTrack() {
        // Any channel count of 2 or more gets a stereo mask.
        val mask = if (spec.channels >= 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        val minBuf = AudioTrack.getMinBufferSize(spec.sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT)
        // 100 ms of 16-bit PCM: 44100 Hz stereo gives 44100×2×2/10 = 17640 bytes. The larger of
        // this and the platform minimum is used.
        val msBuf  = spec.sampleRate * spec.channels * 2 / 10       // 100ms
        val bufSize = maxOf(minBuf, msBuf)
        audioTrack = AudioTrackCompat.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setAudioFormat(AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(spec.sampleRate)
                .setChannelMask(mask).build())
            .setBufferSizeInBytes(bufSize)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            .also { it.setVolume(volumeGain); it.play() }
        // The log converts bytes back to time; 17640 bytes at 44100 Hz stereo prints about 100 ms.
        Logger.i("Buffered AudioTrack: ${bufSize}B (~${bufSize * 1000 / (spec.sampleRate * spec.channels * 2)}ms)")
    }

    // ── Volume ────────────────────────────────────────────────────────────────

    /** AirPlay volume in dB (−144 mute, 0 full, −30 and below silent). Live-applied to the AudioTrack. */
    fun setVolume(airplayVolume: Float) {
        // The mapping is linear in dB: −15 gives 0.5, 0 gives 1, −30 or lower gives 0, and
        // positive values clamp to 1.
        volumeGain = if (airplayVolume <= -144f) 0f else ((airplayVolume + 30f) / 30f).coerceIn(0f, 1f)
        // Before initAudioTrack, audioTrack is null and only the stored gain changes.
        runCatching { audioTrack?.setVolume(volumeGain) }
        Logger.d("Buffered audio volume=$airplayVolume gain=$volumeGain")
    }

    // ── Control-plane handling ───────────────────────────────────────────────

    /** Dispatch a decoded plist control message. Unknown verbs are logged + ignored. */
    fun handleControl(verb: String, plist: Map<String, Any?>) {
        // Verbs match case-insensitively.
        when (verb.uppercase()) {
            "SETRATEANCHORTIME" -> applyAnchor(plist)
            "SETPEERS", "SETPEERSX" -> applyPeers(plist)
            "FLUSHBUFFERED" -> applyFlush(plist)
            else -> Logger.d("Buffered control $verb ignored (${plist.size} keys)")
        }
    }

    // A missing rate counts as 1.0. A rate ≤ 0 pauses and returns before the anchor fields are
    // read, so the previous anchor survives the pause. The timeline ID is only logged.
    private fun applyAnchor(p: Map<String, Any?>) {
        val rate = doubleOf(p["rate"]) ?: 1.0
        val timeline = (p["networkTimeTimelineID"])?.let {
            if (it is ByteArray) "${it.size}B" else it.toString()
        }
        if (rate <= 0.0) {
            // Pause: drop queued packets and pause the track.
            paused = true; queue.clear(); runCatching { audioTrack?.pause() }
            Logger.i("SETRATEANCHORTIME rate=$rate → paused (timeline=$timeline)")
            return
        }
        val rtp = longOf(p["rtpTime"])
        val secs = longOf(p["networkTimeSecs"])
        val frac = longOf(p["networkTimeFrac"])
        if (rtp != null && secs != null) {
            // A missing networkTimeFrac is treated as 0. The clock converts the sender's NTP
            // seconds and fraction into the local monotonic microseconds that scheduleAndWrite
            // compares against.
            val localMono = clock.senderNtpToLocalMonoUs(secs, frac ?: 0L)
            anchor = Anchor(localMono, rtp, rate)
            Logger.i("SETRATEANCHORTIME anchor rtp=$rtp → localMono=${localMono / 1000}ms rate=$rate " +
                "synced=${clock.isSynced} offset=${clock.offsetMs}ms timeline=$timeline")
        } else {
            Logger.w("SETRATEANCHORTIME missing rtpTime/networkTimeSecs — anchor unchanged (keys=${p.keys})")
        }
        // Any positive rate resumes, even when the anchor fields were missing and the old anchor
        // stays.
        if (paused) { paused = false; runCatching { audioTrack?.play() } }
    }

    // The seq and TS range fields are only logged; the whole queue is cleared regardless. Pausing
    // and flushing the track discards audio already written but not played, and it is restarted
    // only if not paused. A packet the playback thread already holds still plays.
    private fun applyFlush(p: Map<String, Any?>) {
        val fromSeq = longOf(p["flushFromSeq"]); val fromTS = longOf(p["flushFromTS"])
        val untilSeq = longOf(p["flushUntilSeq"]); val untilTS = longOf(p["flushUntilTS"])
        val dropped = queue.size
        queue.clear()
        runCatching { audioTrack?.pause(); audioTrack?.flush(); if (!paused) audioTrack?.play() }
        Logger.i("FLUSHBUFFERED fromSeq=$fromSeq fromTS=$fromTS untilSeq=$untilSeq untilTS=$untilTS — dropped $dropped queued packet(s)")
    }

    /** Peer roster: logged only, no peer audio forwarding. */
    private fun applyPeers(p: Map<String, Any?>) {
        // A peers value that is not a List is treated like a missing one.
        val peers = p["peers"] as? List<*>
        if (peers == null) { Logger.d("SETPEERS without peer list (keys=${p.keys})"); return }
        // At most 16 entries are listed. Map entries use deviceID, then id, then uuid, then "?".
        val ids = peers.take(16).joinToString(",") {
            if (it is Map<*, *>) (it["deviceID"] ?: it["id"] ?: it["uuid"] ?: "?").toString()
            else it.toString()
        }
        Logger.i("SETPEERS count=${peers.size} ids=[$ids] — recorded only (no peer audio forwarding)")
    }

    // ── plist coercion helpers ───────────────────────────────────────────────

    private fun doubleOf(v: Any?): Double? = when (v) {
        is Double -> v; is Float -> v.toDouble(); is Number -> v.toDouble(); else -> null
    }

    // Floating-point numbers are truncated toward zero by Number.toLong.
    private fun longOf(v: Any?): Long? = when (v) {
        is Long -> v; is Int -> v.toLong(); is Number -> v.toLong(); else -> null
    }

    // Decoding is one-in, one-out and synchronous: it waits up to 20 ms for an input slot and
    // queues the frame with presentation time 0. It then polls output in 10 ms steps for up to 100
    // ms. Only one output buffer is taken per call, and any further output is dequeued on later
    // calls. A timeout returns null, which counts as a decode failure.
    private fun decodeAac(data: ByteArray): ByteArray? {
        val codec = this.codec ?: return null
        val inIdx = codec.dequeueInputBuffer(20_000L)
        if (inIdx < 0) return null
        codec.getInputBuffer(inIdx)!!.apply { clear(); put(data) }
        codec.queueInputBuffer(inIdx, 0, data.size, 0L, 0)
        val info = MediaCodec.BufferInfo()
        val deadline = System.nanoTime() + 100_000_000L
        while (System.nanoTime() < deadline) {
            val out = codec.dequeueOutputBuffer(info, 10_000L)
            // A format change carries no audio, so polling continues.
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue
            if (out < 0) continue
            val buf = codec.getOutputBuffer(out) ?: continue
            // The bytes are copied out before the buffer is released, because the codec reuses
            // released buffers.
            val pcm = ByteArray(info.size); buf.position(info.offset); buf.get(pcm)
            codec.releaseOutputBuffer(out, false)
            return pcm
        }
        return null
    }

    /** RMS of a 16-bit LE PCM buffer (for silent-vs-content detection). */
    private fun rms(pcm: ByteArray): Int {
        // Samples are 16-bit little-endian, and at most 4096 samples (8192 bytes) are measured. A
        // constant sample of bytes 0x10, 0x27 is 10000 and gives an RMS of 10000.
        val n = pcm.size and 0x7ffffffe; if (n < 2) return 0
        var sum = 0.0; var c = 0; var i = 0
        while (i + 1 < pcm.size && c < 4096) {
            val s = (((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xff))).toShort().toDouble()
            sum += s * s; c++; i += 2
        }
        return if (c == 0) 0 else kotlin.math.sqrt(sum / c).toInt()
    }
}
