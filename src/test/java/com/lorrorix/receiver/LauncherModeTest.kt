package com.lorrorix.receiver

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import com.lorrorix.receiver.nearbo.NearboAccessibilityService
import com.lorrorix.receiver.nearbo.NearboPrefs
import device.Adbd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherModeTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun lockedOemHomeGetsTheAccessibilityGuardInsteadOfTheChooser() {
        NearboPrefs.setAdbMode(context, false) // no adbd here
        val patchWall = ComponentName("com.mitv.tvhome", "com.mitv.tvhome.HomeActivity")
        shadowOf(context.packageManager).apply {
            addActivityIfNotPresent(patchWall)
            addIntentFilterForActivity(
                patchWall, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) }
            )
        }

        LauncherMode.showHomeChooser(context)

        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("com.lorrorix.receiver.LauncherActivity", started.component?.className)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        assertTrue(enabled.contains(ComponentName(context, NearboAccessibilityService::class.java).flattenToString()))
    }

    @Test
    fun afterAnUpdateTheDesktopIsMadeHomeThroughTheTvsAdb() {
        Adbd.start()
        AppPrefs.setLauncherDesktopPreferred(context, true)
        val oemHome = ComponentName("com.droidlogic.launcherH616", "com.droidlogic.launcherH616.Launcher")
        shadowOf(context.packageManager).apply {
            addActivityIfNotPresent(oemHome)
            addIntentFilterForActivity(
                oemHome, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) }
            )
        }

        LauncherMode.ensureDesktopHomeAfterUpdate(context)

        assertTrue(LauncherMode.isAliasEnabled(context))
        val command = "cmd package set-home-activity com.lorrorix.receiver/.LauncherAlias"
        val deadline = System.currentTimeMillis() + 10_000
        while (command !in Adbd.commands && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(command in Adbd.commands)
    }
}
