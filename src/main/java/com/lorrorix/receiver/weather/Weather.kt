package com.lorrorix.receiver.weather

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import kotlin.jvm.Throws
import org.json.JSONException
import org.json.JSONObject

/**
 * Weather for the receiver. The place is either located by IP (auto) or chosen by name (city).
 * Forecasts come from Xiaomi's feed when a private key and sign are set, from Open-Meteo otherwise.
 * The last raw answer is cached in preferences and parsed into a [Report] on demand.
 */
object Weather {
    private const val TAG = "Weather"
    private const val PREFS = "weather"
    /**
     * Example: 30 * 60,000 = 1,800,000 ms. PLACE_AGE_MS is 6 * 3,600,000 = 21,600,000 ms.
     */
    private const val MAX_AGE_MS = 30 * 60_000L
    private const val RETRY_MS = 5 * 60_000L
    private const val PLACE_AGE_MS = 6 * 3_600_000L

    const val MODE_AUTO = "auto"
    const val MODE_CITY = "city"
    const val MODE_OFF = "off"

    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArraySet<() -> Unit>()

    @Volatile private var memo: Report? = null
    @Volatile private var lastAttempt = 0L
    @Volatile private var fetching = false
    @Volatile private var generation = 0

    private fun prefs(ctx: Context): SharedPreferences {
        Http.trust(ctx)
        return ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    fun mode(ctx: Context): String = prefs(ctx).getString("mode", MODE_AUTO) ?: MODE_AUTO
    fun enabled(ctx: Context) = mode(ctx) != MODE_OFF

    /** The name of the current place, empty when none is known. */
    fun placeName(ctx: Context): String =
        (if (mode(ctx) == MODE_CITY) cityPlace(ctx) else autoPlace(ctx))?.name ?: ""

    /** True when both a Xiaomi app key and sign are stored. */
    fun privateEnabled(ctx: Context): Boolean {
        val p = prefs(ctx)
        return !p.getString("xm_app_key", null).isNullOrBlank() && !p.getString("xm_sign", null).isNullOrBlank()
    }

    fun setAuto(ctx: Context) = changeMode(ctx) { it.putString("mode", MODE_AUTO) }

    fun setOff(ctx: Context) = changeMode(ctx) { it.putString("mode", MODE_OFF) }

    fun setCity(ctx: Context, p: Place) =
        changeMode(ctx) { it.putString("mode", MODE_CITY).putString("city", placeJson(p).toString()) }

    /** Stores the Xiaomi credentials, or removes them when either one is blank. */
    fun setPrivateKey(ctx: Context, appKey: String?, sign: String?) = changeMode(ctx) {
        if (!appKey.isNullOrBlank() && !sign.isNullOrBlank()) it.putString("xm_app_key", appKey).putString("xm_sign", sign)
        else it.remove("xm_app_key").remove("xm_sign")
    }

    /** Applies the change, drops the cached report and fetches anew. */
    private fun changeMode(ctx: Context, change: (SharedPreferences.Editor) -> SharedPreferences.Editor) =
        change(prefs(ctx).edit()).remove("raw").apply().also {
            // Clearing memo makes current() fall back to preferences, which now hold no report.
            memo = null
            lastAttempt = 0L
            generation++
            notifyListeners()
            refresh(ctx, force = true)
        }

    /**
     * Geocoder candidates for the name box. Xiaomi's are preferred when there are any, Open-Meteo's
     * otherwise.
     */
    @Throws(IOException::class, JSONException::class)
    fun search(ctx: Context, name: String): List<Place> {
        Http.trust(ctx)
        // Xiaomi errors are swallowed here, so only an Open-Meteo failure reaches the caller.
        val xm = runCatching { XiaomiWeather.search(name) }.getOrNull()
        if (!xm.isNullOrEmpty()) return xm
        return OpenMeteo.search(name)
    }

    /** The cached report, or null when off or nothing readable is cached. */
    fun current(ctx: Context): Report? {
        if (!enabled(ctx)) return null
        memo?.let { return it }
        val raw = prefs(ctx).getString("raw", null) ?: return null
        val report = runCatching { parse(JSONObject(raw)) }
            .onFailure { Log.w(TAG, "cached weather unreadable", it) }.getOrNull()
        // An unreadable cache is not memoized, so each call tries to parse it again.
        if (report != null) memo = report
        return report
    }

    /** Fetches if the last report is due, at most every half hour. Safe to call from the UI thread. */
    fun refresh(ctx: Context, force: Boolean = false) {
        if (!enabled(ctx) || fetching && !force) return
        val now = System.currentTimeMillis()
        // With no cached report the age equals now, so a fetch is always due.
        val age = now - (current(ctx)?.fetchedAt ?: 0L)
        // force skips both the age and the retry checks.
        if (!force && (age < MAX_AGE_MS || now - lastAttempt < RETRY_MS)) return
        fetching = true
        // Set before fetching, so a failed attempt also holds off the next one for RETRY_MS.
        lastAttempt = now
        // The background task keeps only the application context.
        val app = ctx.applicationContext
        val gen = generation
        io.execute {
            try {
                val raw = fetch(app, gen)
                val report = parse(raw)
                // A report fetched under settings that have since changed is dropped.
                if (gen != generation) return@execute
                // The raw answer is stored only after it parsed, so a bad answer never replaces a
                // good cached one.
                prefs(app).edit().putString("raw", raw.toString()).apply()
                memo = report
                Log.i(TAG, "weather ${report.source} ${report.place} ${report.temp}° ${report.kind}")
                notifyListeners()
            } catch (e: Exception) {
                Log.w(TAG, "weather fetch failed: $e")
                // Try again once the retry interval has passed, as long as someone is listening.
                main.postDelayed({ if (listeners.isNotEmpty()) refresh(app) }, RETRY_MS + 1000)
            } finally {
                fetching = false
            }
        }
    }

    fun addListener(l: () -> Unit) { listeners.add(l) }

    fun removeListener(l: () -> Unit) { listeners.remove(l) }

    /**
     * Listeners are always called on the main thread.
     */
    private fun notifyListeners() = main.post { listeners.forEach { it() } }

    @Throws(IOException::class, JSONException::class)
    private fun fetch(ctx: Context, gen: Int): JSONObject {
        // City mode without a readable stored city falls back to the IP place.
        var place = (if (mode(ctx) == MODE_CITY) cityPlace(ctx) else null)
            ?: autoPlace(ctx, refresh = true)
            ?: throw IllegalStateException("no place")
        val p = prefs(ctx)
        val appKey = p.getString("xm_app_key", null)
        val sign = p.getString("xm_sign", null)
        if (!appKey.isNullOrBlank() && !sign.isNullOrBlank()) {
            try {
                // A place without a Xiaomi id, or with a non-ASCII name, is resolved through Xiaomi's
                // geocoder first and stored back.
                val ascii = place.name.all { it.code < 128 }
                if (place.xiaomiKey.isEmpty() || !ascii) {
                    place = XiaomiWeather.geo(place.lat, place.lon, place.name)
                    // The resolved place is stored under the current mode's key, unless the settings
                    // changed meanwhile. In auto mode this does not touch "auto_time".
                    if (gen == generation) {
                        if (mode(ctx) == MODE_CITY) p.edit().putString("city", placeJson(place).toString()).apply()
                        else p.edit().putString("auto", placeJson(place).toString()).apply()
                    }
                }
                val all = XiaomiWeather.fetch(place, appKey, sign)
                // The parsed report is discarded; if parsing throws, Open-Meteo is used instead.
                XiaomiWeather.parse(JSONObject(all), place, System.currentTimeMillis())
                return JSONObject().put("source", "xm").put("place", placeJson(place)).put("all", all)
                    .put("time", System.currentTimeMillis())
            } catch (e: Exception) {
                Log.w(TAG, "private source failed, using Open-Meteo: $e")
            }
        }
        val forecast = OpenMeteo.fetch(place)
        return JSONObject().put("source", "om").put("place", placeJson(place))
            .put("forecast", forecast.first).put("air", forecast.second ?: "")
            .put("time", System.currentTimeMillis())
    }

    @Throws(JSONException::class)
    private fun parse(raw: JSONObject): Report {
        val place = place(raw.getJSONObject("place"))
        val fetchedAt = raw.getLong("time")
        // Any source other than "xm" is read as Open-Meteo.
        return if (raw.optString("source") == "xm")
            XiaomiWeather.parse(JSONObject(raw.getString("all")), place, fetchedAt)
        else {
            val air = raw.optString("air")
            OpenMeteo.parse(JSONObject(raw.getString("forecast")), air.takeUnless { it.isBlank() }?.let { JSONObject(it) }, place, fetchedAt)
        }
    }

    private fun cityPlace(ctx: Context) =
        prefs(ctx).getString("city", null)?.let { runCatching { place(JSONObject(it)) }.getOrNull() }

    private fun autoPlace(ctx: Context, refresh: Boolean = false): Place? {
        val p = prefs(ctx)
        val cached = p.getString("auto", null)?.let { runCatching { place(JSONObject(it)) }.getOrNull() }
        // The IP location is looked up again at most every six hours.
        val age = System.currentTimeMillis() - p.getLong("auto_time", 0)
        // Without refresh only the cache is returned. A missing "auto_time" counts as stale.
        if (!refresh || cached != null && age < PLACE_AGE_MS) return cached
        return try {
            IpLocation.locate().also {
                p.edit().putString("auto", placeJson(it).toString())
                    .putLong("auto_time", System.currentTimeMillis()).apply()
            }
        } catch (e: Exception) {
            Log.w(TAG, "location failed: $e")
            // A failed lookup keeps the older place, which may be null.
            cached
        }
    }

    private fun placeJson(p: Place) = JSONObject()
        .put("name", p.name).put("lat", p.lat).put("lon", p.lon)
        .put("detail", p.detail).put("xm", p.xiaomiKey)

    @Throws(JSONException::class)
    private fun place(j: JSONObject) = Place(
        j.optString("name"), j.getDouble("lat"), j.getDouble("lon"), j.optString("detail"), j.optString("xm"),
    )
}
