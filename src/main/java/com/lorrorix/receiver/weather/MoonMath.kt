package com.lorrorix.receiver.weather

import java.util.Calendar
import java.util.TimeZone
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * Moon phase and moonrise for the weather screen's moon card, from the leading terms of the lunar
 * and solar theories (Meeus, "Astronomical Algorithms", ch. 25 and 47): good to a few minutes,
 * which is all a card that shows HH:mm and whole days needs.
 */
object MoonMath {
    private const val RAD = PI / 180
    private const val DAY_MS = 86_400_000L
    private const val J2000_MS = 946_728_000_000L // 2000-01-01 12:00 UTC
    private const val SYNODIC = 29.530588853

    /** [0] lit fraction 0..1, [1] phase 0..1 (0 new, 0.25 first quarter, 0.5 full, 0.75 last quarter). */
    fun illumination(nowMs: Long): DoubleArray {
        val m = moon(nowMs)
        val elong = norm(m[0] - sunLon(nowMs))
        // Phase angle i = 180° − geocentric elongation ψ; the lit fraction is (1 + cos i) / 2.
        val psi = acos(cos(m[1] * RAD) * cos(elong * RAD))
        return doubleArrayOf((1 - cos(psi)) / 2, elong / 360)
    }

    /** Days until the next full moon (full) or new moon (!full). */
    fun nextPhaseDays(nowMs: Long, full: Boolean): Double {
        val target = if (full) 180.0 else 0.0
        var t = nowMs.toDouble()
        var step = norm(target - elongation(nowMs)) / 360 * SYNODIC
        // Newton steps on the elongation, which grows about 12.19° a day.
        repeat(6) {
            t += step * DAY_MS
            step = (norm(target - elongation(t.toLong()) + 180) - 180) / 360 * SYNODIC
        }
        return (t - nowMs) / DAY_MS
    }

    /**
     * Moonrise [0] and moonset [1] in epoch ms within the local day of [nowMs] in [tz] at the
     * place; 0 when the moon does not rise (or set) that day.
     */
    fun riseSet(nowMs: Long, lat: Double, lon: Double, tz: TimeZone): LongArray {
        val day = Calendar.getInstance(tz).apply {
            timeInMillis = nowMs
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        val start = day.timeInMillis
        day.add(Calendar.DAY_OF_MONTH, 1)
        val end = day.timeInMillis
        val out = longArrayOf(0, 0)
        val stepMs = 10 * 60_000L
        var t0 = start
        var h0 = altitude(t0, lat, lon)
        while (t0 < end) {
            val t1 = minOf(t0 + stepMs, end)
            val h1 = altitude(t1, lat, lon)
            if ((h0 < 0) != (h1 < 0)) {
                // Halve the step until the crossing is known to the second.
                var a = t0; var b = t1; var ha = h0
                while (b - a > 1000) {
                    val mid = (a + b) / 2; val hm = altitude(mid, lat, lon)
                    if ((ha < 0) == (hm < 0)) { a = mid; ha = hm } else b = mid
                }
                val i = if (h0 < 0) 0 else 1
                if (out[i] == 0L) out[i] = b
            }
            t0 = t1; h0 = h1
        }
        return out
    }

    /** Moon's altitude above the rising altitude h0 = 0.7275·parallax − 34′ (refraction, Meeus 15). */
    private fun altitude(ms: Long, lat: Double, lon: Double): Double {
        val m = moon(ms)
        val d = (ms - J2000_MS).toDouble() / DAY_MS
        val eps = (23.4393 - 3.563e-7 * d) * RAD
        val l = m[0] * RAD; val b = m[1] * RAD
        val ra = atan2(sin(l) * cos(eps) - tan(b) * sin(eps), cos(l))
        val dec = asin(sin(b) * cos(eps) + cos(b) * sin(eps) * sin(l))
        val lst = (280.46061837 + 360.98564736629 * d + lon) * RAD
        val ha = lst - ra
        val phi = lat * RAD
        val alt = asin(sin(phi) * sin(dec) + cos(phi) * cos(dec) * cos(ha)) / RAD
        val parallax = asin(6378.14 / m[2]) / RAD
        return alt - (0.7275 * parallax - 34.0 / 60)
    }

    private fun elongation(ms: Long) = norm(moon(ms)[0] - sunLon(ms))

    /** Geocentric ecliptic longitude and latitude (degrees) and distance (km) of the moon. */
    private fun moon(ms: Long): DoubleArray {
        val t = (ms - J2000_MS).toDouble() / DAY_MS / 36525
        val lp = 218.3164477 + 481267.88123421 * t
        val d = (297.8501921 + 445267.1114034 * t) * RAD
        val m = (357.5291092 + 35999.0502909 * t) * RAD
        val mp = (134.9633964 + 477198.8675055 * t) * RAD
        val f = (93.2720950 + 483202.0175233 * t) * RAD
        val lon = lp + 6.288774 * sin(mp) + 1.274027 * sin(2 * d - mp) + 0.658314 * sin(2 * d) +
            0.213618 * sin(2 * mp) - 0.185116 * sin(m) - 0.114332 * sin(2 * f) +
            0.058793 * sin(2 * d - 2 * mp) + 0.057066 * sin(2 * d - m - mp) + 0.053322 * sin(2 * d + mp) +
            0.045758 * sin(2 * d - m) - 0.040923 * sin(m - mp) - 0.034720 * sin(d) - 0.030383 * sin(m + mp)
        val lat = 5.128122 * sin(f) + 0.280602 * sin(mp + f) + 0.277693 * sin(mp - f) +
            0.173237 * sin(2 * d - f) + 0.055413 * sin(2 * d - mp + f) + 0.046271 * sin(2 * d - mp - f)
        val dist = 385000.56 - 20905.355 * cos(mp) - 3699.111 * cos(2 * d - mp) - 2955.968 * cos(2 * d) -
            569.925 * cos(2 * mp)
        return doubleArrayOf(norm(lon), lat, dist)
    }

    /** The sun's apparent ecliptic longitude (degrees). */
    private fun sunLon(ms: Long): Double {
        val t = (ms - J2000_MS).toDouble() / DAY_MS / 36525
        val m = (357.52911 + 35999.05029 * t) * RAD
        val c = (1.914602 - 0.004817 * t) * sin(m) + 0.019993 * sin(2 * m) + 0.000289 * sin(3 * m)
        return norm(280.46646 + 36000.76983 * t + c - 0.00569)
    }

    private fun norm(deg: Double) = ((deg % 360) + 360) % 360
}
