// Stand-in for an AirPlay 2 speaker on the home network (a HomePod, say) at 127.0.0.2, a loopback
// address that is not the TV's own: it answers mDNS queries for _airplay._tcp, pairs transiently
// (PIN 3939) and encrypts its control channel, takes SETUP/RECORD/FLUSH/SET_PARAMETER/TEARDOWN, and
// receives the audio stream with the app's own AudioStreamServer, which counts the packets it
// decrypts. It records each request ([requests]), the volumes set ([volumes]) and the streams set
// up and not yet torn down ([open]); a stream stays open when its sender drops the connection
// without TEARDOWN, as a real speaker's does. The app finds it on the interface named by
// debug.nearbo.speaker_lan (lo).
package device

import com.lorrorix.receiver.companion.CompanionCrypto
import com.tallano.appleconnect.ap.BPlist
import com.velrirel.airplay.RtspRequest
import com.velrirel.airplay.RtspResponse
import com.velrirel.airplay.handshake.AudioStreamServer
import com.velrirel.airplay.handshake.HapControlChannel
import com.velrirel.airplay.handshake.HapDecryptingInputStream
import com.velrirel.airplay.handshake.HapTlv
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object AirPlaySpeaker {
    const val HOST = "127.0.0.2"
    const val NAME = "Kitchen"
    const val DEVICE_ID = "5A:11:0C:2E:00:01"
    /** Feature bits 38, 46 and 48 in the high word: an AirPlay 2 receiver. */
    private const val FEATURES = "0x445F8A00,0x1C340"

    /** Request lines received, e.g. `SETUP`, `SET_PARAMETER volume: -15.000000`, `TEARDOWN`. */
    @JvmField val requests: MutableList<String> = CopyOnWriteArrayList()
    /** The volumes set, in dB. */
    @JvmField val volumes: MutableList<Double> = CopyOnWriteArrayList()
    /** Stream ids (the last part of the request URI) set up and not torn down. */
    @JvmField val open: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val streams = ConcurrentHashMap<String, AudioStreamServer>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var server: ServerSocket? = null

    /** Audio packets received and decrypted, over all streams. */
    @JvmStatic val packets: Long get() = streams.values.sumOf { it.packets }

    @JvmStatic
    @Synchronized
    fun start() {
        if (server != null) return
        val socket = ServerSocket(0, 50, InetAddress.getByName(HOST))
        server = socket
        thread(isDaemon = true, name = "speaker-rtsp") {
            while (true) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "speaker-conn") { serve(client) }
            }
        }
        val mdns = MulticastSocket(null).apply {
            reuseAddress = true
            bind(InetSocketAddress(5353))
            joinGroup(InetSocketAddress(InetAddress.getByName("224.0.0.251"), 5353), null)
        }
        thread(isDaemon = true, name = "speaker-mdns") { answer(mdns, socket.localPort) }
    }

    // ---- mDNS ----

    /** Answers each query that asks for _airplay._tcp, straight back to the asker. */
    private fun answer(socket: MulticastSocket, port: Int) {
        val buf = ByteArray(9000)
        val reply = announcement(port)
        while (true) {
            val packet = DatagramPacket(buf, buf.size)
            runCatching { socket.receive(packet) }.onFailure { return }
            val query = (buf[2].toInt() and 0x80) == 0
            if (query && String(buf, 0, packet.length, Charsets.ISO_8859_1).contains("_airplay")) {
                runCatching { socket.send(DatagramPacket(reply, reply.size, packet.socketAddress)) }
            }
        }
    }

    /** PTR, SRV, TXT and A records of the speaker, names uncompressed. */
    private fun announcement(port: Int): ByteArray {
        val out = ByteArrayOutputStream()
        fun u16(v: Int) { out.write(v shr 8); out.write(v) }
        fun name(n: String) = ByteArrayOutputStream().apply {
            for (label in n.split('.')) { val b = label.toByteArray(); write(b.size); write(b) }
            write(0)
        }.toByteArray()
        fun record(owner: String, type: Int, data: ByteArray) {
            out.write(name(owner)); u16(type); u16(1); u16(0); u16(120); u16(data.size); out.write(data)
        }
        val instance = "$NAME._airplay._tcp.local"
        val target = "kitchen.local"
        u16(0); u16(0x8400); u16(0); u16(4); u16(0); u16(0)
        record("_airplay._tcp.local", 12, name(instance))
        record(instance, 33, byteArrayOf(0, 0, 0, 0, (port shr 8).toByte(), port.toByte()) + name(target))
        val txt = ByteArrayOutputStream()
        for (kv in listOf("deviceid=$DEVICE_ID", "features=$FEATURES", "model=AudioAccessory5,1", "flags=0x4")) {
            txt.write(kv.length); txt.write(kv.toByteArray())
        }
        record(instance, 16, txt.toByteArray())
        record(target, 1, InetAddress.getByName(HOST).address)
        return out.toByteArray()
    }

    // ---- RTSP ----

    private fun serve(socket: Socket) {
        val raw = BufferedInputStream(socket.getInputStream())
        var input: InputStream = raw
        val out = socket.getOutputStream()
        var channel: HapControlChannel? = null
        var srp: CompanionCrypto.SrpServer? = null
        try {
            while (true) {
                val r = RtspRequest.read(input) ?: break
                var secret: ByteArray? = null
                val id = r.uri.substringAfterLast('/')
                val reply = when (r.method) {
                    "POST" -> if (r.path != "/pair-setup") RtspResponse() else {
                        val tlv = HapTlv.decode(r.bodyBytes)
                        when (tlv[6]?.firstOrNull()?.toInt()) {
                            1 -> CompanionCrypto.SrpServer("3939").let { s ->
                                srp = s
                                tlvReply(6 to byteArrayOf(2), 3 to s.publicKey, 2 to s.salt)
                            }
                            3 -> srp?.verifyClientProof(tlv[3] ?: ByteArray(0), tlv[4] ?: ByteArray(0))?.let { proof ->
                                secret = srp?.sessionKey()
                                tlvReply(6 to byteArrayOf(4), 4 to proof)
                            } ?: tlvReply(6 to byteArrayOf(4), 7 to byteArrayOf(2))
                            else -> tlvReply(6 to byteArrayOf(2), 7 to byteArrayOf(2))
                        }
                    }
                    "SETUP" -> {
                        requests += "SETUP"
                        val stream = (BPlist.readDict(r.bodyBytes)["streams"] as? List<*>)?.firstOrNull() as? Map<*, *>
                        if (stream == null) plist(linkedMapOf("timingPort" to 0L)) else {
                            val s = AudioStreamServer((stream["sr"] as? Number)?.toInt() ?: 44100, 2,
                                (stream["ct"] as? Number)?.toInt() ?: 1, (stream["spf"] as? Number)?.toInt() ?: 352,
                                stream["shk"] as? ByteArray)
                            s.start(scope)
                            streams.put(id, s)?.stop()
                            open += id
                            plist(linkedMapOf("streams" to listOf(linkedMapOf("type" to 96L,
                                "dataPort" to s.dataPort.toLong(), "controlPort" to s.controlPort.toLong()))))
                        }
                    }
                    "SET_PARAMETER" -> {
                        requests += "SET_PARAMETER " + r.body.trim()
                        r.body.lines().firstOrNull { it.startsWith("volume:") }
                            ?.substringAfter(':')?.trim()?.toDoubleOrNull()?.let { volumes += it }
                        RtspResponse()
                    }
                    "TEARDOWN" -> {
                        requests += "TEARDOWN"
                        streams[id]?.stop()
                        if (open.remove(id)) RtspResponse() else RtspResponse(454, "Session Not Found")
                    }
                    else -> { requests += r.method; RtspResponse(headers = linkedMapOf("Audio-Latency" to "11025")) }
                }
                val bytes = reply.encode(r)
                out.write(channel?.seal(bytes) ?: bytes)
                out.flush()
                // The reply that completes pairing goes out in the clear; what follows is sealed.
                secret?.let { channel = HapControlChannel(it); input = HapDecryptingInputStream(raw, channel!!) }
            }
        } catch (_: Exception) {
        } finally {
            runCatching { socket.close() }
        }
    }

    private fun tlvReply(vararg entries: Pair<Int, ByteArray>) = RtspResponse(
        headers = linkedMapOf("Content-Type" to "application/octet-stream"), bodyBytes = HapTlv.encode(linkedMapOf(*entries)))

    private fun plist(map: Map<String, Any>) = RtspResponse(
        headers = linkedMapOf("Content-Type" to "application/x-apple-binary-plist"), bodyBytes = BPlist.write(map))
}
