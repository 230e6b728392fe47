package com.lorrorix.receiver

import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.view.View
import com.lorrorix.receiver.host.AppHost
import com.lorrorix.receiver.host.HostContext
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import com.lorrorix.receiver.nearbo.NearboMediaActivity
import com.lorrorix.receiver.nearbo.NearboPairingActivity
import com.selbevia.protocol.channel.ChannelRegistry
import com.selbevia.protocol.discovery.DeviceType
import com.selbevia.protocol.identity.Identity
import com.selbevia.protocol.identity.MemoryKeyStoreAdapter
import com.selbevia.protocol.media.MediaSender
import com.selbevia.protocol.pairing.PairingSession
import com.selbevia.protocol.session.PeerVerifiers
import com.selbevia.protocol.session.Session
import com.selbevia.protocol.session.SessionConfig
import com.selbevia.protocol.trust.FileTrustStore
import com.selbevia.protocol.trust.TrustLevel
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

/** The app as Android starts it: the launcher entry, the boot broadcast and the service's actions. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHost.TV, shadows = [HostContext::class, HostPackages::class])
class StartChainTest {
    @get:Rule val out = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private val host by lazy { AppHost(out.root) }

    /** The services go as Android stops them, so their ports are free for the next test. */
    @After
    fun stop() {
        repeat(5) { host.top?.finish(); host.step() }
        app.stopService(Intent(app, CastService::class.java))
        app.stopService(Intent(app, com.lorrorix.receiver.nearbo.NearboTvService::class.java))
        host.step()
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

    private fun nearboName(): String? {
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val key = NsdServiceInfo().apply { serviceName = AppPrefs.deviceDisplayName(app); serviceType = "_nearbo._tcp" }
        return nsd.getRegistrationListener(key)?.let { nsd.getRegisteredServiceInfo(it) }?.serviceName
    }

    @Test
    fun theLauncherEntryOpensTheCastScreenAndEveryChannelAnswers() {
        host.open(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName))
        host.until("the service") { CastService.isRunning() && host.top is MainActivity }
        val main = host.top as MainActivity
        host.until("the bound service") { main.service != null }
        assertEquals(View.VISIBLE, main.requireViewById<View>(R.id.waiting_overlay).visibility)
        host.until("the Nearbo service") { com.lorrorix.receiver.nearbo.NearboTvService.live() != null }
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

    /** A phone (the library's own client) that pairs with the code the TV shows. */
    private fun pairedPhone(name: String): Pair<Session, Identity> {
        val id = Identity.loadOrCreate(MemoryKeyStoreAdapter(), name)
        val store = FileTrustStore(File(out.root, "$name-trust.json").toPath())
        val cfg = SessionConfig.builder(id, name, DeviceType.PHONE).trustStore(store).peerVerifier(PeerVerifiers.any())
            .caps("media", 1).channelRegistry(ChannelRegistry()).build()
        val session = Session.connect(cfg, InetSocketAddress("127.0.0.1", 47100))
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
        host.open(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName))
        host.until("the Nearbo service") { com.lorrorix.receiver.nearbo.NearboTvService.live() != null }

        val (phone, id) = pairedPhone("Phone")
        MediaSender(phone, id, "127.0.0.1", object : MediaSender.Listener {})
            .openUrl("http://127.0.0.1:${video.address.port}/trailer.mp4", "Trailer", null, null)
        host.until("the video screen plays it") { host.top is NearboMediaActivity && "/trailer.mp4" in asked }

        phone.close(); video.stop(0)
    }
}
