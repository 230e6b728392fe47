package com.lorrorix.receiver

import android.content.Context
import android.util.Log
import com.lorrorix.receiver.nearbo.NearboPrefs
import dadb.AdbKeyPair
import dadb.Dadb
import java.io.File

/**
 * On-device ADB client (Dadb): talks adb to the device's own adbd over
 * 127.0.0.1 using a persistent RSA key pair stored in app storage.
 *
 * Everything except [shellAsync] is blocking and network-bound — call off the
 * main thread.
 */
object LauncherAdb {

    private const val TAG = "LauncherAdb"
    private const val HOST = "127.0.0.1"
    private const val PORT = 5555
    private const val REMOTE_SHOT = "/data/local/tmp/nearbo-switcher-current.png"

    /** True when ADB mode is disabled; nothing touches Dadb then. */
    private fun off(ctx: Context): Boolean = !NearboPrefs.adbMode(ctx)

    /**
     * Returns this device's RSA keys, running the key import first and
     * generating a new pair in app storage when no private key exists yet. The remote's
     * nearbo.LocalAdb signs with the same pair, so the TV asks to allow it only once.
     */
    fun keys(ctx: Context): AdbKeyPair {
        AdbKeyImport.run(ctx)
        val dir = File(ctx.filesDir, "adb").apply { mkdirs() }
        val priv = File(dir, "adbkey")
        val pub = File(dir, "adbkey.pub")
        // A zero-length key file is treated as missing, so a fresh pair replaces it instead of
        // being read.
        if (!priv.exists() || priv.length() == 0L) {
            AdbKeyPair.generate(priv, pub)
        }
        return AdbKeyPair.read(priv, pub)
    }

    /** Runs a shell command and returns its output (null on failure or when ADB mode is off). */
    fun shell(ctx: Context, cmd: String, waitMs: Int = 4000): String? {
        if (off(ctx)) return null
        return try {
            Dadb.create(HOST, PORT, keys(ctx)).use { d ->
                val out = d.shell(cmd).allOutput
                // Output containing "uid=" or an `echo ok` probe marks adb as authorized. Other
                // commands never clear the flag.
                if (out.contains("uid=") || cmd.startsWith("echo ok")) {
                    LauncherGlassPrefs(ctx).adbAuthorized = true
                }
                out
            }
        } catch (e: Throwable) {
            Log.w(TAG, "adb shell failed: $cmd", e)
            null
        }
    }

    /** Runs a shell command, logging only the exception type so the command
     *  text never reaches the log. */
    fun shellQuiet(ctx: Context, cmd: String): String? {
        if (off(ctx)) return null
        return try {
            Dadb.create(HOST, PORT, keys(ctx)).use { it.shell(cmd).allOutput }
        } catch (e: Throwable) {
            Log.w(TAG, "adb shell failed (command not logged): ${e.javaClass.simpleName}")
            null
        }
    }

    /** Reboots the device via the adbd `reboot:` service. */
    fun reboot(ctx: Context): Boolean {
        if (off(ctx)) return false
        return try {
            // True means the reboot service opened. The stream is closed at once.
            Dadb.create(HOST, PORT, keys(ctx)).use { d -> d.open("reboot:").close() }
            true
        } catch (e: Throwable) {
            Log.w(TAG, "adb reboot failed", e)
            false
        }
    }

    /** Runs a shell command off the current thread for callers on the main thread. */
    fun shellAsync(ctx: Context, cmd: String) {
        if (off(ctx)) return
        // The application context is used so the thread does not hold a shorter-lived context.
        val app = ctx.applicationContext
        Thread { shell(app, cmd, waitMs = 60000) }.start()
    }

    data class Snapshot(
        val recents: String?,
        val activities: String?,
        val screenshot: File?,
    )

    /**
     * Stops [pkg] via ADB shell and checks it is actually gone.
     * `am force-stop` normally exits 0 silently, so the result is confirmed
     * with a follow-up `pidof`. Blocking — call off the main thread.
     */
    fun forceStop(ctx: Context, pkg: String): StopResult {
        /**
         * Only letters, digits, underscore and dot may reach the shell line, so a name with spaces
         * or shell metacharacters returns COMMAND_FAILED without running adb.
         */
        if (!pkg.matches(Regex("[A-Za-z0-9_.]+"))) return StopResult.COMMAND_FAILED
        // Evaluates as (am force-stop && echo SENTINEL) || echo FALLBACK.
        val out = shell(ctx, "am force-stop $pkg && echo __nearbo_stopped__ || echo __nearbo_failed__", 6000)
            ?: return StopResult.COMMAND_FAILED
        val pidOut = shell(ctx, "pidof $pkg", 3000)
        return stopOutcome(out, pidOut)
    }

    /**
     * Classifies the result of [forceStop]:
     *  - [out] contains `__nearbo_stopped__`: the force-stop leg ran; then
     *    [pidOf] null → [StopResult.STILL_RUNNING]; empty after trim →
     *    [StopResult.STOPPED]; non-empty → [StopResult.STILL_RUNNING].
     *  - otherwise (including a null [out]) → [StopResult.COMMAND_FAILED].
     */
    internal fun stopOutcome(out: String?, pidOf: String?): StopResult = when {
        out == null -> StopResult.COMMAND_FAILED
        out.contains("__nearbo_stopped__") -> when {
            // A null here means the pidof call itself failed, so it is not taken as proof that the
            // process is gone.
            pidOf == null -> StopResult.STILL_RUNNING
            // pidof prints nothing when no process matches, so blank output counts as stopped.
            pidOf.trim().isEmpty() -> StopResult.STOPPED
            else -> StopResult.STILL_RUNNING
        }
        else -> StopResult.COMMAND_FAILED
    }

    enum class StopResult { STOPPED, COMMAND_FAILED, STILL_RUNNING }

    /**
     * Collects `dumpsys activity recents`, `dumpsys activity activities` and,
     * when [screenshot] is given, a live screencap, in one adbd connection.
     * Blocking — call off the main thread. Only the recents dump is needed for
     * adb to count as authorized.
     */
    fun snapshot(ctx: Context, screenshot: File? = null): Snapshot? {
        if (off(ctx)) return null
        return try {
            Dadb.create(HOST, PORT, keys(ctx)).use { d ->
                val recents = runCatching { d.shell("dumpsys activity recents").allOutput }.getOrNull()
                val activities = runCatching { d.shell("dumpsys activity activities").allOutput }.getOrNull()
                var shot: File? = screenshot
                if (screenshot != null) {
                    try {
                        // Reading allOutput waits for screencap to finish before the pull starts.
                        d.shell("screencap -p $REMOTE_SHOT").allOutput
                        screenshot.parentFile?.mkdirs()
                        d.pull(screenshot, REMOTE_SHOT)
                        // An empty pulled file is reported as no screenshot, while the caller's
                        // file stays on disk.
                        if (screenshot.length() <= 0) shot = null
                    } catch (e: Throwable) {
                        Log.w(TAG, "screencap failed", e)
                        shot = null
                    } finally {
                        // The remote file is removed whether or not the capture worked. Failures
                        // of the removal are ignored.
                        runCatching { d.shell("rm -f $REMOTE_SHOT") }
                    }
                }
                // A successful recents dump proves an `adb shell` round trip works.
                if (recents != null) LauncherGlassPrefs(ctx).adbAuthorized = true
                Snapshot(recents, activities, shot)
            }
        } catch (e: Throwable) {
            Log.w(TAG, "adb snapshot failed", e)
            null
        }
    }
}
