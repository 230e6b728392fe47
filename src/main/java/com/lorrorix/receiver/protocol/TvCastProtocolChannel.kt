/*
 * Runs a cast receiver that listens for TCP senders on a fixed port and advertises that port over
 * mDNS. advertise binds the port, retrying a limited number of times, then starts the accept loop
 * and the mDNS registration. Each accepted connection goes through handleClient: a HELLO handshake
 * under a read timeout, a version check, an admission callback and a HELLO_ACK carrying the panel
 * size. After that it takes over from any earlier stream server and starts a new one that draws to
 * whatever Surface the Activity has attached. stateLock guards the session generation and the
 * stream swap, and onStreamEnded clears session state only for the generation that is still
 * current.
 */
package com.lorrorix.receiver.protocol

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import android.view.Surface
import com.lorrorix.receiver.CastChannel
import com.lorrorix.receiver.ChannelEvents
import com.lorrorix.receiver.MdnsSelfHeal
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * TvCast 投屏协议接收端：
 *  - advertise()：起 TCP 监听 + mDNS 广播 _tvcast._tcp。
 *  - 有发送者连入并完成 HELLO 握手后 → onSessionRequest("TvCast")。
 *  - Activity 把 Surface 传给 [attachSurface]，流服务把画面输出到它。
 *
 * 同一时刻只处理一路发送者；新连接会顶掉旧的。
 */
