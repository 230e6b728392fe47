/*
 * Picks the debloat shell by trying root first, then a local ADB connection, and otherwise returns
 * a shell-less NONE selection. detect reports progress through onStatus and records in detail why
 * a tier was chosen. The ADB connect runs on a daemon worker that the caller waits on with a
 * timeout.
 */
package com.lorrorix.receiver.debloat

import android.content.Context
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** 按优先级选权限层：root 优先，否则 ADB，都没有就是降级模式。 */
object DebloatShellFactory {

    /**
     * 在独立的守护线程里连接本机 ADB，由调用线程负责超时：超时后放弃等待并按不可用处理；
     * 若连接在放弃之后才完成，守护线程自己把它关掉。
     */
    private fun connectAdbWithTimeout(context: Context, seconds: Long): AdbShell? {
        // Holds the worker's connection, if any; the calling thread reads it after the worker has
        // finished, or takes and closes it once it gives up waiting.
        val result = AtomicReference<AdbShell?>()
        // Set once the caller stops waiting, so the worker closes a connection that arrives too
        // late instead of leaving it open.
        val abandoned = AtomicBoolean(false)
        val worker = Thread {
            val shell = AdbShell.connect(context)
            result.set(shell)
            if (abandoned.get()) {
                // 调用线程已经放弃等待：连上的实例不再有人使用，直接关闭。
                result.getAndSet(null)?.close()
            }
        }.apply {
            isDaemon = true
            name = "nearbo-debloat-adb-connect"
            start()
        }
        // Waits up to 45,000 ms with the default timeout, and leaves the worker running if connect
        // is still blocked.
        worker.join(seconds * 1_000)
        if (worker.isAlive) {
            abandoned.set(true)
            // getAndSet means only one thread closes a connection published in the gap between
            // join returning and abandoned being set.
            result.getAndSet(null)?.close()
            Log.w(TAG_ADB, "本机 ADB 连接超时（${seconds}s），按不可用处理")
            return null
        }
        return result.get()
    }

    fun detect(
        context: Context,
        forceTier: String? = null,
        onStatus: (String) -> Unit = {},
    ): ShellSelection {
        // "none" skips all probing, "adb" skips the root check, and "root" stops after a failed
        // root check; null or any other value tries root, then ADB.
        if (forceTier == "none") {
            return ShellSelection(PermissionTier.NONE, null, "forced none")
        }
        if (forceTier != "adb") {
            onStatus("正在检查 root…")
            RootShell.detect()?.let {
                return ShellSelection(PermissionTier.ROOT, it, "su")
            }
        }
        if (forceTier == "root") {
            return ShellSelection(PermissionTier.NONE, null, "forced root but su unavailable")
        }
        if (!AdbShell.portOpen()) {
            return ShellSelection(PermissionTier.NONE, null, "127.0.0.1:5555 closed")
        }
        onStatus("正在连接本机 ADB；若电视跳出「允许 USB 调试」，请按允许…")
        val adb = connectAdbWithTimeout(context, ADB_CONNECT_TIMEOUT_S)
        return if (adb != null) {
            ShellSelection(PermissionTier.ADB, adb, "dadb 127.0.0.1:5555")
        } else {
            ShellSelection(PermissionTier.NONE, null, "ADB unauthorized or unavailable")
        }
    }

    private const val ADB_CONNECT_TIMEOUT_S = 45L
    private const val TAG_ADB = "NearboDebloatAdb"
}
