package com.lorrorix.receiver

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorrorix.receiver.host.AppHost
import com.lorrorix.receiver.host.HostActivity
import com.lorrorix.receiver.host.HostContext
import com.lorrorix.receiver.host.HostMediaSessions
import com.lorrorix.receiver.host.HostPackages
import com.lorrorix.receiver.protocol.TvCastWireProtocol
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import com.lorrorix.receiver.nearbo.NearboMediaActivity
import com.lorrorix.receiver.nearbo.NearboPairingActivity
import com.lorrorix.receiver.nearbo.NearboRemoteSettingsActivity
import com.lorrorix.receiver.update.AppUpdateTest.Companion.click
import com.lorrorix.receiver.update.AppUpdateTest.Companion.text
import com.selbevia.protocol.audio.AudioPacket
import com.selbevia.protocol.channel.Channel
import com.selbevia.protocol.channel.ChannelContext
import com.selbevia.protocol.channel.ChannelRegistry
import com.selbevia.protocol.discovery.DeviceType
import com.selbevia.protocol.files.ClipService
import com.selbevia.protocol.identity.Identity
import com.selbevia.protocol.identity.MemoryKeyStoreAdapter
import com.selbevia.protocol.media.MediaSender
import com.selbevia.protocol.pairing.PairingSession
import com.selbevia.protocol.session.PeerVerifiers
import com.selbevia.protocol.session.Session
import com.selbevia.protocol.session.SessionConfig
import com.selbevia.protocol.trust.FileTrustStore
import com.selbevia.protocol.trust.TrustLevel
import com.selbevia.protocol.cbor.Cbor
import com.selbevia.protocol.files.FileItem
import com.selbevia.protocol.files.FilesSender
import com.selbevia.protocol.screen.ScreenSender
import com.lorrorix.receiver.files.ReceivedActivity
import com.lorrorix.receiver.files.TvFiles
import com.lorrorix.receiver.nearbo.NearboScreenActivity
import com.lorrorix.receiver.nearbo.NearboTvService
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowSettings

