/*
 * Lets the app serve as the Android TV home screen by enabling or disabling a launcher alias
 * component, and handles going back to another home app. setAliasEnabled is the single switch: it
 * changes the component state, can record the user's choice in AppPrefs, and notifies
 * OemHomeGuard. After an app update, ensureDesktopHomeAfterUpdate turns the alias back on and
 * re-asserts it as HOME. bringLauncherToFrontAfterUpdate brings this launcher forward only when
 * another home app is in front. Foreground checks and HOME changes run LauncherAdb shell commands
 * on daemon threads, so callers never block on them.
 */
package com.lorrorix.receiver

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import com.lorrorix.receiver.nearbo.NearboAccessibilityService

/**
 * 「Nearbo 即 TV 主屏」的平台集成（Android TV）：通过启用 / 停用 LauncherAlias
 * 宣告或撤销 HOME，并负责更新后的桌面恢复与回到原桌面。
 */
object LauncherMode {
    private const val TAG = "LauncherMode"

    /** 优先恢复的原厂桌面包名。 */
    private const val OEM_HOME_PACKAGE = "com.droidlogic.launcherH616"
    private const val ALIAS_CLASS = "com.lorrorix.receiver.LauncherAlias"

    /**
     * Built from this app's package name and the fixed alias class, so every enable, disable and
     * HOME comparison targets the same component.
     */
    fun aliasComponent(context: Context) =
        ComponentName(context.packageName, ALIAS_CLASS)

    fun isAliasEnabled(context: Context): Boolean {
        val state =
            context.packageManager.getComponentEnabledSetting(aliasComponent(context))
        // Only an explicit ENABLED state counts; DEFAULT, which defers to the manifest, returns
        // false.
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    }

