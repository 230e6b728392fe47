/*
 * Turns the device's active connection into short user-facing labels. describe checks the active
 * network's capabilities first, ethernet and then any non-WiFi transport. Only for WiFi does it
 * read WifiManager's connection info to build a name plus band and strength text. SSIDs come from
 * ssidOf, with ssidFromConfiguredNetworks as a fallback matched by networkId; both drop blank and
 * placeholder names. wifiHint and the location helpers explain why a WiFi name could not be read,
 * and platform reads are wrapped in runCatching so failures become generic strings or null.
 */
package com.lorrorix.receiver

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.lorrorix.receiver.compat.Compat

object NetworkStatus {
    private const val TAG = "NetworkStatus"

    /** 连上但定位不可用时 Android 返回的占位 SSID */
    private const val UNKNOWN_SSID = "<unknown ssid>"

    /** 网络描述（需位置权限 / 定位打开才能读出完整 WiFi 名）。 */
    fun describe(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A null caps is not treated as disconnected; the flow goes on to the WifiManager checks.
        val caps = Compat.activeCaps(cm)
        // Ethernet wins even if WiFi is also reported as a transport.
        if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) {
            return context.getString(R.string.network_wired)
        }
        // Any other known transport gets the generic connected label with no details.
        if (caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return context.getString(R.string.network_connected)
        }
        // Without a WifiManager the label is unknown. The connection info is dropped only when
        // caps is null and networkId is -1, so with WiFi caps a -1 id is still used.
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return context.getString(R.string.network_unknown)
        // 未连接时 connectionInfo 不可用
        val info = runCatching { wm.connectionInfo }.getOrNull()
            ?.takeUnless { caps == null && it.networkId == -1 }
            ?: return context.getString(R.string.network_wifi_disconnected)

        // Falls back to the configured-network list only when getSSID gives nothing usable.
        val ssid: String? = ssidOf(info) ?: ssidFromConfiguredNetworks(wm, info)
        // A failed read becomes 0, which yields no band. 5180 gives 5GHz, 2437 gives 2.4GHz, and
        // 6000 is outside both ranges, so it shows as 6000MHz.
        val freq = runCatching { info.frequency }.getOrNull() ?: 0
        val band = when {
            freq in 4_900..5_900 -> "5GHz"
            freq in 2_400..2_500 -> "2.4GHz"
            freq > 0 -> "${freq}MHz"
            else -> null
        }
        // A failed read becomes -127, which is outside all three ranges, so no strength is shown.
        // For example -50 is strong, -60 medium and -80 weak.
        val rssi = runCatching { info.rssi }.getOrNull() ?: -127
        val strength = when {
            rssi in -55..0 -> context.getString(R.string.network_strength_strong)
            rssi in -70..-56 -> context.getString(R.string.network_strength_medium)
            rssi in -126..-71 -> context.getString(R.string.network_strength_weak)
            else -> null
        }
        // Joins band then strength with a middle dot, and is empty when both are null.
        val detail = listOfNotNull(band, strength).joinToString(" · ")
        // There are four outcomes: name with detail, name only, detail only, or the generic
        // connected text put into the name format.
        return when {
            ssid != null && detail.isNotEmpty() -> context.getString(R.string.network_wifi_detail, ssid, detail)
            ssid != null -> context.getString(R.string.network_wifi_name, ssid)
            detail.isNotEmpty() -> context.getString(R.string.network_wifi_tail, detail)
            else -> context.getString(
                R.string.network_wifi_name,
                context.getString(R.string.launcher_wifi_connected),
            )
        }
    }

    /** WiFi 已连接但读不到 SSID 时返回原因提示，否则返回 null。 */
    fun wifiHint(context: Context): String? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val caps = Compat.activeCaps(cm)
        // Only explains anything when the active network is WiFi.
        if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) != true) return null
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // A readable SSID needs no hint. Only getSSID is checked here, not the configured-network
        // fallback.
        if (runCatching { wm?.connectionInfo }.getOrNull()?.let { ssidOf(it) } != null) return null
        // Permission is checked before the location switch, so a missing permission is reported
        // even when location is also off.
        val reason = when {
            !hasLocationPermission(context) -> "系统未授予定位权限"
            !isLocationEnabled(context) -> "系统「定位」开关未打开"
            else -> "系统未提供"
        }
        return "WiFi 名称：$reason｜按 OK 打开系统 WiFi 设置查看"
    }

    fun isEthernet(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val caps = Compat.activeCaps(cm)
        return caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
    }

    fun currentSsid(context: Context): String? {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return null
        val info = runCatching { wm.connectionInfo }.getOrNull() ?: return null
        // Unlike wifiSsid, an unassociated connection returns null before any SSID read.
        if (info.networkId == -1) return null
        return ssidOf(info) ?: ssidFromConfiguredNetworks(wm, info)
    }

    fun wifiSsid(context: Context): String? {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return null
        val info = runCatching { wm.connectionInfo }.getOrNull() ?: return null
        // There is no networkId check, but the fallback still returns null for id -1.
        return ssidOf(info) ?: ssidFromConfiguredNetworks(wm, info)
    }

    /**
     * Only fine location counts; coarse alone reads as not granted.
     */
    fun hasLocationPermission(context: Context): Boolean =
        Compat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Before P, this reads the secure LOCATION_MODE setting. Any exception, including a failed
     * LocationManager cast, gives false.
     */
    fun isLocationEnabled(context: Context): Boolean = runCatching {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lm.isLocationEnabled
        } else {
            @Suppress("DEPRECATION")
            Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE) !=
                Settings.Secure.LOCATION_MODE_OFF
        }
    }.getOrElse { false }

    /** 从系统已配置的网络列表中补全 SSID */
    private fun ssidFromConfiguredNetworks(wm: WifiManager, info: WifiInfo): String? = runCatching {
        val netId = info.networkId
        // The configured network is matched by networkId and its SSID is unquoted and filtered
        // like ssidOf. Any exception from the list yields null.
        if (netId == -1) return null
        wm.configuredNetworks?.firstOrNull { it.networkId == netId }
            ?.SSID?.trim()?.removeSurrounding("\"")
            ?.takeIf { it.isNotBlank() && it != UNKNOWN_SSID }
    }.getOrNull()

    private fun ssidOf(info: WifiInfo): String? {
        val raw = runCatching { info.ssid }.getOrNull() ?: return null
        // Surrounding quotes are stripped, so "Home" in quotes becomes Home.
        val cleaned = raw.trim().removeSurrounding("\"")
        if (cleaned.isBlank()) return null
        // The placeholder is rejected in any letter case and logged, since it means the name was
        // withheld.
        if (cleaned == UNKNOWN_SSID || cleaned.equals(UNKNOWN_SSID, ignoreCase = true)) {
            Log.d(TAG, "getSSID() 返回 $UNKNOWN_SSID — 缺定位权限或系统定位未开启")
            return null
        }
        // The literal "0x" is also treated as no name.
        if (cleaned == "0x") return null
        return cleaned
    }
}
