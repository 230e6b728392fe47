/*
 * Opens the full-screen playback activity for an incoming cast and, when it closes, tries to bring
 * back the app that was on top before it. startCastUi sets a one-shot launch-pending timestamp,
 * reads the top running task through rememberReturnTarget, and only then starts MainActivity, so
 * the top task is read while it still belongs to the other app. finishCastUi removes the playback
 * task, then, if castUiVisible was set and the saved task id is under 15 minutes old, asks
 * ActivityManager to move that task to the front 350 ms later. All shared state lives in volatile
 * fields of this singleton.
 */
package com.lorrorix.receiver

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

/**
 * 「投屏进全屏画面，结束回到原 App」的实现。
 *
 * 桌面模式下投屏进来时，播放画面（[MainActivity]）叠在用户正在用的那个 App 上层；
 * 结束时调 `finishAndRemoveTask()`，这个任务随之消失，系统回到上一层任务。
 *
 * 要记住的是「上一层 task」是谁：开始投屏前先从 [ActivityManager] 读一次运行任务栈的
 * 顶层，若不是本 App 就是要回的目标；收台时再把它抬回前台。
 */
object CastFlow {

    private const val TAG = "CastFlow"

    // 拼播放画面 Intent 时用的 extra 键。
    const val EXTRA_CAST_PROTOCOL = "cast_protocol"
    const val EXTRA_CAST_FULLSCREEN = "cast_fullscreen"

    /** 最近一次请求打开播放画面的时刻（[SystemClock.elapsedRealtime] 毫秒）。 */
    @JvmStatic
    @Volatile
    var castUiRequestedAt = 0L

    /**
     * 播放画面（[MainActivity]）是否正叠在原 App 之上——[finishCastUi] 据此决定收台后
     * 要不要把原 App 的 task 抬回前台。
     */
    @Volatile
    var castUiVisible = false

    /**
     * 刚发起播放画面拉起的时刻（[SystemClock.elapsedRealtime] 毫秒），0 表示没有。
     * 只能被消费一次，且只在 [CAST_LAUNCH_PENDING_TTL_MS] 之内算数。
     */
    @Volatile
    private var castLaunchPendingAt = 0L

    /**
     * A mark made at elapsedRealtime 10,000 still counts when consumed at 15,000, but not at
     * 15,001.
     */
    private const val CAST_LAUNCH_PENDING_TTL_MS = 5_000L

    @JvmStatic
    fun markCastLaunchPending() {
        castLaunchPendingAt = SystemClock.elapsedRealtime()
    }

    @JvmStatic
    fun consumeCastLaunchPending(): Boolean {
        // 0 means no mark. A stale mark is cleared too, so a later call returns false until
        // markCastLaunchPending runs again.
        val at = castLaunchPendingAt
        if (at == 0L) return false
        castLaunchPendingAt = 0L
        return SystemClock.elapsedRealtime() - at <= CAST_LAUNCH_PENDING_TTL_MS
    }

    /**
     * finishCastUi calls this so a mark left over from the launch cannot be consumed after the
     * screen has closed.
     */
    @JvmStatic
    fun clearCastLaunchPending() {
        castLaunchPendingAt = 0L
    }

    /** 当前是不是桌面变身模式。读取启动器别名状态失败时按非桌面模式处理。 */
    @JvmStatic
    fun isDesktopMode(context: Context): Boolean =
        runCatching { LauncherMode.isAliasEnabled(context) }.getOrDefault(false)

    /**
     * 投屏前从 [ActivityManager] 读一次运行任务栈的顶层，若它属于外部 App，就把它的
     * package/class/taskId 存下来，供 [finishCastUi] 收台时抬回前台。
     * 读不到或顶层是本包时不记录，只靠系统自动回栈。
     */
    @JvmStatic
    fun rememberReturnTarget(context: Context) {
        // Without an ActivityManager, the previous target fields are left as they were.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
        runCatching {
            // Since Android 5.0 this call may return only the caller's own tasks. In that case the
            // top entry belongs to this package and the else branch runs.
            val tasks = am.getRunningTasks(10)
            // 只看最顶层的 task；它是本包的就不记录。
            val top = tasks.firstOrNull()?.takeIf { it.topActivity != null &&
                it.topActivity!!.packageName != context.packageName }
            if (top != null) {
                // Fields are only overwritten here; a failed read keeps the previous target,
                // and an own-package top clears it below.
                returnTaskId = top.id
                returnPackage = top.topActivity!!.packageName
                returnClass = top.topActivity!!.className
                // This timestamp is written only on a successful capture. finishCastUi compares
                // its age against RETURN_TARGET_TTL_MS.
                returnCapturedAt = SystemClock.elapsedRealtime()
                Log.i(TAG, "返回目标：task=${top.id} $returnPackage/$returnClass" +
                        "（共 ${tasks.size} 个 task）")
            } else {
                // Only the id is reset. A value of -1 fails the target > 0 check in finishCastUi,
                // so the package and class left behind show up only in logs.
                returnTaskId = -1
                Log.i(TAG, "ActivityManager 没有给出外部 App 的 task（${tasks.size} 个，都是本包）" +
                        "— 结束时用 finishAndRemoveTask 回任务栈")
            }
        }.onFailure { Log.w(TAG, "读取上一层 task 失败", it) }
    }

