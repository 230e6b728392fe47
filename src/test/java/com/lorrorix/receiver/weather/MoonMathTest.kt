package com.lorrorix.receiver.weather

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant
import java.util.TimeZone

/** MoonMath against known dates (phases and London's moon times as PyEphem 4.1 gives them, upper limb with refraction). */
class MoonMathTest {
    private fun ms(iso: String) = Instant.parse(iso).toEpochMilli()

    @Test
    fun fullAndNewMoon() {
        val full = MoonMath.illumination(ms("2024-04-23T23:49:00Z"))
        assertTrue(full[0] > 0.99)
        assertEquals(0.5, full[1], 0.01)
        assertEquals(3.99, MoonMath.nextPhaseDays(ms("2024-04-20T00:00:00Z"), true), 0.05)

        val new = MoonMath.illumination(ms("2024-04-08T18:21:00Z"))
        assertTrue(new[0] < 0.01)
        assertTrue(new[1] < 0.01 || new[1] > 0.99)
        assertEquals(7.76, MoonMath.nextPhaseDays(ms("2024-04-01T00:00:00Z"), false), 0.05)
    }

    @Test
    fun moonriseAndMoonsetInLondon() {
        // 23 April 2024 in London (BST): the moon sets at 05:30 and rises at 19:58.
        val rs = MoonMath.riseSet(ms("2024-04-23T12:00:00Z"), 51.5074, -0.1278, TimeZone.getTimeZone("Europe/London"))
        assertEquals(ms("2024-04-23T18:58:28Z").toDouble(), rs[0].toDouble(), 2 * 60_000.0)
        assertEquals(ms("2024-04-23T04:30:24Z").toDouble(), rs[1].toDouble(), 2 * 60_000.0)
    }
}
