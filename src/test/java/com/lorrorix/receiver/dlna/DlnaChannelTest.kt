package com.lorrorix.receiver.dlna

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.os.Looper
import android.view.Surface
import com.lorrorix.receiver.CastChannel
import com.lorrorix.receiver.ChannelEvents
import com.lorrorix.receiver.SessionArbiter
import com.lorrorix.receiver.audio.PlayerSpeakers
import com.lorrorix.receiver.media.MediaProxyServer
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DlnaChannelTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var channel: DlnaChannel
    private lateinit var media: HttpServer
    private val mediaRequests = CopyOnWriteArrayList<String>()
    private var port = 0
    private val surface = Surface(SurfaceTexture(0))

    @Before
    fun advertise() {
        SessionArbiter.resetForTest()
        media = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                mediaRequests += ex.requestMethod + " " + ex.requestURI.path
                val clip = ByteArray(64 * 1024) { it.toByte() }
                ex.sendResponseHeaders(200, clip.size.toLong()); ex.responseBody.use { it.write(clip) }
            }
            start()
        }
        // Built as CastService.buildChannels builds it, its admission going through the arbiter.
        val arbiter = SessionArbiter.get(context)
        channel = DlnaChannel(
            context = context,
            displayName = "Living room TV",
            events = object : ChannelEvents { override fun onSessionRequest(channel: CastChannel, protocolName: String) {} },
            onSessionAdmit = { key, sender, address ->
                val d = arbiter.acquire("dlna", key, sender, address)
                if (d.granted) null else d.owner?.deviceName
            },
            onSessionRelease = { key -> arbiter.release("dlna", key) },
        )
        channel.advertise()
        // The cast screen hands its surface over as it will through CastService.attachSurface.
        channel.attachSurface(surface)
    }

    @After
    fun withdraw() {
        channel.release()
        surface.release()
        media.stop(0)
    }

    @Test
    fun phoneFindsTheTvCastsAVideoAndControlsIt() {
        // A control point's M-SEARCH to the group; the answer's LOCATION serves the description.
        val location = discover()
        val description = http("GET", URI(location).path).second
        assertTrue(description.contains("<friendlyName>Living room TV</friendlyName>"))
        assertTrue(description.contains("<controlURL>/AVTransport/control</controlURL>"))
        assertTrue(http("GET", "/AVTransport/scpd.xml").second.contains("<name>SetAVTransportURI</name>"))

        // A subscriber is told of state changes through LastChange.
        val events = CopyOnWriteArrayList<String>()
        val callback = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/cb") { ex ->
                events += ex.requestMethod + " " + ex.requestBody.readBytes().decodeToString()
                ex.sendResponseHeaders(200, -1); ex.close()
            }
            start()
        }
        val sub = http("SUBSCRIBE", "/AVTransport/event",
            mapOf("CALLBACK" to "<http://127.0.0.1:${callback.address.port}/cb>", "NT" to "upnp:event", "TIMEOUT" to "Second-300"))
        assertEquals(200, sub.first)
        assertTrue(sub.second.contains("SID: uuid:"))

        // SetAVTransportURI with a DIDL title, then Play: the engine opens the video and plays.
        val video = "http://127.0.0.1:${media.address.port}/show/ep1.flv"
        val didl = "&lt;DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\"&gt;&lt;item&gt;&lt;dc:title&gt;Episode 1&lt;/dc:title&gt;" +
            "&lt;res protocolInfo=\"http-get:*:text/srt:*\"&gt;http://127.0.0.1:${media.address.port}/ep1.srt&lt;/res&gt;&lt;/item&gt;&lt;/DIDL-Lite&gt;"
        assertEquals(200, soap("AVTransport", "SetAVTransportURI", "<CurrentURI>$video</CurrentURI><CurrentURIMetaData>$didl</CurrentURIMetaData>").first)
        assertEquals(200, soap("AVTransport", "Play", "<Speed>1</Speed>").first)
        until("PLAYING") { state() == "PLAYING" }
        until("the video fetched") { mediaRequests.any { it.endsWith("/show/ep1.flv") } }
        assertEquals("Episode 1", channel.nowPlayingTitle)
        assertEquals("TestCP", channel.senderName)
        assertEquals("http://127.0.0.1:${media.address.port}/ep1.srt", com.lorrorix.receiver.subtitle.Subtitles.sourceFor(video))
        until("LastChange NOTIFY") { events.any { it.startsWith("NOTIFY") && it.contains("TransportState val=&quot;PLAYING&quot;") } }
        callback.stop(0)

        // A second phone is refused while the first casts.
        val refused = soap("AVTransport", "SetAVTransportURI", "<CurrentURI>$video</CurrentURI>", from = "127.0.0.2")
        assertEquals(500, refused.first)
        assertTrue(refused.second.contains("<errorCode>715</errorCode>") && refused.second.contains("TestCP"))

        assertEquals(200, soap("AVTransport", "Pause").first)
        until("PAUSED") { state() == "PAUSED_PLAYBACK" }
        soap("AVTransport", "Seek", "<Unit>REL_TIME</Unit><Target>0:01:30</Target>")
        until("position moved") { soap("AVTransport", "GetPositionInfo").second.contains("<RelTime>0:01:30</RelTime>") }
        assertTrue(soap("AVTransport", "GetMediaInfo").second.contains("<CurrentURI>$video</CurrentURI>"))

        // Errors a control point gets: an unknown action, a bad seek target.
        assertTrue(soap("AVTransport", "Rewind").second.contains("<errorCode>401</errorCode>"))
        assertTrue(soap("AVTransport", "Seek", "<Unit>REL_TIME</Unit><Target>soon</Target>").second.contains("<errorCode>711</errorCode>"))

        assertEquals(200, soap("AVTransport", "Stop").first)
        until("STOPPED") { state() == "STOPPED" }
    }

    @Test
    fun volumeAndMuteChangeTheTvsMusicStream() {
        discover()
        val audio = context.getSystemService(AudioManager::class.java)!!
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        soap("RenderingControl", "SetVolume", "<Channel>Master</Channel><DesiredVolume>40</DesiredVolume>")
        assertEquals((40 * max + 50) / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        val current = audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max
        assertTrue(soap("RenderingControl", "GetVolume", "<Channel>Master</Channel>").second.contains("<CurrentVolume>$current</CurrentVolume>"))
        soap("RenderingControl", "SetMute", "<Channel>Master</Channel><DesiredMute>1</DesiredMute>")
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        assertTrue(soap("RenderingControl", "GetMute", "<Channel>Master</Channel>").second.contains("<CurrentMute>1</CurrentMute>"))
    }

    @Test
    fun engineForAUrlAndUpnpTimes() {
        assertTrue(!PlayerSpeakers.active)
        val listener = object : DlnaEngine.Listener {
            override fun onPrepared(engine: DlnaEngine) {}
            override fun onCompletion(engine: DlnaEngine) {}
            override fun onError(engine: DlnaEngine, what: Int, extra: Int) = true
            override fun onInfo(engine: DlnaEngine, what: Int, extra: Int) {}
            override fun onVideoSize(engine: DlnaEngine, width: Int, height: Int) {}
        }
        for ((url, exo) in listOf("http://h/v.mp4" to false, "http://h/v.FLV?t=1" to true, "http://h/v.mp4?f=.flv" to false,
                "http://h/v.m4s#nearbo-audio=http%3A%2F%2Fh%2Fa.m4s" to true)) {
            val engine = DlnaEngine.create(context, listener, url)
            assertEquals(url, exo, engine is ExoEngine)
            engine.release()
        }
        assertEquals("0:00:00", DlnaHttpServer.formatTime(-5))
        assertEquals("1:02:05", DlnaHttpServer.formatTime(3_725_999))
        assertEquals("27:46:40", DlnaHttpServer.formatTime(100_000_000))
        assertEquals(3_725_500L, DlnaHttpServer.parseTime("01:02:05.5"))
        assertEquals(90_000L, DlnaHttpServer.parseTime(" 0:01:30 "))
        for (bad in listOf("1:60:00", "90", "0:01:3x", "")) assertEquals(bad, null, DlnaHttpServer.parseTime(bad))
    }

    @Test
    fun theMediaProxySeeksInAVideoWhoseServerIgnoresRangeAndSendsNoLength() {
        // A video from outside the LAN goes through the proxy; its server sends the whole file, chunked, to a request from byte 1000.
        val clip = ByteArray(5000) { it.toByte() }
        media.createContext("/whole") { ex -> ex.sendResponseHeaders(200, 0); ex.responseBody.use { it.write(clip) } }
        val c = URL(MediaProxyServer.proxyUrl("http://127.0.0.1:${media.address.port}/whole")).openConnection()
        c.setRequestProperty("Range", "bytes=1000-")
        assertArrayEquals(clip.copyOfRange(1000, 5000), c.getInputStream().readBytes())
    }

    // ---- a control point's plain HTTP ------------------------------------------------------------

    /** M-SEARCH to the SSDP group as a control point sends it; the answer's LOCATION. */
    private fun discover(): String = DatagramSocket().use { s ->
        s.soTimeout = 1000
        val search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n" +
            "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n"
        val reply = DatagramPacket(ByteArray(2048), 2048)
        until("SSDP answer") {
            s.send(DatagramPacket(search.toByteArray(), search.length, InetAddress.getByName("239.255.255.250"), 1900))
            runCatching { s.receive(reply) }.isSuccess
        }
        String(reply.data, 0, reply.length).lines().first { it.startsWith("LOCATION:") }.substringAfter(": ")
            .also { port = URI(it).port }
    }

    private fun state() = Regex("<CurrentTransportState>(\\w+)<").find(soap("AVTransport", "GetTransportInfo").second)?.groupValues?.get(1)

    private fun soap(service: String, action: String, args: String = "", from: String = "127.0.0.1"): Pair<Int, String> {
        val ns = "urn:schemas-upnp-org:service:$service:1"
        val body = """<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body>""" +
            """<u:$action xmlns:u="$ns"><InstanceID>0</InstanceID>$args</u:$action></s:Body></s:Envelope>"""
        return http("POST", "/$service/control", mapOf("SOAPACTION" to "\"$ns#$action\"", "Content-Type" to "text/xml"), body, from)
    }

    private fun http(method: String, path: String, headers: Map<String, String> = emptyMap(), body: String = "",
                     from: String = "127.0.0.1"): Pair<Int, String> = Socket().use { s ->
        s.bind(InetSocketAddress(from, 0))
        s.connect(InetSocketAddress("127.0.0.1", port), 5000)
        s.soTimeout = 10_000
        val bytes = body.toByteArray()
        val head = "$method $path HTTP/1.1\r\nHost: 127.0.0.1:$port\r\nUser-Agent: TestCP/1.0 UPnP/1.0\r\n" +
            headers.entries.joinToString("") { "${it.key}: ${it.value}\r\n" } + "Content-Length: ${bytes.size}\r\n\r\n"
        s.getOutputStream().apply { write(head.toByteArray()); write(bytes); flush() }
        val text = s.getInputStream().readBytes().decodeToString()
        text.substringAfter(' ').substringBefore(' ').toInt() to text
    }

    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(50)
        }
    }
}
