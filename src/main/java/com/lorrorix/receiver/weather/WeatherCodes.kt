/*
 * Maps numeric condition codes from the two forecast feeds onto the shared Kind categories, one
 * table per feed; any code not listed falls back to CLOUDY, so for example wmo(4) returns CLOUDY.
 */
package com.lorrorix.receiver.weather

object WeatherCodes {
    /** WMO weather interpretation codes. */
    fun wmo(code: Int): Kind = when (code) {
        0 -> Kind.CLEAR
        1, 2 -> Kind.PARTLY
        3 -> Kind.CLOUDY
        45, 48 -> Kind.FOG
        51, 53, 55, 56, 57 -> Kind.DRIZZLE
        61, 63, 80, 81 -> Kind.RAIN
        65, 82 -> Kind.HEAVY_RAIN
        66, 67 -> Kind.SLEET
        71, 73, 75, 77, 85, 86 -> Kind.SNOW
        95, 96, 99 -> Kind.THUNDER
        else -> Kind.CLOUDY
    }

    /** Xiaomi weathercode ids. */
    fun xiaomi(code: Int): Kind = when (code) {
        // The two tables number codes differently: wmo(3) gives CLOUDY, while xiaomi(3) gives
        // RAIN.
        0 -> Kind.CLEAR
        1 -> Kind.PARTLY
        2 -> Kind.CLOUDY
        3, 21, 7, 8 -> Kind.RAIN
        4, 5 -> Kind.THUNDER
        6, 19 -> Kind.SLEET
        9, 10, 11, 12, 22, 23, 24, 25 -> Kind.HEAVY_RAIN
        13, 14, 15, 16, 17, 26, 27, 28 -> Kind.SNOW
        18, 32, 49, 57 -> Kind.FOG
        20, 29, 30, 31 -> Kind.DUST
        53, 54, 55, 56 -> Kind.HAZE
        else -> Kind.CLOUDY
    }
}
