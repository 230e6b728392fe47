package com.lorrorix.receiver.weather

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Sets the private weather source key from broadcast extras, e.g.:
 *
 *   adb shell am broadcast -n com.lorrorix.receiver/.weather.WeatherPrivateReceiver \
 *     --es app_key <APIKEY> --es sign <PRIVATEID>
 *
 * A missing or blank extra leaves the source reported as cleared.
 */
class WeatherPrivateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val key = intent.getStringExtra("app_key")
        val sign = intent.getStringExtra("sign")
        // Nulls and blanks are passed through as given. The log says "set" only when both extras
        // are non-blank.
        Weather.setPrivateKey(context, key, sign)
        val on = !key.isNullOrBlank() && !sign.isNullOrBlank()
        Log.i("Weather", "private source ${if (on) "set" else "cleared"}")
    }
}
