package com.lorrorix.receiver

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.tallano.appleconnect.ap.AirPlaySession
import com.tallano.appleconnect.ap.BPlist
import com.tallano.appleconnect.ap.HapPairing
import com.tallano.appleconnect.ap.Receiver
import com.tallano.appleconnect.ap.Rtsp
import com.tallano.appleconnect.ap.Timeline
import com.velrirel.airplay.AirPlayReceiver
import com.velrirel.airplay.PinRequester
import com.velrirel.airplay.handshake.AirPlayRulesTest
import com.velrirel.airplay.handshake.PairingStore
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowNsdManager

/** The library's own sender (and a few requests of our own) against the AirPlay channel as CastService builds it. */
@RunWith(RobolectricTestRunner::class)
class AirPlayChannelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val arbiter get() = SessionArbiter.get(app)
    private val pins = CopyOnWriteArrayList<String?>()
    private val connected = CopyOnWriteArrayList<Boolean>()
    private val pcm = AtomicInteger()
    private lateinit var channel: AirPlayChannel

    private fun open(mode: AppPrefs.AirPlayPinMode) {
        AppPrefs.setAirPlayPinMode(app, mode)
        SessionArbiter.resetForTest()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> pcm.addAndGet(data.size) }
        channel = AirPlayChannel(
            context = app,
            displayName = AppPrefs.deviceDisplayName(app),
            events = object : ChannelEvents {
                override fun onSessionRequest(channel: CastChannel, protocolName: String) {}
            },
            panelSize = { 1280 to 720 },
            onConnectionChanged = { connected += it },
            onSessionAdmit = { key, sender, address ->
                arbiter.acquire("airplay", key, sender, address).takeIf { !it.granted }?.owner?.deviceName
            },
            onSessionRelease = { key -> arbiter.release("airplay", key) },
            onPinChanged = { pins += it },
        )
        channel.advertise()
    }

    @After
    fun stop() {
        channel.withdraw()
        ShadowAudioTrack.resetTest()
    }

    private fun txt(name: String, type: String): Map<String, String> {
        val nsd = Shadow.extract<ShadowNsdManager>(app.getSystemService(NsdManager::class.java))
        val key = NsdServiceInfo().apply { serviceName = name; serviceType = type }
        return nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key))!!.attributes.mapValues { String(it.value) }
    }

    /** The TV as the sender finds it; bit 48 sends the library's sender down its AirPlay 2 route (pairing, SETUP with streams). */
    private fun discovered(): Receiver {
        val txt = txt(channel.displayName, "_airplay._tcp").toMutableMap()
        val (lo, hi) = txt.getValue("features").split(",")
        txt["features"] = lo + ",0x" + (java.lang.Long.decode(hi) or (1L shl 16)).toString(16)
        return Receiver(channel.displayName, "127.0.0.1", AirPlayReceiver.PORT, txt)
    }

    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!ok()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun request(rtsp: Rtsp, method: String, type: String?, body: ByteArray?) =
        rtsp.request(method, "rtsp://127.0.0.1/1", "RTSP/1.0", mapOf("CSeq" to "1"), type, body)

    private fun dmap(tag: String, value: ByteArray) = tag.toByteArray() + ByteBuffer.allocate(4).putInt(value.size).array() + value

    /** The sender's DACP service: its mDNS responder answers the unicast query, its HTTP server the commands. */
    private class DacpStandIn {
        val commands = CopyOnWriteArrayList<String>()
        private val http = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        private val dns = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 5353)) }

        init {
            thread(isDaemon = true) {
                val p = http.localPort
                // SRV (port) and A (127.0.0.1) for the queried name.
                val answer = byteArrayOf(0, 0, 0x84.toByte(), 0, 0, 0, 0, 2, 0, 0, 0, 0,
                    0, 0, 33, 0, 1, 0, 0, 0, 120, 0, 7, 0, 0, 0, 0, (p shr 8).toByte(), p.toByte(), 0,
                    0, 0, 1, 0, 1, 0, 0, 0, 120, 0, 4, 127, 0, 0, 1)
                val buf = ByteArray(512)
                while (!dns.isClosed) runCatching {
                    val q = DatagramPacket(buf, buf.size).also { dns.receive(it) }
                    dns.send(DatagramPacket(answer, answer.size, q.socketAddress))
                }
            }
            thread(isDaemon = true) {
                while (!http.isClosed) runCatching {
                    http.accept().use { s ->
                        val lines = s.getInputStream().bufferedReader().let { r -> generateSequence { r.readLine() }.takeWhile { it.isNotEmpty() }.toList() }
                        val remote = lines.firstOrNull { it.startsWith("Active-Remote:", true) }?.substringAfter(':')?.trim()
                        commands += lines[0].split(' ')[1] + if (remote.isNullOrEmpty()) " (no Active-Remote)" else ""
                        s.getOutputStream().write("HTTP/1.1 204 No Content\r\nContent-Length: 0\r\n\r\n".toByteArray())
                    }
                }
            }
        }

        fun close() { http.close(); dns.close() }
    }

    @Test
    fun senderPairsTransientlyPlaysAudioWithNowPlayingTakesRemoteControlAndTearsDown() {
        open(AppPrefs.AirPlayPinMode.NEVER)
        // Discovery: both records carry the name and the features; /info says the same.
        val airplay = txt(channel.displayName, "_airplay._tcp")
        assertEquals(airplay["features"], txt(airplay.getValue("deviceid").replace(":", "") + "@" + channel.displayName, "_raop._tcp")["ft"])
        val own = Rtsp("127.0.0.1", AirPlayReceiver.PORT, 5000)
        val info = BPlist.readDict(own.request("GET", "/info", "RTSP/1.0", mapOf("CSeq" to "1"), null, null).body)
        assertEquals(channel.displayName, info["name"])
        assertEquals(Receiver("", "", 0, airplay).features, info["features"])

        val dacp = DacpStandIn()
        val session = AirPlaySession(discovered(), Timeline(), "Test Phone")
        try {
            session.open()
            waitFor("admitted") { connected.lastOrNull() == true && arbiter.owner?.deviceName == "Test Phone" }
            assertNull(pins.lastOrNull())

            // Realtime audio (type 96, sealed with shk) reaches the AudioTrack as PCM.
            repeat(13) { session.sendAudio(ByteArray(352 * 4) { i -> (i * 7).toByte() }, 0, it == 0, 352L * it) }
            waitFor("realtime PCM") { pcm.get() == 13 * 352 * 4 }
            // Buffered audio (type 103, ALAC) over its TCP data port.
            val streams = mapOf("streams" to listOf(mapOf("type" to 103L, "ct" to 2L, "sr" to 44100L, "spf" to 352L)))
            val reply = BPlist.readDict(request(own, "SETUP", "application/x-apple-binary-plist", BPlist.write(streams)).body)
            val port = ((reply["streams"] as List<*>)[0] as Map<*, *>)["dataPort"] as Number
            val rtp = byteArrayOf(0x80.toByte(), 0x60, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1) + AirPlayRulesTest.frame + ByteArray(24)
            Socket("127.0.0.1", port.toInt()).use { s ->
                s.getOutputStream().write(byteArrayOf((rtp.size shr 8).toByte(), rtp.size.toByte()) + rtp)
                waitFor("buffered PCM") { pcm.get() == 14 * 352 * 4 }
            }

            // Volume, DMAP metadata, artwork and progress reach now-playing.
            session.setVolume(-15.0)
            waitFor("volume") { channel.senderVolume == 0.5f }
            request(own, "SET_PARAMETER", "application/x-dmap-tagged", dmap("mlit",
                dmap("minm", "Song".toByteArray()) + dmap("asar", "Artist".toByteArray()) + dmap("asal", "Album".toByteArray())))
            request(own, "SET_PARAMETER", "image/jpeg", byteArrayOf(1, 2, 3))
            request(own, "SET_PARAMETER", "text/parameters", "progress: 1000/45100/442000\r\n".toByteArray())
            val np = channel.nowPlaying!!
            assertEquals(listOf("Test Phone", "Song", "Artist", "Album"), listOf(np.senderName, np.title, np.artist, np.album))
            assertArrayEquals(byteArrayOf(1, 2, 3), np.artwork)
            assertEquals(1000L to 10000L, np.positionMs to np.durationMs)

            // A second sender (another phone) is refused while this one holds the TV.
            val other = BPlist.write(mapOf("deviceID" to "11:22:33:44:55:66", "name" to "Other phone"))
            Socket(InetAddress.getLoopbackAddress(), AirPlayReceiver.PORT, InetAddress.getByName("127.0.0.2"), 0).use { s ->
                s.getOutputStream().write(("SETUP rtsp://127.0.0.1/2 RTSP/1.0\r\nCSeq: 1\r\nContent-Type: " +
                    "application/x-apple-binary-plist\r\nContent-Length: ${other.size}\r\n\r\n").toByteArray() + other)
                assertEquals("RTSP/1.0 453 Not Enough Bandwidth", s.getInputStream().bufferedReader().readLine())
            }

            // The TV's play/pause and next reach the sender's DACP service.
            waitFor("DACP resolved") { channel.remoteControlAvailable }
            val results = CopyOnWriteArrayList<Boolean>()
            channel.sendRemoteCommand("playpause") { results += it }
            channel.sendRemoteCommand("nextitem") { results += it }
            waitFor("DACP commands") { results.size == 2 && results.all { it } }
            assertEquals(setOf("/ctrl-int/1/playpause", "/ctrl-int/1/nextitem"), dacp.commands.toSet())
        } finally {
            session.close()
            own.close()
            dacp.close()
        }
        // TEARDOWN ends the session.
        waitFor("torn down") { connected.lastOrNull() == false && channel.nowPlaying == null && arbiter.owner == null }
    }

    @Test
    fun pinPairingIsRememberedWrongPinFailsAndForgettingMakesTheSenderPairAgain() {
        open(AppPrefs.AirPlayPinMode.FIRST_ONLY)
        val rtsp = Rtsp("127.0.0.1", AirPlayReceiver.PORT, 5000)
        fun pinStart() = rtsp.request("POST", "/pair-pin-start", "HTTP/1.1", null, null, null)
        try {
            pinStart()
            val shown = pins.last()!!
            assertEquals("127.0.0.1", PinRequester.who)
            assertThrows(IOException::class.java) { HapPairing.setup(rtsp, ((shown.toInt() + 1) % 10000).toString().padStart(4, '0')) }
            assertNull(pins.last())

            pinStart()
            val credentials = HapPairing.setup(rtsp, pins.last()!!)
            assertNull(pins.last())
            assertEquals(1, PairingStore(app).devices().size)

            // Remembered: the sender pair-verifies and streams without a PIN.
            val before = pins.size
            AirPlaySession(discovered(), Timeline(), "Test Phone").apply { this.credentials = credentials; open(); close() }
            assertEquals(before, pins.size)
            channel.refreshPairingAdvertisement()
            assertEquals("0x4", txt(channel.displayName, "_airplay._tcp")["flags"])

            // Forgotten (as the settings' forget dialog does): pair-verify is refused, a PIN is needed again.
            PairingStore(app).run { remove(devices().single().id) }
            channel.refreshPairingAdvertisement()
            assertEquals("0xC", txt(channel.displayName, "_airplay._tcp")["flags"])
            val again = AirPlaySession(discovered(), Timeline(), "Test Phone").apply { this.credentials = credentials }
            try {
                assertThrows(IOException::class.java) { again.open() }
            } finally {
                again.close()
            }
        } finally {
            rtsp.close()
        }
    }
}
