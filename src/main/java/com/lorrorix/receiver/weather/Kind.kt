/*
 * Weather categories that forecast codes are mapped into for reports.
 */
package com.lorrorix.receiver.weather

enum class Kind {
    CLEAR, PARTLY, CLOUDY, FOG, HAZE, DUST,
    DRIZZLE, RAIN, HEAVY_RAIN, THUNDER, SLEET, SNOW
}
