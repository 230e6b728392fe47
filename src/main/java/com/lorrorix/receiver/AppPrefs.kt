/*
 * Keeps receiver and launcher settings in one private SharedPreferences file, with one key per
 * value and a default applied on each read. Lists are stored as single strings: crash times joined
 * by commas, recents and dock entries joined by newlines, and read back by splitting, trimming and
 * dropping blank or non-numeric parts. When the launcher session is marked unclean, the boot
 * count, kernel boot id and package update time are saved alongside it so they can later be
 * compared with current values. Some setters use commit, which writes before returning, and others
 * use apply, which writes in the background.
 */
package com.lorrorix.receiver

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import com.velrirel.util.NetworkUtils
import java.io.File

/**
 * Persistent receiver and launcher settings. Auto start on boot defaults ON.
 */
object AppPrefs {
    /**
     * Every key below lives in this one file, so renaming PREFS or a key leaves the values already
     * stored under the old name unread.
     */
    private const val PREFS = "tvcast_prefs"
    private const val KEY_AUTO_START = "auto_start_on_boot"
    /**
     * Holds the AirPlayPinMode wire string, not the enum name.
     */
    private const val KEY_AIRPLAY_PIN_MODE = "airplay_pin_mode"
    private const val KEY_DEVICE_NAME = "device_display_name"
    private const val KEY_DEVICE_NAME_PREFIX = "device_name_prefix"
    private const val KEY_LAUNCHER_DESKTOP_PREFERRED = "launcher_desktop_preferred"
    private const val KEY_LAUNCHER_HOME_CHECKED_VERSION = "launcher_home_checked_version"
    private const val KEY_LAUNCHER_SESSION_UNCLEAN = "launcher_session_unclean"
    private const val KEY_LAUNCHER_UNCLEAN_BOOT = "launcher_session_unclean_boot"
    private const val KEY_LAUNCHER_UNCLEAN_BOOT_ID = "launcher_session_unclean_boot_id"
    private const val KEY_LAUNCHER_SESSION_UPDATE = "launcher_session_update_time"
    private const val KEY_LAUNCHER_CRASH_TIMES = "launcher_crash_times"
    private const val KEY_LAUNCHER_DOCK = "launcher_dock_components"
    private const val KEY_LAUNCHER_RECENT = "launcher_recent_components"
    /**
     * Upper bound on the list kept by recordLauncherRecent.
     */
    private const val LAUNCHER_RECENT_LIMIT = 8

    /**
     * Goes through applicationContext, so any Context passed in resolves to the same preferences
     * file.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun autoStartOnBoot(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTO_START, true)

    fun setAutoStartOnBoot(context: Context, enabled: Boolean) {
        // commit writes synchronously, and its success result is ignored.
        prefs(context).edit().putBoolean(KEY_AUTO_START, enabled).commit()
    }

    /** DLNA/UPnP 投屏开关；默认开启。 */
    fun dlnaEnabled(context: Context): Boolean =
        prefs(context).getBoolean("dlna_enabled", true)

    fun setDlnaEnabled(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("dlna_enabled", on).apply()
    }

    /** 首页桌面竖屏布局；默认横屏。 */
    fun desktopPortrait(context: Context): Boolean =
        prefs(context).getBoolean("desktop_portrait", false)

    fun setDesktopPortrait(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("desktop_portrait", on).apply()
    }

    /** User-set device name prefix, without the brand. */
    fun deviceNamePrefix(context: Context): String {
        val prefs = prefs(context)
        // Any stored prefix is returned as-is; only a missing key falls through to the legacy full
        // name.
        prefs.getString(KEY_DEVICE_NAME_PREFIX, null)?.let { return it }
        // 兼容旧版本：旧版把完整名字（含品牌）存在 KEY_DEVICE_NAME，取前缀部分。
        val legacy = prefs.getString(KEY_DEVICE_NAME, null) ?: ""
        // Strips the brand from the legacy full name, or from the empty string when neither key
        // exists.
        return NetworkUtils.stripBrand(legacy)
    }

