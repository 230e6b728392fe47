/*
 * Logs a probe error under the MainActivity tag, then stamps StreamStats.decodeErrorAt with the
 * elapsed-realtime clock.
 */
package com.lorrorix.receiver

import android.os.SystemClock
import android.util.Log
import com.velrirel.airplay.StreamStats

object MainActivityProbeErrorLogger : (String) -> Unit {
    override fun invoke(msg: String) { Log.e("MainActivity", "probe: $msg"); StreamStats.decodeErrorAt = SystemClock.elapsedRealtime() }
}
