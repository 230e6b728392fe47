/*
 * Periodically checks whether this device's own mDNS responder still answers for a service it
 * registered, and logs when it keeps going quiet. register and unregister wrap the NsdManager
 * calls and record each service in records, keyed by its listener. start schedules check on a
 * single daemon thread, first after 90 s and then 60 s after each run ends. Each check picks a
 * recorded service, finds a site-local IPv4 address, and has askNetwork send a query and wait for
 * a reply from that same address. The silent counter carries the run of failures from one check to
 * the next.
 */
package com.lorrorix.receiver

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * 定时自检: 拿已注册服务的 SRV 直接问网络, 看本机 mdnsd 是否还在应答;
 * 连续沉默时记日志.
 */
object MdnsSelfHeal {
    private const val TAG = "MdnsSelfHeal"
    private const val FIRST_CHECK_S = 90L
    private const val CHECK_EVERY_S = 60L
    private const val LISTEN_MS = 3000
    private const val SILENT_ROUNDS = 3

    private val GROUP: InetAddress = InetAddress.getByName("")
    /**
     * Keyed by listener so unregister can drop exactly the record that listener registered; check
     * reads only the values.
     */
    private val records = ConcurrentHashMap<NsdManager.RegistrationListener, Record>()
    private val extra = ConcurrentHashMap<String, Record>() // mDNS 旁注
    private var timer: ScheduledExecutorService? = null
    private var app: Context? = null
    /**
     * silent and seenOk are read and written only inside check, which runs only on the timer
     * thread.
     */
    private var silent = 0
    private var seenOk = false

    /** 登记"也可通过 mDNS 找到"的别名 — key 用来定点撤销 */
    @JvmStatic
    fun announceAlso(key: String, type: String, name: String, port: Int) {
        extra[key] = Record(type.removeSuffix(".").removeSuffix(".local"), name, port, emptyMap())
    }

    @JvmStatic
    fun forget(key: String) {
        extra.remove(key)
    }

