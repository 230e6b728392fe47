package com.lorrorix.receiver

import android.content.Context

/** Desktop preferences: wallpaper source, photo-frame pace, and whether local adb answered. */
class LauncherGlassPrefs(ctx: Context) {
    private val prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Set once an adb shell round trip has worked; nothing clears it. */
    var adbAuthorized: Boolean
        get() = prefs.getBoolean(KEY_ADB_AUTHORIZED, false)
        set(value) = prefs.edit().putBoolean(KEY_ADB_AUTHORIZED, value).apply()

    /** [LauncherWallpapers.BUILTIN] or [LauncherWallpapers.BING]. */
    var background: String
        get() = prefs.getString(KEY_BACKGROUND, null) ?: LauncherWallpapers.BUILTIN
        set(value) = prefs.edit().putString(KEY_BACKGROUND, value).apply()

    /** How long the photo frame shows each photo. */
    var frameSeconds: Int
        get() = prefs.getInt(KEY_FRAME_SECONDS, 10)
        set(value) = prefs.edit().putInt(KEY_FRAME_SECONDS, value).apply()

    private companion object {
        const val PREFS = "launcher_glass"
        const val KEY_ADB_AUTHORIZED = "adb_authorized"
        const val KEY_BACKGROUND = "background"
        const val KEY_FRAME_SECONDS = "frame_seconds"
    }
}
