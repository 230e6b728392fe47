/*
 * Decides which packages must never be offered for debloating, and gives a short reason for each.
 * protectedPackages collects, at run time, the packages behind HOME activities and input methods.
 * isProtected combines a caller-supplied safePackages set with fixed exact names, prefixes,
 * keywords and the persistent flag. describeProtection reruns that test and labels safePackages
 * hits as HOME or input method.
 */
package com.lorrorix.receiver.debloat

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.view.inputmethod.InputMethodManager

object DebloatSafety {
    private val HARD_PACKAGES = setOf(
        "android",
        "com.android.systemui",
        "com.android.settings",
        "com.android.tv.settings",
        "com.android.packageinstaller",
        "com.google.android.packageinstaller",
        "com.android.permissioncontroller",
        "com.android.shell",
        "com.android.phone",
        "com.android.server.telecom",
        "com.android.nfc",
        "com.android.se",
        "com.android.captiveportallogin",
        "com.android.networkstack",
        "com.android.networkstack.permissionconfig",
        "com.android.bluetooth",
        "com.android.bluetoothmidiservice",
        "com.android.inputmethod.latin",
        "com.android.vending",
        "com.google.android.gms",
        "com.google.android.gsf",
        "com.google.android.webview",
        "com.android.webview",
    )

    /**
     * Matched with startsWith against the lowercased name, so entries without a trailing dot also
     * cover longer names: 'com.android.wifi' protects 'com.android.wifiextras'.
     */
    private val HARD_PREFIXES = listOf(
        "com.google.android.gms",
        "com.google.android.gsf",
        "com.google.android.play",
        "com.android.vending",
        "com.android.providers.",
        "com.android.networkstack",
        "com.android.wifi",
        "com.android.bluetooth",
        "com.android.inputmethod",
        "com.google.android.inputmethod",
        "com.android.settings.",
        "com.google.android.packageinstaller",
        "com.android.packageinstaller",
        "android.ext.",
        "com.google.android.ext.",
    )

    /**
     * Plain substring tests anywhere in the lowercased name, so 'com.vendor.networkhelper' and
     * 'com.vendor.drmservice' are both protected.
     */
    private val HARD_KEYWORDS = listOf(
        "wifi", "wlan", "network", "bluetooth", "telephony", "ethernet", "tether", "vpn", "captiveportal",
        "connectivity", "modem", "baseband", "drm", "widevine", "playready", "clearkey", "codec", "decoder",
        "encoder", "mediaprovider", "media.codec", "mediacodec",
    )

    /**
     * Each lookup has its own runCatching, so a failure in one still returns what the other found,
     * and a failure in both returns an empty set. The HashSet folds duplicates, such as an input
     * method that appears in both the full and the enabled lists.
     */
    fun protectedPackages(context: Context): Set<String> {
        val protected = HashSet<String>()
        val pm = context.packageManager
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        runCatching {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(home, 0).forEach { protected.add(it.activityInfo.packageName) }
        }

        runCatching {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            (imm.inputMethodList + imm.enabledInputMethodList).forEach { protected.add(it.packageName) }
        }
        return protected
    }

    /**
     * Any single rule is enough to protect a package. The exact checks use packageName as given,
     * while the prefix and keyword checks use its lowercase form.
     */
    fun isProtected(context: Context, packageName: String, appInfo: ApplicationInfo, safePackages: Set<String>): Boolean {
        if (packageName == context.packageName) return true
        if (packageName in safePackages) return true
        if (packageName in HARD_PACKAGES) return true
        val lower = packageName.lowercase()
        if (HARD_PREFIXES.any { lower == it || lower.startsWith(it) }) return true
        if (HARD_KEYWORDS.any { lower.contains(it) }) return true
        if ((appInfo.flags and ApplicationInfo.FLAG_PERSISTENT) != 0) return true
        return false
    }

    /**
     * Returns null for unprotected packages, otherwise the label of the first reason in this
     * order. Prefix and keyword hits share the fallback label. A persistent package that also
     * matches a prefix is reported as persistent, because the flag is tested before the fallback.
     */
    fun describeProtection(context: Context, packageName: String, appInfo: ApplicationInfo, safePackages: Set<String>): String? {
        if (!isProtected(context, packageName, appInfo, safePackages)) return null
        return when {
            packageName == context.packageName -> "Nearbo TV itself"
            packageName in safePackages -> "HOME or input method"
            packageName in HARD_PACKAGES -> "core system package"
            (appInfo.flags and ApplicationInfo.FLAG_PERSISTENT) != 0 -> "persistent system package"
            else -> "protected name rule"
        }
    }
}
