package com.lorrorix.receiver

import android.content.Context
import android.media.AudioManager
import android.media.tv.TvContract
import android.media.tv.TvInputInfo
import android.media.tv.TvInputManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.lorrorix.receiver.compat.Compat

/**
 * Volume, brightness, TV-input and power controls used by the launcher.
 */
class LauncherTvControls(private val ctx: Context) {

    private val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    data class Level(val value: Int, val min: Int, val max: Int)

    // ---- Volume (STREAM_MUSIC) ----

    fun volume(): Level? = runCatching {
        /**
         * getStreamMinVolume exists only from API 28. Below that, the minimum is taken as 1.
         */
        val min = if (Build.VERSION.SDK_INT >= 28) audio.getStreamMinVolume(AudioManager.STREAM_MUSIC) else 1
        Level(audio.getStreamVolume(AudioManager.STREAM_MUSIC), min,
            audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
    }.getOrNull()

    fun setVolume(v: Int, showUi: Boolean = true) {
        runCatching { audio.setStreamVolume(AudioManager.STREAM_MUSIC, v, if (showUi) AudioManager.FLAG_SHOW_UI else 0) }
    }

    fun isMuted(): Boolean = runCatching { Compat.isStreamMute(audio, AudioManager.STREAM_MUSIC) }.getOrDefault(false)

    fun toggleMute() {
        runCatching { audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, 0) }
    }

    // ---- Brightness (Settings.System.SCREEN_BRIGHTNESS, written via adb shell) ----

    fun brightness(): Level? {
        val v = runCatching { Settings.System.getInt(ctx.contentResolver, Settings.System.SCREEN_BRIGHTNESS) }.getOrNull()
        // A missing setting or a value outside 0..255 gives null rather than a Level outside the
        // range it reports.
        return if (v != null && v in 0..255) Level(v, 0, 255) else null
    }

    fun setBrightness(v: Int) {
        // The value is clamped before it is sent, so 300 becomes 255 and -5 becomes 0. The write
        // goes through the shell, so reading brightness() right after may still return the old
        // value.
        LauncherAdb.shellAsync(ctx, "settings put system ${Settings.System.SCREEN_BRIGHTNESS} ${v.coerceIn(0, 255)}")
    }

    // ---- TV inputs ----

    data class Input(
        /** Passthrough channel URI of the input, or a `mitv-source:` sentinel
         *  for the Xiaomi source-picker activity. */
        val uri: String, val name: String,
        /** null = connection state unknown, show no status suffix. */
        val connected: Boolean? = null
    )

    /**
     * Xiaomi/MiTV sources, offered when the Xiaomi source-picker activity
     * resolves: HDMI 1-3, opened with source ids 23-25. Returns null on other
     * devices so the caller falls through to `TvInputManager`.
     */
    private fun xiaomiInputs(): List<Input>? {
        val probe = android.content.Intent(XIAOMI_EXTSRC)
        ctx.packageManager.resolveActivity(probe, 0) ?: return null
        return (1..3).map { n ->
            Input("$XIAOMI_SCHEME${n + 22}", "HDMI $n", null)
        }
    }

    /**
     * Xiaomi sources when available, otherwise the top-level HDMI inputs from
     * `TvInputManager`, sorted by name. Empty when neither is available.
     */
    fun inputs(): List<Input> {
        xiaomiInputs()?.let { return it }
        val tm = ctx.getSystemService(Context.TV_INPUT_SERVICE) as? TvInputManager ?: return emptyList()
        return try {
            // parentId == null keeps only top-level HDMI inputs and leaves out inputs nested under
            // a parent.
            tm.tvInputList
                .filter { it.type == TvInputInfo.TYPE_HDMI && it.parentId == null }
                .mapNotNull { info ->
                    val name = runCatching { info.loadLabel(ctx)?.toString() }.getOrNull()
                        ?: return@mapNotNull null
                    // Inputs with a missing or blank label are dropped, so no button shows an
                    // empty name.
                    if (name.isBlank()) return@mapNotNull null
                    Input(
                        TvContract.buildChannelUriForPassthroughInput(info.id).toString(), name,
                        when (runCatching { tm.getInputState(info.id) }.getOrNull()) {
                            TvInputManager.INPUT_STATE_CONNECTED,
                            TvInputManager.INPUT_STATE_CONNECTED_STANDBY -> true
                            TvInputManager.INPUT_STATE_DISCONNECTED -> false
                            else -> null
                        })
                }
                .sortedBy { it.name }
        } catch (e: Exception) {
            Log.w(TAG, "input list failed", e)
            emptyList()
        }
    }

    fun inputLabel(i: Input): String = when (i.connected) {
        true -> "${i.name} · ${ctx.getString(R.string.launcher_hdmi_connected)}"
        false -> "${i.name} · ${ctx.getString(R.string.launcher_hdmi_disconnected)}"
        null -> i.name
    }