/** The app as Android starts it: the launcher entry, the boot broadcast and the service's actions. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHost.TV, shadows = [HostContext::class, HostPackages::class, HostActivity::class, HostMediaSessions::class,
    HostMediaSessions.Controllers::class])
class StartChainTest {
    @get:Rule val out = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private val host by lazy { AppHost(out.root) }

    /** The services go as Android stops them, so their ports are free for the next test. */
    @After
    fun stop() {
        repeat(5) { host.top?.finish(); host.step() }
        app.stopService(Intent(app, CastService::class.java))
        app.stopService(Intent(app, NearboTvService::class.java))
        host.step()
    }

    private val launcherEntry get() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)

    /** The app opened from its launcher entry, as far as its running Nearbo service. */
    private fun openTheApp(): NearboTvService {
        host.open(launcherEntry)
        host.until("the Nearbo service") { NearboTvService.live() != null }
        return NearboTvService.live()!!
    }

    /** Runs the host until [ok], for up to [seconds]. */
    private fun AppHost.until(what: String, seconds: Int = 20, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!ok()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            step(); Thread.sleep(20)
        }
    }

    private fun get(url: String): Pair<Int, String> = (URL(url).openConnection() as HttpURLConnection).run {
        connectTimeout = 5000; readTimeout = 5000
        responseCode to inputStream.use { String(it.readBytes(), Charsets.ISO_8859_1) }
    }

    /** The DLNA server's latest port, as its log names it. */
    private fun dlnaPort() = ShadowLog.getLogsForTag("DlnaHttpServer").map { it.msg }
        .last { Regex(""":(\d+)$""").containsMatchIn(it) }.substringAfterLast(':')

    private fun View.texts(): List<String> = if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() }
        else listOfNotNull((this as? TextView)?.text?.toString())

    private fun nearboName(): String? {
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val key = NsdServiceInfo().apply { serviceName = AppPrefs.deviceDisplayName(app); serviceType = "_nearbo._tcp" }
        return nsd.getRegistrationListener(key)?.let { nsd.getRegisteredServiceInfo(it) }?.serviceName
    }

    @Test
    fun theLauncherEntryOpensTheCastScreenAndEveryChannelAnswers() {
        host.open(launcherEntry)
        host.until("the service") { CastService.isRunning() && host.top is MainActivity }
        val main = host.top as MainActivity
        host.until("the bound service") { main.service != null }
        assertEquals(View.VISIBLE, main.requireViewById<View>(R.id.waiting_overlay).visibility)
        host.until("the Nearbo service") { NearboTvService.live() != null }
        host.step()

        // AirPlay: the receiver's /info.
        val (code, info) = get("http://127.0.0.1:7000/info")
        assertEquals(200, code)
        assertTrue(info.startsWith("bplist00") || info.contains("<plist"))
        // DLNA: the description the SSDP LOCATION points at names the TV.
        assertTrue(get("http://127.0.0.1:${dlnaPort()}/description.xml").second.contains(AppPrefs.deviceDisplayName(app)))
        // TvCast: HELLO is acknowledged with the panel size.
        Socket("127.0.0.1", 57123).use { s ->
            TvCastWireProtocol.writeMessage(DataOutputStream(s.getOutputStream()), 1, TvCastWireProtocol.encodeHello("Laptop"))
            assertEquals(2, TvCastWireProtocol.readMessage(DataInputStream(s.getInputStream()))!!.type.toInt())
        }
        // Nearbo: a TLS handshake on its port.
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(c: Array<X509Certificate>, a: String) {}
            override fun checkServerTrusted(c: Array<X509Certificate>, a: String) {}
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }
        val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trustAll), null) }
        (tls.socketFactory.createSocket("127.0.0.1", 47100) as SSLSocket).use { s ->
            s.soTimeout = 5000; s.startHandshake()
            assertNotNull(s.session.peerCertificates.firstOrNull())
        }
        // Companion: the phone remote's port takes a connection.
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", 49153), 5000); assertTrue(it.isConnected) }

        // Renamed as `am startservice -a …RENAME_DEVICE --es device_name Bedroom` does it.
        host.open(Intent(CastService.ACTION_RENAME_DEVICE).setClass(app, CastService::class.java)
            .putExtra(CastService.EXTRA_DEVICE_NAME, "Bedroom"), "service")
        host.until("the new name") { AppPrefs.deviceDisplayName(app).contains("Bedroom") && nearboName() != null }
        assertTrue(get("http://127.0.0.1:${dlnaPort()}/description.xml").second.contains("Bedroom"))
    }

    @Test
    fun aConfigurationChangeThatKeepsTheNameKeepsTheLiveCast() {
        host.open(launcherEntry)
        host.until("the bound cast screen") { (host.top as? MainActivity)?.service != null }
        Socket("127.0.0.1", 57123).use { s ->
            TvCastWireProtocol.writeMessage(DataOutputStream(s.getOutputStream()), 1, TvCastWireProtocol.encodeHello("Laptop"))
            assertEquals(2, TvCastWireProtocol.readMessage(DataInputStream(s.getInputStream()))!!.type.toInt())
            host.until("the TvCast session") { SessionArbiter.get(app).owner?.protocol == "tvcast" }
            // A display mode change, as Android hands it to the running service: the cast goes on.
            (host.top as MainActivity).service!!.onConfigurationChanged(app.resources.configuration)
            assertEquals("tvcast", SessionArbiter.get(app).owner?.protocol)
        }
    }

    @Test
    fun aDlnaCastPlaysAndOkOnThePlaybackBarPausesIt() {
        val video = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { x -> val b = ByteArray(64 * 1024)
                x.sendResponseHeaders(200, b.size.toLong()); x.responseBody.use { it.write(b) } }
            start()
        }
        host.open(launcherEntry)
        host.until("the bound cast screen") { (host.top as? MainActivity)?.service != null }
        fun soap(action: String, args: String = "") = (URL("http://127.0.0.1:${dlnaPort()}/AVTransport/control").openConnection() as HttpURLConnection).run {
            val ns = "urn:schemas-upnp-org:service:AVTransport:1"
            requestMethod = "POST"; doOutput = true; setRequestProperty("SOAPACTION", "\"$ns#$action\"")
            outputStream.use { it.write(("""<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/">""" +
                """<s:Body><u:$action xmlns:u="$ns"><InstanceID>0</InstanceID>$args</u:$action></s:Body></s:Envelope>""").toByteArray()) }
            inputStream.use { String(it.readBytes()) }
        }
        soap("SetAVTransportURI", "<CurrentURI>http://127.0.0.1:${video.address.port}/ep1.flv</CurrentURI>")
        soap("Play", "<Speed>1</Speed>")
        host.until("PLAYING") { "PLAYING<" in soap("GetTransportInfo") }

        // OK brings the bar up over the video: its position moves on and it says the video plays.
        val windows = android.view.WindowManagerGlobal.getInstance()
        fun bar() = windows.viewRootNames.mapNotNull { windows.getRootView(it) }.filter { it !== host.top!!.window.decorView }
            .flatMap { it.texts() }.joinToString("\n")
        host.press("DPAD_CENTER")
        host.until("the bar's position and state") { "\n0:00" !in bar() && app.getString(R.string.cast_osd_play) in bar() }
        // OK on the bar pauses the renderer.
        host.press("DPAD_CENTER")
        host.until("PAUSED_PLAYBACK") { "PAUSED_PLAYBACK<" in soap("GetTransportInfo") }
        video.stop(0)
    }

    @Test
    fun bootStartsTheServiceOnlyWhenAutostartIsOn() {
        AppPrefs.setAutoStartOnBoot(app, false)
        host.open(Intent(Intent.ACTION_BOOT_COMPLETED), "broadcast")
        repeat(5) { host.step() }
        assertFalse(CastService.isRunning())

        AppPrefs.setAutoStartOnBoot(app, true)
        host.open(Intent(Intent.ACTION_BOOT_COMPLETED), "broadcast")
        host.until("the service after boot") { CastService.isRunning() }
        // No screen opens at boot.
        assertEquals(null, host.top)
    }

    /** The phone's end of a channel it only sends on. */
    private fun senderEnd(channel: String) = object : Channel {
        override fun name() = channel
        override fun onOpen(ctx: ChannelContext) {}
        override fun onData(ctx: ChannelContext, bytes: ByteArray) {}
        override fun onClose(ctx: ChannelContext) {}
    }

    /** A phone (the library's own client) that pairs with the code the TV shows. */
    private fun pairedPhone(name: String, tv: String = "127.0.0.1"): Pair<Session, Identity> {
        val id = Identity.loadOrCreate(MemoryKeyStoreAdapter(), name)
        val store = FileTrustStore(File(out.root, "$name-trust.json").toPath())
        val cfg = SessionConfig.builder(id, name, DeviceType.PHONE).trustStore(store).peerVerifier(PeerVerifiers.any())
            .caps("media", 1).caps("remote", 1).channelRegistry(ChannelRegistry().apply {
                listOf("audio", "screen", "files", "remote").forEach { ch -> register(ch) { senderEnd(ch) } } }).build()
        val session = Session.connect(cfg, InetSocketAddress(tv, 47100))
        host.until("$name's hello") { session.ready().isDone }
        host.until("the code for $name") { (host.top as? NearboPairingActivity)?.intent?.getStringExtra("code") != null }
        val code = host.top!!.intent.getStringExtra("code")!!
        val paired = PairingSession.initiate(session, store, code, TrustLevel.PAIRED).result()
        host.until("$name paired") { paired.isDone }
        paired.get()
        return session to id
    }

    @Test
    fun aPhonePairsByTheCodeShownAndItsVideoUrlPlaysOnTheMediaScreen() {
        val asked = CopyOnWriteArrayList<String>()
        val video = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { x -> asked += x.requestURI.path; val b = ByteArray(64 * 1024)
                x.sendResponseHeaders(200, b.size.toLong()); x.responseBody.use { it.write(b) } }
            start()
        }
        openTheApp()

        val (phone, id) = pairedPhone("Phone")
        MediaSender(phone, id, "127.0.0.1", object : MediaSender.Listener {})
            .openUrl("http://127.0.0.1:${video.address.port}/trailer.mp4", "Trailer", null, null)
        host.until("the video screen plays it") { host.top is NearboMediaActivity && "/trailer.mp4" in asked }

        // A second phone (another address: the arbiter takes one address for one device) is refused by name.
        val (other, otherId) = pairedPhone("Tablet", "::1")
        val refused = CopyOnWriteArrayList<String>()
        MediaSender(other, otherId, "::1", object : MediaSender.Listener {
            override fun onError(code: String, key: String) { refused += code }
        }).openUrl("http://127.0.0.1:${video.address.port}/other.mp4", "Other", null, null)
        host.until("the second phone's refusal") { "busy" in refused }
        assertFalse("/other.mp4" in asked)

        other.close(); phone.close(); video.stop(0)
    }

    @Test
    fun aPhoneStreamsAudioAndNowPlayingShowsTheTrack() {
        openTheApp()

        val (phone, _) = pairedPhone("Phone")
        // Now Playing opens from the background with the overlay permission (granted only now: with it the
        // pairing code would show in an overlay, not on NearboPairingActivity).
        ShadowSettings.setCanDrawOverlays(true)
        val audio = phone.openChannel("audio", mapOf("codec" to "aac-lc", "rate" to 48000, "ch" to 2, "frame" to 20,
            "title" to "Harbour Lights", "artist" to "The Tides", "durationMs" to 180000, "source" to "nearbo"))
        // Timestamps on the phone's clock, the one its time sync answers with.
        val start = System.currentTimeMillis() * 1000
        for (seq in 0L..4L) audio.sendDatagram(AudioPacket(seq, start + seq * 21333, ByteArray(32), null).encode())
        host.until("Now Playing shows the track") {
            (host.top as? NowPlayingActivity)?.window?.decorView?.texts()?.contains("Harbour Lights") == true
        }

        phone.close()
    }

    @Test
    fun aPhonePushesItsClipboardToTheTv() {
        openTheApp()

        val (phone, _) = pairedPhone("Phone")
        ClipService(phone) {}.sendText("text", "wifi password: tide-42")
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        host.until("the TV's clipboard holds it") { clipboard.primaryClip?.getItemAt(0)?.text == "wifi password: tide-42" }

        phone.close()
    }

    @Test
    fun aPhoneUnpairedOnTheTvsPairedPhonesScreenIsToldAndForgetsTheTv() {
        openTheApp()
        val (phone, _) = pairedPhone("Phone")
        val phoneTrust = { FileTrustStore(File(out.root, "Phone-trust.json").toPath()).level(phone.peerDeviceId()) }
        assertEquals(TrustLevel.PAIRED, phoneTrust())

        // Settings, as the TV's app list opens it, then "Remote control & devices" and the phone's Unpair.
        host.open(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
            .setClass(app, LauncherSettingsActivity::class.java))
        host.until("the settings row") { host.top is LauncherSettingsActivity && text(host.top!!, "Remote control & devices") != null }
        click(host.top!!, "Remote control & devices")
        host.until("the paired phones") { host.top is NearboRemoteSettingsActivity && text(host.top!!, "Unpair") != null }
        click(host.top!!, "Unpair")

        // The phone heard pair.revoke: its store drops the TV (the library's handler does that) as the TV lets it go.
        host.until("the phone forgets the TV") { phoneTrust() == TrustLevel.NONE && phone.isClosed }
        assertEquals(null, text(host.top!!, "Phone"))
    }

    @Test
    fun aPhoneMirrorsItsScreen() {
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(65536, 65536) { i, o -> o.put(i) })
        val svc = openTheApp()
        val (phone, _) = pairedPhone("Phone")

        // A phone held upright.
        val sender = ScreenSender(phone, 720, 1280, 30, 4_000_000, null).apply { start() }
        val sps = byteArrayOf(0x67, 0x42, 0, 0x1f, 0x12); val pps = byteArrayOf(0x68, 0x12, 0x34)
        val avcc = byteArrayOf(1, 0x42, 0, 0x1f, -1, -31, 0, sps.size.toByte()) + sps + byteArrayOf(1, 0, pps.size.toByte()) + pps
        var seq = 0L
        fun send() = (seq == 0L).let { key ->
            sender.sendFrame(byteArrayOf(0, 0, 0, 5, if (key) 0x65 else 0x41, 1, 2, 3, 4), key, seq++ * 33_333, if (key) avcc else null)
        }
        host.until("the mirror screen") { send(); host.top is NearboScreenActivity && svc.screenActive() }
        // Its TextureView gets a surface as the system's compositor gives it one; the frames then decode onto it.
        fun texture(v: View): TextureView? = v as? TextureView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { texture(g.getChildAt(it)) } }
        val surface = texture(host.top!!.window.decorView)!!
        surface.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 1280, 720)
        host.until("the frames decoded") { send(); svc.screenPlayer().decodedFrames() >= 3 }
        // Fill on: the upright picture covers the whole screen instead of being letterboxed.
        phone.sendControlMessage(mapOf("op" to "screen.fill", "fill" to true))
        host.until("the picture fills the screen") {
            (surface.parent as View).let { surface.layoutParams.width == it.width && surface.layoutParams.height == it.height }
        }
        NearboScreenActivity.setFill(false)

        sender.stop()
        host.until("the mirror screen closes") { !svc.screenActive() && host.top !is NearboScreenActivity }
        phone.close()
        ShadowMediaCodec.clearCodecs()
    }

    @Test
    fun aMirroredFrameWhoseFirstUnitIs300BytesReachesTheDecoderWithStartCodes() {
        val fed = CopyOnWriteArrayList<ByteArray>()
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(65536, 65536) { i, o ->
            fed += ByteArray(i.remaining()).also { i.duplicate().get(it) }; o.put(i) })
        val svc = openTheApp()
        val (phone, _) = pairedPhone("Phone")
        val sender = ScreenSender(phone, 1280, 720, 30, 4_000_000, null).apply { start() }
        val sps = byteArrayOf(0x67, 0x42, 0, 0x1f, 0x12); val pps = byteArrayOf(0x68, 0x12, 0x34)
        val avcc = byteArrayOf(1, 0x42, 0, 0x1f, -1, -31, 0, sps.size.toByte()) + sps + byteArrayOf(1, 0, pps.size.toByte()) + pps
        // One 300-byte unit: its length prefix 00 00 01 2c begins like a start code.
        val frame = byteArrayOf(0, 0, 1, 0x2c, 0x65) + ByteArray(299) { 7 }
        var seq = 0L
        fun send() = sender.sendFrame(frame, true, seq++ * 33_333, avcc)
        host.until("the mirror screen") { send(); host.top is NearboScreenActivity && svc.screenActive() }
        fun texture(v: View): TextureView? = v as? TextureView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { texture(g.getChildAt(it)) } }
        texture(host.top!!.window.decorView)!!.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 1280, 720)
        host.until("a frame decoded") { send(); fed.any { it.size >= 300 } }
        assertArrayEquals(byteArrayOf(0, 0, 0, 1, 0x65), fed.first { it.size >= 300 }.copyOf(5))
        sender.stop(); phone.close()
        ShadowMediaCodec.clearCodecs()
    }

    @Test
    fun aPhoneSendsAFileAndTheReceivedCardOpens() {
        openTheApp()
        val (phone, _) = pairedPhone("Phone")

        val photo = out.newFile("beach.jpg").apply { writeBytes(ByteArray(70_000) { it.toByte() }) }
        val sent = FilesSender(phone, listOf(FileItem.fromFile(0, "beach.jpg", photo)), null).send("t1")
        host.until("the received card") { sent.isDone && host.top is ReceivedActivity }
        assertArrayEquals(photo.readBytes(), File(TvFiles.receiveBase(app), "Nearbo/beach.jpg").readBytes())
        phone.close()
    }

    @Test
    fun aPhonePressesRemoteKeysAndRunsControlOps() {
        openTheApp()
        val (phone, _) = pairedPhone("Phone")
        val heard = CopyOnWriteArrayList<Map<String, Any>>()
        listOf("remote.state", "remote.capabilities", "remote.apps.entry", "remote.apps.done")
            .forEach { op -> phone.addControlListener(op) { _, m -> heard += m } }
        fun last(op: String) = heard.lastOrNull { it["op"] == op }
        val remote = phone.openChannel("remote", emptyMap())
        host.until("the TV's capabilities") { last("remote.capabilities") != null }

        // A key is done (an arrow the cast screen leaves goes on to the system); menu opens the app switcher.
        var seq = 0L
        fun press(key: String) = listOf("down", "up").forEach {
            remote.sendDatagram(Cbor.encode(mapOf("k" to key, "a" to it, "seq" to ++seq, "ts" to System.currentTimeMillis())))
        }
        press("dpad_down")
        host.until("the key done") { ShadowLog.getLogsForTag("NearboRemote").any { "KEY_EXEC k=dpad_down" in it.msg && "ok=true" in it.msg } }
        press("menu")
        host.until("the app switcher") { host.top is AppSwitcherActivity }

        // Control ops: the app list, the TV's volume, the speed and the subtitles, each seen in what the TV sends back.
        phone.sendControlMessage(mapOf("op" to "remote.apps.list"))
        host.until("the app list") { last("remote.apps.done") != null }
        assertEquals((last("remote.apps.done")!!["count"] as Number).toInt(), heard.count { it["op"] == "remote.apps.entry" })
        assertTrue(heard.any { it["op"] == "remote.apps.entry" && it["pkg"] == app.packageName })
        phone.sendControlMessage(mapOf("op" to "remote.volume", "level" to 0.4))
        phone.sendControlMessage(mapOf("op" to "remote.speed", "speed" to 1.5))
        phone.sendControlMessage(mapOf("op" to "remote.subtitles", "on" to true))
        host.until("the new state") {
            val state = last("remote.state")
            state?.get("speed") == 1.5 && state["subtitles"] == true &&
                Math.abs(((state["volume"] as Map<*, *>)["level"] as Number).toDouble() - 0.4) < 0.1
        }
        phone.close()
    }

    @Test
    fun aKeyDownThePhoneResendsWithItsSeqRunsOnce() {
        openTheApp()
        val (phone, _) = pairedPhone("Phone")
        val caps = CopyOnWriteArrayList<Any>()
        phone.addControlListener("remote.capabilities") { _, m -> caps += m }
        val remote = phone.openChannel("remote", emptyMap())
        host.until("the TV's capabilities") { caps.isNotEmpty() }
        // The same down twice (a resend on a lossy link), then the up: one press.
        listOf("down" to 1, "down" to 1, "up" to 2).forEach { (a, seq) ->
            remote.sendDatagram(Cbor.encode(mapOf("k" to "ok", "a" to a, "seq" to seq, "ts" to System.currentTimeMillis())))
        }
        fun runs() = ShadowLog.getLogsForTag("NearboRemote").count { "KEY_EXEC k=ok " in it.msg }
        host.until("the key done") { runs() >= 1 }
        val end = System.currentTimeMillis() + 1000
        host.until("a second") { System.currentTimeMillis() > end }
        assertEquals(1, runs())
        phone.close()
    }
}
