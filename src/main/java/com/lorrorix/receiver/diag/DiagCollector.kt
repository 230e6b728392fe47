package com.lorrorix.receiver.diag

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.StatFs
import android.os.SystemClock
import com.selbevia.protocol.diag.DiagRedactor
import com.selbevia.protocol.diag.DiagReportWriter
import com.lorrorix.receiver.compat.Compat
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.TimeZone

/**
 * Collects a diagnostic zip package: report.txt (summary), crash.txt (if a crash was recorded),
 * exit-info.txt (Android 11+), and — within an 8 MB budget — the black-box logs; if there are no
 * black-box logs, the logcat of this run instead. The writer redacts data in each entry.
 */
object DiagCollector {

    /** Black-box logs budget in the package. */
    const val LOG_BUDGET = 8L * 1024 * 1024

    /** Directory of the black-box log files. */
    fun blackBoxDir(context: Context): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "blackbox")

    /** Black-box .log files, the newest ones come first. */
    private fun blackBoxFiles(context: Context): List<File> =
        blackBoxDir(context).listFiles { f -> f.isFile && f.name.endsWith(".log") }
            ?.sortedByDescending { it.lastModified() } ?: emptyList()

    /** Short text summary of the device and the app; it becomes report.txt. */
    fun summary(context: Context, reason: String, redactor: DiagRedactor): String {
        val pm = context.packageManager
        // If the package lookup fails, the installed stamp falls back to time 0.
        val pi = runCatching { pm.getPackageInfo(context.packageName, 0) }.getOrNull()
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        // StatFs can throw on an unusable path; storage then reads "?".
        val stat = runCatching { StatFs(context.filesDir.path) }.getOrNull()
        val dm = context.resources.displayMetrics
        // Seconds since boot, deep sleep included; for example, 3725 shows as 1h02m05s.
        val uptime = SystemClock.elapsedRealtime() / 1000
        val bbFiles = blackBoxFiles(context)
        val granted = Compat.checkSelfPermission(context, android.Manifest.permission.READ_LOGS) ==
            PackageManager.PERMISSION_GRANTED

        val lines = mutableListOf(
            "Example TV diagnostic report",
            "reason: $reason",
            "created: ${DiagState.stamp(System.currentTimeMillis())} ${TimeZone.getDefault().id}",
            "app: ${context.packageName} 1.0.170 (352) " +
                "flavor=full installed=${DiagState.stamp(pi?.lastUpdateTime ?: 0)}",
            "android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}) " +
                "build=${Build.DISPLAY}",
            "device: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE}, ${Build.HARDWARE}, " +
                "${Build.BOARD})",
            "display: ${dm.widthPixels}x${dm.heightPixels} density=${dm.densityDpi}",
            "uptime: ${uptime / 3600}h%02dm%02ds".format(Locale.ROOT, uptime / 60 % 60, uptime % 60),
            "boot reason: ${DiagState.bootReason().ifEmpty { "-" }}",
            "memory: avail=${mi.availMem shr 20} MB total=${mi.totalMem shr 20} MB " +
                "low=${mi.lowMemory}",
            "storage free: ${stat?.availableBytes?.shr(20) ?: "?"} MB",
            "thermal: soc=${milli("/sys/class/thermal/thermal_zone0/temp")} " +
                "ddr=${milli("/sys/class/thermal/thermal_zone1/temp")} " +
                "load=${runCatching { File("/proc/loadavg").readText().trim() }.getOrDefault("?")}",
            "READ_LOGS: ${if (granted) "granted (whole system log)" else "not granted (this app only)"}",
        )
        // Lines kept by DiagState.
        lines += DiagState.summaryLines(context)
        // The total covers all files, and shr 10 floors, so 1500 bytes shows as 1 KB.
        val bbSize = bbFiles.sumOf { it.length() }
        lines += "black box files: ${bbFiles.size}, ${bbSize shr 10} KB" +
            if (bbFiles.isEmpty()) " (none; logcat of this run is sent instead)" else ""
        // Only the eight newest are listed, while the count above covers every file.
        bbFiles.take(8).forEach { f -> lines += "  ${f.name} ${f.length() shr 10} KB" }
        // Every line goes through the redactor, the reason included.
        return lines.joinToString("\n") { redactor.redact(it) }
    }

    /**
     * Writes the diagnostic zip package into cacheDir/diag/example-tv-report.zip, removing earlier
     * files there, and returns the zip. summary is added as report.txt.
     */
    @Throws(IOException::class)
    fun build(context: Context, reason: String, redactor: DiagRedactor, summary: String): File {
        val dir = File(context.cacheDir, "diag").apply { mkdirs() }
        // Every earlier file in diag is removed, not only a zip of this name.
        dir.listFiles()?.forEach { it.delete() } // earlier packages
        val zip = File(dir, "example-tv-report.zip")
        DiagReportWriter(FileOutputStream(zip), redactor).use { w ->
            w.addText("report.txt", summary + "\n")
            // Recorded crash, if any.
            val crash = DiagState.crashFile(context)
            // Only the last 256 KB (262144 bytes) of the crash file is kept.
            if (crash.isFile) w.addFileTail("crash.txt", crash, 256 * 1024L)
            exitInfo(context)?.let { w.addText("exit-info.txt", it) }

            val files = blackBoxFiles(context)
            var budget = LOG_BUDGET
            for (f in files) { // newest first
                // Stops once newer files have used up the 8 MB (8388608 bytes).
                if (budget <= 0) break
                // The remaining budget caps this file and shrinks by what addFileTail returns, so
                // older files get only what newer ones left.
                budget -= w.addFileTail("logs/${f.name}", f, budget)
            }
            // Logcat is used only when no black-box file exists at all, not when the budget runs
            // out.
            if (files.isEmpty()) {
                // A failing logcat start is swallowed, so the package is still produced without
                // it.
                runCatching {
                    // -d dumps and exits, and -t 20000 keeps the last 20000 lines; stderr is
                    // merged into the same stream.
                    val p = ProcessBuilder("logcat", "-d", "-v", "time", "-t", "20000")
                        .redirectErrorStream(true).start()
                    w.addStream("logs/logcat.txt", p.inputStream)
                }
            }
        }
        // The writer has been closed by use before the file is returned.
        return zip
    }

    /** ApplicationExitInfo starting from Android 11 — a short list as a text segment. */
    private fun exitInfo(context: Context): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null package means this app, and pid 0 means all its processes; at most 10 entries
        // come back.
        val list = runCatching { am.getHistoricalProcessExitReasons(null, 0, 10) }.getOrNull()
        // A failed call or an empty history leaves exit-info.txt out.
        if (list.isNullOrEmpty()) return null
        return list.joinToString("\n") { e ->
            "${DiagState.stamp(e.timestamp)} reason=${e.reason} status=${e.status} " +
                "importance=${e.importance} pss=${e.pss}KB ${e.description ?: ""}"
        } + "\n"
    }

    /** Reads a millidegree value from a sysfs file and formats it in degrees, or "?". */
    private fun milli(path: String): String = runCatching {
        // Values are in millidegrees, so 45300 becomes 45.3, and Locale.ROOT keeps the dot as
        // separator. Unreadable or non-integer content gives "?".
        val t = File(path).readText().trim().toInt()
        String.format(Locale.ROOT, "%.1f", t / 1000.0)
    }.getOrDefault("?")
}
