package com.velrirel.util

import android.util.Log

/** Log of the AirPlay receiver code: one tag over [Log], so `logcat -s AirPlay` shows all of it. */
object Logger {
    private const val TAG = "AirPlay"

    fun v(msg: String) { Log.v(TAG, msg) }
    fun d(msg: String) { Log.d(TAG, msg) }
    fun i(msg: String) { Log.i(TAG, msg) }
    fun w(msg: String) { Log.w(TAG, msg) }
    fun e(msg: String, t: Throwable? = null) { Log.e(TAG, msg, t) }
}
