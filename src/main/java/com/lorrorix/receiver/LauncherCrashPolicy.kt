package com.lorrorix.receiver

/**
 * Crash-loop detection over a list of crash timestamps. Time is passed in so
 * the decision can be tested without real waits.
 */
internal object LauncherCrashPolicy {
    const val CRASH_WINDOW_MS = 120_000L
    const val HISTORY_LIMIT = 5

    /** Ignores impossible, future, and expired timestamps; never mutates input. */
    fun recentCrashes(times: List<Long>, now: Long): List<Long> =
        times.filter { it in 1L..now && now - it <= CRASH_WINDOW_MS }

    /** Two crashes inside the window count as a launch loop. */
    fun shouldFallBack(times: List<Long>, now: Long): Boolean =
        recentCrashes(times, now).size >= 2

    /** Appends [now] and keeps the latest [HISTORY_LIMIT] timestamps, sorted. */
    fun recordCrash(times: List<Long>, now: Long): List<Long> =
        (times + now).sorted().takeLast(HISTORY_LIMIT)

    /** A session update time of 0 carries no package-update evidence. */
    fun isPackageUpdate(sessionUpdateTime: Long, currentUpdateTime: Long) =
        sessionUpdateTime > 0L && currentUpdateTime > sessionUpdateTime
}
