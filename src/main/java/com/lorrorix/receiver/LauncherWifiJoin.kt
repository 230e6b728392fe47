package com.lorrorix.receiver

import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log

/**
 * Joins a Wi-Fi network, picking the way by API level:
 *   • Android 9 and below: WifiManager directly — addNetwork / updateNetwork,
 *     then enableNetwork + reconnect.
 *   • Later versions: `cmd wifi connect-network`, run as the shell over ADB.
 *
 * Levels that can't be driven from here hand back to the system page.
 */
class LauncherWifiJoin(context: Context) {

    enum class Outcome {
        /** The join was started. It may still fail. */
        STARTED,
        /** Can't drive it from here; the system page should take over. */
        SYSTEM_PAGE
    }

    /** The security levels a network can use. */
    enum class Security { OPEN, WEP, WPA, SAE, OWE, EAP }

    private val ctx = context.applicationContext
    private val wifi = ctx.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /** True when [join] can drive this level itself on this API level. EAP never,
     *  OWE not on Android 9 and below, and nothing on Android 10. */
    fun canJoin(security: Security): Boolean = when {
        security == Security.EAP -> false
        // Android 9 and below drive every level but OWE (EAP is already caught above). Android 10
        // is neither at most P nor at least R, so it always goes to the system page.
        Build.VERSION.SDK_INT <= Build.VERSION_CODES.P -> security != Security.OWE
        else -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    }

    /** networkId already saved for this SSID, or -1. Always -1 above Android 9. */
    fun savedNetworkId(ssid: String): Int {
        // The saved list is not read above Android 9. A throw from the read counts as no saved
        // networks, so the result is -1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) return -1
        // Saved SSIDs are compared in their quoted form, the same form joinLegacy writes into a
        // config.
        @Suppress("DEPRECATION")
        return runCatching { wifi.configuredNetworks }.getOrNull().orEmpty()
            .firstOrNull { it.SSID == quoted(ssid) }?.networkId ?: -1
    }

    /** Starts the join. [Outcome.STARTED] only means it was started, not that it worked. */
    fun join(ssid: String, security: Security, password: String?): Outcome {
        if (!canJoin(security)) return Outcome.SYSTEM_PAGE
        // A false from either path means the system page should take over.
        val started = when {
            Build.VERSION.SDK_INT <= Build.VERSION_CODES.P -> joinLegacy(ssid, security, password)
            else -> joinWithShell(ssid, security, password)
        }
        Log.i(TAG, "join \"$ssid\" ($security): ${if (started) "started" else "handed to system page"}")
        return if (started) Outcome.STARTED else Outcome.SYSTEM_PAGE
    }

    // ── Android 9 and below ─────────────────────────────────────────────────

    @Suppress("DEPRECATION")
    private fun joinLegacy(ssid: String, security: Security, password: String?): Boolean {
        // With no password given, a network that's already saved is reused as is.
        val saved = savedNetworkId(ssid)
        // A saved network with a new password is rebuilt and updated below rather than reused.
        if (password == null && saved != -1) {
            return wifi.enableNetwork(saved, true) && wifi.reconnect()
        }

        val config = WifiConfiguration().apply {
            SSID = quoted(ssid)
            when (security) {
                Security.OPEN, Security.OWE ->
                    // OWE is configured like an open network here.
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                Security.WEP -> {
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                    allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
                    allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)
                    val key = password.orEmpty()
                    // Exactly 10, 26 or 58 hex digits go in raw; anything else is quoted as text,
                    // so abcde becomes "abcde".
                    wepKeys[0] = if (key.length in setOf(10, 26, 58) && key.isHex()) key else quoted(key)
                    wepTxKeyIndex = 0
                }
                Security.WPA, Security.SAE, Security.EAP -> {
                    // 64 hex digits go in raw; anything else as a quoted passphrase.
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                    val key = password.orEmpty()
                    // Example: 64 hex digits are stored unquoted, while secret123 is stored as
                    // "secret123".
                    preSharedKey = if (key.length == 64 && key.isHex()) key else quoted(key)
                }
            }
        }

        // If adding fails and the network is already saved, update the saved entry instead.
        var id = wifi.addNetwork(config)
        // addNetwork returns -1 when it fails. Only then is the saved entry overwritten under its
        // own networkId.
        if (id == -1 && saved != -1) {
            config.networkId = saved
            id = wifi.updateNetwork(config)
        }
        if (id == -1) return false
        // Passing true to enableNetwork disables the other saved networks, so this one is the one
        // tried.
        return wifi.enableNetwork(id, true) && wifi.reconnect()
    }

    // ── Later versions · shell ──────────────────────────────────────────────

    private fun joinWithShell(ssid: String, security: Security, password: String?): Boolean {
        // Security word as `cmd wifi connect-network` takes it.
        val level = when (security) {
            Security.OPEN -> "open"
            Security.WPA -> "wpa2"
            Security.SAE -> "wpa3"
            Security.OWE -> "owe"
            // A null return sends WEP and EAP to the system page.
            Security.WEP, Security.EAP -> return false
        }
        // Only wpa2 and wpa3 take a password argument; open and owe pass none.
        val pw = level == "wpa2" || level == "wpa3"
        if (pw && password.isNullOrEmpty()) return false

        val cmd = buildString {
            append("cmd wifi connect-network ").append(shellQuote(ssid)).append(' ').append(level)
            // When pw is true, the check above has already ruled out a null password, so the !!
            // cannot throw.
            if (pw) append(' ').append(shellQuote(password!!))
            // The marker is printed only when the command exits with status 0.
            append(" >/dev/null 2>&1 && echo __nearbo_ok__")
        }
        val out = LauncherAdb.shellQuiet(ctx, cmd)
        // A null output means the shell could not be run, and that counts as not started.
        return out != null && out.contains("__nearbo_ok__")
    }

    companion object {
        private const val TAG = "LauncherWifiJoin"

        /** Security level of a scan result, read from its capabilities string. */
        fun securityOf(r: ScanResult): Security {
            val c = r.capabilities
            return when {
                c.contains("EAP") -> Security.EAP
                // Order matters: EAP wins first, and SAE with PSK (transition mode) falls through
                // to WPA. For example, [WPA2-PSK+SAE-CCMP] gives WPA.
                c.contains("SAE") && !c.contains("PSK") -> Security.SAE   // WPA3 only, no transition mode
                c.contains("PSK") -> Security.WPA
                c.contains("WEP") -> Security.WEP
                c.contains("OWE") -> Security.OWE
                else -> Security.OPEN
            }
        }

        /** Whether this level asks for a password at all. */
        fun needsPassword(security: Security): Boolean =
            security == Security.WEP || security == Security.WPA || security == Security.SAE

        /**
         * WPA/SAE: 8–63 characters, or 64 hex digits. WEP: 5, 13 or 16 characters,
         * or 10, 26 or 58 hex digits. Other levels accept anything.
         */
        fun passwordValid(security: Security, password: String): Boolean = when (security) {
            Security.WPA, Security.SAE -> password.length in 8..63 || (password.length == 64 && password.isHex())
            Security.WEP -> password.length in setOf(5, 13, 16) ||
                (password.length in setOf(10, 26, 58) && password.isHex())
            else -> true
        }

        private fun quoted(s: String) = "\"$s\""

        /**
         * True for an empty string; callers check the length first.
         */
        private fun String.isHex() = all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

        /** Single-quotes a string for the shell, so an SSID or password can't
         *  inject commands. */
        internal fun shellQuote(s: String) = "'" + s.replace("'", "'\\''") + "'"
    }
}
