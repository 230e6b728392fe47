/*
 * Draws time-synced overlay text on top of playback, driven by an external millisecond clock.
 * Items must be sorted by ms. A cursor `next` moves through them as the clock passes each one.
 * Each admitted item gets a free lane and stays in `live` until it scrolls off or expires. onDraw
 * both admits and paints items, then schedules the next frame. `last` keeps the previous frame's
 * clock so that a jump can reset the screen and the cursor.
 */
package com.lorrorix.receiver.danmaku

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View

/**
 * 轻量弹幕层 — 一个 View，自己画。
 *
 * 跟着外部传入的播放时钟 [clock] 走，滚动 / 居中固定两种。
 */
class DanmakuView(
    context: Context,
    private val clock: () -> Long,
) : View(context) {
    // clock = 当前播放时钟（毫秒），弹幕的 ms 按它对齐。
    private var items: List<Danmaku.Item> = emptyList()
    private var next = 0
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD }
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.DEFAULT_BOLD
        style = Paint.Style.STROKE; color = Color.argb(200, 0, 0, 0)
    }
    /**
     * Turning this off or on drops the items on screen but keeps the cursor.
     */
    var on = true; set(v) { field = v; live.clear(); invalidate() }

    /**
     * Setting `last` to -1 makes the next onDraw place `next` from the current clock through
     * firstAt.
     */
    fun setItems(list: List<Danmaku.Item>) { items = list; next = 0; last = -1; live.clear(); invalidate() }
    /**
     * 替换弹幕列表（已排序、ms 递增），但不重置播放进度。
     *
     * 不能调 setItems 清零 next —— 清零会让已过时间点的弹幕「全部从头轰出来一遍」。
     * 改为二分定位到上一帧时钟之后的下一条待显项。切集时由 setItems 整体重置。
     */
    fun updateItems(list: List<Danmaku.Item>) {
        items = list
        val cur = last
        // Example: if the last frame drew at 12000, the cursor goes to the first item with ms
        // above 12000, so items already admitted are not replayed.
        next = firstAt(if (cur >= 0) cur + 1 else 0L)
        invalidate()
    }

    private class Live(val item: Danmaku.Item, val lane: Int, val start: Long, val width: Float)
    private val live = ArrayList<Live>()

    // 上一帧时钟值：时钟跳跃（seek 后）时整体清场重排，避免弹幕接着走的错觉
    private var last = -1L

    // 二分查找第一条 ms >= 给定时间的弹幕下标
    private fun firstAt(ms: Long): Int {
        var lo = 0; var hi = items.size
        // Example: for ms values [0,500,500,900], firstAt(500) returns 1. If every item is earlier
        // than the given time, it returns items.size.
        while (lo < hi) { val mid = (lo + hi) ushr 1; if (items[mid].ms < ms) lo = mid + 1 else hi = mid }
        return lo
    }

    override fun onDraw(canvas: Canvas) {
        if (!on || items.isEmpty() || width == 0 || height == 0) return
        val dp = resources.displayMetrics
        // Text size comes from the display height, not the view height. On a 1080-pixel screen it
        // is about 45 px, a lane is about 59 px, and a 1080-pixel view fits 18 lanes.
        val textPx = dp.heightPixels * 0.042f
        fill.textSize = textPx; edge.textSize = textPx
        edge.strokeWidth = textPx / 9f
        val lineH = textPx * 1.3f
        val maxLanes = ((height / lineH).toInt()).coerceAtLeast(1)
        val ms = clock()
        val dropAhead = 1500L
        // seek 判定：倒退超过 500ms 或前跳超过 3s，立即清场并从该处重排。
        val last = last
        // Example: if last is 10000, a clock of 9400 or 13500 triggers the reset, while 9600 or
        // 12900 do not.
        if (last < 0L || ms < last - 500 || ms > last + 3_000) {
            live.clear(); next = firstAt(ms)
        }
        this.last = ms
        // At this speed a scrolling item crosses the full width in 8 s. For a width of 1920 that
        // is 0.24 px/ms.
        val speed = width / 8000f
        var shown = 0
        // At most 6 items are admitted per frame. Items that are consumed but dropped (too stale
        // or no lane) are never retried.
        while (next < items.size && items[next].ms <= ms && shown < 6) {
            val it = items[next++]
            if (ms - it.ms > dropAhead) continue
            val w = fill.measureText(it.text)
            val lane = freeLane(maxLanes, it.fixed, ms, speed); if (lane < 0) continue
            // The start time is the item's own ms. An item admitted 300 ms late at 0.24 px/ms
            // therefore first appears 72 px in from the right edge.
            live += Live(it, lane, it.ms, w); shown++
        }
        val it = live.iterator()
        while (it.hasNext()) {
            val l = it.next()
            val age = ms - l.start
            // At age 0 a scrolling item's left edge sits on the right border.
            val x = if (l.item.fixed) (width - l.width) / 2f else width - age * speed
            // Fixed items expire after 4 s. Scrolling items are removed once their right end
            // passes x=0.
            if ((l.item.fixed && age > 4_000) || (!l.item.fixed && x + l.width < 0)) { it.remove(); continue }
            val y = l.lane * lineH + textPx
            fill.color = l.item.color; fill.alpha = 235
            // The outline is drawn first so that the fill covers its inner half.
            canvas.drawText(l.item.text, x, y, edge)
            canvas.drawText(l.item.text, x, y, fill)
        }
        // While the layer is on and has items, it redraws every frame even when nothing is live.
        postInvalidateOnAnimation()
    }

    /**
     * Returns the lowest free lane, or -1 if none is free. Fixed and scrolling items only check
     * against their own kind, so both can use the same lane number.
     */
    private fun freeLane(max: Int, fixed: Boolean, ms: Long, speed: Float): Int {
        for (lane in 0 until max) {
            val clear = if (fixed) live.none { it.lane == lane && it.item.fixed }
            else live.none {
                // A scrolling lane stays busy until the previous item's tail is more than GAP
                // px clear of the right border.
                it.lane == lane && !it.item.fixed &&
                    (width - (ms - it.start) * speed + it.width) > width - GAP
            }
            if (clear) return lane
        }
        return -1
    }

    private companion object { const val GAP = 40f }
}
