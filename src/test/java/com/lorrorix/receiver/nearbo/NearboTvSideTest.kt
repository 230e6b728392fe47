package com.lorrorix.receiver.nearbo

import android.content.ClipboardManager
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import com.selbevia.protocol.channel.ChannelRegistry
import com.selbevia.protocol.discovery.DeviceType
import com.selbevia.protocol.discovery.DiscoveryInfo
import com.selbevia.protocol.files.ClipChannel
import com.selbevia.protocol.files.ClipService
import com.selbevia.protocol.identity.Identity
import com.selbevia.protocol.identity.MemoryKeyStoreAdapter
import com.selbevia.protocol.session.PeerVerifiers
import com.selbevia.protocol.session.Session
import com.selbevia.protocol.session.SessionConfig
import com.selbevia.protocol.session.TlsServer
import com.selbevia.protocol.trust.FileTrustStore
import com.selbevia.protocol.trust.TrustLevel
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The TV's own parts of Nearbo that run without NearboTvService: identity, mDNS record, clipboard. */
@RunWith(RobolectricTestRunner::class)
class NearboTvSideTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun theTvKeepsItsIdentityAcrossRestarts() {
        val first = Identity.loadOrCreate(SoftwareKeyStoreAdapter(app), "Nearbo TV")
        // A restart: a new adapter reads what the first one kept under the app's files.
        val again = Identity.loadOrCreate(SoftwareKeyStoreAdapter(app), "Nearbo TV")

        assertEquals(first.deviceId(), again.deviceId())
        assertArrayEquals(first.certificateDer(), again.certificateDer())
    }

    @Test
    fun advertisesNearboWithItsTxtAndAgainUnderANewName() {
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        fun record(name: String): NsdServiceInfo? {
            val key = NsdServiceInfo().apply { serviceName = name; serviceType = "_nearbo._tcp" }
            return nsd.getRegistrationListener(key)?.let { nsd.getRegisteredServiceInfo(it) }
        }
        fun txt(info: NsdServiceInfo) = info.attributes.mapValues { String(it.value) }
        val id = Identity.loadOrCreate(MemoryKeyStoreAdapter(), "Nearbo TV").deviceId()
        val advertiser = NearboAdvertiser()

        advertiser.start(app, "Living room", id, 47100)
        shadowOf(Looper.getMainLooper()).idle()

        val shown = record("Living room")!!
        assertEquals(47100, shown.port)
        assertTrue(advertiser.isRegistered)
        val info = DiscoveryInfo.fromTxt(txt(shown), shown.serviceName, shown.port)
        assertEquals(id, info.deviceId())
        assertEquals(DeviceType.TV, info.type())
        assertTrue(info.pairable())
        assertEquals("fras", txt(shown)["c"])

        // Renamed: the old record goes and the new name is announced.
        advertiser.start(app, "Bedroom", id, 47100)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(record("Living room"))
        assertEquals(id, txt(record("Bedroom")!!)["id"])

        // Hidden as a share target: the record drops the files capability.
        advertiser.setShareVisible(false)
        assertEquals("ras", txt(record("Bedroom")!!)["c"])
    }

    @Test
    fun aPairedPhonesClipboardPushReachesTheTvsClipboard() {
        val tmp = File(app.filesDir, "clip-test").apply { mkdirs() }
        val tvId = Identity.loadOrCreate(SoftwareKeyStoreAdapter(app), "Nearbo TV")
        val trust = FileTrustStore(File(tmp, "nearbo-trust.json").toPath())
        val clips = NearboTvClip(app, trust)
        // The TV's registry and session set-up as NearboTvService makes them.
        val channels = ChannelRegistry().apply { register("clip") { ClipChannel(clips) } }
        val tvConfig = SessionConfig.builder(tvId, "TV", DeviceType.TV).trustStore(trust)
            .peerVerifier(PeerVerifiers.trustStore(trust, TrustLevel.PAIRED, true))
            .channelRegistry(channels).build()
        val phoneId = Identity.loadOrCreate(MemoryKeyStoreAdapter(), "Phone")
        trust.put(phoneId.deviceId(), phoneId.publicKey(), TrustLevel.PAIRED, "Phone")
        val phoneTrust = FileTrustStore(File(tmp, "phone-trust.json").toPath())
        val phoneConfig = SessionConfig.builder(phoneId, "Phone", DeviceType.PHONE).trustStore(phoneTrust)
            .peerVerifier(PeerVerifiers.any()).channelRegistry(ChannelRegistry()).build()

        val pushed = CountDownLatch(1)
        val pool = Executors.newCachedThreadPool()
        TlsServer(tvConfig, 0).use { server ->
            Thread {
                // The handler is slow to come: only the configure hook can have the TV listening
                // when the phone's push arrives.
                server.acceptAsync(pool, clips::install, object : TlsServer.Handler {
                    override fun onSession(session: Session) { pushed.await(10, TimeUnit.SECONDS) }
                    override fun onError(error: IOException) {}
                })
            }.start()
            val phone = Session.connect(phoneConfig, InetSocketAddress("127.0.0.1", server.port()))
            phone.ready().get(10, TimeUnit.SECONDS)
            ClipService(phone) { }.sendText("url", "https://example.org/watch?v=1")
            pushed.countDown()

            val clipboard = app.getSystemService(ClipboardManager::class.java)!!
            val end = System.currentTimeMillis() + 10_000
            while (!clipboard.hasPrimaryClip() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            assertNotNull(clipboard.primaryClip)
            assertEquals("https://example.org/watch?v=1", clipboard.primaryClip!!.getItemAt(0).text)
            phone.close()
        }
        pool.shutdownNow()
    }
}
