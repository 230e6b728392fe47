/*
 * Bundles one weather snapshot for a place: current conditions, hourly and daily forecasts, air
 * data and alerts.
 */
package com.lorrorix.receiver.weather

/**
 * Equality, hashCode and copy cover only the constructor fields, so the derived high and low never
 * affect comparison.
 */
data class Report(
    val place: String,
    val source: String,
    val fetchedAt: Long,

    val lat: Double,
    val lon: Double,

    val kind: Kind,
    val day: Boolean,

    val temp: Int,
    val feels: Int?,
    val humidity: Int?,
    val pressure: Int?,
    val uv: Double?,
    val visibilityKm: Double?,
    val windKmh: Double?,
    val windDeg: Double?,
    val gustKmh: Double?,

    val sunrise: Long?,
    val sunset: Long?,

    val hours: List<Hour>,
    val days: List<Day>,
    val air: Air?,
    val alerts: List<Alert>,

    val rainSoon: String?,
) {
    // Today's high and low come from the first day of the forecast.
    val high: Int? get() = days.firstOrNull()?.high
    /**
     * With an empty days list, both high and low are null.
     */
    val low: Int? get() = days.firstOrNull()?.low
}
