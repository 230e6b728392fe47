/*
 * Searches places by name and downloads and parses Open-Meteo weather for a chosen place. Callers
 * use search to get a Place, pass it to fetch for the forecast and air-quality JSON texts, and
 * then give the parsed JSON objects to parse, which builds one Report. In parse, the current
 * block's time sets where the hourly list and the rain-onset check begin.
 */
package com.lorrorix.receiver.weather

import org.json.JSONObject
import kotlin.math.roundToInt

object OpenMeteo {
    const val NAME = "Open-Meteo"

    fun search(name: String): List<Place> {
        // A language code of 2 asks for English names. Any other value asks for Chinese.
        val lang = if (WeatherText.lang() == 2) "en" else "zh"
        val res = JSONObject(
            Http.get("https://geocoding-api.open-meteo.com/v1/search?count=8&format=json&language=$lang&name=${Http.q(name)}")
        ).optJSONArray("results") ?: return emptyList()
        // Entries that are not objects, or whose latitude or longitude num gives null, are
        // dropped. The detail becomes "admin1 · country", leaving out blank parts.
        return (0 until res.length()).mapNotNull { i ->
            val r = res.optJSONObject(i) ?: return@mapNotNull null
            val lat = r.num("latitude") ?: return@mapNotNull null
            val lon = r.num("longitude") ?: return@mapNotNull null
            Place(
                r.optString("name"),
                lat,
                lon,
                detail = listOf(r.optString("admin1"), r.optString("country"))
                    .filter(String::isNotBlank).joinToString(" · ")
            )
        }
    }

    /** Forecast + air-quality JSON pair; the air-quality part is null if its request fails. */
    fun fetch(p: Place): Pair<String, String?> {
        val forecastUrl =
            "https://api.open-meteo.com/v1/forecast" +
            "?latitude=${p.lat}&longitude=${p.lon}" +
            "&current=temperature_2m,apparent_temperature,relative_humidity_2m,is_day," +
            "weather_code,pressure_msl,wind_speed_10m,wind_direction_10m,wind_gusts_10m,visibility,uv_index" +
            "&hourly=temperature_2m,weather_code,precipitation_probability" +
            "&daily=weather_code,temperature_2m_max,temperature_2m_min,sunrise,sunset,precipitation_probability_max" +
            "&minutely_15=precipitation&forecast_minutely_15=8" +
            "&forecast_days=7&timezone=auto&timeformat=unixtime"
        // Unlike the air-quality request, a forecast failure is not caught and goes up to the
        // caller.
        val f = Http.get(forecastUrl)
        val a = runCatching {
            Http.get(
                "https://air-quality-api.open-meteo.com/v1/air-quality" +
                "?latitude=${p.lat}&longitude=${p.lon}" +
                "&current=us_aqi,pm2_5,pm10,ozone,nitrogen_dioxide,sulphur_dioxide,carbon_monoxide" +
                "&timeformat=unixtime"
            )
        }.getOrNull()
        return f to a
    }

