package com.lorrorix.receiver

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.net.nsd.NsdManager
import android.os.Looper
import android.view.Surface
import android.net.nsd.NsdServiceInfo
import com.tallano.appleconnect.ap.AirPlaySession
import com.tallano.appleconnect.ap.BPlist
import com.tallano.appleconnect.ap.Crypto
import com.tallano.appleconnect.ap.HapPairing
import com.tallano.appleconnect.ap.Receiver
import com.tallano.appleconnect.ap.Rtsp
import com.tallano.appleconnect.ap.Timeline
import com.velrirel.airplay.AirPlayReceiver
import com.velrirel.airplay.DisplayProfile
import com.velrirel.airplay.HevcSupport
import com.velrirel.airplay.StreamStats
import com.velrirel.airplay.VideoDecoder
import com.velrirel.airplay.PinRequester
import com.velrirel.airplay.handshake.AirPlayRulesTest
import com.velrirel.airplay.handshake.PairingStore
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import java.time.Duration
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.ShadowNsdManager

/** The library's own sender (and a few requests of our own) against the AirPlay channel as CastService builds it. */
@RunWith(RobolectricTestRunner::class)
class AirPlayChannelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val arbiter get() = SessionArbiter.get(app)
    private val pins = CopyOnWriteArrayList<String?>()
    private val connected = CopyOnWriteArrayList<Boolean>()
    private val pcm = AtomicInteger()
    private val video = CopyOnWriteArrayList<String>()
    private val videoEvents = CopyOnWriteArrayList<String>()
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
            onVideoStarted = { videoEvents += "started" },
            onVideoStopped = { videoEvents += "stopped" },
        )
        channel.advertise()
    }

    @After
    fun stop() {
        channel.withdraw()
        ShadowAudioTrack.resetTest()
        ShadowMediaCodec.clearCodecs()
        HevcSupport.clearPersistedFailure()
        DisplayProfile.resetForTest()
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
            // Buffered audio (type 103, ALAC) over its TCP data port, sealed with its stream key as the library seals
            // audio: the payload with its tag, then the nonce's last 8 bytes.
            val shk = ByteArray(32) { it.toByte() }
            val streams = mapOf("streams" to listOf(mapOf("type" to 103L, "ct" to 2L, "sr" to 44100L, "spf" to 352L, "shk" to shk)))
            val reply = BPlist.readDict(request(own, "SETUP", "application/x-apple-binary-plist", BPlist.write(streams)).body)
            val port = ((reply["streams"] as List<*>)[0] as Map<*, *>)["dataPort"] as Number
            val header = byteArrayOf(0x80.toByte(), 0x60, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1)
            val nonce = ByteArray(12).also { it[4] = 7 }
            val frame = AirPlayRulesTest.frame
            val rtp = header + Crypto.seal(shk, nonce, header.copyOfRange(4, 12), frame, 0, frame.size) + nonce.copyOfRange(4, 12)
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

    /** A decoder that records its codec data (csd, with start codes) when configured, then each input. */
    private fun recordingDecoder(mime: String) = ShadowMediaCodec.addDecoder(mime, ShadowMediaCodec.CodecConfig(65536, 65536,
        object : ShadowMediaCodec.CodecConfig.Codec {
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                video += "csd " + hex(format.getByteBuffer("csd-0")!!.let { b -> ByteArray(b.remaining()).also { b.get(it) } })
            }
            override fun process(i: ByteBuffer, o: ByteBuffer) {
                val b = ByteArray(i.remaining()).also { i.get(it) }
                video += hex(b); o.put(b)
            }
        }))

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    private fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /**
     * A small mirroring sender: fp-setup, SETUP with its key wrapped as the FairPlay stand-in takes it,
     * the type 110 stream, and packets of a 128-byte header and a payload on the stream's port.
     */
    private inner class MirrorSender(val hevc: Boolean = false) {
        val rtsp = Rtsp("127.0.0.1", AirPlayReceiver.PORT, 5000)
        val key = ByteArray(16) { (it * 11).toByte() }
        val stream: Socket
        private val cipher: Cipher

        init {
            val fp1 = rtsp.request("POST", "/fp-setup", "RTSP/1.0", mapOf("CSeq" to "1"), "application/octet-stream",
                "FPLY".toByteArray() + byteArrayOf(3, 1, 1, 0, 0, 0, 0, 4, 2, 0, 2, 0xBB.toByte()))
            val fp2 = rtsp.request("POST", "/fp-setup", "RTSP/1.0", mapOf("CSeq" to "2"), "application/octet-stream",
                "FPLY".toByteArray() + byteArrayOf(3, 1, 3) + ByteArray(157) { it.toByte() })
            assertEquals(listOf(142, 32), listOf(fp1.body.size, fp2.body.size))
            val plist = mapOf("deviceID" to "AA:BB:CC:00:11:22", "name" to "Mirroring Phone", "isScreenMirroringSession" to true,
                "ekey" to ByteArray(56) + key, "eiv" to ByteArray(16))
            request(rtsp, "SETUP", "application/x-apple-binary-plist", BPlist.write(plist))
            val reply = BPlist.readDict(request(rtsp, "SETUP", "application/x-apple-binary-plist",
                BPlist.write(mapOf("streams" to listOf(mapOf("type" to 110L, "streamConnectionID" to 123456789L))))).body)
            val port = ((reply["streams"] as List<*>)[0] as Map<*, *>)["dataPort"] as Number
            fun derive(label: String) = MessageDigest.getInstance("SHA-512").digest("${label}123456789".toByteArray() + key).copyOf(16)
            cipher = Cipher.getInstance("AES/CTR/NoPadding")
                .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(derive("AirPlayStreamKey"), "AES"), IvParameterSpec(derive("AirPlayStreamIV"))) }
            stream = Socket("127.0.0.1", port.toInt())
        }

        fun send(type: Int, payload: ByteArray, width: Float = 0f, height: Float = 0f) {
            val h = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN).putInt(payload.size).put(4, type.toByte())
                .putLong(8, 0L).putFloat(56, width).putFloat(60, height)
            stream.getOutputStream().write(h.array() + payload)
        }

        fun frame(vararg nals: ByteArray) =
            send(0, cipher.update(nals.fold(ByteArray(0)) { a, n -> a + ByteBuffer.allocate(4).putInt(n.size).array() + n }))

        fun close() { stream.close(); rtsp.close() }
    }

    @Test
    fun photosAreShownOrRefusedAndAMirroredScreenReachesTheDecoderCodecDataFirst() {
        recordingDecoder("video/avc")
        open(AppPrefs.AirPlayPinMode.NEVER)
        channel.attachSurface(Surface(SurfaceTexture(0)))

        // A photo is shown at its size; a file that isn't an image is refused with the reason.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val http = Rtsp("127.0.0.1", AirPlayReceiver.PORT, 5000)
        try {
            assertEquals(200, http.request("PUT", "/photo", "HTTP/1.1", null, "image/png", png).code)
            assertEquals(40 to 30, StreamStats.videoWidth to StreamStats.videoHeight)
            val refused = http.request("PUT", "/photo", "HTTP/1.1", null, "image/jpeg", "not an image".toByteArray())
            assertEquals(415 to "not a JPEG or PNG image", refused.code to String(refused.body))
        } finally {
            http.close()
        }
        assertEquals(listOf("started"), videoEvents)

        // Mirroring: the codec data opens the decoder, then the decrypted frames reach it as Annex-B.
        val sps = unhex("67640028acd940780227e584000003000400000300c83c60c658")
        val pps = unhex("68ebe3cb22c0")
        val idr = unhex("65888888")
        val phone = MirrorSender()
        try {
            waitFor("admitted") { connected.lastOrNull() == true }
            phone.send(1, byteArrayOf(1, 0x64, 0, 0x28, 0xFF.toByte(), 0xE1.toByte(), 0, sps.size.toByte()) + sps +
                byteArrayOf(1, 0, pps.size.toByte()) + pps, 1920f, 1080f)
            phone.frame(idr)
            phone.frame(idr, idr)
            waitFor("frames at the decoder") { video.size == 3 }
            assertEquals(listOf("csd 00000001" + hex(sps), "00000001" + hex(idr), ("00000001" + hex(idr)).repeat(2)), video)
            assertEquals(1920 to 1080, StreamStats.videoWidth to StreamStats.videoHeight)
            // The cast screen's new surface: the decoder moves to it and keeps decoding.
            channel.attachSurface(Surface(SurfaceTexture(1)))
            phone.frame(idr)
            waitFor("frame after the surface change") { video.size == 4 }
        } finally {
            phone.close()
        }
        waitFor("mirroring ended") { videoEvents.last() == "stopped" && connected.last() == false }
    }

    @Test
    fun anHevcStreamThatCantBeShownTurnsHevcOffAndReAdvertisesWithoutBit42() {
        DisplayProfile.apply(DisplayProfile.choose(1080, 1080, 1920, 1080, 60, false))
        open(AppPrefs.AirPlayPinMode.NEVER)
        channel.attachSurface(Surface(SurfaceTexture(0)))
        fun bit42() = java.lang.Long.decode(txt(channel.displayName, "_airplay._tcp").getValue("features").split(",")[1]) and (1L shl 10) != 0L
        assertTrue(bit42())
        val phone = MirrorSender()
        try {
            // hvcC with VPS, SPS and PPS; the stream is 2160 lines, past what the display shows in H.265.
            val arrays = listOf(0x20, 0x21, 0x22).fold(byteArrayOf(3)) { a, t -> a + byteArrayOf(t.toByte(), 0, 1, 0, 2, (t shl 1).toByte(), 1) }
            phone.send(1, byteArrayOf(1) + ByteArray(21) + arrays, 3840f, 2160f)
            // The report reaches the channel on the main thread.
            waitFor("HEVC off") { shadowOf(Looper.getMainLooper()).idle(); !HevcSupport.isAvailable() }
        } finally {
            phone.close()
        }
        assertTrue(!bit42())
    }

    @Test
    fun aVideoUrlPlaysThroughTheMediaProxyMovesPausesReportsStopsAndEnds() {
        // A file served on 127.0.0.1, and the player's source recorded as the media proxy's address.
        val movie = ByteArray(5000) { it.toByte() }
        val served = CopyOnWriteArrayList<String>()
        val files = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (!files.isClosed) runCatching {
                files.accept().use { s ->
                    served += s.getInputStream().bufferedReader().readLine()
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${movie.size}\r\nConnection: close\r\n\r\n".toByteArray() + movie)
                }
            }
        }
        val sources = CopyOnWriteArrayList<String>()
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            sources += ReflectionHelpers.getField<String>(source, "dataSource"); ShadowMediaPlayer.MediaInfo(60_000, 0)
        }
        open(AppPrefs.AirPlayPinMode.NEVER)
        val http = Rtsp("127.0.0.1", AirPlayReceiver.PORT, 5000)
        val main = shadowOf(Looper.getMainLooper())
        fun post(path: String, body: String = "") =
            assertEquals(200, http.request("POST", path, "HTTP/1.1", null, "text/parameters", body.toByteArray()).code)
        fun info() = BPlist.readDict(http.request("GET", "/playback-info", "HTTP/1.1", null, null, null).body)
            .let { listOf(it["duration"], it["position"], it["rate"], it["readyToPlay"]) }
        fun play() = post("/play", "Content-Location: http://127.0.0.1:${files.localPort}/movie.mp4\nStart-Position: 0.25\n").also { main.idle() }
        try {
            play()
            assertEquals(listOf("started"), videoEvents)
            assertTrue(StreamStats.urlVideoActive)
            assertTrue(sources.single().startsWith("http://127.0.0.1:") && "/m/" in sources.single())
            assertArrayEquals(movie, URL(sources.single()).readBytes())
            assertEquals("GET /movie.mp4 HTTP/1.1", served.single())
            assertEquals(listOf(60.0, 15.0, 1.0, true), info())

            post("/scrub?position=30")
            post("/rate?value=0")
            main.idle()
            assertEquals("duration: 60.000000\nposition: 30.000000\n",
                String(http.request("GET", "/scrub", "HTTP/1.1", null, null, null).body))
            assertEquals(listOf(60.0, 30.0, 0.0, true), info())

            post("/stop")
            assertEquals(listOf("started", "stopped"), videoEvents)
            assertTrue(!StreamStats.urlVideoActive)

            // Played to its end, the video is over.
            StreamStats.lastVideoCompletedAt = 0L
            play()
            main.idleFor(Duration.ofSeconds(50))
            assertTrue(StreamStats.lastVideoCompletedAt > 0)
            assertEquals(listOf("started", "stopped", "started", "stopped"), videoEvents)
        } finally {
            http.close()
            files.close()
        }
    }
}
