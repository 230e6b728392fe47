package com.lorrorix.receiver

import java.util.Locale
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** 播放时间/进度的显示格式。纯函数，方便不开模拟器也能核对。 */

/** 毫秒 -> `m:ss`（满 1 小时用 `h:mm:ss`）。 */
fun osdClock(ms: Long): String {
    // Negative values show as 0:00 and partial seconds are dropped; 3,725,000 ms gives "1:02:05".
    val s = (ms / 1000).coerceAtLeast(0)
    val h = s / 3600
    val m = (s / 60) % 60
    val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, sec)
    else "%d:%02d".format(Locale.US, m, sec)
}

/** 剩余时间：`-m:ss`。 */
fun osdRemaining(ms: Long): String = "-${osdClock(ms)}"

/** 遥控器左右键让焦点在几个按钮间移动，结果夹在 0..count-1 之内；没有按钮时返回 0。 */
fun osdStepFocus(index: Int, delta: Int, count: Int): Int =
    if (count <= 0) 0 else (index + delta).coerceIn(0, count - 1)
