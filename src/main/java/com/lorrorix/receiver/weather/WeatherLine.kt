package com.lorrorix.receiver.weather

/**
 * Glyph names paired with localized strings for the weather overlay.
 * Everything localises via [WeatherText].
 */
object WeatherLine {

    /** Glyph name and localized label for each available reading; readings that
     *  are missing are skipped. See [WeatherGlyph]. */
    fun parts(r: Report): List<Pair<String, String>> = listOfNotNull(
        WeatherGlyph.forKind(r.kind, r.day) to r.place.ifBlank { WeatherText.kind(r.kind, r.day) },
        r.feels?.let { "thermo" to "${WeatherText.t("体感", "體感", "Feels ")}${it}°" },
        r.humidity?.let { "drop" to "${WeatherText.t("湿度", "濕度", "Hum ")}${it}%" },
        r.windKmh?.let { "wind" to "${WeatherText.t("风", "風", "Wind ")}${Math.round(it)}km/h" },
        r.air?.let { "leaf" to "${WeatherText.t("空气", "空氣", "Air ")}${it.aqi} ${WeatherText.aqiLabel(it.aqi)}" },
        r.uv?.let { "uv" to "${WeatherText.t("紫外线", "紫外線", "UV ")}${Math.round(it)}" },
    )

}
