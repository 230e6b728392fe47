package com.lorrorix.receiver

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrorix.receiver.store.StorePrefs
import device.Adbd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherPartsTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    private fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    private fun texts(v: View) = all(v).filterIsInstance<TextView>().map { it.text.toString() }

    private fun install(pkg: String, category: String): ComponentName {
        val c = ComponentName(pkg, "$pkg.Main")
        shadowOf(context.packageManager).apply {
            addActivityIfNotPresent(c)
            addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(category) })
        }
        return c
    }

    /** Runs the main looper until [done], for work that other threads post to it. */
    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(done())
    }

    private fun key(a: Activity, code: Int) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    @Test
    fun repositoryListsLaunchableAppsAndOwnTilesAndTheAdapterBindsThem() {
        val tv = install("com.example.tvapp", "android.intent.category.LEANBACK_LAUNCHER")
        val phone = install("com.example.phoneapp", Intent.CATEGORY_LAUNCHER)
        StorePrefs.setFilesOnDesktop(context, false)

        val apps = LauncherAppRepository.load(context)
        val components = apps.map { it.component.className }
        // The app's own entry leads; its settings screen is never a tile; Files is off, Weather off by default.
        assertEquals("com.lorrorix.receiver.MainActivity", components.first())
        assertTrue(tv.className in components && phone.className in components)
        assertTrue("com.lorrorix.receiver.store.StoreActivity" in components)
        assertFalse(components.any { it.endsWith("LauncherSettingsActivity") || it.endsWith("WeatherActivity") || it.endsWith("FilesActivity") })

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val grid = RecyclerView(activity)
        grid.layoutManager = GridLayoutManager(activity, 5)
        val adapter = LauncherTileAdapter(240, 135, object : LauncherTileAdapter.Listener {
            override fun onTileFocused(pos: Int, cell: TileCell) {}
            override fun onTileClicked(pos: Int, cell: TileCell) {}
            override fun onTileKey(pos: Int, cell: TileCell, keyCode: Int) = false
        })
        grid.adapter = adapter
        activity.setContentView(grid)
        adapter.submit(apps.map { LauncherEntry(it.key, it.label, LauncherEntryKind.APP, it) })
        await { all(grid).filterIsInstance<TileCell>().let { c -> c.size == apps.size && c.all { it.image.drawable != null } } }
        assertEquals(apps.map { it.label }, all(grid).filterIsInstance<TileCell>().map { it.label.text.toString() })
    }

    @Test
    fun switcherOpensFromLaunchOrdersItsCardsAndClosesAnAppThroughAdb() {
        Adbd.start()
        val video = install("com.example.video", Intent.CATEGORY_LAUNCHER)
        val music = install("com.example.music", Intent.CATEGORY_LAUNCHER)
        // No usable recents on this TV (only its HOME), so the launcher's history orders the cards;
        // the app itself and apps no longer installed are left out.
        AppPrefs.recordLauncherRecent(context, "com.example.gone/.Main")
        AppPrefs.recordLauncherRecent(context, music.flattenToString())
        AppPrefs.recordLauncherRecent(context, "com.lorrorix.receiver/.MainActivity")
        AppPrefs.recordLauncherRecent(context, video.flattenToString())

        AppSwitcherActivity.launch(context, "menu", false)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(AppSwitcherActivity::class.java.name, intent.component?.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val switcher = Robolectric.buildActivity(AppSwitcherActivity::class.java, intent).setup().get()
        val cards = all(switcher.window.decorView).filterIsInstance<HorizontalScrollView>().single()
        await { texts(cards).isNotEmpty() }
        assertEquals(listOf("com.example.video.Main", "com.example.music.Main"), texts(cards))

        key(switcher, KeyEvent.KEYCODE_DPAD_UP)
        await { texts(cards) == listOf("com.example.music.Main") }
        assertTrue("am force-stop com.example.video && echo __nearbo_stopped__ || echo __nearbo_failed__" in Adbd.commands)
        key(switcher, KeyEvent.KEYCODE_BACK)
        assertTrue(switcher.isFinishing)
    }

    @Test
    fun lockScreenOpensTheLockedFrameAndAKeyLeavesIt() {
        LauncherTvControls(context).lockScreen()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(LauncherFrameActivity::class.java.name, intent.component?.className)
        val frame = Robolectric.buildActivity(LauncherFrameActivity::class.java, intent).setup().get()
        assertTrue(context.getString(R.string.lock_cast_hint) in texts(frame.window.decorView))

        key(frame, KeyEvent.KEYCODE_DPAD_RIGHT) // the next photo
        assertFalse(frame.isFinishing)
        key(frame, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(frame.isFinishing)
    }

    @Test
    fun tvControlsSheetListsTheInputsAndBrightnessGoesThroughAdb() {
        Adbd.start()
        // A Xiaomi TV: its source picker answers, so HDMI 1-3 are the inputs.
        val picker = ComponentName("com.xiaomi.mitv.tvplayer", "com.xiaomi.mitv.tvplayer.ExtSource")
        shadowOf(context.packageManager).apply {
            addActivityIfNotPresent(picker)
            addIntentFilterForActivity(picker, IntentFilter("com.xiaomi.mitv.tvplayer.EXTSRC_PLAY").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val host = activity.findViewById<FrameLayout>(android.R.id.content)!!
        val controls = LauncherTvControls(activity)

        val sheet = controls.inputSheet(host, controls.inputs()).show()
        assertEquals(listOf("Choose input", "HDMI 1", "HDMI 2", "HDMI 3", "Cancel"), texts(host))
        all(host).filterIsInstance<PillButton>()[1].performClick()
        assertFalse(sheet.isShowing)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("com.xiaomi.mitv.tvplayer.EXTSRC_PLAY", started.action)
        assertEquals(24, started.getIntExtra("input", 0))

        controls.setBrightness(300)
        await { "settings put system screen_brightness 255" in Adbd.commands }
    }
}