    /** 完整展示名 = 品牌 + 间隔 + 用户前缀；无前缀时使用自动名。 */
    fun deviceDisplayName(context: Context): String {
        // Trimming makes a whitespace-only prefix count as empty, so the automatic name is used.
        val prefix = deviceNamePrefix(context).trim()
        return if (prefix.isEmpty()) {
            val base = NetworkUtils.defaultDeviceName(context)
            val auto = NetworkUtils.autoPrefix(context)
            // Joins the base name and automatic prefix with one space, or returns the base name
            // alone when the automatic prefix is empty.
            if (auto.isNotEmpty()) "$base $auto" else base
        } else {
            // Builds trimmed brand suffix, then brand gap, then the user prefix.
            buildString {
                append(NetworkUtils.brandSuffix(context).trim())
                append(NetworkUtils.brandGap(context))
                append(prefix)
            }
        }
    }

    /** 保存用户填写的「名字前缀」，清空则恢复自动名。 */
    fun setDeviceNamePrefix(context: Context, prefix: String) {
        // Applies the same stripBrand step that deviceNamePrefix applies to legacy names; an empty
        // result removes the key, so the display name returns to the automatic one.
        val clean = NetworkUtils.stripBrand(prefix)
        prefs(context).edit().also { e ->
            if (clean.isEmpty()) e.remove(KEY_DEVICE_NAME_PREFIX) else e.putString(KEY_DEVICE_NAME_PREFIX, clean)
            // The legacy key is removed on every save, so deviceNamePrefix cannot fall back to an
            // old full name afterwards.
            e.remove(KEY_DEVICE_NAME) // 清理可能的旧值
        }.apply()
    }

    fun launcherSessionUnclean(context: Context): Boolean =
        prefs(context).getBoolean(KEY_LAUNCHER_SESSION_UNCLEAN, false)

    /**
     * Until a value has been saved, the default follows LauncherMode.isAliasEnabled at read time.
     */
    fun launcherDesktopPreferred(context: Context): Boolean =
        prefs(context).getBoolean(
            KEY_LAUNCHER_DESKTOP_PREFERRED,
            LauncherMode.isAliasEnabled(context),
        )

