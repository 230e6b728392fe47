package com.lorrorix.receiver.diag

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import com.lorrorix.receiver.SessionArbiter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 크래시와 비정상 재부팅을 기록하는 진단 상태.
 *   - uncaught 크래시 → 스택 텍스트를 파일로 남긴다
 *   - 30초 주기 alive 하트비트 + boot_count 변화 → 새 부팅 감지
 *   - 재부팅 이유(sys.boot.reason 등)로 요청된 재부팅을 걸러낸다
 *   - 상태는 전부 SharedPreferences("diag_state") — 재부팅을 넘어 산다.
 */
object DiagState {

    private const val TAG = "DiagState"
    private const val PREFS = "diag_state"

    private const val HEARTBEAT_MS = 30_000L

    const val REASON_CRASH = "crash"
    const val REASON_REBOOT = "reboot"
    const val REASON_USER = "user"

    private fun prefs(context: Context)
        = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 마지막 크래시 스택이 기록되는 파일. */
    fun crashFile(context: Context): File =
        File(File(context.filesDir, "diag"), "last-crash.txt")

    @Volatile private var installed = false
    @Volatile private var shutdownWatched = false

    /**
     * 크래시 핸들러, 부팅 판정, 하트비트를 설치한다. 여러 번 호출해도
     * 프로세스당 한 번만 실행된다.
     */
    fun install(context: Context) {
        val app = context.applicationContext
        // Double-checked with the volatile flag, so repeat calls skip the lock once installed.
        if (installed) return
        synchronized(this) {
            if (installed) return
            installed = true
            installCrashHandler(app)
            checkBoot(app)
            startHeartbeat(app)
        }
    }

