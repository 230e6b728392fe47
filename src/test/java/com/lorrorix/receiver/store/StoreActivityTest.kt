package com.lorrorix.receiver.store

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorrorix.receiver.LauncherAppRepository
import com.lorrorix.receiver.PillButton
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreActivityTest {
    private fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    private fun weatherTile() = LauncherAppRepository.load(RuntimeEnvironment.getApplication())
        .any { it.component.className == "com.lorrorix.receiver.weather.WeatherActivity" && it.label == "Weather" }

    @Test
    fun storeAddsWeatherToTheDesktopAndTheTilesThenListIt() {
        assertFalse(weatherTile())
        val store = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        fun button(label: String) = all(store.window.decorView).filterIsInstance<PillButton>()
            .first { b -> all(b).filterIsInstance<TextView>().any { it.text == label } }

        // Files is on the desktop by default, so the first "Add to desktop" is Weather's.
        button("Add to desktop").performClick()
        assertTrue(weatherTile())
        assertTrue(all(store.window.decorView).filterIsInstance<TextView>().any { it.text == "Weather  ·  On desktop" })
    }
}
