package com.lorrorix.receiver.nearbo

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorrorix.receiver.files.FilesActivity
import com.lorrorix.receiver.files.ReceivedActivity
import com.lorrorix.receiver.files.TvFiles
import com.selbevia.protocol.channel.ChannelRegistry
import com.selbevia.protocol.discovery.DeviceType
import com.selbevia.protocol.files.FileItem
import com.selbevia.protocol.files.FilesChannel
import com.selbevia.protocol.files.FilesSender
import com.selbevia.protocol.identity.Identity
import com.selbevia.protocol.identity.MemoryKeyStoreAdapter
import com.selbevia.protocol.session.PeerVerifiers
import com.selbevia.protocol.session.Session
import com.selbevia.protocol.session.SessionConfig
import com.selbevia.protocol.session.TlsServer
import com.selbevia.protocol.trust.FileTrustStore
import com.selbevia.protocol.trust.TrustLevel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class NearboTvFilesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end && !done()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun aFileSentByAPairedPhoneLandsInReceivedShowsTheReceivedCardAndIsGroupedBySenderAndDay() {
        // The TV's side as NearboTvService sets it up: its trust file, the files channel routed to
        // NearboTvFiles, and install() on each session.
        val trust = FileTrustStore(File(app.filesDir, "nearbo-trust.json").toPath())
        val files = NearboTvFiles(app, trust)
        val channels = ChannelRegistry().apply { register("files") { FilesChannel(files) } }
        val tvConfig = SessionConfig.builder(Identity.loadOrCreate(MemoryKeyStoreAdapter(), "Nearbo TV"), "Nearbo TV", DeviceType.TV)
            .trustStore(trust).peerVerifier(PeerVerifiers.trustStore(trust, TrustLevel.PAIRED, true))
            .channelRegistry(channels).build()
        val phoneId = Identity.loadOrCreate(MemoryKeyStoreAdapter(), "Ada's phone")
        trust.put(phoneId.deviceId(), phoneId.publicKey(), TrustLevel.PAIRED, "Ada's phone")
        val phoneConfig = SessionConfig.builder(phoneId, "Ada's phone", DeviceType.PHONE)
            .peerVerifier(PeerVerifiers.any())
            .channelRegistry(ChannelRegistry().apply { register("files") { FilesChannel(FilesChannel.Router()) } }).build()

        TlsServer(tvConfig, 0).use { server ->
            val accepted = FutureTask { server.accept() }
            Thread(accepted).start()
            Session.connect(phoneConfig, InetSocketAddress("127.0.0.1", server.port())).use { phone ->
                accepted.get(10, SECONDS).use { tv ->
                    files.install(tv)
                    tv.ready().get(10, SECONDS)
                    phone.ready().get(10, SECONDS)
                    val photo = tmp.newFile("beach.jpg").apply { writeBytes(ByteArray(70_000) { it.toByte() }) }
                    FilesSender(phone, listOf(FileItem.fromFile(0, "beach.jpg", photo)), null).send("t1").get(30, SECONDS)

                    val landed = File(TvFiles.receiveBase(app), "Nearbo/beach.jpg")
                    assertArrayEquals(photo.readBytes(), landed.readBytes())
                    var card: Intent? = null
                    waitFor { shadowOf(app).nextStartedActivity?.also { card = it } != null }
                    assertEquals(ReceivedActivity::class.java.name, card!!.component!!.className)
                    assertTrue(card!!.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
                    val shown = Robolectric.buildActivity(ReceivedActivity::class.java, card).setup().get()
                    assertTrue(texts(shown.window.decorView).any { it.startsWith("beach.jpg") })

                    val received = Robolectric.buildActivity(FilesActivity::class.java,
                        Intent(app, FilesActivity::class.java).putExtra(FilesActivity.EXTRA_PLACE, TvFiles.RECEIVED)).setup().get()
                    val header = "Ada's phone · " + TvFiles.day(System.currentTimeMillis())
                    waitFor { header in texts(received.window.decorView) }
                    assertTrue(texts(received.window.decorView).toString(), header in texts(received.window.decorView))
                    files.remove(tv)
                }
            }
        }
    }
}
