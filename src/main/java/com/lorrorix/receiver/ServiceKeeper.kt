package com.lorrorix.receiver

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log

/**
 * 保活：开机/更新后立刻拉起 [CastService]，并挂一个不精确的重复闹钟，
 * 服务被系统杀掉后由闹钟再次启动它（已在运行时只会多收一次 onStartCommand）。
 */
object ServiceKeeper {
    private const val TAG = "ServiceKeeper"
    private const val INTERVAL_MS = AlarmManager.INTERVAL_FIFTEEN_MINUTES

    /** Starts the service now unless it already runs, and arms the watchdog. */
    fun ensureNow(context: Context) {
        if (!CastService.isRunning()) CastService.start(context)
        // Armed even when the start above was refused, so the alarm tries again later.
        schedule(context)
    }

    /**
     * Arms the watchdog alarm once. An alarm survives the process but not a reboot, so the
     * pending intent still existing means it is armed.
     */
    fun schedule(context: Context) {
        val app = context.applicationContext
        if (pendingStart(app, PendingIntent.FLAG_NO_CREATE) != null) return
        val alarms = app.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val start = pendingStart(app, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        alarms.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + INTERVAL_MS,
            INTERVAL_MS,
            start,
        )
        Log.i(TAG, "保活闹钟已设置（每 ${INTERVAL_MS / 60_000} 分钟）")
    }

    private fun pendingStart(context: Context, flag: Int): PendingIntent? {
        val intent = Intent(context, CastService::class.java)
        val flags = flag or PendingIntent.FLAG_IMMUTABLE
        // Same start path as CastService.start: a foreground start from O on.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent.getForegroundService(context, 0, intent, flags)
        } else {
            PendingIntent.getService(context, 0, intent, flags)
        }
    }
}