    /**
     * 플랫폼 브로드캐스트 ACTION_SHUTDOWN 을 받아 "정상 종료"를 기록한다.
     * 프로세스당 한 번만 등록.
     */
    fun watchShutdown(context: Context) {
        if (shutdownWatched) return
        shutdownWatched = true
        val app = context.applicationContext
        runCatching {
            app.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    // Written synchronously because power-off follows the broadcast and a deferred
                    // write could be lost.
                    prefs(app).edit().putBoolean("clean_shutdown", true).commit()
                }
            }, IntentFilter("android.intent.action.ACTION_SHUTDOWN"))
        }.onFailure { Log.w(TAG, "shutdown receiver", it) }
    }

    // ── 크래시 캡처 ──

    private fun installCrashHandler(app: Context) {
        val default = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching { recordCrash(app, thread, e) }
            // 기존 핸들러에 넘기고, 없으면 프로세스를 직접 끝낸다.
            default?.uncaughtException(thread, e) ?: run {
                android.os.Process.killProcess(android.os.Process.myPid())
                // Reached only if killProcess has not already ended the process.
                kotlin.system.exitProcess(10)
            }
        }
    }

    private fun recordCrash(app: Context, thread: Thread, e: Throwable) {
        val now = System.currentTimeMillis()
        val f = crashFile(app)
        f.parentFile?.mkdirs()
        f.writeText(
            "crash at ${stamp(now)} uptime=${SystemClock.elapsedRealtime() / 1000}s\n" +
            "app 1.0.170 (352) thread=${thread.name}\n\n" +
            Log.getStackTraceString(e)
        )
        // Bumping event_seq is what makes the crash pending; the prompt and auto-send paths
        // compare their cursors against it.
        val sp = prefs(app)
        sp.edit()
            .putLong("crash_at", now)
            .putInt("event_seq", sp.getInt("event_seq", 0) + 1)
            .putString("event_reason", REASON_CRASH)
            .commit()  // 곧 죽는다 — 동기로
    }

    // ── 하트비트 ──

    private fun startHeartbeat(app: Context) {
        Thread({
            while (true) {
                // A failed write is swallowed so one bad tick does not end the heartbeat loop.
                runCatching {
                    // 세션 소유자가 있으면 busy 로 기록한다.
                    val busy = SessionArbiter.get(app).owner != null
                    prefs(app).edit()
                        .putLong("alive_at", System.currentTimeMillis())
                        .putBoolean("busy", busy)
                        .apply()
                }
                Thread.sleep(HEARTBEAT_MS)
            }
        }, "DiagHeartbeat").apply {
            // Daemon so this endless loop never keeps the process alive on its own.
            isDaemon = true
            priority = Thread.MIN_PRIORITY
            start()
        }
    }

    // ── 부팅 판정 ──

    private fun checkBoot(app: Context) {
        val sp = prefs(app)
        val boot = runCatching {
            Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT, -1)
        }.getOrDefault(-1)
        val lastBoot = sp.getInt("boot_count", -1)
        // On the very first run lastBoot is -1, so the count is stored as a baseline and nothing
        // is reported.
        if (boot < 0 || boot == lastBoot) return  // 숫자를 못 읽거나, 새 부팅 아님

        val bootReason = bootReason()
        val clean = sp.getBoolean("clean_shutdown", false)
        // 자동전송이 켜져 있으면 busy 여부와 무관하게 판정한다.
        val unexpected = lastBoot >= 0 &&
            if (sp.getBoolean("auto_send", false)) autoSendsRestart(clean, bootReason)
            else isUnexpectedRestart(clean, sp.getBoolean("busy", false), bootReason)
        // clean_shutdown and busy describe the previous boot, so they are reset for the new one.
        val edit = sp.edit()
            .putInt("boot_count", boot)
            .putBoolean("clean_shutdown", false)
            .putBoolean("busy", false)
        if (unexpected) {
            // busy and alive_at still return the previous boot's values here because the edit is
            // not applied yet.
            edit.putInt("event_seq", sp.getInt("event_seq", 0) + 1)
                .putString("event_reason", REASON_REBOOT)
                .putLong("reboot_at", System.currentTimeMillis())
                .putString(
                    "reboot_detail",
                    "boot.reason=${bootReason} busy=${sp.getBoolean("busy", false)} " +
                        "last_alive=${stamp(sp.getLong("alive_at", 0))}"
                )
        }
        edit.apply()
        Log.i(TAG, "new boot #$boot reason=$bootReason unexpected=$unexpected")
    }

    /**
     * 재부팅이 예상 밖이었는지 판단한다.
     *  - 정상 종료 → 아님
     *  - 요청된 재시작 → 아님
     *  - 그 외엔 마지막 하트비트에서 busy 였거나 이유가 비정상류면 → 예상 밖
     */
    fun isUnexpectedRestart(cleanShutdown: Boolean, busyAtLastHeartbeat: Boolean, bootReason: String): Boolean =
        if (cleanShutdown) false
        else if (isRequestedRestart(bootReason)) false   // 요청 재시작이면 non-clean이어도 침묵
        else busyAtLastHeartbeat || isAbnormalReason(bootReason)

    /**
     * 자동전송 ON 전용 규칙 — 정상 종료도, 요청된 재시작도 아니면 모두 알린다.
     * busy 조건 없음.
     */
    fun autoSendsRestart(cleanShutdown: Boolean, bootReason: String): Boolean =
        if (cleanShutdown) false
        else !isRequestedRestart(bootReason)

    /** watchdog/커널 패닉/하드 리셋류 키워드가 들어 있는지. */
    private fun isAbnormalReason(bootReason: String): Boolean {
        // Substring match, so "kernel_panic" or "hw_watchdog_reset" both count as abnormal.
        val r = bootReason.lowercase()
        return listOf(
            "panic", "watchdog", "wdt", "hw_reset", "hard", "oops",
            "crash", "thermal", "abnormal", "brownout", "undervoltage"
        ).any(r::contains)
    }

    /**
     * 부팅 이유가 요청된 재시작인지 판단한다. 비정상류 키워드가 있으면 항상
     * 아니며, 그 외엔 쉼표로 나눈 토큰 중 하나라도 요청형 토큰이면 요청된 재시작.
     */
    fun isRequestedRestart(bootReason: String): Boolean {
        // For example "shell,panic" is not requested, because abnormal wins over the "shell"
        // token.
        if (isAbnormalReason(bootReason)) return false  // 비정상류 키워드가 우선
        // "reboot, userrequested" splits to ["reboot", "userrequested"] and counts as requested;
        // tokens must match whole.
        val tokens = bootReason.lowercase().split(',').map(String::trim)
        return tokens.any {
            it == "userrequested" || it in listOf("adb", "shell", "ota", "recovery", "bootloader", "settings")
        }
    }

    /**
     * The first non-empty property wins; if none is set the result is "", which is neither
     * abnormal nor requested.
     */
    fun bootReason(): String =
        listOf("sys.boot.reason", "ro.boot.bootreason", "persist.sys.boot.reason")
            .map { prop(it) }.firstOrNull { it.isNotEmpty() } ?: ""

    // ── 안내/자동전송 ──

    /** handledKey 커서 이후에 새 사건이 있으면 그 이유를, 없으면 null. */
    private fun pendingSince(p: SharedPreferences, handledKey: String): String? =
        if (p.getInt("event_seq", 0) > p.getInt(handledKey, 0)) p.getString("event_reason", REASON_REBOOT) else null

    /**
     * 다이얼로그로 물을 사건의 이유. 질문이 꺼져 있거나 자동전송이 켜져 있으면
     * null, 아니면 prompted_seq 이후의 사건을 본다.
     */
    fun pendingPrompt(context: Context): String? {
        val p = prefs(context)
        // While auto send is on the dialog never asks; events go through pendingAuto instead.
        if (p.getBoolean("prompt_off", false) || p.getBoolean("auto_send", false)) return null
        return pendingSince(p, "prompted_seq")
    }

    // 자동전송 — 기본 OFF.
    fun autoSend(context: Context): Boolean = prefs(context).getBoolean("auto_send", false)

    fun setAutoSend(context: Context, on: Boolean) {
        val p = prefs(context)
        // The inner apply is Kotlin's scope function on the editor; the outer apply() is what
        // writes.
        p.edit().putBoolean("auto_send", on).apply {
            // 켤 때는 이미 쌓여 있던 사건을 자동전송 대상에서 뺀다.
            if (on) putInt("auto_seq", p.getInt("event_seq", 0))
        }.apply()
    }

    /** 자동전송이 켜져 있을 때 auto_seq 이후의 사건 이유. */
    fun pendingAuto(context: Context): String? {
        val p = prefs(context)
        if (!p.getBoolean("auto_send", false)) return null
        return pendingSince(p, "auto_seq")
    }

    fun markAutoSent(context: Context, id: String) {
        val p = prefs(context)
        val seq = p.getInt("event_seq", 0)
        // prompted_seq 도 같이 전진 — 다이얼로그 경로가 이 건을 다시 물을 일 없게.
        p.edit().putInt("auto_seq", seq).putInt("prompted_seq", seq)
            .putString("auto_last", "$id ${stamp(System.currentTimeMillis())}").apply()
    }

    fun markPrompted(context: Context, never: Boolean = false) {
        val p = prefs(context)
        // Sets prompted_seq to event_seq, so every pending event counts as asked, not only the
        // latest. With event_seq 3 and prompted_seq 1, both events are cleared.
        p.edit().putInt("prompted_seq", p.getInt("event_seq", 0)).also {
            if (never) it.putBoolean("prompt_off", true)
        }.apply()
    }

    // ── 설정 화면 표시 ──

    fun summaryLines(context: Context): List<String> {
        val p = prefs(context)
        return listOf(
            "boot count: ${p.getInt("boot_count", -1)}, events: ${p.getInt("event_seq", 0)}",
            "last crash: ${stamp(p.getLong("crash_at", 0))}",
            "last unexpected restart: ${stamp(p.getLong("reboot_at", 0))} " +
                "${p.getString("reboot_detail", "")}",
            "post-crash prompt: ${if (p.getBoolean("prompt_off", false)) "turned off" else "on"}",
            "auto send: ${if (p.getBoolean("auto_send", false)) "on" else "off"}, " +
                "last: ${p.getString("auto_last", "-")}"
        )
    }

    /**
     * Unset time keys default to 0, which shows as "-".
     */
    fun stamp(ms: Long): String =
        if (ms <= 0) "-" else
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date(ms))

    /**
     * Any failure to run getprop yields "", which callers treat as an unset property.
     */
    fun prop(key: String): String = runCatching {
        ProcessBuilder("getprop", key).redirectErrorStream(true).start()
            .inputStream.bufferedReader().use { it.readText().trim() }
    }.getOrDefault("")
}
