package com.lorrorix.receiver.host

import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorrorix.receiver.AirPlayPinActivity
import com.lorrorix.receiver.AirPlayPinOverlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHost.TV, shadows = [HostContext::class, HostPackages::class, HostActivity::class])
class StartTest {
    @get:Rule val out = TemporaryFolder()

    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    @Test
    fun anIntentOpensTheScreenAndWhatTheAppStartsNextRunsAndIsDrawn() {
        val app = RuntimeEnvironment.getApplication()
        val host = AppHost(out.root)
        host.open(Intent().setClassName(app, AirPlayPinActivity::class.java.name).putExtra("pin", "1111"))
        host.step()
        val first = host.top as AirPlayPinActivity
        // A new PIN with no overlay permission: the app starts its PIN activity again (CLEAR_TOP).
        AirPlayPinOverlay.show(app, "4821", "Living room phone")
        host.step()
        val second = host.top as AirPlayPinActivity
        assertTrue(first.isDestroyed)
        assertEquals(listOf("Living room phone", "48  21"), texts(second.window.decorView).take(2))
        host.shoot()
        val file = out.root.listFiles()!!.single { it.name.endsWith("-AirPlayPinActivity.png") }
        val png = file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(1920, png.width)
        // The PIN card is drawn over the scrim.
        assertNotEquals(png.getPixel(10, 10), png.getPixel(640, 540))
    }
}
