/*
 * Answers SSDP discovery for a UPnP media renderer so control points on the LAN can fetch its
 * description from the HTTP port. start() launches two coroutines on an IO scope. One binds a
 * multicast socket on port 1900, reads M-SEARCH datagrams and unicasts a 200 OK for matching
 * search targets. The other multicasts NOTIFY alive for six notification types every 10 seconds.
 * Both loops run while the shared running flag is set; stop() clears it, sends byebye, cancels the
 * jobs and closes the shared socket, and a failed listener reopens after 5 seconds while still
 * running.
 */
package com.lorrorix.receiver.dlna

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * SSDP 发现服务：让手机发现我们的接收端。
 * - 监听多播 M-SEARCH（239.255.255.250:1900），只对匹配的搜索目标回应 200 OK
 * - 周期性发送 NOTIFY alive；停止时发送 byebye
 */
class SsdpService(
    private val udn: String,        // 设备唯一名（不含 "uuid:" 前缀）
    private val httpPort: Int
) {
    /**
     * SupervisorJob keeps a failure in one loop from cancelling the other, and Dispatchers.IO
     * suits the blocking socket calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Blocking receive ignores coroutine cancellation, so both loops check this flag between
     * iterations.
     */
    private val running = AtomicBoolean(false)
    private var listenerJob: Job? = null
    private var notifyJob: Job? = null
    /**
     * listenOnce sets and clears this, and stop() closes it so that a blocked receive throws.
     */
    private var socket: MulticastSocket? = null

    fun start() {
        // The flag must be set before launching, or both loops would exit at once.
        running.set(true)
        listenerJob = scope.launch { runListener() }
        notifyJob = scope.launch { runPeriodicNotify() }
    }

    fun stop() {
        running.set(false)
        // byebye goes out through its own socket in sendNotify, so it does not need the listener
        // socket, and any failure is ignored.
        runCatching { sendNotify("ssdp:byebye") }
        listenerJob?.cancel()
        notifyJob?.cancel()
        runCatching { socket?.close() }
        socket = null
    }

    private fun location(): String {
        val ip = localIpAddress() ?: "0.0.0.0"
        return "http://$ip:$httpPort/description.xml"
    }

    /**
     * 选第一个非回环、在用、可多播且带 IPv4 地址的网卡；没有则取第一个可多播网卡。
     */
    private fun multicastInterface(): NetworkInterface? =
        NetworkInterface.getNetworkInterfaces().asSequence()
            .filter { runCatching { !it.isLoopback && it.isUp && it.supportsMulticast() }.getOrDefault(false) }
            .toList()
            .let { ifaces ->
                ifaces.firstOrNull { it.inetAddresses.asSequence().any { a -> a is Inet4Address } }
                    ?: ifaces.firstOrNull()
            }

    /**
     * Each listenOnce returns after an error or a stop, then the loop waits LISTEN_RETRY_MS before
     * rebinding.
     */
    private suspend fun runListener() {
        while (running.get()) {
            listenOnce()
            if (running.get()) delay(LISTEN_RETRY_MS)
        }
    }

    private fun listenOnce() {
        try {
            // The socket is created unbound so reuseAddress can be set before binding, letting
            // other SSDP listeners share port 1900.
            val ms = MulticastSocket(null).apply {
                reuseAddress = true
                bind(InetSocketAddress(SSDP_PORT))
            }
            socket = ms
            val group = InetSocketAddress(InetAddress.getByName(SSDP_ADDR), 0)
            val iface = multicastInterface()
            // When multicastInterface returns null, joinGroup receives null and the socket picks
            // the interface.
            ms.joinGroup(group, iface)   // 只在所选网卡上收多播
            Log.i(TAG, "SSDP 监听 $SSDP_ADDR:$SSDP_PORT（网卡：${iface?.name}）")

            // The buffer is reused, and packet.length limits each decode, so bytes left from
            // earlier datagrams are ignored; longer datagrams are cut at 4096 bytes.
            val buf = ByteArray(4096)
            while (running.get()) {
                val packet = DatagramPacket(buf, buf.size)
                try {
                    ms.receive(packet)
                } catch (e: Exception) {
                    // After stop() closes the socket, receive throws. The loop then exits, without
                    // logging once stopped, and the listener rebinds after a delay if still running.
                    if (running.get()) Log.w(TAG, "SSDP 接收出错: ${e.message}")
                    break
                }
                val text = String(packet.data, 0, packet.length, Charsets.UTF_8)
                // Only M-SEARCH requests get a reply, and other SSDP traffic such as NOTIFY is
                // dropped.
                if (text.startsWith("M-SEARCH", ignoreCase = true)) {
                    handleSearch(text, packet.address, packet.port)
                }
            }
        } catch (e: Exception) {
            if (running.get()) Log.e(TAG, "SSDP 监听失败，稍后重试", e)
        } finally {
            // This runs on every exit path, whether an error occurred during bind or join, or the
            // receive loop broke.
            socket?.let { runCatching { it.close() } }
            socket = null
        }
    }

    private fun handleSearch(request: String, fromAddr: InetAddress, fromPort: Int) {
        // Only the first "ST:" header is used, and substringAfter splits at its first colon, so
        // "ST: urn:schemas-upnp-org:service:AVTransport:1" keeps its inner colons; a request with
        // no ST gets no reply.
        val st = request.lineSequence()
            .firstOrNull { it.startsWith("ST:", ignoreCase = true) }
            ?.substringAfter(":")?.trim() ?: return

        // 只回应全设备 / 根设备 / 本设备 UUID / MediaRenderer 及其各服务的搜索目标
        val matches = st == "ssdp:all" ||
            st == "upnp:rootdevice" ||
            st == "uuid:$udn" ||
            st.startsWith("urn:schemas-upnp-org:device:MediaRenderer") ||
            st.startsWith("urn:schemas-upnp-org:service:AVTransport") ||
            st.startsWith("urn:schemas-upnp-org:service:RenderingControl") ||
            st.startsWith("urn:schemas-upnp-org:service:ConnectionManager")

        Log.i(TAG, "M-SEARCH 来自 ${fromAddr.hostAddress}:$fromPort  ST=$st  ${if (matches) "→ 回应" else "→ 忽略（ST 不匹配）"}")
        // Prefix checks accept any version suffix, so a search for AVTransport:2 also matches and
        // its ST is echoed back.
        if (!matches) return

        // With udn "abc", ST "upnp:rootdevice" gives "uuid:abc::upnp:rootdevice", and ST
        // "uuid:abc" gives just "uuid:abc".
        val usn = if (st == "uuid:$udn") "uuid:$udn" else "uuid:$udn::$st"
        val response = "HTTP/1.1 200 OK\r\n" +
            "CACHE-CONTROL: max-age=1800\r\n" +
            "EXT:\r\n" +
            "LOCATION: ${location()}\r\n" +
            "SERVER: Android/10 UPnP/1.0 Nearbo/1.0\r\n" +
            "ST: $st\r\n" +
            "USN: $usn\r\n\r\n"

        runCatching {
            // The reply is unicast from a new ephemeral socket to the sender's address and port,
            // and use closes that socket.
            DatagramSocket().use { ds ->
                val out = response.toByteArray(Charsets.UTF_8)
                ds.send(DatagramPacket(out, out.size, fromAddr, fromPort))
            }
        }.onFailure { Log.w(TAG, "SSDP 回应发送失败", it) }
    }

    /** 周期性 NOTIFY，发六个 NT：rootdevice / 设备 UUID / MediaRenderer / AVTransport / RenderingControl / ConnectionManager */
    private suspend fun runPeriodicNotify() {
        while (running.get()) {
            // notifyFailed limits logging to the first failure, and the loop keeps running after
            // it.
            runCatching { sendNotify("ssdp:alive") }
                .onFailure { if (!notifyFailed) { notifyFailed = true; Log.w(TAG, "SSDP NOTIFY failed", it) } }
            // delay is cancellable, so notifyJob.cancel() in stop ends the loop here.
            delay(NOTIFY_INTERVAL_MS)
        }
    }

    /**
     * This flag is set once and never reset, so later NOTIFY failures are silent.
     */
    @Volatile private var notifyFailed = false

    private fun sendNotify(nts: String) {
        // Each pair is an NT and its USN; the UUID entry uses the NT itself, and the others prefix
        // "uuid:<udn>::".
        val nts_items = listOf(
            "upnp:rootdevice" to "uuid:$udn::upnp:rootdevice",
            "uuid:$udn" to "uuid:$udn",
            "urn:schemas-upnp-org:device:MediaRenderer:1" to "uuid:$udn::urn:schemas-upnp-org:device:MediaRenderer:1",
            "urn:schemas-upnp-org:service:AVTransport:1" to "uuid:$udn::urn:schemas-upnp-org:service:AVTransport:1",
            "urn:schemas-upnp-org:service:RenderingControl:1" to "uuid:$udn::urn:schemas-upnp-org:service:RenderingControl:1",
            "urn:schemas-upnp-org:service:ConnectionManager:1" to "uuid:$udn::urn:schemas-upnp-org:service:ConnectionManager:1"
        )
        // A fresh send-only socket is used each round; if one send throws, the rest of the round
        // is skipped and use still closes the socket.
        MulticastSocket().use { ms ->
            multicastInterface()?.let { runCatching { ms.networkInterface = it } }  // 从选定网卡发出
            for ((nt, usn) in nts_items) {
                val msg = "NOTIFY * HTTP/1.1\r\n" +
                    "HOST: $SSDP_ADDR:$SSDP_PORT\r\n" +
                    "CACHE-CONTROL: max-age=1800\r\n" +
                    "LOCATION: ${location()}\r\n" +
                    "NT: $nt\r\n" +
                    "NTS: $nts\r\n" +
                    "SERVER: Android/10 UPnP/1.0 Nearbo/1.0\r\n" +
                    "USN: $usn\r\n\r\n"
                val out = msg.toByteArray(Charsets.UTF_8)
                ms.send(DatagramPacket(out, out.size, InetAddress.getByName(SSDP_ADDR), SSDP_PORT))
            }
        }
    }

    private fun localIpAddress(): String? = runCatching {
        // Returns the first IPv4 address of any up, non-loopback interface in enumeration order,
        // or null on error.
        NetworkInterface.getNetworkInterfaces().asSequence()
            .filter { !it.isLoopback && it.isUp }
            .flatMap { it.inetAddresses.asSequence() }
            .filterIsInstance<Inet4Address>()
            .firstOrNull()?.hostAddress
    }.getOrNull()

    companion object {
        private const val TAG = "SsdpService"
        private const val SSDP_ADDR = "239.255.255.250"
        private const val SSDP_PORT = 1900
        private const val NOTIFY_INTERVAL_MS = 10_000L
        private const val LISTEN_RETRY_MS = 5_000L
    }
}
