/*
 * Runs one receiver session over a connected socket. A read coroutine parses wire messages into
 * one bounded queue, and a decode coroutine drains that queue in order into VideoDecoder and
 * TvCastAudioPlayer. The read side also answers pings, applies rotation and publishes queue depth,
 * fps and drop rate to StreamStats. Only the decode side creates and releases decoders, and it
 * skips non-keyframes after any loss while throttling keyframe requests. start must be called
 * first. Shutdown runs once and wakes the decode loop, which frees everything and opens the latch
 * used by awaitFullyStopped.
 */
package com.lorrorix.receiver.protocol

import android.os.SystemClock
import android.util.Log
import android.view.Surface
import com.velrirel.airplay.StreamStats
import com.velrirel.airplay.VideoDecoder
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * TvCast 会话：把发送端推来的 SPS/PPS + H.264 NAL 喂给 MediaCodec 解码并渲染到 Surface。
 *
 * - 读循环：解析消息；CONFIG → 入队参数集变更；FRAME → 入队 NAL（背压时丢最旧）。
 * - 解码循环（独占创建 & 释放 MediaCodec）：取队列项；Surface 变化或参数集变化时
 *   重建解码器；丢帧后等关键帧重新同步参考帧。
 */
class TvCastStreamServer(
    private val socket: Socket,
    private val surfaceProvider: () -> Surface?,
    private val onEnded: () -> Unit,
) {
    companion object {
        private const val TAG = "TvCastStream"
        /**
         * Config, video and audio items all share this one capacity, so a burst of audio can also
         * force video drops.
         */
        private const val QUEUE_CAPACITY = 60
        /** 主动请求关键帧的最小间隔（ms） */
        private const val KEYFRAME_REQUEST_COOLDOWN_MS = 1000L
    }

    /** 解码队列项，由解码循环按序消费。 */
    private sealed class Item {
        class Config(val sps: ByteArray, val pps: ByteArray, val width: Int, val height: Int) : Item()
        class Frame(val ptsUs: Long, val nal: ByteArray) : Item()
        class AudioConfig(val config: TvCastWireProtocol.AudioConfig) : Item()
        class AudioFrame(val aac: ByteArray) : Item()
        object Shutdown : Item()
    }

    private val queue = ArrayBlockingQueue<Item>(QUEUE_CAPACITY)
    private val output = DataOutputStream(socket.getOutputStream())
    private val writeLock = Any()

    @Volatile private var running = false
    private val ended = AtomicBoolean(false)

    /**
     * Starts at 0, so the first keyframe request is sent at once, because the boot-time clock is
     * far past the cooldown.
     */
    @Volatile private var lastKeyframeRequestAt = 0L

    /** 解码循环释放解码器与音频播放器后计数归零的信号。 */
    private val stoppedLatch = CountDownLatch(1)

    // 解码线程私有状态
    private var decoder: VideoDecoder? = null
    /**
     * Surface the current decoder was built for, compared by identity in decodeFrame to detect a
     * swap.
     */
    private var configuredSurface: Surface? = null
    private var lastSps: ByteArray? = null
    private var lastPps: ByteArray? = null
    private var lastWidth = 0
    private var lastHeight = 0
    /**
     * Written by both the read thread (after a drop) and the decode thread (after a rebuild or a
     * keyframe), hence volatile.
     */
    @Volatile private var awaitingKeyframe = true

    // 视频帧率统计（读线程累加 → StreamStats）
    private var framesIn = 0
    /**
     * Counts only dropped video frames; audio evictions raise awaitingKeyframe but are not counted
     * here.
     */
    private var framesDropped = 0
    private var lastStatMs = 0L

    // 音频播放器（音频帧在解码循环消费，与视频共用队列保持顺序）
    private val audioPlayer = TvCastAudioPlayer()

    fun start(scope: CoroutineScope) {
        // Set before launching, or both loops would see false and exit immediately.
        running = true
        scope.launch(Dispatchers.IO) { readLoop() }
        scope.launch(Dispatchers.IO) { decodeLoop() }
    }

    fun stop() = shutdown()

    private fun readLoop() {
        try {
            val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
            while (running) {
                // A null message ends the loop the same way BYE does, falling through to shutdown
                // in finally.
                val msg = TvCastWireProtocol.readMessage(input) ?: break
                when (msg.type) {
                    TvCastWireProtocol.TYPE_CONFIG -> {
                        val cfg = TvCastWireProtocol.decodeConfig(msg.payload)
                        Log.i(TAG, "CONFIG: ${cfg.width}x${cfg.height}")
                        enqueue(Item.Config(cfg.sps, cfg.pps, cfg.width, cfg.height))
                    }
                    TvCastWireProtocol.TYPE_VIDEO_FRAME -> {
                        val (ptsUs, nal) = TvCastWireProtocol.decodeVideoFrame(msg.payload)
                        enqueue(Item.Frame(ptsUs, nal))
                    }
                    TvCastWireProtocol.TYPE_PING -> sendLocked(TvCastWireProtocol.TYPE_PONG)
                    // 发送端告知画面旋转角（度）
                    TvCastWireProtocol.TYPE_SET_ROTATION -> {
                        val degrees = TvCastWireProtocol.decodeRotationDegrees(msg.payload)
                        Log.i(TAG, "发送端请求旋转画面: ${degrees}°")
                        StreamStats.displayRotationDegrees = degrees
                    }
                    TvCastWireProtocol.TYPE_AUDIO_CONFIG -> {
                        val cfg = TvCastWireProtocol.decodeAudioConfig(msg.payload)
                        Log.i(TAG, "AUDIO_CONFIG: ${cfg.sampleRate}Hz x${cfg.channelCount}ch")
                        enqueue(Item.AudioConfig(cfg))
                    }
                    TvCastWireProtocol.TYPE_AUDIO_FRAME -> {
                        val (_, aac) = TvCastWireProtocol.decodeAudioFrame(msg.payload)
                        enqueue(Item.AudioFrame(aac))
                    }
                    TvCastWireProtocol.TYPE_BYE -> {
                        Log.i(TAG, "收到 BYE")
                        break
                    }
                    else ->
                        Log.w(TAG, String.format("未知消息类型 0x%02x，忽略", msg.type))
                }
            }
        } catch (e: IOException) {
            Log.i(TAG, "连接关闭: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "读循环出错", e)
        } finally {
            // Every exit path of the read loop ends the session; when stop() already ran, this
            // call returns at once.
            shutdown()
        }
    }

    /** 入队；队列满时丢最旧的一帧（绝不卡住读循环 → 不堵 socket → 不拖垮发送端编码器）。 */
    private fun enqueue(item: Item) {
        val isFrame = item is Item.Frame
        if (isFrame) framesIn++
        if (!queue.offer(item)) {
            // Drops the oldest video or audio frame, keeping config items; only when no frame is
            // queued is the oldest item dropped. awaitingKeyframe is set either way, so decoding
            // resumes at the next keyframe.
            val victim = queue.firstOrNull { it is Item.Frame || it is Item.AudioFrame }
            if (victim != null) queue.remove(victim) else queue.poll()
            // The read thread is the only producer and the decode thread only removes items, so
            // after the removal this offer finds room.
            queue.offer(item)
            if (isFrame) framesDropped++
            // 丢了帧就丢了参考帧：之后的 P 帧都会花屏，必须等下一个关键帧重新同步
            awaitingKeyframe = true
            Log.w(TAG, "解码队列已满，丢弃最旧的一帧，等待下一个关键帧重新同步")
        }
        // 发布队列深度到 StreamStats
        StreamStats.videoQueue = queue.size
        // framesIn counts only video frames, so stats refresh every 300 video frames regardless of
        // audio traffic.
        if (isFrame && framesIn % 300 == 0) {   // 约 10 秒（按 30fps）打印一次
            val now = System.currentTimeMillis()
            if (lastStatMs != 0L) {
                val dt = (now - lastStatMs).coerceAtLeast(1)
                // Frames per second over the last 300 frames, e.g. dt = 10000 ms gives 300000 /
                // 10000 = 30.
                StreamStats.videoFps = (300_000L / dt).toInt()
            }
            lastStatMs = now
            // Cumulative rather than windowed, e.g. 15 dropped of 300 in gives 5.
            StreamStats.videoDropPct = (framesDropped * 100 / framesIn)
            Log.i(TAG, "视频统计: in=$framesIn dropped=$framesDropped (${StreamStats.videoDropPct}%) queue=${queue.size}/$QUEUE_CAPACITY ${StreamStats.videoFps}fps")
        }
    }

    private fun decodeLoop() {
        while (running) {
            val item = try {
                // The timeout makes the loop recheck running at least every 200 ms, even if the
                // Shutdown item was never delivered.
                queue.poll(200, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                null
            } ?: continue
            when (item) {
                is Item.Config -> handleConfig(item)
                is Item.Frame -> decodeFrame(item)
                is Item.AudioConfig -> audioPlayer.configure(item.config)
                is Item.AudioFrame -> audioPlayer.decodeFrame(item.aac)
                // 仅用于唤醒 poll；循环随 running 置 false 退出
                is Item.Shutdown -> Unit
            }
        }
        // 解码循环独占负责释放 MediaCodec 和音频播放器，退出前统一执行
        decoder?.let {
            // Release errors are swallowed so that the size clearing and the latch below still
            // run.
            runCatching { it.release() }
            // 连接断开：清空本会话留下的媒体尺寸，避免状态栏残留最后一帧信息
            StreamStats.clearSize(it)
        }
        decoder = null
        audioPlayer.release()
        // Counted down only after both releases, so a caller waiting in awaitFullyStopped knows
        // the codecs are gone.
        stoppedLatch.countDown()
    }

    /** 等待本会话完全停止（解码器与音频播放器均已释放），最多等待 [timeoutMs] 毫秒。 */
    fun awaitFullyStopped(timeoutMs: Long) {
        // The boolean result is ignored, so after the timeout the method returns whether or not
        // the session has stopped.
        stoppedLatch.await(timeoutMs, TimeUnit.MILLISECONDS)
    }

    /** 仅当分辨率/参数集变化或尚无解码器时才重建解码器；参数不变时沿用现有解码器。 */
    private fun handleConfig(cfg: Item.Config) {
        val prevSps = lastSps
        val prevPps = lastPps
        // The existing decoder is reused only when all of these hold: it exists, a previous config
        // was seen, the size matches and both parameter sets match byte for byte.
        if (decoder != null && prevSps != null && prevPps != null &&
            cfg.width == lastWidth && cfg.height == lastHeight &&
            cfg.sps.contentEquals(prevSps) && cfg.pps.contentEquals(prevPps)
        ) {
            Log.d(TAG, "CONFIG 未变化（${cfg.width}x${cfg.height}），沿用现有解码器")
            return
        }
        Log.i(TAG, "CONFIG 变更（${lastWidth}x$lastHeight → ${cfg.width}x${cfg.height}） — 重建解码器")
        lastSps = cfg.sps
        lastPps = cfg.pps
        lastWidth = cfg.width
        lastHeight = cfg.height
        // keepPicture = true marks this rebuild as a parameter-set change rather than a surface
        // change.
        rebuildDecoder(surfaceProvider(), keepPicture = true)
    }

    private fun decodeFrame(frame: Item.Frame) {
        // Surface 变化（旋转/换屏）：重建解码器以绑定新 Surface
        val surface = surfaceProvider()
        // A null surface that stays null compares equal, so nothing is rebuilt until a surface
        // appears.
        if (surface !== configuredSurface) {
            Log.i(TAG, "Surface ${if (surface == null) "消失" else "变化"} — 重建解码器")
            rebuildDecoder(surface)
        }
        // Frames are dropped while no decoder exists: before the first CONFIG, with no surface, or
        // after a failed initialize.
        var dec = decoder ?: return

        // 解码器不可恢复：释放并等待重新同步
        if (!dec.isHealthy) {
            Log.w(TAG, "解码器进入不可恢复的错误状态 — 释放并重建，等待下一个关键帧")
            rebuildDecoder(surface)
            dec = decoder ?: return
        }

        // 丢帧后必须从关键帧重新同步参考帧
        if (awaitingKeyframe) {
            // Each non-keyframe is discarded until a keyframe arrives, because its reference
            // frames are gone.
            if (TvCastWireProtocol.isKeyframeNal(frame.nal)) {
                awaitingKeyframe = false
            } else {
                requestKeyframeIfNeeded()
                return
            }
        }
        // Reached only with a healthy decoder and a resynchronized reference chain.
        dec.decodeNalUnit(frame.nal, frame.ptsUs)
    }

    /**
     * 重建解码器绑定当前 Surface。
     *
     * 生命周期收敛：旧解码器 release **之后**才构造新的，[VideoDecoder] 只由解码线程创建/释放。
     *
     * [keepPicture]：参数集变化时为 true，保留本会话已登记的尺寸，且当前已有画面时
     * 以 false 作为 [VideoDecoder.initialize] 的最后一个参数；Surface 变化时为 false，清空尺寸。
     */
    private fun rebuildDecoder(surface: Surface?, keepPicture: Boolean = false) {
        val old = decoder
        decoder = null
        // 重建前是否已有画面（StreamStats 已登记非零尺寸）
        val surfaceWentBlankNow = StreamStats.videoWidth > 0 && StreamStats.videoHeight > 0
        runCatching { old?.release() }                           // 先释放旧解码器，再起新的
        // On a parameter-set change the old size stays registered; on a surface change it is
        // cleared here.
        if (old != null && !keepPicture) StreamStats.clearSize(old)

        configuredSurface = surface
        // Any new decoder must begin at a keyframe, even when the surface or parameter sets did
        // not change.
        awaitingKeyframe = true

        val sps = lastSps
        val pps = lastPps
        // No decoder is built; later frames return early in decodeFrame until the surface changes
        // or a new CONFIG arrives.
        if (surface == null || sps == null || pps == null) {
            // 没有可用 Surface 或参数集：旧解码器已释放 → 清空本会话尺寸
            if (old != null) StreamStats.clearSize(old)
            return
        }
        val newDecoder = VideoDecoder(surface)
        decoder = newDecoder
        try {
            // The last argument is false only when keepPicture is true and a non-zero size was
            // already registered; otherwise it is true.
            newDecoder.initialize(
                sps, pps, lastWidth, lastHeight,
                !keepPicture || !surfaceWentBlankNow,
            )
            Log.i(TAG, "TvCast 解码器已建立 ${lastWidth}x$lastHeight")
        } catch (e: Exception) {
            Log.e(TAG, "TvCast 解码器初始化失败", e)
            // Clearing the field leaves decodeFrame with no decoder, so no frames are decoded
            // until the next rebuild trigger.
            decoder = null
            StreamStats.clearSize(newDecoder)
            // 再清旧解码器登记的尺寸
            if (old != null) StreamStats.clearSize(old)
        }
    }

    /** 主动失去同步时向发送端请求关键帧（节流，避免洪泛）。 */
    private fun requestKeyframeIfNeeded() {
        val now = SystemClock.elapsedRealtime()
        // For example, with the last request at 4400 ms and now at 5000 ms, 600 is below 1000, so
        // nothing is sent.
        if (now - lastKeyframeRequestAt < KEYFRAME_REQUEST_COOLDOWN_MS) return
        lastKeyframeRequestAt = now
        Log.i(TAG, "主动请求关键帧")
        sendLocked(TvCastWireProtocol.TYPE_KEYFRAME_REQUEST)
    }

    /**
     * Called from both threads: PONG from the read loop and keyframe requests from the decode
     * loop. The lock keeps their messages from interleaving on the stream, and write failures are
     * only logged.
     */
    private fun sendLocked(type: Byte, payload: ByteArray = ByteArray(0)) {
        try {
            synchronized(writeLock) { TvCastWireProtocol.writeMessage(output, type, payload) }
        } catch (e: Exception) {
            Log.w(TAG, "写消息失败（连接可能已断开）: ${e.message}")
        }
    }

    private fun shutdown() {
        // The atomic flag makes the body run at most once across stop() and the read loop's
        // finally, so onEnded fires only once.
        if (!ended.compareAndSet(false, true)) return
        running = false
        // Closing the socket also unblocks a read that is blocked in readMessage, so the read loop
        // exits.
        runCatching { socket.close() }
        queue.offer(Item.Shutdown)        // 唤醒阻塞的 poll，让解码循环及时收尾
        onEnded()
    }
}