class TvCastProtocolChannel(
    private val context: Context,
    override var displayName: String,
    private val events: ChannelEvents,
    // 读当前面板尺寸，用于握手回执
    private val panelSize: () -> Pair<Int, Int>,
    // 会话连接状态回调
    private val onConnectionChanged: (Boolean) -> Unit = {},
    // 会话级仲裁——每个新 TCP 连接产出一个 sessionKey；admit 返回某设备 id 表示被它占用
    private val onSessionAdmit: (sessionKey: String, senderName: String, endpoint: String) -> String? = { _, _, _ -> null },
    // 本会话收尾时归还仲裁占用。
    private val onSessionRelease: (sessionKey: String) -> Unit = {},
) : CastChannel {

    // id and tileId both use ID, and the channel always reports itself as available.
    override val id = ID
    override val tileId = ID
    override val available = true

    // SupervisorJob keeps a failing child, such as one client's handler, from cancelling the
    // accept loop or the bind retries; the IO dispatcher suits the blocking socket calls.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // A non-null value means the port is bound; advertise and refreshAdvertisedName use it as
    // their "already listening" test.
    private var serverSocket: ServerSocket? = null
    // Kept so unregisterMdns can hand back the same listener object that was registered.
    private var nsdListener: NsdManager.RegistrationListener? = null

    // Activity 持有的输出面；会话期间画面输出到它。
    @Volatile private var surface: Surface? = null

    // 会话代：每个新连接 +1。onStreamEnded 只在"捕获时的代 == 当前代"时才
    // 清当前会话——避免被顶替的旧连接较晚结束时错清正活着的新会话。
    // stateLock 同时保护 sessionGeneration 与 activeStream 的替换。
    private val stateLock = Any()
    private var sessionGeneration = 0

    // 当前活动流服务；新连接接管时先停旧的（见 handleClient）。受 stateLock 保护。
    private var activeStream: TvCastStreamServer? = null

    // 当前服务会话的 sessionKey（无会话为空串），收尾归还仲裁后清空。
    @Volatile private var activeKey: String = ""

    // Set to true when a stream becomes current, and set to false only in onStreamEnded for the
    // current generation.
    @Volatile private var connected = false

    // 当前会话发送者名，无会话为空串
    @Volatile var senderName: String = ""
        // Filled in after a successful handshake and cleared when the current session ends.
        private set

    override fun howTo(): String =
        "电脑上打开 Nearbo 发送端 App，选择「${displayName}」。"

    // The first bind attempt runs on the caller's thread, and only a failure starts the background
    // retries.
    override fun advertise() {
        // 已经在跑了就别再来一次（TCP 端口只能绑一次）
        if (serverSocket != null) return
        if (tryBindAndServe()) return
        // 端口被占住 → 隔一段时间重试，有限次数。
        scope.launch {
            for (attempt in 0 until BIND_RETRY_ATTEMPTS) {
                delay(BIND_RETRY_DELAY_MS)
                // Another advertise call may have bound the port in the meantime, so the retry
                // stops without binding twice.
                if (serverSocket != null) return@launch
                if (tryBindAndServe()) {
                    Log.i("TvCastProtocol", "端口重试第 ${attempt + 1} 次成功")
                    return@launch
                }
            }
            Log.e("TvCastProtocol", "端口 57123 重试 10 次仍然绑定失败，TvCast 通道无法服务（按遥控器 OK 重置可再试一次）")
        }
    }

    // 单次尝试绑定并起 acceptLoop + mDNS。成功返回 true。
    private fun tryBindAndServe(): Boolean {
        // runCatching covers both creating and binding the socket, so any bind failure becomes a
        // false result.
        return runCatching {
            val ss = ServerSocket()
            // SO_REUSEADDR must be set before bind to take effect, which lets the port be rebound
            // right after a previous socket closed.
            ss.reuseAddress = true
            ss.bind(InetSocketAddress(TvCastWireProtocol.PORT))
            ss
        }.map { ss ->
            serverSocket = ss
            scope.launch { acceptLoop(ss) }
            registerMdns()
            Log.i("TvCastProtocol", "TvCast 协议开始广播：$displayName (端口 ${ss.localPort})")
            true
        }.getOrElse { e ->
            Log.w("TvCastProtocol", "TvCast 协议端口 57123 绑定失败: ${e.message}")
            false
        }
    }

    // Closing the server socket makes the blocking accept throw, which ends acceptLoop; the
    // session is stopped last.
    override fun withdraw() {
        unregisterMdns()
        runCatching { serverSocket?.close() }
        serverSocket = null
        // 结束当前会话
        endSession()
    }

    /** 供外部主动结束当前会话。 */
    override fun endSession() {
        // 没有活动会话时直接跳过，不打日志。
        if (activeStream == null) return
        Log.i("TvCastProtocol", "结束 TvCast 会话（让出 Surface）")
        // This only stops the stream; activeStream, senderName and activeKey are cleared only in
        // onStreamEnded.
        activeStream?.stop()
    }

    /** 按当前显示名重新注册 mDNS 广播；未在监听时重新 advertise。 */
    fun refreshAdvertisedName() {
        Log.i("TvCastProtocol", "更新 mDNS 广播名为 '$displayName'")
        unregisterMdns()
        // When the channel is not listening, advertise registers mDNS itself, so this branch never
        // registers twice.
        if (serverSocket != null) registerMdns() else advertise()
    }

    /**
     * 手动重置连接，顺手清会话。
     */
    fun resetConnection() {
        Log.i("TvCastProtocol", "手动重置 TvCast 连接")
        // withdraw 已会停当前会话，再 advertise 重开监听 + 重注册 mDNS。
        withdraw()
        advertise()
    }

    override fun release() {
        withdraw()
    }

    // —— Activity 生命周期：交接 Surface ——

    fun attachSurface(s: Surface) {
        // The stream server receives a lambda that reads this field, not a copy, so it sees
        // whichever surface is attached when it reads it.
        surface = s
    }

    fun detachSurface(s: Surface) {
        // The identity check stops a late detach of an old surface from clearing a newer one that
        // is already attached.
        if (surface === s) surface = null
    }

    // —— TCP accept 循环 ——

    private fun acceptLoop(ss: ServerSocket) {
        while (!ss.isClosed) {
            val socket = try {
                ss.accept()
            } catch (e: Exception) {
                // Closing the socket during withdraw also lands here, so the warning is logged
                // only when the socket is still open.
                if (!ss.isClosed) Log.w("TvCastProtocol", "accept 出错: ${e.message}")
                return
            }
            // Each client is handled in its own coroutine, so a slow handshake never blocks
            // accept.
            scope.launch { handleClient(socket) }
        }
    }

    private fun handleClient(socket: Socket) {
        val remote = socket.inetAddress?.hostAddress ?: "?"
        // 已被仲裁放行但尚未绑定为当前会话的 sessionKey
        var admittedKey: String? = null
        try {
            // 握手读用超时兜底：HELLO 永远不来的客户端不能悬挂本连接任务。
            socket.soTimeout = HELLO_TIMEOUT_MS
            val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
            // A null result is taken to mean the peer closed the connection before sending
            // anything.
            val hello = TvCastWireProtocol.readMessage(input)
            if (hello == null) {
                Log.w("TvCastProtocol", "[$remote] 连接刚建立就关闭了")
                runCatching { socket.close() }
                return
            }
            // 1 = HELLO
            if (hello.type != TvCastWireProtocol.TYPE_HELLO) {
                Log.w("TvCastProtocol", "[$remote] 第一条消息不是 HELLO（0x%02x），拒绝".format(hello.type))
                runCatching { socket.close() }
                return
            }
            val h = TvCastWireProtocol.decodeHello(hello.payload)
            // Only protocol version 1 is accepted, which matches the "pv" attribute advertised
            // over mDNS.
            if (h.protocolVersion.toInt() != 1) {
                Log.w(
                    "TvCastProtocol",
                    "[$remote] 协议版本不匹配（发送端=${h.protocolVersion.toInt()} 我们=1），拒绝",
                )
                runCatching { socket.close() }
                return
            }
            socket.soTimeout = 0  // 进入流阶段，取消读超时
            // 会话级仲裁：电视正被别的设备占着 → 拒绝本会话（BUSY），不动现会话。
            // sessionKey = 通道前缀 + IP。
            val key = "tvcast:$remote"
            // A null result means the session is admitted; any other value is the occupant's id
            // and is only logged.
            val occupant = onSessionAdmit(key, h.senderName, remote)
            if (occupant != null) {
                Log.i("TvCastProtocol", "[$remote] 拒绝 HELLO：电视正被 $occupant 使用")
                val os = DataOutputStream(socket.getOutputStream())
                // 8 = BUSY
                runCatching { TvCastWireProtocol.writeMessage(os, 8.toByte(), ByteArray(0)) }
                runCatching { socket.close() }
                return
            }
            admittedKey = key
            // 回执面板尺寸（2 = HELLO_ACK）
            val (pw, ph) = panelSize()
            val os = DataOutputStream(socket.getOutputStream())
            TvCastWireProtocol.writeMessage(
                os, TvCastWireProtocol.TYPE_HELLO_ACK,
                TvCastWireProtocol.encodeHelloAck(pw, ph),
            )
            Log.i("TvCastProtocol", "[$remote] HELLO 来自 '${h.senderName}'，握手完成")
            senderName = h.senderName
            // 在锁内推进会话代并取出旧会话，锁外停掉旧会话并等它退出（有上限），再启新会话。
            val myGen: Int; val prior: TvCastStreamServer?
            synchronized(stateLock) {
                // A session that started earlier keeps its old generation number, so its later end
                // callback is ignored; for example, generation 1 is dropped once this one is 2.
                sessionGeneration++
                myGen = sessionGeneration
                prior = activeStream
                activeKey = key   // 绑定当前服务会话的 sessionKey，供收尾归还仲裁
                admittedKey = null
            }
            // Waiting up to DECODER_HANDOFF_TIMEOUT_MS lets the old server finish before the new
            // one is built around the same surface.
            if (prior != null) {
                prior.stop()
                prior.awaitFullyStopped(DECODER_HANDOFF_TIMEOUT_MS)
            }
            val reader = TvCastStreamServer(
                socket, { surface },
                onEnded = { onStreamEnded(myGen, remote) },
            )
            synchronized(stateLock) {
                activeStream = reader   // 原子地"变成当前会话"
                connected = true
            }
            // The callbacks run outside stateLock.
            onConnectionChanged(true)
            // 通知上层有发送者接入
            events.onSessionRequest(this, "TvCast")
            // start runs last, so the reader is already activeStream by the time it can end.
            reader.start(scope)
        } catch (e: Exception) {
            // This also catches the SocketTimeoutException thrown when no HELLO arrives within
            // HELLO_TIMEOUT_MS.
            Log.w("TvCastProtocol", "[$remote] 处理连接失败: ${e.message}")
            admittedKey?.let(onSessionRelease)
            runCatching { socket.close() }
        }
    }

    /**
     * 流服务回调：流结束（EOF/读错/stop）。
     *
     * 用会话代守护：只在"捕获时的代 == 当前代"时才清状态。被接管旧连接的回调
     * （代已落后）在此被丢弃，避免错清新会话。
     */
    private fun onStreamEnded(generation: Int, remote: String) {
    	val lostSession: Boolean
    	synchronized(stateLock) {
    		if (generation != sessionGeneration) {
    			lostSession = false
    		} else {
    			connected = false
    			activeStream = null
    			senderName = ""
    			val k = activeKey
    			activeKey = ""
    			// An empty key means there is nothing to return; the release callback runs while
    			// stateLock is held.
    			if (k.isNotEmpty()) onSessionRelease(k)
    			lostSession = true
    		}
    	}
    	// 连接状态回调放在锁外
    	if (lostSession) {
    		onConnectionChanged(false)
    		Log.i("TvCastProtocol", "[$remote] 会话结束")
    	}
    }

    // —— mDNS 广播 ——

    private fun registerMdns() {
        val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        val info = NsdServiceInfo().apply {
            serviceName = displayName
            serviceType = "_tvcast._tcp"
            port = TvCastWireProtocol.PORT
            // The "pv" TXT attribute advertises protocol version 1, the only version handleClient
            // accepts.
            setAttribute("pv", "1")
        }
        val selfRef = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                Log.i("TvCastProtocol", "mDNS 已注册: _tvcast._tcp 为 '${serviceInfo.serviceName}'")
            }
            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                // An already-active registration is only logged as a success; no state changes
                // either way.
                if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                    Log.w("TvCastProtocol", "mDNS _tvcast._tcp 已经在广播 — 当成成功")
                } else {
                    Log.e("TvCastProtocol", "mDNS _tvcast._tcp 注册失败 errorCode=$errorCode")
                }
            }
            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
                Log.d("TvCastProtocol", "mDNS _tvcast._tcp 已注销")
            }
            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.w("TvCastProtocol", "mDNS _tvcast._tcp 注销失败 errorCode=$errorCode（非致命，等 TTL 过期）")
            }
        }
        // The listener is stored before registering, so unregisterMdns can find it even while
        // registration is still pending.
        nsdListener = selfRef
        MdnsSelfHeal.register(nsd, info, selfRef)
    }

    private fun unregisterMdns() {
        val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        // Errors are swallowed and the field is cleared anyway, so a second call does nothing.
        runCatching { nsdListener?.let { MdnsSelfHeal.unregister(nsd, it) } }
        nsdListener = null
    }

    companion object {
        const val ID = "tvcast"
        private const val TAG = "TvCastProtocol"

        /** 端口绑定失败后的重试次数与间隔。 */
        private const val BIND_RETRY_ATTEMPTS = 10
        /**
         * Together these allow 10 retries at 300 ms apart, about 3 seconds after the first failed
         * attempt.
         */
        private const val BIND_RETRY_DELAY_MS = 300L

        /** 握手阶段读超时：收不到 HELLO 的连接不能一直悬挂。 */
        private const val HELLO_TIMEOUT_MS = 5_000

        /** 新连接接管时，等旧流服务完全退出的最长时间。 */
        private const val DECODER_HANDOFF_TIMEOUT_MS = 1_000L
    }
}
