package com.lorrorix.receiver

import android.content.Context
import android.content.res.Configuration
import com.velrirel.util.NetworkUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AppPrefsDeviceNameTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun nameIsBrandPlusPrefixInTheContextsLanguage() {
        // No prefix: the brand with this device's automatic tag.
        val auto = NetworkUtils.autoPrefix(context)
        assertEquals(if (auto.isEmpty()) "Nearbo TV" else "Nearbo TV $auto", AppPrefs.deviceDisplayName(context))

        // An old full name saved under another language's brand keeps only its prefix.
        context.getSharedPreferences("tvcast_prefs", Context.MODE_PRIVATE).edit()
            .putString("device_display_name", "近連 TV · Den").commit()
        assertEquals("Nearbo TV · Den", AppPrefs.deviceDisplayName(context))

        // A prefix typed with the brand is stored without it; a new system language re-brands it.
        AppPrefs.setDeviceNamePrefix(context, "Nearbo TV · Study")
        val zh = Configuration(context.resources.configuration).apply { setLocale(Locale.SIMPLIFIED_CHINESE) }
        assertEquals("近连 TV · Study", AppPrefs.deviceDisplayName(context.createConfigurationContext(zh)))
    }
}
