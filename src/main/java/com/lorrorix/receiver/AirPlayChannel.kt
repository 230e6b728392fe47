/*
 * Manages one AirPlayReceiver and mirrors its state into this channel. advertise builds and starts
 * a receiver with the current panel size and the saved PIN mode. The receiver's callbacks write
 * the volatile sender fields and flip the connected flag through onState. withdraw stops the
 * receiver and clears that state. endSession, resetConnection and reportHevcNoDisplay all run
 * withdraw and then advertise, which gives a fresh receiver. The video Surface lives in a field
 * here, and the receiver reads it lazily through its surface provider.
 */
package com.lorrorix.receiver

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import com.velrirel.airplay.AirPlayReceiver
import com.velrirel.airplay.HevcSupport
import com.velrirel.airplay.NowPlayingInfo
import com.velrirel.airplay.StreamStats
import com.velrirel.airplay.handshake.PairingMode
import com.velrirel.service.ProtocolState

/**
 * AirPlay channel. Wraps [AirPlayReceiver] and reports its connection state
 * through [events] and the callbacks; the sender-volume clamping lives here.
 */
class AirPlayChannel(
    private val context: Context,
    override var displayName: String,
    private val events: ChannelEvents,
    /** Returns the panel size (width, height) passed to the receiver. */
    private val panelSize: () -> Pair<Int, Int>,
    private val onConnectionChanged: (Boolean) -> Unit = {},
    private val onSessionAdmit: (deviceId: String, name: String, kind: String) -> String? = { _, _, _ -> null },
    private val onSessionRelease: (deviceId: String) -> Unit = {},
    private val onPinChanged: (String?) -> Unit = {},
    private val onAudioOnlyChanged: (Boolean) -> Unit = {},
    private val onVideoStarted: () -> Unit = {},
    private val onVideoStopped: () -> Unit = {},
) : CastChannel {

    // The same constant serves as both id and tileId.
    companion object { const val ID = "airplay"; private const val TAG = "AirPlayChannel" }

    override val id = ID
    override val tileId = ID
    override val available = true

    // This is null whenever the channel is not advertising, so advertise, withdraw and every
    // remote call check it first.
    private var receiver: AirPlayReceiver? = null
    @Volatile private var surface: Surface? = null
    @Volatile var senderName: String = ""; private set
    // The value is 0..1, and -1 means nothing has been reported yet. The dB callback in advertise
    // maps -144 dB or lower to 0 and -15 dB to (−15+30)/30 = 0.5. It maps -40 dB to −10/30, which
    // is clamped to 0.
    @Volatile var senderVolume: Float = -1f; private set
    /** When [senderVolume] was last updated. */
    @Volatile var senderVolumeAt: Long = 0L; private set
    @Volatile var nowPlaying: NowPlayingInfo? = null; private set
    // This flag lets onState call onConnectionChanged(true) and onSessionRequest only once per
    // session.
    private var connected = false

    val remoteControlAvailable: Boolean get() = receiver?.isRemoteControlAvailable() == true

    override fun howTo(): String =
        "在手机或电脑的控制中心选「屏幕镜像」，再选「$displayName」。"

    override fun advertise() {
        // A second call while a receiver exists does nothing, so no second receiver is started.
        if (receiver != null) return
        val (w, h) = panelSize()
        val pinMode = when (AppPrefs.airPlayPinMode(context)) {
            AppPrefs.AirPlayPinMode.NEVER -> PairingMode.NEVER
            AppPrefs.AirPlayPinMode.ALWAYS -> PairingMode.ALWAYS
            AppPrefs.AirPlayPinMode.FIRST_ONLY -> PairingMode.FIRST_ONLY
        }
        // The surface provider reads the field on each call, so a surface attached after this
        // point is still seen.
        val r = AirPlayReceiver(
            context, displayName, w, h, hevcEnabled = true, pinMode = pinMode,
            videoSurfaceProvider = { surface },
            onStateChange = { onState(it) },
            onClientName = { senderName = it },
            onNowPlayingChanged = { nowPlaying = it },
            onAudioOnlyChanged = { onAudioOnlyChanged(it) },
            onVideoStarted = { onVideoStarted() },
            onVideoStopped = { onVideoStopped() },
            onSenderVolume = { dB ->
                // Sender volume in dB (-30..0, -144 = mute) mapped to 0..1
                senderVolume = if (dB <= -144f) 0f else ((dB + 30f) / 30f).coerceIn(0f, 1f)
                senderVolumeAt = SystemClock.elapsedRealtime()
            },
            onPinChanged = onPinChanged,
            onHevcNoDisplay = { reason ->
                Handler(Looper.getMainLooper()).post {
                    // The watchdog report is posted to the main looper, so the withdraw and
                    // advertise inside reportHevcNoDisplay run on the main thread.
                    reportHevcNoDisplay(reason)
                }
            },
            onSessionAdmit = onSessionAdmit,
            onSessionRelease = onSessionRelease,
        )
        // The receiver is stored only after start returns.
        r.start(); receiver = r
        Log.i(TAG, "AirPlay 开始广播：$displayName (${w} x ${h}) pinMode=$pinMode")
    }

    override fun withdraw() {
        receiver?.stop(); receiver = null
        // onPinChanged(null) tells listeners that no PIN is pending.
        senderName = ""; onPinChanged(null); nowPlaying = null
        senderVolume = -1f; senderVolumeAt = 0L
        // The false notice is sent only after a real connection, so repeated withdraws send no
        // duplicate notices.
        if (connected) { connected = false; onConnectionChanged(false) }
    }

    /** 结束当前会话并让出 Surface，之后重新广播。 */
    override fun endSession() {
        // Without an active session this is a no-op.
        if (!connected) return
        Log.i(TAG, "结束 AirPlay 会话（让出 Surface）")
        // This must come before withdraw, because withdraw clears nowPlaying and drops the
        // receiver.
        if (nowPlaying != null) receiver?.pauseSender()
        withdraw(); advertise()
    }

    /** 手动重置：断开连接并重新广播。 */
    fun resetConnection() {
        Log.i(TAG, "手动重置 AirPlay 连接")
        withdraw(); advertise()
    }

    /** Stops the receiver without re-advertising. */
    override fun release() { withdraw() }

    fun refreshAdvertisedName() { receiver?.updateAdvertisedName(displayName) }
    fun refreshPairingAdvertisement() { receiver?.refreshPairingAdvertisement() }

    fun toggleLike(): Boolean {
        val r = receiver ?: return false
        // Without remote control the method reports false and does not call the receiver.
        if (!remoteControlAvailable) return false
        return r.toggleLike()
    }

    fun sendRemoteCommand(command: String, onResult: ((Boolean) -> Unit)? = null): Boolean {
        val r = receiver
        // A failure is reported twice: through onResult right away, and through the return value.
        if (r == null || !remoteControlAvailable) {
            onResult?.invoke(false)
            return false
        }
        if (command == "playpause") {
            // requestId 为 0 时无需向发送端送命令
            val plan = r.onPlayPausePressed()
            // When requestId is 0, nothing is sent to the sender and the press counts as
            // succeeded.
            if (plan.requestId == 0L) {
                onResult?.invoke(true)
            } else {
                sendPlayPause(r, plan.requestId, onResult)
            }
            // The returned true only means the command was taken. The real outcome arrives later
            // through onResult.
            return true
        }
        r.sendRemoteCommand(command) { ok -> onResult?.invoke(ok) }
        return true
    }

    /**
     * 送一次播放/暂停；[AirPlayReceiver.onPlayPauseResult] 给出新的 requestId
     * 时继续送，否则回报结果。
     */
    private fun sendPlayPause(r: AirPlayReceiver, requestId: Long, onResult: ((Boolean) -> Unit)?) {
        r.sendRemoteCommand("playpause") { ok ->
            val next = r.onPlayPauseResult(requestId, ok)
            // Each reply goes to onPlayPauseResult. The chain keeps sending while it returns a
            // nonzero requestId, then reports the last ok.
            if (next.requestId != 0L) sendPlayPause(r, next.requestId, onResult)
            else onResult?.invoke(ok)
        }
    }

    // ---- Surface ----
    fun attachSurface(s: Surface) {
        surface = s
        Log.i(TAG, "attachSurface: $s valid=${s.isValid}")
        // The field is set before the receiver is told, because the receiver fetches the surface
        // through the provider.
        receiver?.attachSurface()
    }

    fun detachSurface(s: Surface) {
        Log.i(TAG, "detachSurface: $s")
        // A late detach of an older surface leaves a newer attached one in place.
        if (surface == s) surface = null
    }

    /** HEVC 无画面时：停用 HEVC、记录解码错误，并重新广播以改宣告 H.264。 */
    fun reportHevcNoDisplay(reason: String) {
        Log.e(TAG, "HEVC 显示看门狗触发：$reason — 停会话并改宣告 H.264")
        HevcSupport.disable(reason)
        StreamStats.decodeError = "H.265 不可用，已切回 H.264；正在等待手机重新连接"
        StreamStats.decodeErrorAt = SystemClock.elapsedRealtime()
        // The fallback time is set to the same instant as the decode error.
        StreamStats.codecFallbackAt = StreamStats.decodeErrorAt
        // The new receiver is built after HevcSupport.disable has run.
        withdraw(); advertise()
    }

    private fun onState(state: ProtocolState) {
        Log.i(TAG, "AirPlay 状态: $state")
        when (state) {
            // Only the move into CONNECTED counts, so repeated CONNECTED reports are ignored.
            ProtocolState.CONNECTED -> if (!connected) {
                connected = true; onConnectionChanged(true); events.onSessionRequest(this, "AirPlay")
            }
            ProtocolState.ADVERTISING, ProtocolState.ERROR -> {
                // Unlike withdraw, this sends false even when the channel was already
                // disconnected. States other than these three are ignored.
                connected = false; onConnectionChanged(false)
            }
            else -> {}
        }
    }
}
