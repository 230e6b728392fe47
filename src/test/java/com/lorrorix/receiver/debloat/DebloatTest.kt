package com.lorrorix.receiver.debloat

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import device.Adbd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DebloatTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun onAnUnrootedTvDebloatDisablesThroughAdbAndRestoreEnablesFromTheBackup() {
        Adbd.start()
        val pkg = "com.google.android.tvrecommendations"
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; flags = ApplicationInfo.FLAG_SYSTEM }
        })

        // su refuses here as on a TV that is not rooted, so the TV's adb is the tier.
        val selection = DebloatShellFactory.detect(context)
        assertEquals(PermissionTier.ADB, selection.tier)
        val shell = selection.shell!!
        val candidate = DebloatRepository.detect(context, shell).single { it.packageName == pkg }

        assertEquals(listOf(pkg), DebloatRepository.debloat(context, shell, listOf(candidate)).disabled)
        val pm = context.packageManager
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, pm.getApplicationEnabledSetting(pkg))
        assertTrue(DebloatBackupStore.hasPending(context))

        assertEquals(listOf(pkg), DebloatRepository.restore(context, shell).enabled)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getApplicationEnabledSetting(pkg))
        // The backup stays, marked restored.
        assertFalse(DebloatBackupStore.hasPending(context))
        assertTrue(DebloatBackupStore.load(context)!!.restoredAt != null)
        assertTrue("pm disable-user --user 0 $pkg" in Adbd.commands)
        shell.close()
    }

    @Test
    fun aSecondDebloatRunJoinsTheOpenBackupSoRestoreEnablesBoth() {
        Adbd.start()
        val pkgs = listOf("com.google.android.feedback", "com.google.android.tvrecommendations")
        pkgs.forEach(::installSystem)
        val shell = DebloatShellFactory.detect(context).shell!!
        // One package a run: the second run reloads the first run's open backup.
        for (c in DebloatRepository.detect(context, shell).filter { it.packageName in pkgs }) {
            DebloatRepository.debloat(context, shell, listOf(c))
        }
        assertEquals(pkgs, DebloatRepository.restore(context, shell).enabled.sorted())
        shell.close()
    }

    @Test
    fun aPackageWhoseNameHoldsErrorIsDisabledAndRestored() {
        Adbd.start()
        val pkg = "com.vendor.errortracker"
        installSystem(pkg)
        val shell = DebloatShellFactory.detect(context).shell!!
        val candidate = DebloatRepository.detect(context, shell).single { it.packageName == pkg }
        assertEquals(listOf(pkg), DebloatRepository.debloat(context, shell, listOf(candidate)).disabled)
        assertEquals(listOf(pkg), DebloatRepository.restore(context, shell).enabled)
        shell.close()
    }

    private fun installSystem(pkg: String) = shadowOf(context.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; flags = ApplicationInfo.FLAG_SYSTEM }
    })
}
