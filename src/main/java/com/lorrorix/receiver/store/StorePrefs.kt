/*
 * Stores the weather and files Desktop tile toggles as booleans in the private nearbo_store
 * preferences; weather defaults off, files on.
 */
package com.lorrorix.receiver.store

import android.content.Context
import android.content.SharedPreferences

/** Store preferences: Desktop tile toggles. */
object StorePrefs {
    private fun prefs(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences("nearbo_store", Context.MODE_PRIVATE)

    fun weatherOnDesktop(c: Context) = prefs(c).getBoolean("weather_on_desktop", false)
    /**
     * apply saves asynchronously, but later reads in this process already see the value.
     */
    fun setWeatherOnDesktop(c: Context, on: Boolean) =
        prefs(c).edit().putBoolean("weather_on_desktop", on).apply()

    /** Default ON. */
    fun filesOnDesktop(c: Context) = prefs(c).getBoolean("files_on_desktop", true)
    fun setFilesOnDesktop(c: Context, on: Boolean) =
        prefs(c).edit().putBoolean("files_on_desktop", on).apply()
}