    /** 上一层 App task 的 id（-1 表示没能读到）。[finishCastUi] 收台时把它带回前台。 */
    @Volatile private var returnTaskId: Int = -1
    @Volatile private var returnPackage: String = ""
    @Volatile private var returnClass: String = ""
    /** [returnTaskId] 记录的时间点；收台 [finishCastUi] 用它判断「还能不能信这条 task id」。 */
    @Volatile private var returnCapturedAt: Long = 0L

    /**
     * 开始投屏：标记拉起在途、记住回退目标（[rememberReturnTarget]），然后打开本应用的播放画面。
     */
    @JvmStatic
    fun startCastUi(context: Context, protocol: String?) {
        // The pending mark and request time are set before the activity is started, so they are
        // already in place once the launch happens.
        markCastLaunchPending()
        castUiRequestedAt = SystemClock.elapsedRealtime()
        // 记录播放画面打开前的栈顶。
        rememberReturnTarget(context)
        // NEW_TASK lets this start from a non-Activity context such as a service. SINGLE_TOP and
        // REORDER_TO_FRONT bring an existing MainActivity forward instead of stacking another
        // copy.
        val intent = Intent(context, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )
            putExtra(EXTRA_CAST_FULLSCREEN, true)
            // A null or blank protocol leaves the extra absent rather than empty.
            if (!protocol.isNullOrBlank()) putExtra(EXTRA_CAST_PROTOCOL, protocol)
        }
        // A failed start is only logged. The return target stays recorded, and the pending mark
        // lapses after 5 s.
        runCatching { context.startActivity(intent) }
            .onSuccess { Log.i(TAG, "桌面模式：直接打开投屏画面（$protocol）") }
            .onFailure { Log.e(TAG, "打开投屏画面失败", it) }
    }

    /** 从启动器打开近连界面。单顶避免开多个。 */
    @JvmStatic
    fun openLauncher(context: Context) {
        val intent = Intent(context, LauncherActivity::class.java).apply {
            // CLEAR_TOP together with SINGLE_TOP reuses an existing LauncherActivity and drops any
            // activities above it in its task.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        }
        runCatching { context.startActivity(intent) }
            .onFailure { Log.w(TAG, "打开近连桌面失败", it) }
    }

    /**
     * 结束播放画面：先 `finishAndRemoveTask()` 让系统回到上一层任务；
     * 若播放画面确实叠在原 App 之上，且 [rememberReturnTarget] 记下的 task 还没过期，
     * 再稍后用 [ActivityManager.moveTaskToFront] 把它抬回前台。
     */
    @JvmStatic
    fun finishCastUi(activity: Activity) {
        // For an activity that is already finishing, a second call returns here, so the state
        // reset and the delayed move-to-front do not run a second time.
        if (activity.isFinishing) return
        val wasVisible = castUiVisible
        castUiVisible = false
        clearCastLaunchPending()
        Log.i(TAG, "结束投屏画面 — 回到上一层（task=$returnTaskId $returnPackage/$returnClass）")
        activity.finishAndRemoveTask()
        // 只在记录有效、未过期且画面确实显示过时才把上一层 task 抬回前台。
        val target = returnTaskId
        // RETURN_TARGET_TTL_MS is 900,000 ms, so a target captured at 100,000 still qualifies at
        // 1,000,000 but not at 1,000,001. A target that was never captured has id -1 and is
        // rejected by target > 0.
        val ageOk = SystemClock.elapsedRealtime() - returnCapturedAt <= RETURN_TARGET_TTL_MS
        if (target > 0 && ageOk && wasVisible) {
            // The 350 ms delay lets finishAndRemoveTask take effect before the move. Failures,
            // such as a task that is gone or a missing REORDER_TASKS permission, are only logged.
            main.postDelayed({
                runCatching {
                    val am = activity.applicationContext
                        .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    @Suppress("DEPRECATION")
                    am.moveTaskToFront(target, 0)
                    Log.i(TAG, "已把 task $target 移到前台")
                }.onFailure { Log.w(TAG, "移回上一层 task 失败（通常已经由任务栈露出）", it) }
            }, 350)
        }
    }

    /** 桌面模式下投屏结束要回到原 App。 */
    @JvmStatic
    fun shouldReturnAfterCast(context: Context): Boolean = isDesktopMode(context)

    /** [returnTaskId] 记住的时间点超过这么久就不再信它——task id 可能已被回收复用。 */
    private const val RETURN_TARGET_TTL_MS = 15L * 60 * 1000

    /**
     * Main-looper handler, so the delayed ActivityManager call runs on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
}