    fun inputSheet(host: android.widget.FrameLayout, list: List<Input>) =
        NearboTvSheet(host).also { s ->
            if (list.isEmpty()) {
                s.title(ctx.getString(R.string.launcher_no_input_title))
                    .message(ctx.getString(R.string.launcher_no_input_message))
                    .button(ctx.getString(R.string.launcher_ok)) {}
            } else {
                s.title(ctx.getString(R.string.launcher_hdmi_title)).message(null)
                list.forEach { i ->
                    s.button(inputLabel(i), R.drawable.ic_input) { setInput(i) }
                }
                s.button(ctx.getString(R.string.launcher_cancel)) {}
            }
        }

    fun setInput(i: Input) {
        // The sentinel is checked first because it is not a URI that ACTION_VIEW can open. For
        // example, "mitv-source:24" sends input 24. A suffix that is not a number does nothing.
        if (i.uri.startsWith(XIAOMI_SCHEME)) {
            i.uri.removePrefix(XIAOMI_SCHEME).toIntOrNull()?.let { idx ->
                runCatching {
                    ctx.startActivity(android.content.Intent(XIAOMI_EXTSRC)
                        .putExtra("input", idx)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
                }.onFailure { Log.w(TAG, "cannot open Xiaomi source $idx", it) }
            }
            return
        }
        runCatching {
            // NEW_TASK is required because ctx may not be an Activity.
            ctx.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(i.uri))
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { Log.w(TAG, "cannot open ${i.uri}", it) }
    }

    // ---- System actions ----

    fun wifiIntent(): android.content.Intent =
        if (ctx.packageManager.resolveActivity(android.content.Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), 0) != null)
            android.content.Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)
        else android.content.Intent(android.provider.Settings.ACTION_SETTINGS)

    fun settingsIntent(): android.content.Intent =
        android.content.Intent(android.provider.Settings.ACTION_SETTINGS)

    /**
     * Sleep the display with [SLEEP_CMD] through the local adbd. [onRefused]
     * fires (on a background thread) when local adbd is unavailable.
     */
    fun sleep(onRefused: () -> Unit = {}) {
        power(SLEEP_CMD, onRefused)
    }

    /** Lock the display by opening the launcher frame in lock mode. */
    fun lockScreen() {
        ctx.startActivity(android.content.Intent(ctx, LauncherFrameActivity::class.java)
            .putExtra("lock", true)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun shutdown(onRefused: () -> Unit = {}) {
        power("svc power shutdown", onRefused)
    }

    /** Reboot through the local adbd; [onRefused] fires when that fails. */
    fun reboot(onRefused: () -> Unit = {}) {
        val app = ctx.applicationContext
        Thread({
            Log.i(TAG, "power: reboot through adbd")
            // Reboot skips the echo probe. Only the return value of LauncherAdb.reboot decides
            // whether onRefused fires, and it fires on this worker thread.
            if (!LauncherAdb.reboot(app)) onRefused()
        }, "LauncherPower").start()
    }

    private fun power(cmd: String, onRefused: () -> Unit) {
        // Only the application context goes into the thread, so the worker, which can outlive the
        // caller, does not hold on to the caller's context.
        val app = ctx.applicationContext
        Thread({
            // Probe with a short 2.5 s timeout first, so an unreachable adbd reports a refusal
            // quickly instead of waiting up to CMD_TIMEOUT_MS. A null reply counts as unreachable.
            val reachable = LauncherAdb.shell(app, "echo ok", 2500)?.contains("ok") == true
            if (reachable) {
                Log.i(TAG, "power: running $cmd")
                // The reply is trimmed and capped at 200 characters for the log. For SLEEP_CMD it
                // carries the sleep:ok or sleep:power-key token.
                val r = LauncherAdb.shell(app, cmd, CMD_TIMEOUT_MS)?.trim()?.take(200)
                Log.i(TAG, "power: done: $r")
            } else {
                Log.w(TAG, "power: local adbd unavailable, not running: $cmd")
                // This runs on the LauncherPower thread, so a callback that touches views must
                // post to the main thread itself.
                onRefused()
            }
        }, "LauncherPower").start()
    }

    /** Silent ADB availability probe. */
    fun adbAvailable(): Boolean =
        LauncherAdb.shell(ctx, "echo ok", 2500)?.contains("ok") == true

    companion object {
        private const val TAG = "LauncherTvControls"
        // 223 = KEYCODE_SLEEP. If the device still reports itself awake two
        // seconds later, fall back to 26 (KEYCODE_POWER). The echoed token
        // tells which path was taken.
        const val SLEEP_CMD = "input keyevent 223; sleep 2; if dumpsys power | grep -q 'mWakefulness=Awake'; then input keyevent 26; echo sleep:power-key; else echo sleep:ok; fi"
        /**
         * Well above the 2 s wait inside SLEEP_CMD plus the dumpsys call.
         */
        private val CMD_TIMEOUT_MS = 60_000
        private const val XIAOMI_EXTSRC = "com.xiaomi.mitv.tvplayer.EXTSRC_PLAY"
        private const val XIAOMI_SCHEME = "mitv-source:"
    }
}
