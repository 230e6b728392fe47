package com.velrirel.util

import android.content.Context
import android.provider.Settings
import com.lorrorix.receiver.nearbo.NearboText
import java.net.NetworkInterface

/**
 * Device naming for every name the TV announces. The brand comes in the language of the context
 * handed in, so a configuration context gives the name for a new system language. A name is the
 * brand plus the user's prefix, or with no prefix the brand plus a short tag of this device.
 */
object NetworkUtils {
    /** Every form of the brand, so a name saved under another language still loses it. */
    private val BRANDS = listOf("Nearbo TV", "近连 TV", "近連 TV")
    private const val GAP_CHARS = "·-–|"

    private fun brand(context: Context): String = NearboText.t(context, BRANDS[0], BRANDS[1], BRANDS[2])

    /** The name with no user prefix: the brand. */
    fun defaultDeviceName(context: Context): String = brand(context)

    /** The brand that goes with a user prefix. */
    fun brandSuffix(context: Context): String = brand(context)

    /** What stands between the brand and the user prefix. */
    fun brandGap(context: Context): String = " · "

    /**
     * Four hex digits from the end of the Wi-Fi (else Ethernet) MAC address, else of the Android
     * ID, so two TVs in one home get different automatic names; "" when neither can be read.
     */
    fun autoPrefix(context: Context): String {
        val mac = listOf("wlan0", "eth0").firstNotNullOfOrNull { nic ->
            runCatching { NetworkInterface.getByName(nic)?.hardwareAddress }.getOrNull()?.takeIf { it.size == 6 }
        }
        if (mac != null) return "%02X%02X".format(mac[4].toInt() and 0xFF, mac[5].toInt() and 0xFF)
        val id = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull().orEmpty()
        return id.takeLast(4).uppercase()
    }

    /** [name] without any form of the brand and the gap around it, e.g. "Nearbo TV · Den" → "Den". */
    fun stripBrand(name: String): String {
        var rest = name
        for (b in BRANDS) rest = rest.replace(b, "", ignoreCase = true)
        return rest.trim { it.isWhitespace() || it in GAP_CHARS }
    }
}
