package com.lorrorix.receiver

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Brings in an ADB key pair the user already has before LauncherAdb or the debloat AdbShell
 * generates one in `filesDir/adb`. A key that this TV's adbd already trusts (say, the computer's
 * own, put in place with `adb push adbkey adbkey.pub /sdcard/Android/data/<package>/files/adb/`)
 * spares the "allow debugging" prompt on the TV. Runs before every connection, so it is cheap
 * and never replaces a key already stored.
 */
object AdbKeyImport {
    private const val TAG = "AdbKeyImport"

    fun run(ctx: Context) {
        val dir = File(ctx.filesDir, "adb")
        val priv = File(dir, "adbkey")
        // An empty key file counts as missing, as it does for the callers.
        if (priv.exists() && priv.length() > 0L) return
        val from = File(ctx.getExternalFilesDir(null) ?: return, "adb")
        val fromPriv = File(from, "adbkey")
        if (!fromPriv.isFile || fromPriv.length() == 0L) return
        try {
            dir.mkdirs()
            fromPriv.copyTo(priv, overwrite = true)
            // Without a public key Dadb still signs with the private one; a stale one must not stay.
            val pub = File(dir, "adbkey.pub")
            val fromPub = File(from, "adbkey.pub")
            if (fromPub.isFile) fromPub.copyTo(pub, overwrite = true) else pub.delete()
            Log.i(TAG, "imported ADB key from $from")
        } catch (e: Throwable) {
            Log.w(TAG, "ADB key import failed", e)
            // A half-copied key would be read as a real one; the callers generate a fresh pair.
            priv.delete()
        }
    }
}
