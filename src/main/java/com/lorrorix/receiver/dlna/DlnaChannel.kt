/*
 * Turns the app into a DLNA/UPnP renderer that control points can discover and push media to, and
 * plays that media on a Surface supplied by the activity. advertise() builds the player, the media
 * session, the HTTP server and then the SSDP service, which is given the server's port, and starts
 * a watchdog coroutine. withdraw() tears these down in a fixed order and ends any session. The
 * fields activeKey and connected hold the session state; the admit callback sets them, and
 * finishSession() is the one place that clears them, releases the session slot and reports the
 * disconnect.
 */
package com.lorrorix.receiver.dlna

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import android.view.Surface
import com.lorrorix.receiver.AppPrefs
import com.lorrorix.receiver.CastChannel
import com.lorrorix.receiver.ChannelEvents
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * DLNA / UPnP 接收通道：APP 自己广播 SSDP，由控制点选中后推送媒体。
 *
 * 通道自己播放到 RendererActivity 交给我们的 Surface 上（[DlnaVideoPlayer]）。
 *
 * 行为与状态机（对照 [CastChannel] 约定）：
 * - [advertise]：启动 [DlnaHttpServer] + [SsdpService]。已在跑就直接返回。
 * - [withdraw]：停看门狗 → 停 SSDP → 关 HTTP → 释放播放器、MediaSession 与 multicast lock。
 * - [attachSurface] / [detachSurface]：把 Surface 交给 player / 收回。
 * - [endSession]：停 player、结束会话，不停 SSDP。
 */
