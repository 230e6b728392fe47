/*
 * Holds one busy reason and its start time. begin and current are synchronized, and current clears
 * any reason older than 10 seconds, so a missed end still expires. end clears the reason without
 * locking.
 */
package com.lorrorix.receiver

import android.os.SystemClock

/**
 * 短窗口「此刻正忙」状态：切换输出或同步进行中时记下原因，最长保持 [MAX_MS]。
 */
object CastBusy {
    enum class Reason { SWITCHING_OUTPUT, SYNCING }

    @Volatile private var reason: Reason? = null
    @Volatile private var since: Long = 0L
    private const val MAX_MS = 10_000L

    /** 进入忙碌窗口时调，超过 [MAX_MS] 自动过期。 */
    @JvmStatic @Synchronized fun begin(r: Reason) { reason = r; since = SystemClock.elapsedRealtime() }
    /** 窗口结束时调。 */
    @JvmStatic fun end() { reason = null }

    /** 当前原因；窗口超时自动清掉。 */
    @JvmStatic @Synchronized fun current(): Reason? {
        val r = reason ?: return null
        if (SystemClock.elapsedRealtime() - since > MAX_MS) { reason = null; return null }
        return r
    }
}