    fun setLauncherDesktopPreferred(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_LAUNCHER_DESKTOP_PREFERRED, enabled).commit()
    }

    fun launcherHomeCheckedVersion(context: Context): Int =
        prefs(context).getInt(KEY_LAUNCHER_HOME_CHECKED_VERSION, 0)

    fun setLauncherHomeCheckedVersion(context: Context, version: Int) {
        prefs(context).edit().putInt(KEY_LAUNCHER_HOME_CHECKED_VERSION, version).commit()
    }

    fun setLauncherSessionUnclean(context: Context, unclean: Boolean) {
        // The flag and its companion fields share one editor, so the single commit below writes
        // them together.
        val editor = prefs(context).edit().putBoolean(KEY_LAUNCHER_SESSION_UNCLEAN, unclean)
        if (unclean) {
            editor.putInt(KEY_LAUNCHER_UNCLEAN_BOOT, currentBootCount(context))
            val bootId = currentBootId()
            // When the boot id can't be read, any earlier id is removed, so launcherSessionBootId
            // returns an empty string rather than an id from another boot.
            if (bootId.isNotEmpty()) editor.putString(KEY_LAUNCHER_UNCLEAN_BOOT_ID, bootId)
            else editor.remove(KEY_LAUNCHER_UNCLEAN_BOOT_ID)
            editor.putLong(KEY_LAUNCHER_SESSION_UPDATE, packageUpdateTime(context))
        } else {
            // Clearing the flag also drops the boot count, boot id and update time, so their
            // getters return 0, an empty string and 0.
            editor.remove(KEY_LAUNCHER_UNCLEAN_BOOT)
            editor.remove(KEY_LAUNCHER_UNCLEAN_BOOT_ID)
            editor.remove(KEY_LAUNCHER_SESSION_UPDATE)
        }
        editor.commit()
    }

    fun launcherSessionUpdateTime(context: Context): Long =
        prefs(context).getLong(KEY_LAUNCHER_SESSION_UPDATE, 0L)

    /**
     * Any failure gives 0L, the same value launcherSessionUpdateTime returns when nothing is
     * stored.
     */
    fun packageUpdateTime(context: Context): Long = try {
        val pm = context.packageManager
        // API 33 and later take the PackageInfoFlags overload; older releases use the deprecated
        // int-flag form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION") pm.getPackageInfo(context.packageName, 0)
        }.lastUpdateTime
    } catch (_: Throwable) { 0L }

    /** Recorded launcher crash timestamps. */
    fun launcherCrashTimes(context: Context): List<Long> =
        prefs(context).getString(KEY_LAUNCHER_CRASH_TIMES, null)
            ?.split(',')
            ?.mapNotNull { it.trim().toLongOrNull() }
            .orEmpty()

    /**
     * Reads the stored times, lets LauncherCrashPolicy.recordCrash decide the new list, then
     * stores and returns it; a result of [100, 200] is saved as "100,200".
     */
    fun recordLauncherCrash(context: Context, now: Long): List<Long> {
        val times = LauncherCrashPolicy.recordCrash(launcherCrashTimes(context), now)
        prefs(context).edit().putString(KEY_LAUNCHER_CRASH_TIMES, times.joinToString(",")).commit()
        return times
    }

    fun clearLauncherCrashHistory(context: Context) {
        prefs(context).edit().remove(KEY_LAUNCHER_CRASH_TIMES).commit()
    }

    fun launcherSessionBoot(context: Context): Int =
        prefs(context).getInt(KEY_LAUNCHER_UNCLEAN_BOOT, 0)

    fun launcherSessionBootId(context: Context): String =
        prefs(context).getString(KEY_LAUNCHER_UNCLEAN_BOOT_ID, "").orEmpty()

    /** Kernel boot UUID; empty when it can't be read. */
    fun currentBootId(): String = try {
        // Reading this file can throw; the empty string then signals that no boot id is available.
        File("/proc/sys/kernel/random/boot_id").readText().trim()
    } catch (_: Throwable) { "" }

    fun currentBootCount(context: Context): Int = try {
        // Returns 0 when the setting is absent or the read throws.
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0)
    } catch (_: Throwable) { 0 }

    /** Internal app-shell recents (component names), newest-first. */
    fun launcherRecent(context: Context): List<String> =
        prefs(context).getString(KEY_LAUNCHER_RECENT, null)
            ?.split('\n')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            .orEmpty()

    fun recordLauncherRecent(context: Context, component: String): List<String> {
        // Moves the component to the front without duplicating it and keeps at most 8 entries:
        // recording B on [A, B, C] gives [B, A, C], and a ninth distinct entry drops the last one.
        val list = (listOf(component) + launcherRecent(context).filter { it != component })
            .take(LAUNCHER_RECENT_LIMIT)
        prefs(context).edit()
            .putString(KEY_LAUNCHER_RECENT, list.joinToString("\n"))
            .commit()
        return list
    }

    /** Home dock apps chosen by the user, or null when none is saved. */
    fun launcherDock(context: Context): List<String>? {
        val prefs = prefs(context)
        // Separates never saved (null) from saved but empty: setLauncherDock with an empty list
        // stores "", which reads back as an empty list, not null.
        if (!prefs.contains(KEY_LAUNCHER_DOCK)) return null
        return prefs.getString(KEY_LAUNCHER_DOCK, null)
            ?.split('\n')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
    }

    /**
     * Removes duplicates in first-seen order and keeps at most four, so [A, A, B, C, D, E] is
     * stored as A, B, C, D on separate lines.
     */
    fun setLauncherDock(context: Context, keys: List<String>) {
        prefs(context).edit()
            .putString(KEY_LAUNCHER_DOCK, keys.distinct().take(4).joinToString("\n"))
            .commit()
    }

    fun clearLauncherDock(context: Context) {
        prefs(context).edit().remove(KEY_LAUNCHER_DOCK).commit()
    }

    /** AirPlay 接入 PIN 码策略（默认首次配对出码）。 */
    enum class AirPlayPinMode(val wire: String) {
        ALWAYS("always"),
        FIRST_ONLY("first"),
        NEVER("never");
        companion object {
            /**
             * A null value (nothing stored) or an unrecognized wire string both map to FIRST_ONLY.
             */
            fun from(wire: String?): AirPlayPinMode =
                entries.find { it.wire == wire } ?: FIRST_ONLY
        }
    }

    fun airPlayPinMode(context: Context): AirPlayPinMode =
        AirPlayPinMode.from(prefs(context).getString(KEY_AIRPLAY_PIN_MODE, null))

    fun setAirPlayPinMode(context: Context, mode: AirPlayPinMode) {
        prefs(context).edit().putString(KEY_AIRPLAY_PIN_MODE, mode.wire).apply()
    }

    /** Screen cast display mode; defaults to QUALITY. */
    enum class QualityMode(val wire: String) { QUALITY("quality"), SMOOTH("smooth") }

    private const val KEY_QUALITY_MODE = "screen_quality_mode"

    /**
     * A missing or unrecognized stored value falls back to QUALITY.
     */
    fun qualityMode(context: Context): QualityMode =
        QualityMode.entries.firstOrNull {
            it.wire == prefs(context).getString(KEY_QUALITY_MODE, null)
        } ?: QualityMode.QUALITY

    fun setQualityMode(context: Context, mode: QualityMode) {
        prefs(context).edit().putString(KEY_QUALITY_MODE, mode.wire).apply()
    }

    private const val KEY_PROBE_HEVC = "probe_hevc_max_height"
    private const val KEY_PROBE_H264 = "probe_h264_max_height"
    private const val KEY_PROBE_SIG = "probe_signature"
    private const val KEY_PROBE_AT = "probe_at"

    /** Codec probe result; 0 = not probed yet. */
    fun probeHevcMax(context: Context): Int = prefs(context).getInt(KEY_PROBE_HEVC, 0)
    fun probeH264Max(context: Context): Int = prefs(context).getInt(KEY_PROBE_H264, 0)
    fun probeSignature(context: Context): String =
        prefs(context).getString(KEY_PROBE_SIG, "") ?: ""
    fun probeAt(context: Context): Long = prefs(context).getLong(KEY_PROBE_AT, 0L)

    /**
     * All four values are committed in one edit, so the signature and timestamp always belong to
     * the stored heights.
     */
    fun saveProbe(context: Context, hevc: Int, h264: Int, signature: String, at: Long) {
        prefs(context).edit()
            .putInt(KEY_PROBE_HEVC, hevc)
            .putInt(KEY_PROBE_H264, h264)
            .putString(KEY_PROBE_SIG, signature)
            .putLong(KEY_PROBE_AT, at)
            .commit()
    }

    /**
     * Removing all four keys returns the getters to 0, an empty string and 0L, the not-yet-probed
     * state.
     */
    fun clearProbe(context: Context) {
        prefs(context).edit()
            .remove(KEY_PROBE_HEVC)
            .remove(KEY_PROBE_H264)
            .remove(KEY_PROBE_SIG)
            .remove(KEY_PROBE_AT)
            .commit()
    }

    private const val KEY_HEVC_FAILURE_KEY = "hevc_failure_key"
    private const val KEY_HEVC_FAILURE_REASON = "hevc_failure_reason"

    /** Last runtime HEVC codec failure reason; null = none recorded. */
    fun hevcFailureReason(context: Context): String? =
        prefs(context).getString(KEY_HEVC_FAILURE_REASON, null)

    /** Key identifying the recorded HEVC failure; empty = none recorded. */
    fun hevcFailureKey(context: Context): String =
        prefs(context).getString(KEY_HEVC_FAILURE_KEY, "") ?: ""

    /**
     * Key and reason are written together and cleared together by clearHevcFailure, so both are
     * either present or absent.
     */
    fun saveHevcFailure(context: Context, key: String, reason: String) {
        prefs(context).edit()
            .putString(KEY_HEVC_FAILURE_KEY, key)
            .putString(KEY_HEVC_FAILURE_REASON, reason)
            .commit()
    }

    fun clearHevcFailure(context: Context) {
        prefs(context).edit().remove(KEY_HEVC_FAILURE_KEY).remove(KEY_HEVC_FAILURE_REASON).commit()
    }
}
