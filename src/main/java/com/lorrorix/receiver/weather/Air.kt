/*
 * Data class bundling an integer aqi, six optional pollutant readings and a china flag.
 */
package com.lorrorix.receiver.weather

data class Air(val aqi: Int, val pm25: Double?, val pm10: Double?, val o3: Double?, val no2: Double?, val so2: Double?, val co: Double?, val china: Boolean)
