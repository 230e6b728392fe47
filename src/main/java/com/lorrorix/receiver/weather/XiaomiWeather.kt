package com.lorrorix.receiver.weather

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Caiyun weather via the Xiaomi weather API (weatherapi.market.xiaomi.com/wtr-v3).
 * `fetch` needs an APP-KEY + SIGN pair supplied by the caller.
 */
object XiaomiWeather {

    const val NAME = "Caiyun · Weather China"

    private const val BASE = "https://weatherapi.market.xiaomi.com/wtr-v3/"
    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own instance.
     */
    private val iso = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
    }

    /**
     * WeatherText.lang() must return 0, 1 or 2, or this indexing throws.
     */
    private fun locale() = arrayOf("zh_cn", "zh_tw", "en_us")[WeatherText.lang()]
    private const val RAIN_THRESHOLD = 0.03 // minimum minutely precipitation value counted as rain

    /**
     * Accept a hit only if its status is 0, its locationKey uses one of the known city-code forms
     * ("weathercn:" or "accu:"), and it carries non-empty coordinates.
     */
    private fun usable(c: JSONObject): Boolean {
        val key = c.optString("locationKey")
        // A missing status defaults to -1 and is rejected.
        return c.optInt("status", -1) == 0 &&
               (key.startsWith("weathercn:") || key.startsWith("accu:")) &&
               c.optString("latitude").isNotEmpty() && c.optString("longitude").isNotEmpty()
    }

    /** City containing (lat,lon) — the Xiaomi datasource's equivalent of reverse geocoding. */
    @Throws(IOException::class, JSONException::class)
    fun geo(lat: Double, lon: Double, fallbackName: String): Place {
        // The locale is fixed at zh_cn here, unlike search and fetch, which follow the UI
        // language.
        val j = JSONArray(Http.get("${BASE}location/city/geo?latitude=$lat&longitude=$lon&locale=zh_cn"))
        for (i in 0 until j.length()) {
            val c = j.optJSONObject(i) ?: continue
            if (!usable(c)) continue
            // A blank name takes fallbackName. The Place keeps the queried coordinates, not the
            // hit's.
            val name = c.optString("name").ifBlank { fallbackName }
            return Place(name, detail = c.optString("affiliation"), lat = lat, lon = lon,
                xiaomiKey = c.optString("locationKey"))
        }
        throw IOException("no Xiaomi city near $lat,$lon")
    }

    /** Up to 8 usable places whose names match, in the UI language. */
    @Throws(IOException::class, JSONException::class)
    fun search(name: String): List<Place> {
        val j = JSONArray(Http.get("${BASE}location/city/search?name=${Http.q(name)}&locale=${locale()}"))
        // Filtering happens before take(8), so up to eight usable hits are returned.
        return (0 until j.length()).mapNotNull { i ->
            j.optJSONObject(i)?.takeIf(::usable)?.let { c ->
                Place(name = c.optString("name"), lat = c.optString("latitude").toDouble(),
                    lon = c.optString("longitude").toDouble(),
                    detail = c.optString("affiliation"), xiaomiKey = c.optString("locationKey"))
            }
        }.take(8)
    }

    /** Raw /weather/all body for p, requesting 15 days. */
    @Throws(IOException::class)
    fun fetch(p: Place, appKey: String, sign: String): String =
        Http.get("${BASE}weather/all?latitude=${p.lat}&longitude=${p.lon}&isLocated=false" +
            "&locationKey=${Http.q(p.xiaomiKey)}&days=15&appKey=${Http.q(appKey)}" +
            "&sign=${Http.q(sign)}&isGlobal=false&locale=${locale()}")

    // ---- parse -------------------------------------------------------------------------------

    // ISO-8601 stamps, possibly with fractional seconds and a "Z" or "+HH:MM" offset: drop the
    // fraction and normalise the offset to "+HHMM" before parsing. Null if missing or unparsable.
    internal fun time(s: String?): Long? = s?.takeIf { it.length >= 19 }?.runCatching {
        // The fraction is stripped, and the offset is rewritten because the "Z" pattern letter
        // only accepts "+HHMM". For example, ".123+08:00" becomes "+0800". Inputs shorter than 19
        // characters, the length of the pattern without an offset, give null.
        iso.get()!!.parse(rfc822Offset(this.replace(Regex("\\.\\d+"), "")))?.time
    }?.getOrNull()

    private fun rfc822Offset(s: String): String =
        s.replace(Regex("Z$"), "+0000").replace(Regex("([+-]\\d\\d):(\\d\\d)$"), "$1$2")

    private fun value(obj: JSONObject, name: String): Double? {
        return num(obj.optJSONObject(name) ?: return null, "value")
    }

    @Throws(JSONException::class)
    fun parse(all: JSONObject, place: Place, fetchedAt: Long): Report {
        val cur = all.getJSONObject("current")
        val daily = all.optJSONObject("forecastDaily")
        val days = mutableListOf<Day>()
        var sunrise: Long? = null; var sunset: Long? = null        // of the first forecast day, if present
        if (daily != null) {
            val temp = daily.optJSONObject("temperature")?.optJSONArray("value") ?: JSONArray()
            val wx = daily.optJSONObject("weather")?.optJSONArray("value") ?: JSONArray()
            val pop = daily.optJSONObject("precipitationProbability")?.optJSONArray("value") ?: JSONArray()
            // Days without a sunrise are anchored on the daily pubTime (or fetch time) plus i days.
            val base = time(daily.optString("pubTime"))
            for (i in 0 until temp.length()) {
                val rec = temp.optJSONObject(i) ?: continue
                // Sunrise entries are matched to temperature entries by position i.
                val rise = time(daily.optJSONObject("sunRiseSet")?.optJSONArray("value")
                    ?.optJSONObject(i)?.optString("from"))
                // Days without a sunrise are spaced by whole days from the anchor. For example, i
                // = 2 gives base + 172,800,000 ms. A missing or unparsable pubTime falls back to
                // fetchedAt.
                val day = (base ?: fetchedAt) + i * 86_400_000L
                // Day 0's sunrise and sunset are taken before the Day is built, so they are kept
                // even when the `continue` in min/max drops that day.
                if (i == 0) {
                    sunrise = rise
                    sunset = time(daily.optJSONObject("sunRiseSet")?.optJSONArray("value")
                        ?.optJSONObject(i)?.optString("to"))
                }
                // A missing min or max skips the whole day, so `days` can have gaps and need not
                // line up index-for-index with the provider's arrays.
                days += Day(
                    date = rise ?: day, // an explicit sunrise is the local calendar anchor
                    kind = WeatherCodes.xiaomi(wx.optJSONObject(i)?.optString("from")?.toIntOrNull() ?: 2),
                    low = num(rec, "from")?.roundToInt() ?: continue,
                    high = num(rec, "to")?.roundToInt() ?: continue,
                    rainChance = num(pop, i)?.roundToInt(),
                )
            }
        }

        val hourly = all.optJSONObject("forecastHourly")
        val hours = mutableListOf<Hour>()
        hourly?.optJSONObject("temperature")?.let { temp ->
            val wx = hourly.optJSONObject("weather")?.optJSONArray("value") ?: JSONArray()
            val base = time(temp.optString("pubTime")) ?: fetchedAt
            val arr = temp.optJSONArray("value") ?: JSONArray()
            // At most 24 hourly entries, one hour apart from the hourly pubTime. Missing
            // temperatures skip that hour.
            for (i in 0 until minOf(24, arr.length())) {
                hours += Hour(base + i * 3_600_000L,
                    WeatherCodes.xiaomi(wx.optString(i).toIntOrNull() ?: 2),
                    num(arr, i)?.roundToInt() ?: continue, null)
            }
        }

        // Air data is produced only when an aqi index is present.
        val air = all.optJSONObject("aqi")?.let { a ->
            num(a, "aqi")?.roundToInt()?.let { idx ->
                Air(idx, num(a, "pm25"), num(a, "pm10"), num(a, "o3"),
                    num(a, "no2"), num(a, "so2"), num(a, "co"), true)
            }
        }

        val alerts = all.optJSONArray("alerts")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { a ->
                Alert(title = a.optString("title"), level = alertLevel(a.optString("level")),
                    detail = a.optString("detail"), time = time(a.optString("pubTime")) ?: fetchedAt)
            } }
        }.orEmpty()

        // Day if now lies between the first day's sunrise and sunset; assumed day when either is unknown.
        val day = if (sunrise == null || sunset == null) true
                  else System.currentTimeMillis() in (sunrise!!..sunset!!)
        // A missing current temperature is reported as 0, while the other current fields stay
        // null. Gust is always null here.
        return Report(
            place = place.name, source = NAME, fetchedAt = fetchedAt,
            lat = place.lat, lon = place.lon,
            kind = WeatherCodes.xiaomi(cur.optString("weather").toIntOrNull() ?: 2),
            day = day,
            temp = (value(cur, "temperature") ?: 0.0).roundToInt(),
            feels = value(cur, "feelsLike")?.roundToInt(),
            humidity = value(cur, "humidity")?.roundToInt(),
            pressure = value(cur, "pressure")?.roundToInt(),
            uv = num(cur, "uvIndex"),
            visibilityKm = value(cur, "visibility"),
            windKmh = cur.optJSONObject("wind")?.let { value(it, "speed") },
            windDeg = cur.optJSONObject("wind")?.let { value(it, "direction") },
            gustKmh = null,
            sunrise = sunrise, sunset = sunset,
            hours = hours, days = days, air = air,
            alerts = alerts,
            rainSoon = rainSoon(all.optJSONObject("minutely")?.optJSONObject("precipitation")),
        )
    }

    /**
     * Map Xiaomi's alert colour (English or Chinese) to a severity:
     * red → 3, orange → 2, yellow → 1, anything else → 0.
     */
    internal fun alertLevel(level: String): Int {
        // Lowercasing only matters for the English names; Chinese characters are matched on the
        // original string. Red is checked first, so a string naming several colours gets the
        // highest level.
        val l = level.lowercase()
        return when {
            "red" in l || "红" in level || "紅" in level -> 3
            "orange" in l || "橙" in level -> 2
            "yellow" in l || "黄" in level || "黃" in level -> 1
            else -> 0
        }
    }

    /** If any minutely bucket reaches the rain threshold, the provider's own description; else null. */
    private fun rainSoon(p: JSONObject?): String? {
        p ?: return null
        val arr = p.optJSONArray("value") ?: return null
        // Null buckets count as 0.0, so they never reach the threshold. An empty or absent array
        // means no rain.
        if ((0 until arr.length()).none { (num(arr, it) ?: 0.0) >= RAIN_THRESHOLD }) return null
        // The short description is used when the long one is blank. Rain with neither text still
        // yields null.
        return p.optString("description").ifBlank { p.optString("shortDescription") }.ifBlank { null }
    }
}