    fun parse(forecast: JSONObject, air: JSONObject?, place: Place, fetchedAt: Long): Report {
        val c = forecast.getJSONObject("current")
        // observation time of the current block drives the hourly and minutely cutoffs
        val localNow = c.optLong("time", fetchedAt / 1000) * 1000

        val hs = run {
            val h = forecast.optJSONObject("hourly") ?: return@run emptyList<Hour>()
            val times = h.getJSONArray("time")
            val temps = h.getJSONArray("temperature_2m")
            val codes = h.getJSONArray("weather_code")
            val pops = h.optJSONArray("precipitation_probability")
            val list = mutableListOf<Hour>()
            for (i in 0 until times.length()) {
                val t = times.getLong(i) * 1000
                // Hours starting up to one hour before now are kept, so with now at 14:40 the
                // 14:00 slot is included.
                if (t < localNow - 3_600_000) continue
                // The size check runs before adding, so the list stops at 24 entries.
                if (list.size == 24) break
                val kind = WeatherCodes.wmo(codes.optInt(i))
                // An hour with no temperature is skipped and does not count toward the 24.
                val temp = temps.num(i)?.roundToInt() ?: continue
                list.add(Hour(t, kind, temp, pops?.num(i)?.roundToInt()))
            }
            list
        }

        var sunrise: Long? = null
        var sunset: Long? = null
        val ds = run {
            val d = forecast.optJSONObject("daily") ?: return@run emptyList<Day>()
            val times = d.getJSONArray("time")
            // A day missing its max or min temperature becomes null and is removed by
            // filterNotNull. A missing weather code falls back to optInt's 0.
            val list = List(times.length()) {
                Day(
                    times.getLong(it) * 1000,
                    WeatherCodes.wmo(d.getJSONArray("weather_code").optInt(it)),
                    d.getJSONArray("temperature_2m_max").num(it)?.roundToInt() ?: return@List null,
                    d.getJSONArray("temperature_2m_min").num(it)?.roundToInt() ?: return@List null,
                    d.optJSONArray("precipitation_probability_max")?.num(it)?.roundToInt()
                )
            }.filterNotNull()
            // Sunrise and sunset come only from the first daily entry and are converted from
            // seconds to ms. A missing or zero value becomes null.
            sunrise = d.optJSONArray("sunrise")?.optLong(0)?.takeIf { it > 0 }?.times(1000)
            sunset = d.optJSONArray("sunset")?.optLong(0)?.takeIf { it > 0 }?.times(1000)
            list
        }

        val ac = air?.optJSONObject("current")
        // An Air value exists only when us_aqi is present. The other pollutants may each be null.
        val aq = ac?.num("us_aqi")?.let {
            Air(
                it.roundToInt(),
                ac.num("pm2_5"),
                ac.num("pm10"),
                ac.num("ozone"),
                ac.num("nitrogen_dioxide"),
                ac.num("sulphur_dioxide"),
                ac.num("carbon_monoxide")?.div(1000.0),
                false
            )
        }

        // A missing temperature becomes 0, and a missing is_day counts as day. Visibility is
        // divided by 1000 for the km field. Alerts are always empty.
        return Report(
            place = place.name,
            source = NAME,
            fetchedAt = fetchedAt,
            lat = place.lat,
            lon = place.lon,
            kind = WeatherCodes.wmo(c.optInt("weather_code")),
            day = c.optInt("is_day", 1) == 1,
            temp = c.num("temperature_2m")?.roundToInt() ?: 0,
            feels = c.num("apparent_temperature")?.roundToInt(),
            humidity = c.num("relative_humidity_2m")?.roundToInt(),
            pressure = c.num("pressure_msl")?.roundToInt(),
            uv = c.num("uv_index"),
            visibilityKm = c.num("visibility")?.div(1000.0),
            windKmh = c.num("wind_speed_10m"),
            windDeg = c.num("wind_direction_10m"),
            gustKmh = c.num("wind_gusts_10m"),
            sunrise = sunrise,
            sunset = sunset,
            hours = hs,
            days = ds,
            air = aq,
            alerts = emptyList(),
            rainSoon = rainSoon(forecast.optJSONObject("minutely_15"), localNow)
        )
    }

    /** Rain onset/cessation from the 15-min precipitation data; null = nothing pending. */
    internal fun rainSoon(m: JSONObject?, now: Long): String? {
        val times = m?.optJSONArray("time") ?: return null
        val vals = m.optJSONArray("precipitation") ?: return null
        // Slots starting no earlier than 15 minutes before now are kept, so the slot containing
        // now comes first. A slot counts as rainy at 0.1 or more precipitation, and a missing
        // value counts as dry.
        val rain = (0 until times.length())
            .filter { times.getLong(it) * 1000 >= now - 15 * 60_000 }
            .map { times.getLong(it) * 1000 to ((vals.num(it) ?: 0.0) >= 0.1) }
        if (rain.isEmpty()) return null
        val rainingNow = rain.first().second
        // If no slot differs from the first, steady rain gives the two-hour message, matching the
        // 8 quarter-hour slots fetch requests. Steady dry gives null.
        val flip = rain.firstOrNull { it.second != rainingNow } ?: return if (rainingNow) WeatherText.t(
            "未来两小时持续有雨", "未來兩小時持續有雨", "Rain for the next two hours") else null
        // Integer minutes are raised to at least 5, then rounded up to a multiple of 5. For
        // example, a flip 7 min ahead gives (7+4)/5*5 = 10, and a flip 2 min ahead gives 5.
        val mins = (((flip.first - now) / 60_000).coerceAtLeast(5) + 4) / 5 * 5 // round up to 5
        return if (rainingNow) WeatherText.t(
            "约 $mins 分钟后雨停", "約 $mins 分鐘後雨停", "Rain stops in about $mins min")
        else WeatherText.t(
            "约 $mins 分钟后开始下雨", "約 $mins 分鐘後開始下雨", "Rain starts in about $mins min")
    }
}
