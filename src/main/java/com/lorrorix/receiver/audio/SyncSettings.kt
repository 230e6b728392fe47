package com.lorrorix.receiver.audio

import android.content.Context

/**
 * The TV's lip-sync lag behind the speakers, as the user set it from the phone (`remote.sync.set`)
 * or [SyncCalibrator] measured it. [SpeakerAudioSink.tvLagMs] reads it after the
 * `debug.nearbo.tv_lag_ms` property and before its default.
 */
object SyncSettings {
    private const val PREFS = "speaker_sync"
    private const val KEY_LAG_MS = "tv_lag_ms"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The saved lag in milliseconds, or null when none was saved. */
    fun lagMs(context: Context): Long? =
        prefs(context).takeIf { it.contains(KEY_LAG_MS) }?.getLong(KEY_LAG_MS, 0L)

    fun save(context: Context, lagMs: Long) {
        prefs(context).edit().putLong(KEY_LAG_MS, lagMs).apply()
    }
}