    /** 注册包一层 — 记下记录, unregister 时才知道收回哪个 */
    @JvmStatic
    fun register(nsd: NsdManager, info: NsdServiceInfo, listener: NsdManager.RegistrationListener) {
        // Null TXT values are stored as empty arrays, and if reading the attributes throws, the
        // record gets an empty map so the registration still goes ahead.
        records[listener] =
            Record(
                type = info.serviceType.trimEnd(*charArrayOf()),
                name = info.serviceName,
                port = info.port,
                txt = runCatching { info.attributes.mapValues { it.value ?: ByteArray(0) } }
                    .getOrElse { emptyMap() },
            )
        nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    @JvmStatic
    fun unregister(nsd: NsdManager, listener: NsdManager.RegistrationListener) {
        records.remove(listener)
        nsd.unregisterService(listener)
    }

    @Synchronized
    fun start(context: Context) {
        // A later start does nothing, so at most one timer exists; @Synchronized stops two
        // concurrent callers from both creating one.
        if (timer != null) return
        app = context.applicationContext
        timer = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, TAG).apply { isDaemon = true } // 后台自检不能拖住进程不给走
        }.also {
            it.scheduleWithFixedDelay(
                { runCatching { check() }.onFailure { e -> Log.w(TAG, "check failed", e) } },
                FIRST_CHECK_S, CHECK_EVERY_S, TimeUnit.SECONDS,
            )
        }
    }

    private fun check() {
        val rec =
            records.values.firstOrNull { it.type.startsWith("_tvcast.") } ?: records.values.firstOrNull()
                ?: return // 还没报过名 — 没东西可拿来探针
        val ip = wifiAddress() ?: return
        if (askNetwork(ip, rec)) {
            val wasSilent = silent
            silent = 0
            // "answers again" is logged only after at least 3 silent rounds; otherwise a success
            // is logged once, the first time, through seenOk.
            if (wasSilent >= SILENT_ROUNDS) {
                Log.i(TAG, "mdnsd answers again")
            } else if (!seenOk) {
                Log.i(TAG, "mdnsd answers for '${rec.name}.${rec.type}'")
            }
            seenOk = true
            return
        }
        silent++
        if (silent <= SILENT_ROUNDS || silent % 30 == 0) {
            Log.w(
                TAG,
                "mdnsd did not answer for '${rec.name}.${rec.type}' ($silent rounds); " +
                    "restarting 近连 TV brings it back",
            )
        }
    }

    /** 带着自家报过名的服务发 SRV 问句; 只等本机的应答 */
    private fun askNetwork(ip: Inet4Address, probe: Record): Boolean {
        // If no interface owns the address, the round counts as answered and silent is reset.
        val iface = NetworkInterface.getByInetAddress(ip) ?: return true
        val socket = MulticastSocket(null as SocketAddress?)
        socket.reuseAddress = true
        // reuseAddress is set before bind so the socket can share port 5353 with other sockets
        // already bound to it.
        socket.bind(InetSocketAddress(5353))
        socket.networkInterface = iface
        // The short receive timeout lets the loop keep checking the 3000 ms deadline; a timeout
        // just starts the next wait.
        socket.soTimeout = 300
        return try {
            socket.joinGroup(InetSocketAddress(GROUP, 5353), iface)
            val question = srvQuestion("${probe.name}.${probe.type}.local")
            socket.send(DatagramPacket(question, question.size, GROUP, 5353))

            val needleName = probe.name.toByteArray()
            // Only the first label of the type is matched, e.g. "_tvcast" from "_tvcast._tcp".
            val needleService = probe.type.substringBefore('.').toByteArray()
            val buf = ByteArray(9000)
            val until = System.currentTimeMillis() + LISTEN_MS
            while (System.currentTimeMillis() < until) {
                val pkt = DatagramPacket(buf, buf.size)
                try {
                    socket.receive(pkt)
                } catch (_: SocketTimeoutException) {
                    continue
                }
                // 只认本机发出的应答包 (QR 位已置)
                if (pkt.address != ip || pkt.length < 12 || (buf[2].toInt() and 0x80) == 0) continue
                // Copying only pkt.length bytes stops leftover bytes from an earlier, larger
                // packet in the reused buffer from producing a match.
                val body = buf.copyOf(pkt.length)
                if (contains(body, needleName) && contains(body, needleService)) return true
            }
            false
        } finally {
            // A failure to leave the group is ignored so the socket is still closed.
            runCatching { socket.leaveGroup(InetSocketAddress(GROUP, 5353), iface) }
            socket.close()
        }
    }

    private fun wifiAddress(): Inet4Address? =
        runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback && it.supportsMulticast() }
                .flatMap { Collections.list(it.inetAddresses) }
                .firstOrNull { it is Inet4Address && it.isSiteLocalAddress } as? Inet4Address
        }.getOrNull()

    // ---- mDNS 线格式 ----

    internal fun srvQuestion(qname: String): ByteArray {
        val out = ByteArrayOutputStream()
        // Byte 5 is the low byte of the question count, so the header declares one question.
        out.write(ByteArray(12).also { it[5] = 1 }) // 1 条问题, 其余段数为 0
        for (label in qname.split(*charArrayOf())) {
            // Empty labels are skipped because a zero length byte would end the name early.
            if (label.isEmpty()) continue
            val b = label.toByteArray()
            out.write(b.size)
            out.write(b)
        }
        out.write(0) // 根
        out.write(byteArrayOf())
        return out.toByteArray()
    }

    class Record(
        val type: String,
        val name: String,
        val port: Int,
        val txt: Map<String, ByteArray>,
    )

    /** 字节级包含 */
    internal fun contains(data: ByteArray, part: ByteArray): Boolean {
        if (part.isEmpty()) return true
        val last = data.size - part.size
        /**
         * If part is longer than data, last is negative and the range is empty, so the result is
         * false; e.g. data of 5 bytes and part of 2 test offsets 0 to 3.
         */
        for (i in 0..last) {
            if (part.indices.all { data[i + it] == part[it] }) return true
        }
        return false
    }
}
