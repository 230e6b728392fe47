package com.lorrorix.receiver

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class CastStatusScreenTest {
    private fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    @Test
    fun episodeSwitchScreenShowsTheAppsTextsAndMarkThenGoes() {
        val app = RuntimeEnvironment.getApplication()
        ShadowSettings.setCanDrawOverlays(true)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))

        EpisodeSwitchOverlay.show(app, " Episode 2 ")
        val views = all(windows.views.single())
        val texts = views.filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(texts.containsAll(listOf("Switching", "Loading the next episode", "Episode 2")))
        val marks = views.filterIsInstance<ImageView>().map { it.drawable }
        assertTrue(marks.isNotEmpty() && marks.all { it is BitmapDrawable && it.intrinsicWidth > 0 })

        EpisodeSwitchOverlay.dismiss()
        assertEquals(0, windows.views.size)
    }
}
