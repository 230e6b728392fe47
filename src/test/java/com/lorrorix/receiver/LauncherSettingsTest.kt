package com.lorrorix.receiver

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.lorrorix.receiver.diag.DiagState
import com.lorrorix.receiver.host.AppHost
import com.lorrorix.receiver.host.HostActivity
import com.lorrorix.receiver.host.HostContext
import com.lorrorix.receiver.host.HostPackages
import com.lorrorix.receiver.nearbo.NearboPrefs
import com.lorrorix.receiver.nearbo.RemoteExecutor
import com.lorrorix.receiver.update.AppUpdateTest.Companion.click
import com.lorrorix.receiver.update.AppUpdateTest.Companion.text
import com.lorrorix.receiver.weather.Weather
import com.velrirel.airplay.handshake.PairingStore
import device.Adbd
import device.MiTvRemote
import hosts.WeatherHosts
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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

/** The settings screen as the TV's app list opens it, each row doing its job through the app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHost.TV, shadows = [HostContext::class, HostPackages::class, HostActivity::class])
class LauncherSettingsTest {
    @get:Rule val out = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private val host by lazy { AppHost(out.root) }
    private val props = File(System.getenv("NEARBO_PROPS") ?: "target/props")

    @After
    fun stop() {
        props.writeText("")
        host.top?.finish(); host.step()
        app.stopService(Intent(app, CastService::class.java))
        app.stopService(Intent(app, com.lorrorix.receiver.nearbo.NearboTvService::class.java))
        host.step()
    }

    private fun open(): LauncherSettingsActivity {
        // The screen asks the TV-brand services; Xiaomi's answers here, as RemoteExecutorTest has it.
        MiTvRemote.start()
        host.open(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(app.packageName)
            .setClass(app, LauncherSettingsActivity::class.java))
        host.step()
        return host.top as LauncherSettingsActivity
    }

    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!ok()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            host.step(); Thread.sleep(20)
        }
    }

    private fun LauncherSettingsActivity.press(label: String) { until(label) { text(this, label) != null }; click(this, label) }
    private fun LauncherSettingsActivity.type(s: String) = field(window.decorView)!!.setText(s)
    private fun field(v: View): EditText? =
        v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }

    @Test
    fun useAsHomeAsksForTheChooserAndRestoreGivesHomeBack() {
        val oem = ComponentName("com.droidlogic.launcherH616", "com.droidlogic.launcherH616.Launcher")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(oem)
            addIntentFilterForActivity(oem, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) })
        }
        val s = open()
        s.press(s.getString(R.string.launcher_use_as_home))
        assertTrue(LauncherMode.isAliasEnabled(app))
        assertTrue(shadowOf(app).nextStartedActivity.selector!!.hasCategory(Intent.CATEGORY_HOME))

        s.press(s.getString(R.string.launcher_restore_home))
        assertFalse(LauncherMode.isAliasEnabled(app))
        assertEquals(oem, shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun renamingReadvertisesAndForgettingAnAirPlayDeviceDropsIt() {
        val store = PairingStore(app).apply { remember(ByteArray(32) { 1 }, "Anna's iPhone"); remember(ByteArray(32) { 2 }, "Ben's iPad") }
        val s = open()
        s.press(s.getString(R.string.launcher_cast_name_title))
        s.type("Bedroom")
        s.press(s.getString(R.string.launcher_ok))
        // The DLNA description that SSDP points at carries the new name.
        until("the new name") {
            val port = ShadowLog.getLogsForTag("DlnaHttpServer").map { it.msg }.lastOrNull { Regex(""":\d+$""").containsMatchIn(it) }
            port != null && runCatching { URL("http://127.0.0.1:${port.substringAfterLast(':')}/description.xml").readText() }
                .getOrDefault("").contains("Bedroom")
        }

        s.press(s.getString(R.string.launcher_airplay_devices_title))
        s.press("Anna's iPhone")
        s.press(s.getString(R.string.launcher_airplay_forget))
        assertEquals(listOf("Ben's iPad"), store.devices().map { it.name })
        // The list comes back without it.
        until("the list again") { text(s, "Ben's iPad") != null }
        assertNull(text(s, "Anna's iPhone"))
    }

    @Test
    fun weatherCityRemoteModeAndAutoSend() {
        props.writeText("debug.nearbo.weather_url=http://127.0.0.1:${WeatherHosts.PORT}\n")
        WeatherHosts.start()
        NearboPrefs.setAdbMode(app, false)
        // The executor is the app's singleton; each test has a new application.
        RemoteExecutor::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val s = open()
        s.press(s.getString(R.string.store_app_weather))
        s.press("Choose a city…")
        s.type("Bergen")
        s.press(s.getString(R.string.launcher_ok))
        until("the places found") { label(s.window.decorView, "Bergen") != null }
        s.press(label(s.window.decorView, "Bergen")!!)
        assertEquals(Weather.MODE_CITY, Weather.mode(app))
        assertEquals("Bergen", Weather.placeName(app))

        // Full mode goes through the executor, which asks the TV's adb.
        s.press("Remote mode")
        s.press("Full (ADB)")
        assertTrue(NearboPrefs.adbMode(app))
        until("adb asked") { "echo ok" in Adbd.commands }

        // Auto-send asks first.
        s.press(s.getString(R.string.diag_auto_title))
        assertFalse(DiagState.autoSend(app))
        s.press(s.getString(R.string.diag_auto_turn_on))
        assertTrue(DiagState.autoSend(app))
    }

    @Test
    fun theRemoteStaysInTheWeatherDialogAndBackReturnsToItsRow() {
        val s = open()
        val weather = s.getString(R.string.store_app_weather)
        repeat(12) { if (s.currentFocus?.tag != weather) host.press("DPAD_DOWN") }
        // OK opens the choice on "Automatic"; the next item down is the city.
        host.press("DPAD_CENTER DPAD_DOWN DPAD_CENTER")
        until("the city box") { field(s.window.decorView)?.isFocused == true }
        host.press("BACK")
        until("focus on the weather row") { s.currentFocus?.tag == weather }
    }

    /** A label on screen, not the text box, that starts with [prefix]: a place found, with its region. */
    private fun label(v: View, prefix: String): String? = when {
        v is TextView && v !is EditText && v.isShown && v.text.startsWith(prefix) -> v.text.toString()
        v is ViewGroup -> (v.childCount - 1 downTo 0).firstNotNullOfOrNull { label(v.getChildAt(it), prefix) }
        else -> null
    }

    @Test
    fun boxOptimizationTurnsASeededAppOffAndBackOn() {
        val pkg = "com.google.android.tvrecommendations"
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; flags = ApplicationInfo.FLAG_SYSTEM }
        })
        val s = open()
        s.press(s.getString(R.string.launcher_debloat_title))
        s.press(s.getString(R.string.debloat_action))
        s.press(s.getString(R.string.debloat_close_only))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, app.packageManager.getApplicationEnabledSetting(pkg))
        until("the status") { text(s, s.getString(R.string.launcher_debloat_status, 1)) != null }

        s.press(s.getString(R.string.launcher_debloat_restore))
        s.press(s.getString(R.string.debloat_restore_yes))
        s.press(s.getString(R.string.launcher_ok))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getApplicationEnabledSetting(pkg))
    }
}
