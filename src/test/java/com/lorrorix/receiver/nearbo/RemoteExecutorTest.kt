package com.lorrorix.receiver.nearbo

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.selbevia.protocol.util.Promise
import device.Adbd
import device.AndroidTvRemote
import device.MiTvRemote
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RemoteExecutorTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshExecutor() {
        // Each test has a new application; the executor is the app's singleton.
        RemoteExecutor::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // So is what the Xiaomi adapter last learned of the service (a running NearboTvService probes it).
        MiTvKeys::class.java.getDeclaredField("known").apply { isAccessible = true }.set(null, null)
        // The TV's Xiaomi service runs throughout, as on a Xiaomi TV; tests that don't want it switch it off.
        MiTvRemote.start()
    }

    /** Runs the main looper until the promise is done (keys to our own screen complete there). */
    private fun <T> await(p: Promise<T>): T {
        val end = System.currentTimeMillis() + 10_000
        while (!p.isDone && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return p.get(0, TimeUnit.SECONDS)
    }

    @Test
    fun keyReachesTheAppsOwnScreenInFront() {
        val executor = RemoteExecutor.get(app) // NearboTvService starts it with the app
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val keys = mutableListOf<Int>()
        val view = View(activity).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            setOnKeyListener { _, code, e -> if (e.action == KeyEvent.ACTION_DOWN) keys += code; true }
        }
        activity.setContentView(view)
        view.requestFocus()

        val r = await(executor.performKey("ok"))

        assertTrue(r.ok)
        assertEquals("app", r.method)
        assertEquals(listOf(KeyEvent.KEYCODE_DPAD_CENTER), keys)
    }

    @Test
    fun withNoOwnScreenInFrontAndAdbOnTheKeyGoesThroughTheTvsAdb() {
        Adbd.start()
        NearboPrefs.setAdbMode(app, true)

        val r = await(RemoteExecutor.get(app).performKey("dpad_down"))

        assertTrue(r.ok)
        assertEquals("adb", r.method)
        assertTrue(Adbd.commands.contains("input keyevent ${KeyEvent.KEYCODE_DPAD_DOWN}"))
    }

    @Test
    fun withAdbOffTheKeyGoesToAnAdapterAndWithNoneItFails() {
        NearboPrefs.setAdbMode(app, false)
        MiTvRemote.keys.clear()

        val sent = await(RemoteExecutor.get(app).performKey("dpad_down"))
        assertTrue(sent.ok)
        assertEquals("mitv", sent.method)
        assertEquals(listOf("down"), MiTvRemote.keys)

        BrandRemotes.ALL.forEach { NearboPrefs.setBrandOn(app, it.id(), false) }
        val refused = await(RemoteExecutor.get(app).performKey("dpad_down"))
        assertFalse(refused.ok)
        assertEquals("adb mode is off and no TV remote service took the key", refused.detail)
        assertEquals(listOf("down"), MiTvRemote.keys)
    }

    @Test
    fun setTextFillsTheFocusedFieldOfTheAppsOwnScreen() {
        val executor = RemoteExecutor.get(app)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val field = EditText(activity)
        activity.setContentView(LinearLayout(activity).apply { addView(field) })
        field.requestFocus()

        val result = Promise<RemoteExecutor.TextResult>()
        executor.setText("living room") { result.complete(it) }

        val r = await(result)
        assertTrue(r.ok)
        assertEquals("app", r.method)
        assertEquals("living room", field.text.toString())
    }

    @Test
    fun appListHoldsTheLaunchableAppsWithIcons() {
        val movies = ComponentName("com.example.movies", "com.example.movies.Main")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(movies).nonLocalizedLabel = "Movies"
            addIntentFilterForActivity(movies,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER) })
        }

        val entry = RemoteExecutor.get(app).apps().single { it.packageName == "com.example.movies" }

        assertEquals("com.example.movies.Main", entry.activityName)
        assertEquals("Movies", entry.label)
        val png = entry.iconPng
        assertTrue(png != null && png.size > 8 && png[1] == 'P'.code.toByte() && png[2] == 'N'.code.toByte())
    }

    @Test
    fun androidTvPairingTakesTheCodeOnTheTvAndRefusesAnother() {
        AndroidTvRemote.start()

        fun shownCode(): String {
            val end = System.currentTimeMillis() + 15_000
            while (AndroidTvRemote.code == null && System.currentTimeMillis() < end) Thread.sleep(20)
            return AndroidTvRemote.code!!
        }
        fun codeGone() {
            val end = System.currentTimeMillis() + 5_000
            while (AndroidTvRemote.code != null && System.currentTimeMillis() < end) Thread.sleep(20)
        }

        val first = BrandRemotes.beginAndroidTvPairing(app)
        val wrong = shownCode().let { it.dropLast(1) + if (it.last() == '0') '1' else '0' }
        assertFalse(BrandRemotes.finishAndroidTvPairing(app, first, wrong))
        assertFalse(BrandRemotes.androidTvPaired(app))
        codeGone()

        val second = BrandRemotes.beginAndroidTvPairing(app)
        assertTrue(BrandRemotes.finishAndroidTvPairing(app, second, shownCode()))
        assertTrue(BrandRemotes.androidTvPaired(app))
    }
}
