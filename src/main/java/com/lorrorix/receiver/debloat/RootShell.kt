/*
 * Runs commands as root by adding the command string to an su prefix and starting it as a process.
 * detect tries each prefix with `id` and keeps the first whose output contains uid=0. exec merges
 * stderr into stdout and drains it on a daemon thread so the child is not stalled by a full pipe.
 * It then polls for exit until the timeout. close does nothing because each call starts its own
 * process.
 */
package com.lorrorix.receiver.debloat

import android.util.Log
import java.util.concurrent.TimeUnit

/** root 层：通过 su 执行命令。 */
class RootShell private constructor(private val prefix: List<String>) : DebloatShell {

    override val tier = PermissionTier.ROOT

    /**
     * The whole command becomes one argument after -c, e.g. ["su","-c","id"], so the shell started
     * by su splits it.
     */
    override fun run(command: String, timeoutSeconds: Long): ShellResult = exec(prefix + command, timeoutSeconds)

    private fun exec(args: List<String>, timeoutSeconds: Long): ShellResult {
        val process = try {
            ProcessBuilder(args).redirectErrorStream(true).start()
        } catch (e: Exception) {
            Log.w(TAG, "启动 su 失败: ${args.firstOrNull()}", e)
            return ShellResult("", "启动 su 失败: ${e.message}", -1)
        }
        val output = StringBuilder()
        val reader = Thread {
            try {
                process.inputStream.bufferedReader(Charsets.UTF_8).use { output.append(it.readText()) }
            } catch (e: Exception) {
                // 读取失败时保留已读到的内容
            }
        }.apply {
            isDaemon = true
            name = "nearbo-debloat-root-reader"
            start()
        }
        if (!waitForExit(process, timeoutSeconds)) {
            process.destroy()
            // After destroy, the reader gets one more second, so output printed before the timeout
            // is still returned.
            reader.join(1_000)
            return ShellResult(output.toString(), "命令超时（${timeoutSeconds}s）", -1)
        }
        reader.join(1_000)
        return ShellResult(output.toString(), "", process.exitValue())
    }

    /** 轮询进程是否退出，超时或被中断时返回 false。 */
    private fun waitForExit(process: Process, timeoutSeconds: Long): Boolean {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds)
        while (System.nanoTime() < deadline) {
            try {
                // exitValue throws IllegalThreadStateException while the process runs, so this
                // checks for exit without blocking, every 50 ms.
                process.exitValue()
                return true
            } catch (e: IllegalThreadStateException) {
                try {
                    Thread.sleep(50)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return false
                }
            }
        }
        return false
    }

    override fun close() = Unit

    companion object {
        private const val TAG = "NearboDebloatRoot"
        // 两种 su 写法，依次探测
        private val candidates = listOf(
            listOf("su", "-c"),
            listOf("su", "0", "sh", "-c"),
        )

        fun detect(): RootShell? {
            for (prefix in candidates) {
                val shell = RootShell(prefix)
                val res = shell.run("id", timeoutSeconds = 5)
                // A prefix that fails just produces no uid=0 line, and the next candidate is
                // tried.
                val uidLine = res.allOutput.lineSequence().firstOrNull { "uid=0" in it }
                if (uidLine != null) {
                    Log.i(TAG, "root 可用: ${prefix.joinToString(" ")} ($uidLine)")
                    return shell
                }
            }
            Log.i(TAG, "没有可用的 su")
            return null
        }
    }
}
