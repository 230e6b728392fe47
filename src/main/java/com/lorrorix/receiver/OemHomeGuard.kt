/*
 * Keeps the Nearbo desktop as the home screen on TVs whose OEM home cannot be replaced (Xiaomi
 * PatchWall): there the system ignores the default HOME, so the HOME key always opens the OEM
 * home. NearboAccessibilityService reports each foreground change here; while desktop mode is on
 * (the LauncherAlias is enabled), the OEM home coming to the front opens the Nearbo desktop again.
 */
package com.lorrorix.receiver

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import com.lorrorix.receiver.nearbo.NearboAccessibilityService

/**
 * 锁死原厂桌面机型的「无障碍守护」：系统不让换 HOME 时，由无障碍服务盯住前台，
 * 原厂桌面一出现就拉回近连桌面。
 */
object OemHomeGuard {
    private const val TAG = "OemHomeGuard"

    /** 系统无视预设 HOME、HOME 键总是回到自己的原厂桌面。 */
    private val LOCKED_HOME_PACKAGES = setOf("com.mitv.tvhome")
    private const val LAUNCHER_ACTIVITY = "com.lorrorix.receiver.LauncherActivity"

    /** 本机的 HOME 候选里有锁死的原厂桌面时为 true。 */
    fun isHomeLocked(context: Context): Boolean =
        LauncherMode.homeCandidates(context).any { it.packageName in LOCKED_HOME_PACKAGES }

    /**
     * LauncherMode 开 / 关桌面模式时调用。守护本身每次都读 alias 状态，所以关掉时不必再做什么；
     * 开启时若是锁死机型，先确保无障碍守护开着。
     */
    fun onDesktopModeChanged(context: Context, enabled: Boolean) {
        if (!enabled) {
            Log.i(TAG, "桌面模式已关闭 — 守护不再拉回近连桌面")
            return
        }
        if (isHomeLocked(context)) ensureAccessibilityEnabled(context)
    }

    /** NearboAccessibilityService 报告的前台包：桌面模式下原厂桌面到了前台就拉回近连桌面。 */
    fun onForeground(context: Context, pkg: String?) {
        if (pkg == null || pkg !in LOCKED_HOME_PACKAGES) return
        if (!LauncherMode.isAliasEnabled(context)) return
        Log.i(TAG, "原厂桌面 $pkg 到了前台 — 拉回近连桌面")
        openNearboDesktop(context)
    }

    /**
     * 直接写系统设置开启近连无障碍服务；需要 WRITE_SECURE_SETTINGS（系统应用或 `pm grant`），
     * 没有时只记录，交给 [setupViaAdbAsync]。
     * @return 服务已连接或设置已写入。
     */
    fun ensureAccessibilityEnabled(context: Context): Boolean {
        if (NearboAccessibilityService.isConnected()) return true
        return runCatching {
            val resolver = context.contentResolver
            Settings.Secure.putString(
                resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, enabledServices(context)
            )
            Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        }.onFailure { Log.w(TAG, "无法直接开启无障碍守护：${it.javaClass.simpleName}") }
            .isSuccess
    }

    /**
     * 在背景线程通过本机 adb 写同样的设置；[done] 在该线程上收到 adb 命令是否跑成。
     */
    fun setupViaAdbAsync(context: Context, done: ((Boolean) -> Unit)? = null) {
        val app = context.applicationContext
        val thread = Thread {
            val output = LauncherAdb.shell(
                app,
                "settings put secure enabled_accessibility_services '${enabledServices(app)}'; " +
                    "settings put secure accessibility_enabled 1"
            )
            val ok = output != null
            if (ok) Log.i(TAG, "已通过本机 adb 开启无障碍守护")
            else Log.w(TAG, "本机 adb 不可用，无法开启无障碍守护")
            done?.invoke(ok)
        }
        thread.isDaemon = true
        thread.name = "nearbo-oem-home-guard-adb"
        thread.start()
    }

    /** 直接打开近连桌面（单顶，避免开多个）。 */
    fun openNearboDesktop(context: Context) {
        val intent = Intent(Intent.ACTION_MAIN)
            .setClassName(context.packageName, LAUNCHER_ACTIVITY)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        runCatching { context.startActivity(intent) }
            .onFailure { Log.e(TAG, "打开近连桌面失败", it) }
    }

    /** 系统现有的已启用无障碍服务列表，加上本 app 的服务（已在则不重复）。 */
    private fun enabledServices(context: Context): String {
        val own = ComponentName(context, NearboAccessibilityService::class.java)
        val current = runCatching {
            Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            )
        }.getOrNull().orEmpty()
        val list = current.split(':').filter { it.isNotBlank() }
        if (list.any { ComponentName.unflattenFromString(it) == own }) return list.joinToString(":")
        return (list + own.flattenToString()).joinToString(":")
    }
}
