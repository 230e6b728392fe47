package com.lorrorix.receiver.weather

/** Dew point from air temp + relative humidity (Magnus). */
fun dewPoint(tempC: Double, humidity: Double): Double {
    // The lower limit keeps ln away from zero. At 100% the dew point equals tempC.
    val rh = humidity.coerceIn(1.0, 100.0)
    val a = 17.62; val b = 243.12
    val alpha = kotlin.math.ln(rh / 100.0) + a * tempC / (b + tempC)
    return b * alpha / (a - alpha)
}
