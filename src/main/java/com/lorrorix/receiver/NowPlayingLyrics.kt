/*
 * Draws song lyrics in a View, either as a static block or, when the text carries timestamps, as a
 * list that scrolls so the line matching the track's playback position sits near the upper third.
 * setLyrics parses the text into Line records, ensureLayouts turns them into StaticLayouts sized
 * from the view, and onDraw picks the active line, eases the scroll toward it and paints each
 * visible layout with a fading alpha. Changes to the lyrics, size or alignment set layoutWidth to
 * -1 so the layouts are rebuilt on the next draw.
 */
package com.lorrorix.receiver

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.SystemClock
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import com.lorrorix.receiver.compat.StaticLayoutCompat
import kotlin.math.abs
import kotlin.math.pow

class NowPlayingLyrics(
    context: Context
) : View(context) {
    /**
     * time is milliseconds from the start of the track after the offset, or -1 for a line without
     * a timestamp.
     */
    private class Line(val time: Long, val text: String)

    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }
    private var track: NowPlayingTrack? = null
    private var raw = ""
    private var lines: List<Line> = emptyList()
    private var timed = false
    private var delayMs = 0L
    var centered = false
        set(value) {
            if (field == value) return
            field = value
            // Alignment is fixed inside each StaticLayout, so the layouts must be rebuilt.
            layoutWidth = -1
            invalidate()
        }
    private var layouts: List<StaticLayout> = emptyList()
    private var layoutWidth = -1
    private var textPx = 0f
    private var current = -1
    private var scroll = 0f
    private var targetScroll = 0f
    private var lastFrame = 0L

    fun setTrack(track: NowPlayingTrack) {
        this.track = track
        invalidate()
    }

    fun setLyrics(lrc: String, delayMs: Long) {
        this.delayMs = delayMs
        // delayMs still takes effect when the text is unchanged, and identical text keeps its
        // parse and scroll position.
        if (lrc == raw) return
        raw = lrc
        val parsed = parse(lrc)
        timed = parsed.any { it.time >= 0L }
        // If any line is timed, untimed lines are dropped and the rest are sorted, which lets
        // onDraw stop at the first line still in the future.
        lines = if (timed) parsed.filter { it.time >= 0L }.sortedBy { it.time } else parsed
        layoutWidth = -1
        current = -1
        scroll = 0f
        targetScroll = 0f
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutWidth = -1
    }

    private fun ensureLayouts() {
        if (layoutWidth == width || width <= 0) return
        layoutWidth = width
        // Example: a height of 400 gives 30 px, and very short or tall views are clamped to the
        // range 22 to 64.
        textPx = (height * 0.075f).coerceIn(22f, 64f)
        paint.textSize = textPx
        // The wrap width leaves room for the 1.08 scale applied to the active line.
        val space = (width / 1.08f).toInt()
        layouts = lines.map {
            StaticLayoutCompat.obtain(it.text, 0, it.text.length, paint, space)
                .setAlignment(if (centered) Layout.Alignment.ALIGN_CENTER else Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0f, 1.08f)
                .build()
        }
    }

    private fun gap() = textPx * 0.85f

    /**
     * Offset of a layout from the first layout's top, summing heights and gaps; its cost grows
     * with the index, but it runs only when the active line changes.
     */
    private fun top(index: Int): Float {
        var y = 0f
        for (i in 0 until index) y += layouts[i].height + gap()
        return y
    }

    override fun onDraw(canvas: Canvas) {
        if (width <= 0 || height <= 0) return
        if (lines.isEmpty()) {
            paint.textSize = (height * 0.06f).coerceIn(20f, 52f)
            paint.alpha = 128
            val stringRes = if (track?.lyricsSearching == true) R.string.now_playing_lyrics_searching
            else R.string.now_playing_no_lyrics
            val label = context.getString(stringRes)
            val x = if (centered) (width - paint.measureText(label)) / 2f else 0f
            canvas.drawText(label, x, height * 0.42f, paint)
            // Redraws every 500 ms while searching, so the label can switch once the lyrics
            // arrive.
            if (track?.lyricsSearching == true) postInvalidateDelayed(500)
            return
        }
        ensureLayouts()
        val anchor = height * 0.34f
        // шаг кадра не больше 64 мс, первый кадр — 16 мс
        val now = SystemClock.uptimeMillis()
        val dt = if (lastFrame == 0L) 16L else minOf(64L, now - lastFrame)
        lastFrame = now
        if (timed) {
            // A positive delayMs makes lines light up later than the playback position.
            val now = track?.let { it.positionNow() - delayMs } ?: 0L
            var active = -1
            for (i in lines.indices) {
                if (lines[i].time <= now) active = i else break
            }
            if (active != current) {
                current = active
                // The active line's middle is placed at the anchor; before the first timestamp the
                // list rests with its top at the anchor.
                targetScroll = if (active < 0) 0f else top(active) + layouts[active].height / 2f
            }
            // Easing that does not depend on frame rate: the remaining distance shrinks to 0.0005
            // of itself per second, so dt 16 ms gives k of about 0.115.
            val k = 1f - 0.0005.pow(dt / 1000.0).toFloat()
            scroll += (targetScroll - scroll) * minOf(1f, k)
            // Snapping ends the endless sub-pixel approach.
            if (abs(targetScroll - scroll) < 0.5f) scroll = targetScroll
        } else {
            // Untimed text starts at the top of the view.
            scroll = anchor
        }
        var y = anchor - scroll
        for (i in layouts.indices) {
            val layout = layouts[i]
            val bottom = y + layout.height
            if (bottom > 0f && y < height) {
                // строки гаснут к верхнему и нижнему краю
                val edge = (y + bottom) / 2f
                // Opaque when the line middle is 22% of the height or more from an edge, fading
                // linearly to zero at the edge; untimed text, which starts at the top, fades only
                // toward the bottom edge.
                val fade = (if (timed) minOf(edge, height - edge) else height - edge).let { it / (height * 0.22f) }.coerceIn(0f, 1f)
                val active = timed && i == current
                val base = if (!timed) 0.82f else if (active) 1f else 0.38f
                paint.alpha = (255 * base * fade).toInt()
                canvas.save()
                canvas.translate(if (centered) (width - layout.width) / 2f else 0f, y)
                if (active) canvas.scale(1.08f, 1.08f, if (centered) layout.width / 2f else 0f, layout.height / 2f)
                layout.draw(canvas)
                canvas.restore()
            }
            y = bottom + gap()
        }
        // Timed lyrics redraw every frame to follow playback until the view is no longer shown.
        if (timed && isShown) postInvalidateOnAnimation()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The next frame uses the 16 ms default instead of the time spent detached.
        lastFrame = 0L
        invalidate()
    }

    companion object {
        private val TIME = Regex("""\[(\d{1,3}):(\d{2})(?:[.:](\d{1,3}))?]""")
        private val OFFSET = Regex("""\[offset:([+-]?\d{1,7})]""", RegexOption.IGNORE_CASE)
        private val TAG = Regex("""(?i)^\[(?:ti|ar|al|by|offset|re|ve|length):.*]$""")

        private fun parse(raw: String): List<Line> {
            // Caps input at 65536 characters and 2000 lines.
            val source = raw.take(65536)
            val offset = OFFSET.find(source)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
            val lines = arrayListOf<Line>()
            for (raw in source.split(Regex("\r?\n")).take(2000)) {
                val times = ArrayList<Long>()
                var index = 0
                for (match in TIME.findAll(raw)) {
                    // Only timestamps chained from the start of the line count; a bracket after
                    // text ends the scan and stays in the text.
                    if (match.range.first != index) break
                    val min = match.groupValues[1].toLong()
                    val sec = match.groupValues[2].toInt()
                    index = match.range.last + 1
                    // A seconds value of 60 or more is skipped, but its tag is still removed from
                    // the text.
                    if (sec >= 60) continue
                    // The fraction is right-padded to milliseconds: "5" gives 500, "45" gives 450,
                    // "123" stays 123.
                    val frac = match.groupValues[3].let { if (it.isEmpty()) 0L else "$it${"0".repeat(3)}".substring(0, 3).toLong() }
                    // Example: [01:02.5] with offset 100 gives 60000 + 2000 + 500 - 100 = 62400;
                    // results below zero become 0.
                    times.add(maxOf(0L, min * 60_000L + sec * 1_000L + frac - offset))
                }
                val text = raw.substring(index).trim()
                if (text.isEmpty() || TAG.matches(text)) continue
                // A line with several timestamps yields one Line per time, all sharing the same
                // text.
                if (times.isEmpty()) lines.add(Line(-1, text))
                else times.forEach { lines.add(Line(it, text)) }
            }
            return lines
        }
    }
}
