package com.lorrorix.receiver.nearbo.media

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log

/**
 * Each H.265 decode is recorded with begin() and cleared with end(). A fresh
 * process that still finds the record knows the previous one died while
 * decoding, and H.265 is then marked unreliable on this box.
 */
object HevcGuard {
    private const val PREF = "hevc_guard"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    @Volatile
    private var checked = false

    @Synchronized
    private fun check(context: Context) {
        // This runs once per process. Any "decoding" record found here was left by an earlier
        // process.
        if (checked) return
        checked = true
        val prefs = prefs(context)
        val url = prefs.getString("decoding", null) ?: return
        Log.w("HevcGuard", "box died while decoding H.265 ($url): H.265 off on this box")
        prefs.edit().remove("decoding").putString("unreliable", url).commit()
    }

    /** Always true below API 29. */
    @JvmStatic
    fun unreliable(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true
        check(context)
        return prefs(context).getString("unreliable", null) != null
    }

    @JvmStatic
    fun markUnreliable(context: Context, reason: String) {
        check(context)
        Log.w("HevcGuard", "H.265 off on this box: $reason")
        prefs(context).edit().putString("unreliable", reason).commit()
    }

    @JvmStatic
    fun begin(context: Context, what: String) {
        // check() has to run before the record is written, or this process would read its own
        // record as a crash.
        check(context)
        // commit() writes synchronously, so the record is on disk before a decoder crash can kill
        // the process.
        prefs(context).edit().putString("decoding", what).commit()
    }

    @JvmStatic
    fun end(context: Context) {
        prefs(context).edit().remove("decoding").commit()
    }
}
