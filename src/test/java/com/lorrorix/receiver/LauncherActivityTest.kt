package com.lorrorix.receiver

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.lorrorix.receiver.host.AppHost
import com.lorrorix.receiver.host.HostActivity
import com.lorrorix.receiver.host.HostContext
import com.lorrorix.receiver.host.HostPackages
import com.lorrorix.receiver.protocol.TvCastWireProtocol
import device.Adbd
import java.io.DataOutputStream
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowScanResult

/** The home screen as the HOME intent opens it once home mode is on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHost.TV, shadows = [HostContext::class, HostPackages::class, HostActivity::class])
class LauncherActivityTest {
    @get:Rule val out = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private val home get() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
    private val movies = ComponentName("tv.example.movies", "tv.example.movies.Main")

    private fun AppHost.until(what: String, seconds: Int = 20, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!ok()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            step(); Thread.sleep(20)
        }
    }

    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    private fun LauncherActivity.tiles() = window.decorView.all().filterIsInstance<TileCell>()
        .filter { it.visibility == View.VISIBLE }.map { it.contentDescription.toString() }

    private fun View.textView(text: String) = all().filterIsInstance<TextView>().first { it.text.toString() == text }

    private fun installMovies() = shadowOf(app.packageManager).apply {
        addActivityIfNotPresent(movies)
        addIntentFilterForActivity(movies, IntentFilter(Intent.ACTION_MAIN).apply { addCategory("android.intent.category.LEANBACK_LAUNCHER") })
    }

    private var running: AppHost? = null

    /** The services go as Android stops them, so their ports are free for the next test. */
    @After
    fun stop() {
        val host = running ?: return
        // Every screen ends, so none keeps the cast service bound.
        repeat(4) { host.top?.finish(); host.step() }
        app.stopService(Intent(app, CastService::class.java))
        app.stopService(Intent(app, com.lorrorix.receiver.nearbo.NearboTvService::class.java))
        host.step()
    }

    private fun openHome(): Pair<AppHost, LauncherActivity> {
        LauncherMode.setAliasEnabled(app, true)
        val host = AppHost(out.root).also { running = it }
        host.open(home)
        host.until("the home screen") { host.top is LauncherActivity }
        return host to host.top as LauncherActivity
    }

    @Test
    fun theGridShowsTheAppsAndOwnTilesOkStartsOneAndThePinnedDockStays() {
        installMovies()
        val (host, launcher) = openHome()
        val tiles = launcher.tiles()
        assertTrue(tiles.toString(), tiles.containsAll(listOf(movies.className, "Store", "Files", "Nearbo TV", "Settings")))

        // OK on the tile starts that app, and the launch is remembered.
        val cell = launcher.window.decorView.all().filterIsInstance<TileCell>().first { it.contentDescription == movies.className }
        cell.requestFocus()
        launcher.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        launcher.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(movies, shadowOf(app).nextStartedActivity.component)
        assertEquals(movies.flattenToString(), AppPrefs.launcherRecent(app).first())

        // Pinned in the dock (as the settings screen pins), the app leads the grid after a restart.
        AppPrefs.setLauncherDock(app, listOf(movies.flattenToString()))
        launcher.finish()
        host.until("the home screen closed") { host.top == null }
        host.open(home)
        host.until("the home screen again") { host.top is LauncherActivity && host.top !== launcher }
        assertEquals(movies.className, (host.top as LauncherActivity).tiles().first())
    }

    @Test
    fun theVolumeKeyOpensThePanelAndLeftRightStepTheMusicStream() {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        val (host, launcher) = openHome()
        host.press("VOLUME_UP")
        assertTrue(launcher.window.decorView.all().any { (it as? TextView)?.text == app.getString(R.string.audio_output_title) })
        host.press("DPAD_RIGHT DPAD_RIGHT")
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        host.press("DPAD_LEFT")
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun theShelfTurnsToCastingWhenACastStarts() {
        val (host, launcher) = openHome()
        host.until("the service") { CastService.isRunning() }
        host.step()
        Socket("127.0.0.1", 57123).use { s ->
            TvCastWireProtocol.writeMessage(DataOutputStream(s.getOutputStream()), 1, TvCastWireProtocol.encodeHello("Laptop"))
            val via = app.getString(R.string.launcher_source_format, "Nearbo")
            host.until("the casting shelf") {
                launcher.window.decorView.all().any { (it as? TextView)?.text?.toString() == via && it.isShown }
            }
        }
    }

    @Test
    fun turnedToPortraitTheHeaderAndWholeTilesFitAcrossTheDesktop() {
        val (host, landscape) = openHome()
        LauncherActivity.toggleDesktopOrientation(app)
        host.until("the portrait desktop") { host.top is LauncherActivity && host.top !== landscape }
        host.step()
        val root = host.top!!.window.decorView
        // The desktop PortraitHost turns: as wide as the screen's short side.
        val desk = root.all().first { it.rotation == 90f }
        assertEquals(1080, desk.width)
        fun View.x(): Int = if (this === desk) 0 else left - (parent as View).scrollX + (parent as View).x()
        val parts = root.all().filter { (it is TileCell || it is HeaderPill) && it.isShown }
        assertTrue(parts.size > 6)
        parts.forEach { assertTrue("$it at ${it.x()}+${it.width}", it.x() >= 0 && it.x() + it.width <= desk.width) }
        val greetings = listOf(R.string.launcher_greeting_morning, R.string.launcher_greeting_afternoon, R.string.launcher_greeting_evening)
        val greeting = root.all().filterIsInstance<TextView>().first { t -> greetings.any { t.text == app.getString(it) } }
        assertEquals(1, greeting.lineCount)
    }

    @Test
    fun twoCrashesInTheWindowFallBackToTheOriginalHome() {
        val oemHome = ComponentName("com.droidlogic.launcherH616", "com.droidlogic.launcherH616.Launcher")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(oemHome)
            addIntentFilterForActivity(oemHome, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) })
        }
        fun started() = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component }.toList()
        // Each session dies while it starts (no onStop), as a crash ends it.
        Robolectric.buildActivity(LauncherActivity::class.java, home).create()
        Robolectric.buildActivity(LauncherActivity::class.java, home).create()
        assertTrue(oemHome !in started())
        val third = Robolectric.buildActivity(LauncherActivity::class.java, home).create().get()
        assertTrue(third.isFinishing)
        assertTrue(oemHome in started())
    }

    @Test
    fun aWifiJoinOfAWpa2NetworkSendsTheCommand() {
        Adbd.start()
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setScanResults(listOf(ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2437)))
        val (host, launcher) = openHome()
        val root = launcher.window.decorView
        root.all().filterIsInstance<HeaderPill>().first().performClick()
        host.step()
        root.all().filterIsInstance<TextView>().first { it.text.startsWith("HomeNet") }.performClick()
        host.step()
        root.all().filterIsInstance<EditText>().single().setText("pass word'1")
        root.textView(app.getString(R.string.wifi_join)).performClick()
        val sent = "cmd wifi connect-network 'HomeNet' wpa2 'pass word'\\''1' >/dev/null 2>&1 && echo __nearbo_ok__"
        host.until("the join command") { sent in Adbd.commands }
    }
}
