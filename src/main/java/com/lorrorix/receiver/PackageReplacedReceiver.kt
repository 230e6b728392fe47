/*
 * On the ACTION_MY_PACKAGE_REPLACED broadcast, which arrives after an in-place update, clears the
 * launcher session flag and crash history, then runs the service and launcher-mode helpers in
 * turn.
 */
package com.lorrorix.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * 覆盖安装后的清洁启动：MY_PACKAGE_REPLACED 在新 APK 完成安装后投递。
 */
class PackageReplacedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action is ignored.
        if (intent?.action != Intent.ACTION_MY_PACKAGE_REPLACED) return

        // 清除桌面会话脏标记和旧的崩溃历史。
        AppPrefs.setLauncherSessionUnclean(context, false)
        AppPrefs.clearLauncherCrashHistory(context)

        ServiceKeeper.ensureNow(context)
        Log.i(TAG, "App 已更新 — 清除桌面会话脏标记，保持当前桌面模式，并重新启动投屏服务")

        LauncherMode.ensureDesktopHomeAfterUpdate(context)

        LauncherMode.bringLauncherToFrontAfterUpdate(context)
    }

    companion object { private const val TAG = "PackageReplaced" }
}
