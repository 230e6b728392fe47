/*
 * Copies the app's logcat output into rotating files that can be read after the process dies, and
 * samples temperature and load every 10 seconds. start launches two low-priority daemon threads:
 * one runs run, and the other writes THERMAL lines to logcat, which then land in the same files.
 * run writes a header line, appends each logcat line, and flushes and fsyncs at most once per
 * second. It rotates to a new part past FILE_BYTES, and when logcat ends it writes a marker and
 * restarts it after two seconds.
 */
package com.lorrorix.receiver

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 黑匣子：把 logcat 常驻落盘，进程重启后也事后可读。
 * 另有 [THERMAL] 定期采样，把温度和负载写进 logcat。
 */
object BlackBoxLog {
    private const val TAG = "BlackBoxLog"
    /**
     * Size is only checked at the once-per-second sync, so a part can overshoot 4 MB by up to a
     * second of output.
     */
    private const val FILE_BYTES = 4L * 1024 * 1024
    /**
     * newFile keeps the 7 newest .log files before creating the next one, so at most 8 exist at a
     * time.
     */
    private const val KEEP_FILES = 8        // 总上限约 32MB
    private const val SYNC_MS = 1_000L      // fsync 最多欠 1 秒

    @Volatile private var started = false

    fun start(context: Context) {
        if (started) return
        started = true
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "blackbox")
        dir.mkdirs()
        // An exception escaping run ends file logging for the rest of the process; it is only
        // logged, never restarted.
        Thread({ runCatching { run(dir) }.onFailure { Log.w(TAG, "black box stopped", it) } }, TAG)
            .apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
            .start()
        // 散热监控：每 10 秒采样 soc/ddr 温度和系统负载，写进 logcat。
        Thread({
            while (true) {
                val soc = milli("/sys/class/thermal/thermal_zone0/temp")
                val ddr = milli("/sys/class/thermal/thermal_zone1/temp")
                // 整行 /proc/loadavg 原样记录，读不到记 "?"。
                val load = runCatching { File("/proc/loadavg").readText().trim() }.getOrDefault("?")
                Log.i(TAG, "THERMAL soc=$soc ddr=$ddr load=$load")
                Thread.sleep(10_000)
            }
        }, "BlackBoxThermal").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
    }

    /**
     * Divides the raw reading by 1000, so "45300" becomes "45.3"; any read or parse failure yields
     * "?".
     */
    private fun milli(path: String): String =
        runCatching { "%.1f".format(Locale.ROOT, File(path).readText().trim().toInt() / 1000.0) }.getOrDefault("?")

    private fun run(dir: File) {
        val sdf = SimpleDateFormat("MMdd-HHmmss", Locale.ROOT)
        val boot = "=== app start ${Date()} uptime=${SystemClock.elapsedRealtime() / 1000}s " +
            "boot.reason=${prop("sys.boot.reason")} pid=${android.os.Process.myPid()} ===\n"
        var part = 0
        var out = newFile(dir, sdf, part)
        var fos = FileOutputStream(out, true)
        fos.write(boot.toByteArray())
        var lastSync = SystemClock.uptimeMillis()
        // 第一次读出整个 logcat 缓冲；之后 logcat 重启时用 -T 1 只接着收新日志。
        var first = true
        while (true) {
            val cmd = if (first) listOf("logcat", "-v", "time")
                      else listOf("logcat", "-v", "time", "-T", "1")
            first = false
            // If logcat cannot be started, proc is null, and the loop just writes the restart
            // marker and retries after two seconds.
            val proc = runCatching { ProcessBuilder(cmd).redirectErrorStream(true).start() }.getOrNull()
            if (proc != null) {
                // use{} 保证任何路径都关掉 reader。
                proc.inputStream.bufferedReader().use { reader ->
                    while (true) {
                        val line = reader.readLine() ?: break
                        fos.write(line.toByteArray())
                        fos.write('\n'.code)
                        val now = SystemClock.uptimeMillis()
                        if (now - lastSync >= SYNC_MS) {
                            fos.flush(); runCatching { fos.fd.sync() }; lastSync = now
                            // Checked right after the flush, so the length includes everything
                            // written so far.
                            if (out.length() > FILE_BYTES) {
                                fos.close()
                                out = newFile(dir, sdf, ++part)
                                fos = FileOutputStream(out, true)
                                fos.write("=== continued, part $part ===\n".toByteArray())
                            }
                        }
                    }
                }
                runCatching { proc.destroy() }
            }
            fos.write("=== logcat ended, restarting ===\n".toByteArray())
            fos.flush(); runCatching { fos.fd.sync() }
            Thread.sleep(2000)
        }
    }

    private fun newFile(dir: File, sdf: SimpleDateFormat, part: Int): File {
        // Sorts oldest first by modification time; dropLast(7) spares the newest 7 and deletes the
        // rest, and a null listing deletes nothing.
        dir.listFiles { f -> f.name.endsWith(".log") }
            ?.sortedBy { it.lastModified() }
            ?.dropLast(KEEP_FILES - 1)
            ?.forEach { it.delete() }
        return File(dir, "tv-${sdf.format(Date())}-$part.log")
    }

    private fun prop(key: String): String = runCatching {
        ProcessBuilder("getprop", key).redirectErrorStream(true).start()
            .inputStream.bufferedReader().use { it.readText().trim() }
    }.getOrDefault("")
}
