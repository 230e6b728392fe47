/*
 * Builds a Chinese lunar calendar label for a date: of() reads month, leap flag and day from the
 * ICU Chinese calendar, and format() joins an optional leap prefix, the month name and the day
 * name from dayName(); any out-of-range value gives an empty string.
 */
package com.lorrorix.receiver

import android.icu.util.ChineseCalendar
import android.os.Build
import java.util.Date

object LunarDate {
    private val MONTHS = arrayOf("正月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "冬月", "腊月")
    private val DIGITS = arrayOf("一", "二", "三", "四", "五", "六", "七", "八", "九", "十")

    fun format(month: Int, isLeap: Boolean, day: Int): String {
        if (month !in 1..12 || day !in 1..30) return ""
        return (if (isLeap) "闰" else "") + MONTHS[month - 1] + dayName(day)
    }

    /**
     * Expects day in 1..30, which format() checks first.
     */
    fun dayName(day: Int): String = when {
        day <= 10 -> "初" + DIGITS[day - 1]
        // For example, day 15 gives "十" + DIGITS[4], which is "十五".
        day < 20 -> "十" + DIGITS[day - 11]
        day == 20 -> "二十"
        day < 30 -> "廿" + DIGITS[day - 21]
        else -> "三十"
    }

    // android.icu.util.ChineseCalendar needs API 24; older devices and any failure give "".
    fun of(date: Date): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return ""
        return try {
            val cal = ChineseCalendar()
            cal.time = date
            // ICU counts MONTH from zero, so the +1 maps it onto format()'s 1..12 range.
            format(cal.get(ChineseCalendar.MONTH) + 1,
                cal.get(ChineseCalendar.IS_LEAP_MONTH) == 1,
                cal.get(ChineseCalendar.DAY_OF_MONTH))
        } catch (_: Throwable) { "" }
    }
}
