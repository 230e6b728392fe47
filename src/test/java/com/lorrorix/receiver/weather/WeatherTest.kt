package com.lorrorix.receiver.weather

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import hosts.WeatherHosts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The weather app against the stand-in weather hosts (stubs/hosts/WeatherHosts.kt). */
@RunWith(RobolectricTestRunner::class)
class WeatherTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val props = File(System.getenv("NEARBO_PROPS") ?: "target/props")

    @Before
    fun pointAtStandIn() {
        props.writeText("debug.nearbo.weather_url=http://127.0.0.1:${WeatherHosts.PORT}\n")
        WeatherHosts.place = "Oslo@59.91,10.75"
        WeatherHosts.start()
        newRun()
    }

    @After
    fun clear() {
        props.writeText("")
        WeatherHosts.failing.clear()
    }

    @Test
    fun screenShowsTheReportFetchedThroughIpLocationAndOpenMeteo() {
        val screen = Robolectric.buildActivity(WeatherActivity::class.java).setup()
        val r = awaitReport { true }
        assertEquals("Oslo", r.place)
        assertEquals(OpenMeteo.NAME, r.source)
        assertTrue(WeatherHosts.served.containsAll(listOf("/ipJson.jsp", "/wtr-v3/location/city/search", "/v1/forecast", "/v1/air-quality")))
        val texts = texts(screen.get().window.decorView)
        assertTrue(texts.toString(), texts.any { it.startsWith("Data: Open-Meteo") } && "Oslo" in texts && "${r.temp}°" in texts)
        assertTrue(texts.toString(), texts.any { it.startsWith("Lit ") } && r.hours.size == 24 && r.air != null)
        screen.destroy()
    }

    @Test
    fun privateKeyFromTheBroadcastSwitchesToXiaomiAndItsFailureFallsBack() {
        // As `am broadcast -n …/.weather.WeatherPrivateReceiver --es app_key K --es sign S` sends it.
        context.sendBroadcast(Intent().setClassName(context, WeatherPrivateReceiver::class.java.name)
            .putExtra("app_key", "K").putExtra("sign", "S"))
        val xm = awaitReport { it.source == XiaomiWeather.NAME }
        assertEquals("Oslo", xm.place)
        assertTrue(WeatherHosts.served.contains("/wtr-v3/weather/all") && xm.days.size == 15 && xm.air!!.china)

        WeatherHosts.failing += "/wtr-v3/weather"
        Weather.refresh(context, force = true)
        val om = awaitReport { it.source == OpenMeteo.NAME }
        assertTrue(om.fetchedAt >= xm.fetchedAt && Weather.privateEnabled(context))
        Weather.setPrivateKey(context, null, null)
        awaitReport { it.source == OpenMeteo.NAME }
    }

    @Test
    fun citySearchReturnsPlacesFromXiaomiThenOpenMeteo() {
        val xm = Weather.search(context, "Bergen").single()
        assertEquals("Bergen", xm.name)
        assertTrue(xm.xiaomiKey.startsWith("weathercn:"))
        WeatherHosts.failing += "/wtr-v3/"
        val om = Weather.search(context, "Bergen").single()
        assertEquals(xm.lat, om.lat, 0.0)
        assertEquals("", om.xiaomiKey)
        assertTrue(om.detail.isNotEmpty())
    }

    @Test
    fun cachedReportIsKeptBetweenRuns() {
        Weather.refresh(context, force = true)
        val first = awaitReport { true }
        newRun()
        WeatherHosts.failing += "/"
        val asked = WeatherHosts.served.size
        // A new run reads the report from the preferences, and a fresh one is not fetched again.
        assertEquals(first, Weather.current(context))
        Weather.refresh(context)
        Thread.sleep(500)
        assertEquals(asked, WeatherHosts.served.size)
    }

    @Test
    fun cityChosenWhileAFetchRunsIsTheOneShown() {
        val bergen = Weather.search(context, "Bergen").single()
        val asked = WeatherHosts.served.size
        Weather.refresh(context, force = true)
        // The city is chosen once the fetch for the IP place has asked its first host.
        val end = System.currentTimeMillis() + 10_000
        while (WeatherHosts.served.size == asked && System.currentTimeMillis() < end) Thread.sleep(1)
        Weather.setCity(context, bergen)
        assertEquals("Bergen", awaitReport { true }.place)
    }

    /** What a new process starts with: the preferences, none of Weather's memory. */
    private fun newRun() {
        for ((name, value) in listOf("memo" to null, "lastAttempt" to 0L))
            Weather::class.java.getDeclaredField(name).apply { isAccessible = true }.set(Weather, value)
    }

    private fun awaitReport(ok: (Report) -> Boolean): Report {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // Weather posts to its listeners just after it keeps the report: give the post time to land.
            Weather.current(context)?.takeIf(ok)?.let { Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle(); return it }
            Thread.sleep(50)
        }
        throw AssertionError("no report")
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
