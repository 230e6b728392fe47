/*
 * Stand-in for the weather app's internet hosts, which can't be reached here: IP location
 * (whois.pconline.com.cn, ipapi.co, get.geojs.io), Open-Meteo (geocoding, forecast, air quality)
 * and Xiaomi's wtr-v3 (city geo and search, weather/all). One HTTP server on 127.0.0.1:8471 answers
 * each host's paths; the app reaches it when the device property debug.nearbo.weather_url is
 * http://127.0.0.1:8471 (weather/Http.kt keeps the path and query).
 *
 * Nothing is canned: the answers are computed from the request. The IP services report the place
 * this machine is set at (`place`, system property hosts.weather.place, "Name@lat,lon"); a city
 * search gives that place for its name, and for any other name a place whose coordinates follow
 * from the name. The weather is a plain model of the coordinates and the time asked: temperature
 * by latitude, season and hour, the sun's rise and set, and a sky that changes by place and day.
 * Paths starting with a prefix in `failing` (system property hosts.weather.fail, comma-separated)
 * are answered 500, to drive the app's fallbacks.
 */
package hosts

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

object WeatherHosts {
    const val PORT = 8471
    private const val HOUR = 3_600_000L
    private const val DAY = 86_400_000L

    /** Where the IP location services put this machine: "Name@lat,lon". */
    @Volatile var place: String = System.getProperty("hosts.weather.place") ?: "Hangzhou@30.27,120.16"

    /** Path prefixes answered with HTTP 500. */
    val failing = CopyOnWriteArraySet(System.getProperty("hosts.weather.fail").orEmpty().split(',').filter { it.isNotBlank() })

    /** The paths served, in order, so a test can see which hosts the app asked. */
    val served = CopyOnWriteArrayList<String>()

    private var server: HttpServer? = null

