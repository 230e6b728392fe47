package com.lorrorix.receiver.update

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorrorix.receiver.R
import com.lorrorix.receiver.host.HostPackages
import hosts.UpdateHosts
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostPackages::class])
class AppUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val props = File(System.getenv("NEARBO_PROPS") ?: "target/props")
    private val manifest = "http://127.0.0.1:${UpdateHosts.PORT}/updates/${app.packageName}/353.json"

    @Before
    fun setUp() {
        UpdateHosts.start()
        HostPackages.install(app)
        // The user has let the app install packages.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    @After
    fun tearDown() { props.delete() }

    @Test
    fun checkFindsNewerVersionDownloadsItAndHandsItToTheInstaller() {
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        props.writeText("debug.nearbo.update_url=$manifest\n")

        AppUpdate.checkNow(screen)
        await { text(screen, app.getString(R.string.update_now)) != null }
        click(screen, app.getString(R.string.update_now))
        await { logged("installer session") }

        val apk = File(app.cacheDir, "updates/${app.packageName}-353.apk")
        assertTrue(apk.isFile)
        val session = app.packageManager.packageInstaller.allSessions.single()
        assertEquals(app.packageName, session.appPackageName)
    }

    @Test
    fun aDamagedDownloadOrAForeignSignerIsRefused() {
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        for ((query, why) in listOf("corrupt=1" to "download failed: sha256", "signer=other" to "rejected: signer differs")) {
            props.writeText("debug.nearbo.update_url=$manifest?$query\n")
            AppUpdate.checkNow(screen)
            await { text(screen, app.getString(R.string.update_now)) != null }
            click(screen, app.getString(R.string.update_now))
            await { logged(why) }
            await { text(screen, app.getString(R.string.update_failed_title)) != null }
            click(screen, app.getString(R.string.update_cancel))
        }
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test
    fun browserInstallRefusesAForeignSignerAndHandsTheBrowserToTheInstaller() {
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        val browser = "http://127.0.0.1:${UpdateHosts.PORT}/updates/browser-modern32.json"
        props.writeText("debug.nearbo.browser_url=$browser?signer=other\n")
        BrowserInstall.start(screen)
        await { text(screen, "(signer differs)") != null }
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())

        props.writeText("debug.nearbo.browser_url=$browser\n")
        BrowserInstall.start(screen)
        await { app.packageManager.packageInstaller.allSessions.isNotEmpty() }
        assertTrue(File(app.cacheDir, "updates/com.selbevia.browser.apk").isFile)
    }

    private fun logged(part: String) = ShadowLog.getLogsForTag("AppUpdate").any { part in it.msg }

    companion object {
        /** Runs the main looper until [done], while the app's worker threads do their part. */
        fun await(ms: Long = 20_000, done: () -> Boolean) {
            val end = System.currentTimeMillis() + ms
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }

        fun text(activity: Activity, label: String): View? = find(activity.window.decorView, label)

        private fun find(v: View, label: String): View? = when {
            v is TextView && v.text.toString() == label && v.isShown -> v
            v is ViewGroup -> (v.childCount - 1 downTo 0).firstNotNullOfOrNull { find(v.getChildAt(it), label) }
            else -> null
        }

        /** Presses the button labelled [label], as OK on the remote does. */
        fun click(activity: Activity, label: String) {
            var v = text(activity, label)!!
            while (!v.isClickable) v = v.parent as View
            v.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