class DlnaChannel(
    private val context: Context,
    override var displayName: String,
    private val events: ChannelEvents,
    /** 连接状态（true=已连接 / false=未连接）。 */
    private val onConnectionChanged: (Boolean) -> Unit = {},
    /**
     * 新会话准入检查：(session 唯一键, 名称, 地址) → 拒绝原因（null=准入）。
     */
    private val onSessionAdmit: (String, String, String) -> String? = { _, _, _ -> null },
    /** 会话结束，用于释放该 session 占的名额。 */
    private val onSessionRelease: (String) -> Unit = {},
) : CastChannel {

    override val id = ID
    override val tileId = "android"
    override val available = true

    // ====== 资源（按 advertise / withdraw 配对） ======
    private var httpServer: DlnaHttpServer? = null
    private var ssdp: SsdpService? = null

    // ====== 视频本体：advertise 时建，withdraw 时释放 ======
    private var player: DlnaVideoPlayer? = null

    // ====== MediaSession ======
    private var mediaSession: DlnaMediaSession? = null

    // ====== RendererActivity 派发的 Surface 句柄（在 attachSurface 时填，detachSurface 时清） ======
    private var surface: Surface? = null

    // 当前播放的标题；停止播放时清空。
    // @Volatile：控制点线程写，主线程读。
    @Volatile var nowPlayingTitle: String? = null
        private set

    // 推流此刻的来源（控制点提供）；空=未捕获。
    // @Volatile 同 nowPlayingTitle：控制点线程写，主线程读。
    @Volatile var senderName: String = ""
        private set

    // activeKey is empty when no session is admitted; onAdmit compares each incoming key with it
    // so that repeat requests from the current session skip the admission check.
    private var connected = false
    private var activeKey: String = ""
    // Runs only the watchdog loop, on the IO dispatcher.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 会话保活看门狗：独立协程，播放中控制点长时间无动作即停止播放
    private var watchdog: Job? = null
    private var multicastLock: WifiManager.MulticastLock? = null

    override fun howTo(): String =
        "抖音 / 哔哩哔哩等 App 点「投屏」，选「$displayName」。"

    override fun advertise() {
        // 总开关：投屏设置里关掉了 DLNA 就不广播；若之前已开着，顺手停掉。
        if (!AppPrefs.dlnaEnabled(context)) {
            // If DLNA is switched off while running, everything is torn down before returning, so
            // the setting also stops an active channel.
            if (httpServer != null) withdraw()
            Log.i(TAG, "DLNA 已在设置中关闭 — 不广播")
            return
        }
        if (httpServer != null) return  // 幂等：已在广播

        // 获取 multicast lock（用于收发 UDP 组播）
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // Reference-counted, so each acquire needs a matching release; withdraw() provides it. If
        // no WifiManager is available the lock stays null and advertising continues without it.
        multicastLock = wm?.createMulticastLock("tvcast-dlna")?.apply {
            setReferenceCounted(true)
            acquire()
        }

        val p = DlnaVideoPlayer(
            context = context,
            surfaceProvider = { surface },  // 每次播放时取最新 Surface 引用
            onStateChanged = { state ->
                // 任何 transport 状态变化都通知订阅的控制点。
                httpServer?.notifyTransportChanged()
                // 停止（STOPPED / NO_MEDIA）→ 清空标题与来源并结束会话。
                if (state == DlnaVideoPlayer.State.STOPPED || state == DlnaVideoPlayer.State.NO_MEDIA) {
                    // finishSession() may then run twice for one stop, for example when
                    // endSession() also calls it; the second run finds an empty key and connected
                    // false, so no extra release or disconnect is reported.
                    nowPlayingTitle = null; senderName = ""; finishSession()
                }
            },
            // RenderingControl 变化 → 同样通知订阅的控制点。
            onReportChanged = { httpServer?.notifyTransportChanged() },
        )
        player = p

        // MediaSession（DLNA 推流起、停由 onAdmit / finishSession 配对驱动）
        mediaSession?.release()
        // Any previous session is released before it is replaced, so only one is held.
        mediaSession = DlnaMediaSession(context, p, { nowPlayingTitle }, { senderName })

        val s = DlnaHttpServer(
            context = context,
            displayName = displayName,
            udn = udn,
            player = p,
            onAdmit = { key, name, address ->
                // 已是当前会话 → 直接放行；新会话才走准入判定。
                if (key == activeKey) null
                else {
                    // The returned string is the rejection reason handed back to the server.
                    // Example: with "A" active, another request from "A" returns null without
                    // consulting onSessionAdmit; a request from "B" is checked, and if accepted
                    // "B" becomes the active key and the host is notified.
                    val rej = onSessionAdmit(key, name, address)
                    if (rej == null) {
                        activeKey = key
                        connected = true
                        mediaSession?.start()
                        onConnectionChanged(true)
                        events.onSessionRequest(this, "DLNA")
                    }
                    rej
                }
            },
            onDisconnect = { finishSession() },
            // 控制点设来的标题与来源，只用于显示。
            onUriSet = { title, sender -> nowPlayingTitle = title; senderName = sender ?: "" },
        )
        s.start()
        httpServer = s

        // s.port is read after s.start(), so SSDP advertises the port the server is actually bound
        // to.
        val ss = SsdpService(udn = udn, httpPort = s.port)
        ss.start()
        ssdp = ss

        // 控制点保活看门狗：每 [WATCHDOG_TICK_MS] 醒一次，检查控制点最后一次请求的时间。
        startControlPointWatchdog(s, p)

        Log.i(TAG, "DLNA 开始广播：$displayName (udn=$udn, http port=${s.port})")
    }

    /**
     * 看门狗：播放中若控制点超过 [UNCLAIMED_TIMEOUT_MS] 没有任何请求，则停止播放。
     * 播放器被替换后自行退出。
     */
    private fun startControlPointWatchdog(server: DlnaHttpServer, target: DlnaVideoPlayer) {
        // Cancelling first keeps at most one watchdog running across repeated advertise() calls.
        watchdog?.cancel()
        watchdog = scope.launch {
            while (isActive) {
                delay(WATCHDOG_TICK_MS)
                // Identity check: after withdraw() or a reset, player no longer refers to this
                // target, so a watchdog that outlives its cancel exits on its next tick.
                if (this@DlnaChannel.player !== target) break
                // Example: the last request was 31 minutes ago, so idle is 1,860,000 ms, which is
                // more than 1,800,000 ms; playback stops and the log says 31. With 30-second
                // ticks, the stop can come up to 30 s after the limit is crossed.
                val idle = System.currentTimeMillis() - server.lastControllerRequestAt
                // 只管 PLAYING。
                if (target.transportState() == "PLAYING" && idle > UNCLAIMED_TIMEOUT_MS) {
                    Log.i(TAG, "控制点已 ${idle / 60000} 分钟没有任何动作 — 判定已无人观看，停止播放")
                    target.stop()  // → onStateChanged(STOPPED) → finishSession() 收出 Surface
                }
            }
        }
    }

    // The watchdog is stopped first so it cannot call stop() on a player that is being released.
    // SSDP stops before HTTP so nothing keeps advertising a server that is closing.
    override fun withdraw() {
        // 1) 先停 watchdog
        watchdog?.cancel(); watchdog = null
        // 2) 停 SSDP
        ssdp?.stop()
        ssdp = null
        // 3) 关 HTTP
        httpServer?.stop()
        httpServer = null
        // 4) 释放播放器
        player?.release()
        player = null
        mediaSession?.release()
        mediaSession = null
        // Any exception from releasing the lock is swallowed so that teardown still finishes.
        runCatching { multicastLock?.release() }
        multicastLock = null
        // Runs last, after the player is gone, so the host sees the disconnect only once resources
        // are freed.
        finishSession()
    }

    override fun endSession() {
        // Returns without doing anything when no session is admitted.
        if (!connected) return
        Log.i(TAG, "结束 DLNA 会话（让出 Surface）")
        // 停掉播放、让出 Surface；不撤广播。
        player?.stop()
        // 停止时会经 onStateChanged(STOPPED) → finishSession()。
        finishSession()
    }

    private fun finishSession() {
        mediaSession?.stop()
        val k = activeKey
        activeKey = ""
        if (k.isNotEmpty()) onSessionRelease(k)
        if (connected) {
            connected = false
            onConnectionChanged(false)
        }
    }

    // Does nothing when not advertising; it only updates the running HTTP server.
    fun refreshAdvertisedName() {
        httpServer?.displayName = displayName
    }

    /** 手动重置：撕资源再新建 */
    fun resetConnection() {
        Log.i(TAG, "手动重置 DLNA 连接")
        // The new player, server and SSDP service keep the same persisted UDN. advertise() checks
        // the setting again, so a reset while DLNA is disabled leaves it stopped.
        withdraw()
        advertise()
    }
    override fun release() {
        withdraw()
    }

    /** RendererActivity 在 surface 创建时调 — 把 Surface 给通道 / 让在播中的 player 接管 */
    fun attachSurface(s: Surface) {
        surface = s
        player?.attachSurface()
    }

    /** surface 销毁时调 — 不再作为视频播放出口 */
    fun detachSurface(s: Surface) {
        // Comparing with the current Surface keeps a late destroy of an old Surface from clearing
        // one that was attached since.
        if (surface == s) surface = null
    }

    /** 要换显示 Surface 前调：先让播放器做好切换准备。 */
    fun prepareRendererSwap() {
        player?.prepareRendererSwap()
    }

    // Resolved once, at construction.
    private val udn: String = getPersistentUdn(context)

    companion object {
        const val ID = "dlna"
        private const val PREFS_NAME = "tvcast_dlna_prefs"
        private const val PREF_KEY_UDN = "udn"
        private const val TAG = "DlnaChannel"

        /**
         * 播放中控制点无任何请求超过此时长，即判定无人观看。
         */
        private const val UNCLAIMED_TIMEOUT_MS: Long = 30L * 60 * 1000

        /** watchdog 醒来间隔 */
        private const val WATCHDOG_TICK_MS: Long = 30_000L

        /**
         * 持久化设备 UDN：首次生成后写入 SharedPreferences，之后一直复用。
         */
        private fun getPersistentUdn(context: Context): String {
            val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // A stored blank value is treated as missing and replaced.
            sp.getString(PREF_KEY_UDN, null)?.let { if (it.isNotBlank()) return it }
            // apply() saves asynchronously; the new UUID is returned right away.
            return UUID.randomUUID().toString().also { sp.edit().putString(PREF_KEY_UDN, it).apply() }
        }
    }
}