    @JvmStatic @Synchronized
    fun start() {
        // Each Robolectric sandbox loads its own copy of this object: the newest takes the port
        // over, so the app that runs now is the one served (the JVM's properties are shared).
        val props = System.getProperties()
        if (server != null && props[OWNER] === server) return
        (props[OWNER] as? HttpServer)?.stop(0)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0).apply {
            createContext("/") { handle(it) }
            executor = Executors.newCachedThreadPool()
            start()
        }
        props[OWNER] = server
    }

    private const val OWNER = "hosts.WeatherHosts.server"

    private fun handle(x: HttpExchange) {
        val path = x.requestURI.path
        served += path
        val q = x.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        var type = "application/json; charset=utf-8"
        val (status, body) = try {
            when {
                failing.any { path.startsWith(it) } -> 500 to "{\"error\":\"failing on purpose\"}".toByteArray()
                // pconline answers in GBK.
                path == "/ipJson.jsp" -> {
                    type = "text/html; charset=GBK"
                    200 to JSONObject().put("ip", x.remoteAddress.address.hostAddress).put("pro", "")
                        .put("city", here().name).put("err", "").toString().toByteArray(charset("GBK"))
                }
                else -> 200 to answer(path, q).toByteArray()
            }
        } catch (e: Exception) {
            400 to JSONObject().put("error", true).put("reason", e.toString()).toString().toByteArray()
        }
        x.responseHeaders.add("Content-Type", type)
        x.sendResponseHeaders(status, body.size.toLong())
        x.responseBody.use { it.write(body) }
    }

    private fun answer(path: String, q: Map<String, String>): String {
        val now = System.currentTimeMillis()
        return when (path) {
            "/json/" -> here().let {
                JSONObject().put("city", it.name).put("region", it.region).put("latitude", it.lat).put("longitude", it.lon)
            }.toString()
            "/v1/ip/geo.json" -> here().let {
                JSONObject().put("city", it.name).put("region", it.region)
                    .put("latitude", it.lat.toString()).put("longitude", it.lon.toString())
            }.toString()
            "/v1/search" -> {
                val name = q["name"].orEmpty().trim()
                if (name.isEmpty()) "{}" else JSONObject().put("results", JSONArray().put(find(name).let {
                    JSONObject().put("name", it.name).put("latitude", it.lat).put("longitude", it.lon)
                        .put("admin1", it.region).put("country", it.country)
                })).toString()
            }
            "/v1/forecast" -> forecast(q.getValue("latitude").toDouble(), q.getValue("longitude").toDouble(), now,
                q["forecast_days"]?.toInt() ?: 7).toString()
            "/v1/air-quality" -> air(q.getValue("latitude").toDouble(), q.getValue("longitude").toDouble(), now).let {
                JSONObject().put("current", JSONObject().put("time", now / 1000).put("us_aqi", it.aqi)
                    .put("pm2_5", it.pm25).put("pm10", it.pm10).put("ozone", it.o3).put("nitrogen_dioxide", it.no2)
                    .put("sulphur_dioxide", it.so2).put("carbon_monoxide", it.co))
            }.toString()
            "/wtr-v3/location/city/geo" -> {
                val lat = q.getValue("latitude").toDouble(); val lon = q.getValue("longitude").toDouble()
                // Names the place this machine is at when the point lies near it.
                val home = here()
                val name = if (abs(home.lat - lat) < 0.5 && abs(home.lon - lon) < 0.5) home.name else ""
                JSONArray().put(xmCity(Place(name, lat, lon, home.region, home.country))).toString()
            }
            "/wtr-v3/location/city/search" ->
                q["name"].orEmpty().trim().let { if (it.isEmpty()) "[]" else JSONArray().put(xmCity(find(it))).toString() }
            "/wtr-v3/weather/all" -> xiaomiAll(q.getValue("latitude").toDouble(), q.getValue("longitude").toDouble(), now,
                q["days"]?.toInt() ?: 15, q["locale"] == "en_us").toString()
            else -> throw IllegalArgumentException("no such path: $path")
        }
    }

    // ---- places ------------------------------------------------------------------------------

    private class Place(val name: String, val lat: Double, val lon: Double, val region: String, val country: String)

    private fun here(): Place {
        val name = place.substringBefore('@')
        val (lat, lon) = place.substringAfter('@').split(',').map { it.trim().toDouble() }
        return Place(name, lat, lon, "$name Province", "Stand-in Land")
    }

    /** The place a name stands for: this machine's own, or one whose coordinates follow from the name. */
    private fun find(name: String): Place {
        val home = here()
        if (name.equals(home.name, ignoreCase = true)) return home
        val h = mix(name.lowercase().hashCode())
        return Place(name.replaceFirstChar { it.uppercase() }, ((h and 0xffff) / 65535.0 * 120 - 55).round2(),
            ((h ushr 16) / 65535.0 * 360 - 180).round2(), "$name Province", "Stand-in Land")
    }

    private fun xmCity(p: Place) = JSONObject().put("status", 0)
        .put("locationKey", "weathercn:" + mod((p.lat * 100).toInt() * 40_000 + (p.lon * 100).toInt(), 1_000_000_000))
        .put("latitude", p.lat.toString()).put("longitude", p.lon.toString())
        .put("name", p.name).put("affiliation", listOf(p.region, p.country).joinToString(", "))

    // ---- the weather model -------------------------------------------------------------------

    /** A sky: its WMO code, its Xiaomi code, whether it rains, and how much light it lets through. */
    private class Sky(val wmo: Int, val xm: Int, val rain: Boolean, val sun: Double)

    private val skies = listOf(Sky(0, 0, false, 1.0), Sky(1, 1, false, 0.9), Sky(2, 1, false, 0.8), Sky(3, 2, false, 0.4),
        Sky(45, 18, false, 0.3), Sky(53, 3, true, 0.3), Sky(63, 3, true, 0.2), Sky(65, 9, true, 0.15),
        Sky(95, 4, true, 0.2))
    private val snow = Sky(73, 14, true, 0.2)

    /** Local time is sun time, whole hours from the longitude. */
    private fun offset(lon: Double) = (lon / 15).roundToInt().coerceIn(-12, 14)

    private fun localMidnight(t: Long, lon: Double): Long {
        val off = offset(lon) * HOUR
        return Math.floorDiv(t + off, DAY) * DAY - off
    }

    private fun dayOfYear(t: Long) = ((t % (365.2425 * DAY)) / DAY).toInt()

    /** Sunrise and sunset (ms) on the local day starting at [midnight]; null in polar day or night. */
    private fun sun(midnight: Long, lat: Double, lon: Double): Pair<Long, Long>? {
        val decl = -23.44 * cos(2 * PI * (dayOfYear(midnight + 12 * HOUR) + 10) / 365) * PI / 180
        val c = -tan(lat * PI / 180) * tan(decl)
        if (c !in -1.0..1.0) return null
        val half = acos(c) * 180 / PI / 15 * HOUR
        // Solar noon in UTC is 12:00 less the longitude's four minutes a degree.
        val noon = Math.floorDiv(midnight + 12 * HOUR, DAY) * DAY + 12 * HOUR - (lon / 15 * HOUR).toLong()
        return (noon - half.toLong()) to (noon + half.toLong())
    }

    private fun sky(lat: Double, lon: Double, t: Long, temp: Double): Sky {
        val s = skies[mod(((lat * 10).toInt() * 31 + (lon * 10).toInt()) * 97 + (t / (6 * HOUR)).toInt(), skies.size)]
        return if (s.rain && temp < 1) snow else s
    }

    /** Mean temperature by latitude and season, warmest at 15:00 local, drifting over a few days. */
    private fun temp(lat: Double, lon: Double, t: Long): Double {
        val season = cos(2 * PI * (dayOfYear(t) - 196) / 365) * (if (lat >= 0) 1 else -1)
        val hour = ((t + offset(lon) * HOUR) % DAY).toDouble() / HOUR
        return 27 - 0.35 * abs(lat) + 0.18 * abs(lat) * season + 4 * cos(2 * PI * (hour - 15) / 24) +
            3 * sin(2 * PI * t / (5.3 * DAY) + lon)
    }

    private fun humidity(s: Sky, t: Long) = (if (s.rain) 82 else 48) + mod((t / HOUR).toInt(), 15)
    private fun wind(lat: Double, t: Long) = 4.0 + mod((lat * 7).toInt() + (t / (3 * HOUR)).toInt(), 300) / 10.0
    private fun windDeg(lon: Double, t: Long) = mod((lon * 7).toInt() + (t / (3 * HOUR)).toInt(), 360).toDouble()
    private fun rainChance(s: Sky, t: Long) = if (s.rain) 60 + mod((t / HOUR).toInt(), 35) else mod((t / HOUR).toInt(), 20)

    /** UV follows the sun's height: none at night, up to 9 at a clear noon. */
    private fun uv(s: Sky, t: Long, lat: Double, lon: Double): Double {
        val (rise, set) = sun(localMidnight(t, lon), lat, lon) ?: return 0.0
        if (t !in rise..set) return 0.0
        return (9 * sin(PI * (t - rise) / (set - rise)) * s.sun * cos(lat * PI / 180)).round2()
    }

    private fun visibility(s: Sky) = when { s.wmo == 45 -> 800.0; s.rain -> 8_000.0; else -> 24_140.0 }

    private class Air(val aqi: Int, val pm25: Double, val pm10: Double, val o3: Double, val no2: Double, val so2: Double, val co: Double)

    private fun air(lat: Double, lon: Double, t: Long): Air {
        val aqi = 15 + mod((lat * 10).toInt() + (lon * 10).toInt() * 13 + (t / DAY).toInt(), 140)
        return Air(aqi, (aqi * 0.35).round2(), (aqi * 0.6).round2(), (40 + aqi * 0.2).round2(), (aqi * 0.25).round2(),
            (aqi * 0.05).round2(), (180.0 + aqi * 3).round2())
    }

    private fun forecast(lat: Double, lon: Double, now: Long, days: Int): JSONObject {
        val t = now / (15 * 60_000) * (15 * 60_000)
        val temp = temp(lat, lon, t)
        val s = sky(lat, lon, t, temp)
        val today = localMidnight(t, lon)
        val sunToday = sun(today, lat, lon)
        val current = JSONObject().put("time", t / 1000).put("weather_code", s.wmo)
            .put("is_day", if (sunToday == null || t in sunToday.first..sunToday.second) 1 else 0)
            .put("temperature_2m", temp.round1()).put("apparent_temperature", (temp - wind(lat, t) / 10).round1())
            .put("relative_humidity_2m", humidity(s, t)).put("pressure_msl", 1000 + mod((t / DAY).toInt(), 26))
            .put("wind_speed_10m", wind(lat, t)).put("wind_direction_10m", windDeg(lon, t))
            .put("wind_gusts_10m", (wind(lat, t) * 1.6).round1()).put("visibility", visibility(s)).put("uv_index", uv(s, t, lat, lon))
        val hourly = JSONObject()
        val hours = (0 until 24 * days).map { today + it * HOUR }
        hourly.put("time", JSONArray(hours.map { it / 1000 }))
            .put("temperature_2m", JSONArray(hours.map { temp(lat, lon, it).round1() }))
            .put("weather_code", JSONArray(hours.map { sky(lat, lon, it, temp(lat, lon, it)).wmo }))
            .put("precipitation_probability", JSONArray(hours.map { rainChance(sky(lat, lon, it, temp(lat, lon, it)), it) }))
        val dayStarts = (0 until days).map { today + it * DAY }
        val daily = JSONObject().put("time", JSONArray(dayStarts.map { it / 1000 }))
            .put("weather_code", JSONArray(dayStarts.map { sky(lat, lon, it + 12 * HOUR, temp(lat, lon, it + 12 * HOUR)).wmo }))
            .put("temperature_2m_max", JSONArray(dayStarts.map { temp(lat, lon, it + 15 * HOUR).round1() }))
            .put("temperature_2m_min", JSONArray(dayStarts.map { temp(lat, lon, it + 3 * HOUR).round1() }))
            .put("sunrise", JSONArray(dayStarts.map { (sun(it, lat, lon)?.first ?: 0L) / 1000 }))
            .put("sunset", JSONArray(dayStarts.map { (sun(it, lat, lon)?.second ?: 0L) / 1000 }))
            .put("precipitation_probability_max", JSONArray(dayStarts.map { d ->
                (0 until 24).maxOf { rainChance(sky(lat, lon, d + it * HOUR, 20.0), d + it * HOUR) } }))
        // Rain now stops after a few quarter hours; a dry sky stays dry.
        val quarters = (0 until 8).map { t + it * 15 * 60_000L }
        val stops = 1 + mod((t / 60_000).toInt(), 6)
        val minutely = JSONObject().put("time", JSONArray(quarters.map { it / 1000 }))
            .put("precipitation", JSONArray(quarters.indices.map { if (s.rain && it < stops) 0.6 else 0.0 }))
        return JSONObject().put("latitude", lat).put("longitude", lon).put("utc_offset_seconds", offset(lon) * 3600)
            .put("current", current).put("hourly", hourly).put("daily", daily).put("minutely_15", minutely)
    }

    private fun xiaomiAll(lat: Double, lon: Double, now: Long, days: Int, english: Boolean): JSONObject {
        val zone = ZoneOffset.ofHours(offset(lon))
        fun iso(ms: Long) = Instant.ofEpochMilli(ms).atOffset(zone).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"))
        fun v(x: Any) = JSONObject().put("value", x.toString())
        val t = now / HOUR * HOUR
        val temp = temp(lat, lon, now)
        val s = sky(lat, lon, now, temp)
        val today = localMidnight(now, lon)
        val current = JSONObject().put("temperature", v(temp.roundToInt()).put("unit", "℃"))
            .put("feelsLike", v((temp - wind(lat, now) / 10).roundToInt())).put("humidity", v(humidity(s, now)))
            .put("pressure", v(1000 + mod((now / DAY).toInt(), 26))).put("visibility", v(visibility(s) / 1000).put("unit", "km"))
            .put("uvIndex", uv(s, now, lat, lon).roundToInt().toString()).put("weather", s.xm.toString())
            .put("wind", JSONObject().put("speed", v(wind(lat, now)).put("unit", "km/h")).put("direction", v(windDeg(lon, now))))
        val dayStarts = (0 until days).map { today + it * DAY }
        val daily = JSONObject().put("pubTime", iso(today))
            .put("temperature", JSONObject().put("value", JSONArray(dayStarts.map {
                JSONObject().put("from", temp(lat, lon, it + 3 * HOUR).roundToInt().toString()).put("to", temp(lat, lon, it + 15 * HOUR).roundToInt().toString()) })))
            .put("weather", JSONObject().put("value", JSONArray(dayStarts.map {
                val code = sky(lat, lon, it + 12 * HOUR, temp(lat, lon, it + 12 * HOUR)).xm.toString()
                JSONObject().put("from", code).put("to", code) })))
            .put("precipitationProbability", JSONObject().put("value", JSONArray(dayStarts.map { rainChance(sky(lat, lon, it + 12 * HOUR, 20.0), it).toString() })))
            .put("sunRiseSet", JSONObject().put("value", JSONArray(dayStarts.mapNotNull { d ->
                sun(d, lat, lon)?.let { JSONObject().put("from", iso(it.first)).put("to", iso(it.second)) } })))
        val hours = (0 until 24).map { t + it * HOUR }
        val hourly = JSONObject()
            .put("temperature", JSONObject().put("pubTime", iso(t)).put("value", JSONArray(hours.map { temp(lat, lon, it).roundToInt() })))
            .put("weather", JSONObject().put("value", JSONArray(hours.map { sky(lat, lon, it, temp(lat, lon, it)).xm })))
        val a = air(lat, lon, now)
        // China's AQI reads a little above the US one for the same air.
        val aqi = JSONObject().put("aqi", (a.aqi * 1.1).roundToInt().toString()).put("pm25", a.pm25.toString())
            .put("pm10", a.pm10.toString()).put("o3", a.o3.toString()).put("no2", a.no2.toString())
            .put("so2", a.so2.toString()).put("co", (a.co / 1000).round2().toString())
        val alerts = JSONArray()
        if (s.wmo == 95) alerts.put(JSONObject().put("pubTime", iso(t)).put("level", if (english) "Yellow" else "黄色")
            .put("title", if (english) "Thunderstorm yellow warning" else "雷电黄色预警")
            .put("detail", if (english) "Thunderstorms expected in the next hours." else "未来几小时将有雷电活动。"))
        val raining = s.rain
        val minutely = JSONObject().put("precipitation", JSONObject()
            .put("value", JSONArray((0 until 120).map { if (raining && it < 45) 0.4 else 0.0 }))
            .put("description", if (!raining) "" else if (english) "Rain stops in about 45 min" else "雨将在45分钟后停止")
            .put("shortDescription", if (!raining) "" else if (english) "Rain stopping" else "雨停"))
        return JSONObject().put("current", current).put("forecastDaily", daily).put("forecastHourly", hourly)
            .put("aqi", aqi).put("alerts", alerts).put("minutely", minutely)
    }

    private fun mod(x: Int, n: Int) = Math.floorMod(mix(x), n)

    private fun mix(x: Int): Int {
        var h = x * -0x61c88647
        h = h xor (h ushr 15); h *= 0x2c1b3c6d; h = h xor (h ushr 12)
        return h
    }

    private fun Double.round1() = (this * 10).roundToInt() / 10.0
    private fun Double.round2() = (this * 100).roundToInt() / 100.0
}
