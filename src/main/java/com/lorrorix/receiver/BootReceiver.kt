/*
 * Handles boot-completed broadcasts, including the locked-boot and quickboot variants, by starting
 * the cast service through ServiceKeeper without showing UI. For every handled action the
 * unclean-session flag is cleared first, and then the auto-start preference decides whether
 * ensureNow runs. Other actions are logged and ignored.
 */
package com.lorrorix.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * 开机自启：收到开机/上电完成广播后通过 [ServiceKeeper] 拉起投屏服务。
 */
public class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or action returns without logging.
        val action = intent?.action ?: return
        if (action !in HANDLED_ACTIONS) {
            Log.d(TAG, "忽略广播 $action")
            return
        }
        // 开机即新会话，清掉上次未正常退出的标记；这里不弹界面。
        AppPrefs.setLauncherSessionUnclean(context, false)
        if (!AppPrefs.autoStartOnBoot(context)) {
            Log.i(TAG, "收到 $action，但用户关闭了开机自启 — 不启动")
            return
        }
        Log.i(TAG, "收到 $action — 启动投屏服务（不弹界面）")
        ServiceKeeper.ensureNow(context)
    }

    private companion object {
        const val TAG = "BootReceiver"

        val HANDLED_ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
        )
    }
}