    /**
     * 开 / 关 LauncherAlias，并通知 [OemHomeGuard] 桌面模式已变更。
     * [rememberPreference] 为 true 时同时写入用户的桌面模式偏好。
     * @return alias 组件状态是否已写入。
     */
    fun setAliasEnabled(
        context: Context,
        enabled: Boolean,
        rememberPreference: Boolean = true,
    ): Boolean = runCatching {
        // DONT_KILL_APP keeps the running process alive. An exception here, in the preference
        // write or in OemHomeGuard ends the block early, so later steps may be skipped; the
        // failure is logged and the call returns false.
        context.packageManager.setComponentEnabledSetting(
            aliasComponent(context),
            if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        // With rememberPreference = false the alias can be toggled without changing the choice
        // that later update checks read.
        if (rememberPreference) {
            AppPrefs.setLauncherDesktopPreferred(context, enabled)
        }
        OemHomeGuard.onDesktopModeChanged(context, enabled)
        true
    }.onFailure { Log.e(TAG, "设置 LauncherAlias enabled=$enabled 失败", it) }
        .getOrDefault(false)

    /**
     * 应用更新后检查用户当前桌面模式状态。
     */
    fun ensureDesktopHomeAfterUpdate(context: Context) {
        // An update never turns desktop mode on by itself; it only restores what the user chose.
        if (!AppPrefs.launcherDesktopPreferred(context)) {
            Log.i(TAG, "更新后检查：使用者没有开启桌面模式 — 不处理")
            return
        }
        AppPrefs.setLauncherHomeCheckedVersion(context, 352)

        val alias = aliasComponent(context)
        // Read before any re-enable, so below it still means "was already enabled before this
        // check".
        val aliasEnabled = isAliasEnabled(context)
        // Re-enables only when the alias is off; if that write fails, no HOME change is attempted.
        if (!aliasEnabled && !setAliasEnabled(context, true)) {
            Log.w(TAG, "更新后检查：LauncherAlias 重新启用失败")
            return
        }

        val current = currentHome(context)
        // Branch order matters. A locked home is checked before aliasEnabled, so locked devices
        // always get the accessibility guard. Otherwise: if the alias was already on but another
        // home is default, the user's choice stands; if it was just re-enabled, it is pushed as
        // HOME.
        when {
            current == alias -> {
                Log.i(TAG, "更新后检查：仍是预设 HOME（$alias）")
            }
            OemHomeGuard.isHomeLocked(context) -> {
                Log.i(
                    TAG,
                    "更新后检查：锁死原厂桌面的机型（$current）— 确保无障碍守护开启"
                )
                OemHomeGuard.ensureAccessibilityEnabled(context)
                // 另外异步通过本机 adb 尝试开启无障碍守护。
                OemHomeGuard.setupViaAdbAsync(context)
            }
            aliasEnabled -> {
                // alias 已启用但预设 HOME 不是它——尊重使用者选择，不处理。
                Log.i(TAG, "更新后检查：alias 启用中，但预设 HOME 是 $current — 尊重使用者选择")
            }
            else -> {
                // alias 刚被重新启用：通过本机 adb 把它设为 HOME。
                setHomeActivity(context, alias)
            }
        }
    }

    /**
     * 更新后若前台是 HOME 候选（原厂桌面），把近连桌面拉回前台；
     * 否则不打断使用者。
     */
    fun bringLauncherToFrontAfterUpdate(context: Context) {
        if (!AppPrefs.launcherDesktopPreferred(context)) {
            Log.i(TAG, "更新后不自动回桌面：使用者没有开启桌面模式")
            return
        }
        // Uses the application context because the worker thread can outlive the caller.
        val app = context.applicationContext
        val homeIntent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        // Runs off the calling thread because foregroundPackage issues shell commands and may
        // sleep.
        val thread = Thread {
            val candidatePkgs = homeCandidates(app)
                .map { it.packageName }
                .toSet()
            val fg = foregroundPackage(app)
            val ownPkg = app.packageName
            // Receives the foreground package, which may be null when adb is unavailable, this
            // app's package, and the package names of the other home apps.
            val shouldRestore = LauncherUpdatePolicy.shouldRestoreLauncher(fg, ownPkg, candidatePkgs)
            if (!shouldRestore) {
                Log.i(
                    TAG,
                    "更新后前台是 ${fg ?: "无法判断（本机 adb 不可用）"}（不是桌面），不打断，留给使用者按 HOME"
                )
                return@Thread
            }
            Log.i(TAG, "更新后前台是 $fg（桌面），拉回近连桌面")

            // A refused start is only logged; the delayed check below still runs as the fallback.
            runCatching { app.startActivity(homeIntent) }
                .onFailure { Log.w(TAG, "更新后直接拉回桌面被系统拒绝；等本机 adb 兜底", it) }

            // 1.5s 后仍停在原厂桌面则用本机 adb 补按 HOME。
            try {
                Thread.sleep(1500L)
            } catch (e: InterruptedException) {
                // An interrupt during the wait abandons the fallback.
                return@Thread
            }
            val after = foregroundPackage(app)
            Log.i(TAG, "更新后 1.5s 前台：${after ?: "无法判断"}")
            // 只在前台确实还是 HOME 候选时补按。
            if (after != null && after != app.packageName && candidatePkgs.contains(after)) {
                val output = LauncherAdb.shell(app, "input keyevent KEYCODE_HOME")
                Log.i(TAG, "更新后仍在原厂桌面（$after），已补送 HOME：${output?.trim()}")
            }
        }
        // As a daemon thread, it does not keep the process from exiting.
        thread.isDaemon = true
        thread.name = "nearbo-restore-home-after-update"
        thread.start()
    }

    /**
     * Tries the resumed-activity dump first, then window focus. Both are tried in each of two
     * rounds, with a 250 ms pause between rounds. It returns the first package parsed, or null if
     * both rounds fail or the pause is interrupted.
     */
    private fun foregroundPackage(context: Context): String? {
        // 第一次取不到就短等后重试一次。
        repeat(2) { attempt ->
            val resumed = LauncherAdb.shell(
                context,
                "dumpsys activity activities | grep ResumedActivity"
            )
            val fromResumed = LauncherUpdatePolicy.parseForegroundPackage(resumed)
            if (fromResumed != null) return fromResumed

            val focus = LauncherAdb.shell(context, "dumpsys window | grep mCurrentFocus")
            val fromFocus = LauncherUpdatePolicy.parseForegroundPackage(focus)
            if (fromFocus != null) return fromFocus

            // Only after the first round, so no wait is added after the last attempt.
            if (attempt < 1) {
                try {
                    Thread.sleep(250L)
                } catch (e: InterruptedException) {
                    return null
                }
            }
        }
        return null
    }

    private fun setHomeActivity(context: Context, home: ComponentName) {
        val app = context.applicationContext
        val thread = Thread {
            // flattenToShortString yields the package/class form that the set-home-activity
            // command expects.
            val command = "cmd package set-home-activity ${home.flattenToShortString()}"
            val output = LauncherAdb.shell(app, command)
            if (output == null) {
                // 本机 adb 不可用：alias 已启用，等系统自己回桌面。
                Log.w(TAG, "无法通过本机 adb 设定 HOME；alias 已启用，等系统自己回桌面")
            } else {
                Log.i(TAG, "set-home-activity → ${command}：${output.trim()}")
            }
        }
        thread.isDaemon = true
        thread.name = "nearbo-set-home-after-update"
        thread.start()
    }

    /** 除本 app 以外的所有 HOME 候选（去重）。 */
    fun homeCandidates(context: Context): List<ComponentName> {
        val probe = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        return runCatching {
            context.packageManager.queryIntentActivities(probe, 0)
                .map { ComponentName(it.activityInfo.packageName, it.activityInfo.name) }
                .filterNot { it.packageName == context.packageName }
                .distinct()
        }.getOrElse {
            Log.w(TAG, "查询 HOME 列表失败", it)
            emptyList()
        }
    }

    /** 恢复目标：原厂 HOME 优先，退 → 任意非本 app 的 HOME。 */
    fun originalHome(context: Context): ComponentName? {
        val candidates = homeCandidates(context)
        // Prefers the configured package; otherwise the first candidate in query order. Returns
        // null when no other home app exists.
        return candidates.firstOrNull { it.packageName == OEM_HOME_PACKAGE }
            ?: candidates.firstOrNull()
    }

    /** 系统当前解析到的 HOME。 */
    fun currentHome(context: Context): ComponentName? {
        val probe = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        return runCatching {
            // Any exception from the resolution is turned into null.
            context.packageManager.resolveActivity(probe, 0)
                ?.activityInfo
                ?.let { ComponentName(it.packageName, it.name) }
        }.getOrNull()
    }

    fun startOriginalHome(context: Context) {
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        // When no original home is found, the intent stays unqualified and the system resolves
        // HOME itself.
        originalHome(context)?.let { intent.component = it }
        runCatching { context.startActivity(intent) }
            .onFailure { Log.e(TAG, "启动原桌面失败", it) }
    }

    /**
     * 弹系统「选择主屏幕」对话框；打不开时退到系统主屏幕设置。
     * 锁死原厂桌面的机型不弹选择器，改用无障碍守护并直接进入近连桌面。
     */
    fun showHomeChooser(context: Context) {
        // On locked devices the chooser is skipped. This path ensures the accessibility guard,
        // starts the async adb setup, whose callback only logs if the service is still not
        // connected, then opens this desktop and returns.
        if (OemHomeGuard.isHomeLocked(context)) {
            Log.i(
                TAG,
                "锁死原厂桌面的机型（如小米 PatchWall）：不弹无效的系统桌面选择器，" +
                    "改用无障碍守护并直接进入近连桌面"
            )
            OemHomeGuard.ensureAccessibilityEnabled(context)
            OemHomeGuard.setupViaAdbAsync(context) { _ ->
                if (!NearboAccessibilityService.isConnected()) {
                    Log.w(TAG, "无障碍服务尚未连接，引导使用者手动开启")
                }
            }
            OemHomeGuard.openNearboDesktop(context)
            return
        }
        // The selector intent for MAIN/HOME asks the system for its home-app picker; EXTRA_TITLE
        // supplies the heading.
        val intent = Intent.makeMainSelectorActivity(
            Intent.ACTION_MAIN, Intent.CATEGORY_HOME
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.launcher_chooser_title))
        // Failure is detected only by startActivity throwing.
        val shown = runCatching { context.startActivity(intent) }.isSuccess
        if (!shown) {
            Log.w(TAG, "桌面选择画面打不开，退到系统主屏幕设置")
            val settings = Intent("android.settings.HOME_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            runCatching { context.startActivity(settings) }
                .onFailure { Log.e(TAG, "系统主屏幕设置也打不开", it) }
        }
    }

    /** UI「恢复原桌面」：禁用 alias 并启动原 HOME。 */
    fun restoreOriginalHome(context: Context) {
        // The alias is disabled before the launch, so the HOME intent cannot resolve back to this
        // app. Its default rememberPreference also clears the saved desktop preference.
        setLauncherSessionUncleanFalse(context)
        setAliasEnabled(context, false)
        startOriginalHome(context)
    }

    /** 恢复时把桌面会话未正常结束的标志清为 false。 */
    private fun setLauncherSessionUncleanFalse(context: Context) {
        AppPrefs.setLauncherSessionUnclean(context, false)
    }
}
