package com.lorrorix.receiver.companion

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.widget.EditText
import com.dd.plist.BinaryPropertyListWriter
import com.dd.plist.NSArray
import com.dd.plist.NSDictionary
import com.dd.plist.NSString
import com.dd.plist.UID
import com.lorrorix.receiver.AppPrefs
import com.lorrorix.receiver.nearbo.RemoteExecutor
import java.io.DataInputStream
import java.math.BigInteger
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import org.bouncycastle.crypto.agreement.srp.SRP6Client
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.util.BigIntegers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.lorrorix.receiver.companion.CompanionCrypto as C

/** A screen of the app in front, with a focused field, recording the keys it gets. */
class FrontScreen : Activity() {
    val keys = CopyOnWriteArrayList<Int>()
    lateinit var field: EditText
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        field = EditText(this)
        setContentView(field)
        field.requestFocus()
    }
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) keys += event.keyCode
        return super.dispatchKeyEvent(event)
    }
}

/** A phone's TV-remote app on port 49153, through the server as CastService builds it. */
@RunWith(RobolectricTestRunner::class)
class CompanionServerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pins = CopyOnWriteArrayList<String?>()
    private lateinit var server: CompanionServer
    // The phone's identity, kept across its connections.
    private val phoneSeed = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val phoneId = "phone-1".toByteArray()
    private var tvKey = ByteArray(0)

    @Before
    fun start() {
        // The executor is a process singleton; each test has its own application.
        RemoteExecutor::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        server = CompanionServer(
            context = app,
            deviceName = AppPrefs.deviceDisplayName(app),
            showPin = { pin, _ -> pins += pin },
        )
        server.start()
    }

    @After
    fun stop() = server.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!ok()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(10)
        }
    }

    private fun bytes(v: BigInteger) = BigIntegers.asUnsignedByteArray(v)

    private inner class Phone {
        val socket = Socket("127.0.0.1", CompanionServer.PORT)
        val input = DataInputStream(socket.getInputStream())
        var readKey: ByteArray? = null
        var writeKey: ByteArray? = null
        var readCount = 0L
        var writeCount = 0L
        var xid = 0L

        fun send(type: Int, body: ByteArray) {
            val key = writeKey
            val n = body.size + if (key != null) 16 else 0
            val h = byteArrayOf(type.toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte())
            socket.getOutputStream().write(h + if (key != null) C.seal(key, C.frameNonce(writeCount++), h, body) else body)
        }

        fun read(): Map<*, *> {
            // The TV answers some requests from its main thread, which the test runs meanwhile.
            waitFor("frame") { input.available() >= 4 }
            val h = ByteArray(4).also { input.readFully(it) }
            var body = ByteArray(((h[1].toInt() and 0xFF) shl 16) or ((h[2].toInt() and 0xFF) shl 8) or (h[3].toInt() and 0xFF))
            input.readFully(body)
            readKey?.let { body = C.open(it, C.frameNonce(readCount++), h, body) }
            return Opack.unpack(body) as Map<*, *>
        }

        fun auth(type: Int, vararg tlv: Pair<Int, ByteArray>): Map<Int, ByteArray> {
            send(type, Opack.pack(mapOf("_pd" to C.writeTlv(*tlv), "_pwTy" to 1)))
            return C.readTlv(read()["_pd"] as ByteArray)
        }

        fun request(name: String, content: Map<String, Any> = emptyMap()): Map<*, *> {
            send(8, Opack.pack(mapOf("_i" to name, "_t" to 2, "_x" to ++xid, "_c" to content)))
            return read()["_c"] as Map<*, *>
        }

        fun event(name: String, content: Map<String, Any>) = send(8, Opack.pack(mapOf("_i" to name, "_t" to 1, "_c" to content)))

        /** Pair-setup M1–M6 with the PIN [typed] makes of the one on screen; the last answer. */
        fun pairSetup(typed: (String) -> String = { it }): Map<Int, ByteArray> {
            val m2 = auth(3, 0 to byteArrayOf(0), 6 to byteArrayOf(1))
            if (m2.containsKey(7)) return m2
            val group = SRP6StandardGroups.rfc5054_3072
            val srp = SRP6Client().apply { init(group, SHA512Digest(), SecureRandom()) }
            val salt = m2[2]!!
            val b = BigInteger(1, m2[3]!!)
            val a = srp.generateClientCredentials(salt, "Pair-Setup".toByteArray(), typed(pins.last()!!).toByteArray())
            val k = C.sha512(bytes(srp.calculateSecret(b)))
            val hx = BigInteger(1, C.sha512(bytes(group.n))).xor(BigInteger(1, C.sha512(bytes(group.g))))
            val m1 = C.sha512(bytes(hx), C.sha512("Pair-Setup".toByteArray()), salt, bytes(a), bytes(b), k)
            val m4 = auth(4, 6 to byteArrayOf(3), 3 to bytes(a), 4 to m1)
            if (m4.containsKey(7)) return m4
            val key = C.hkdf("Pair-Setup-Encrypt-Salt", "Pair-Setup-Encrypt-Info", k)
            val phoneKey = C.ed25519Public(phoneSeed)
            val signed = C.hkdf("Pair-Setup-Controller-Sign-Salt", "Pair-Setup-Controller-Sign-Info", k) + phoneId + phoneKey
            val m6 = auth(4, 6 to byteArrayOf(5), 5 to C.seal(key, C.labelNonce("PS-Msg05"), null, C.writeTlv(
                1 to phoneId, 3 to phoneKey, 10 to C.ed25519Sign(phoneSeed, signed), 17 to Opack.pack(mapOf("name" to "Anna's phone")))))
            val tv = C.readTlv(C.open(key, C.labelNonce("PS-Msg06"), null, m6[5]!!))
            tvKey = tv[3]!!
            val tvSigned = C.hkdf("Pair-Setup-Accessory-Sign-Salt", "Pair-Setup-Accessory-Sign-Info", k) + tv[1]!! + tvKey
            assertTrue(C.ed25519Verify(tvKey, tvSigned, tv[10]!!))
            return m6
        }

        /** Pair-verify; on success the session is encrypted from here on. */
        fun pairVerify(): Map<Int, ByteArray> {
            val eph = C.x25519Generate()
            val m2 = auth(5, 6 to byteArrayOf(1), 3 to eph.publicKey)
            val tvEph = m2[3]!!
            val shared = eph.shared(tvEph)
            val key = C.hkdf("Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info", shared)
            val tv = C.readTlv(C.open(key, C.labelNonce("PV-Msg02"), null, m2[5]!!))
            assertTrue(C.ed25519Verify(tvKey, tvEph + tv[1]!! + eph.publicKey, tv[10]!!))
            val m4 = auth(6, 6 to byteArrayOf(3), 5 to C.seal(key, C.labelNonce("PV-Msg03"), null,
                C.writeTlv(1 to phoneId, 10 to C.ed25519Sign(phoneSeed, eph.publicKey + phoneId + tvEph))))
            if (!m4.containsKey(7)) {
                writeKey = C.hkdf("", "ClientEncrypt-main", shared)
                readKey = C.hkdf("", "ServerEncrypt-main", shared)
            }
            return m4
        }
    }

    // The phone keyboard's RTI archive inserting [text].
    private fun typed(text: String): ByteArray = BinaryPropertyListWriter.writeToArray(NSDictionary().apply {
        put("\$top", NSDictionary().apply { put("textOperations", UID("ops", byteArrayOf(1))) })
        put("\$objects", NSArray(NSString("\$null"),
            NSDictionary().apply { put("keyboardOutput", UID("out", byteArrayOf(2))) },
            NSDictionary().apply { put("insertionText", UID("text", byteArrayOf(3))) },
            NSString(text)))
    })

    @Test
    fun pairedPhoneDrivesKeysSwipeVolumeTextAndApps() {
        val player = ComponentName("tv.example.player", "tv.example.player.Main")
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply {
                packageName = player.packageName
                applicationInfo = ApplicationInfo().apply { packageName = player.packageName; nonLocalizedLabel = "Player" }
            })
            addActivityIfNotPresent(player)
            addIntentFilterForActivity(player, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER) })
        }
        val screen = Robolectric.buildActivity(FrontScreen::class.java).setup().get()

        Phone().run {
            assertTrue(!pairSetup().containsKey(7))
            socket.close()
        }
        waitFor("PIN shown, then hidden once paired") { pins.size == 2 && pins[0] != null && pins[1] == null }
        waitFor("the phone that left no longer counted") { server.connectedCount == 0 }

        val phone = Phone()
        assertTrue(!phone.pairVerify().containsKey(7))

        phone.request("_hidC", mapOf("_hidC" to 3, "_hBtS" to 1))
        phone.request("_hidC", mapOf("_hidC" to 3, "_hBtS" to 2))
        waitFor("left key") { screen.keys == listOf(KeyEvent.KEYCODE_DPAD_LEFT) }
        phone.event("_hidT", mapOf("_tPh" to 1, "_cx" to 100, "_cy" to 500))
        phone.event("_hidT", mapOf("_tPh" to 4, "_cx" to 400, "_cy" to 520))
        waitFor("swipe as right key") { screen.keys.lastOrNull() == KeyEvent.KEYCODE_DPAD_RIGHT }

        phone.request("_mcc", mapOf("_mcc" to 6, "_vol" to 0.4))
        assertEquals(0.4, phone.request("_mcc", mapOf("_mcc" to 5))["_vol"] as Double, 0.01)

        assertTrue(phone.request("_tiStart").containsKey("_tiD"))
        phone.event("_tiC", mapOf("_tiV" to 1, "_tiD" to typed("hello")))
        waitFor("text in the field") { screen.field.text.toString() == "hello" }

        assertEquals("Player", phone.request("FetchLaunchableApplicationsEvent")[player.packageName])
        phone.request("_launchApp", mapOf("_bundleID" to player.packageName))
        assertEquals(player.packageName, shadowOf(app).nextStartedActivity.component?.packageName)
    }

    @Test
    fun wrongPinFailsAndLocksOutAndAnUnpairedPhoneFailsVerify() {
        val phone = Phone()
        repeat(5) {
            assertEquals(2, phone.pairSetup { pin -> if (pin == "1000") "1001" else "1000" }[7]!![0].toInt())
        }
        val locked = phone.pairSetup()
        assertEquals(3, locked[7]!![0].toInt())
        assertEquals(5, pins.filterNotNull().size)
        tvKey = CompanionPairingStore(app).accessoryPublic
        assertEquals(2, Phone().pairVerify()[7]!![0].toInt())
    }
}
