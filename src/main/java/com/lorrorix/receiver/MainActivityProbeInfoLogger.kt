/*
 * Logs a probe message at info level, prefixed with "probe".
 */
package com.lorrorix.receiver

import android.util.Log

object MainActivityProbeInfoLogger : (String) -> Unit {
    override fun invoke(msg: String) { Log.i("MainActivity", "probe: $msg") }
}
