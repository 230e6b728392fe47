package com.lorrorix.receiver.host

import android.content.Intent
import android.net.Uri
import android.util.Log
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/**
 * The start command (README, "Start"): `mvn -q -Pstart test -Dstart.…` runs this alone. It hands
 * the app the intent the `start.*` properties name, the launcher's MAIN/LAUNCHER when they name
 * none, and keeps the app running for `start.seconds` (0 or unset: until stopped).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHost.TV, shadows = [HostContext::class, HostPackages::class, HostPackages.Session::class, AppHost.CapturePolicy::class,
    HostActivity::class, HostMediaSessions::class, HostMediaSessions.Controllers::class])
class Start {
    private fun prop(name: String) = System.getProperty("start.$name")?.takeIf { it.isNotBlank() }

    @Test
    fun run() {
        // start.props=debug.nearbo.update_url=http://127.0.0.1:8080/u;other=1: what the getprop stand-in answers.
        File(System.getenv("NEARBO_PROPS") ?: "target/props").writeText(prop("props")?.replace(';', '\n')?.plus('\n') ?: "")
        // start.stubs=hosts.SomeServer,…: stand-in servers of stubs/ started for the run, each by its static start().
        prop("stubs")?.split(',')?.forEach { Class.forName(it.trim()).getMethod("start").invoke(null) }
        // The run's network namespace is this process's: nsenter --net=/proc/<pid>/ns/net reaches the app's ports.
        val pid = ProcessHandle.current().pid()
        Log.i("Start", "pid $pid; programs reach the app's ports with nsenter --net=/proc/$pid/ns/net <program>")
        val host = AppHost(File("target/start"))
        // start.grant=android.permission.READ_EXTERNAL_STORAGE,…,SYSTEM_ALERT_WINDOW: runtime permissions granted
        // for the run, as `pm grant` does, and app ops (AppHost.OPS) allowed, as `appops set … allow` does.
        val (ops, permissions) = prop("grant")?.split(',')?.map(String::trim)?.partition { it in AppHost.OPS } ?: (listOf<String>() to listOf())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions.toTypedArray())
        ops.forEach { host.allow(it, true) }
        // start.sdcard=folder: a folder of this machine stands for the TV's shared storage (/sdcard, its Download, Movies…).
        prop("sdcard")?.let { File(it).absoluteFile.toPath() }?.let {
            ShadowEnvironment.setExternalStorageDirectory(it); ShadowEnvironment.setExternalStoragePublicDirectory(it)
        }
        host.open(intent(), prop("as"))
        host.run(prop("seconds")?.toLong() ?: 0)
    }

    private fun intent(): Intent {
        val pkg = RuntimeEnvironment.getApplication().packageName
        val component = prop("component")
        val intent = Intent(prop("action") ?: if (component == null) Intent.ACTION_MAIN else null)
        // MAIN alone is the app list's entry; MAIN with a category named (HOME) is that one.
        if (component == null && intent.action == Intent.ACTION_MAIN && prop("category") == null) intent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg)
        // files.FilesActivity, .files.FilesActivity and the full name all name the same class.
        component?.let { intent.setClassName(pkg, if (it.startsWith("$pkg.")) it else "$pkg." + it.removePrefix(".")) }
        prop("category")?.split(',')?.forEach { intent.addCategory(it) }
        prop("data")?.let { intent.data = Uri.parse(it) }
        // name=text;count:int=3;on:bool=true;size:long=9;paths:list=/a,/b
        prop("extras")?.split(';')?.filter { '=' in it }?.forEach {
            val (key, value) = it.split('=', limit = 2)
            val name = key.substringBefore(':')
            when (key.substringAfter(':', "")) {
                "int" -> intent.putExtra(name, value.toInt())
                "long" -> intent.putExtra(name, value.toLong())
                "bool" -> intent.putExtra(name, value.toBoolean())
                "list" -> intent.putStringArrayListExtra(name, ArrayList(value.split(',')))
                else -> intent.putExtra(name, value)
            }
        }
        return intent
    }
}
