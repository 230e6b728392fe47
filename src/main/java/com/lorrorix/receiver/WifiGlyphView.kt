/*
 * Draws a Wi-Fi glyph of three concentric arcs over a dot, in the tint colour. When connected is
 * false the glyph is drawn dimmed and struck through with a diagonal line. Both setters redraw the
 * view only when the value actually changes.
 */
package com.lorrorix.receiver

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

class WifiGlyphView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    var connected = false
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    /** The glyph's colour; dark on a focused (white) pill. */
    var tint = Color.WHITE
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = Color.WHITE
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.WHITE
    }
    private val arc = RectF()

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return

        val cx = w / 2f
        // The arcs are centred low, at 78% of the height, so the upward-opening rings fit above
        // that point. For a 24 × 24 view, cy = 18.72, radius = 12 and the stroke is 1.8.
        val cy = h * 0.78f
        val radius = min(w, h) / 2f
        val color = if (connected) tint else LauncherVisuals.withAlpha(tint, 92)
        paint.color = color
        dotPaint.color = color
        paint.strokeWidth = (w * 0.075f).coerceAtLeast(1f)

        listOf(0.22f, 0.44f, 0.66f).forEachIndexed { index, scale ->
            paint.alpha = if (connected) intArrayOf(255, 210, 140)[index] else 70
            val r = radius * scale
            arc.set(cx - r, cy - r, cx + r, cy + r)
            // Angles run clockwise from the 3 o'clock position, so a sweep from 225° to 315° draws
            // the top quarter of each ring.
            canvas.drawArc(arc, 225f, 90f, false, paint)
        }

        dotPaint.alpha = if (connected) 255 else 70
        canvas.drawCircle(cx, cy, paint.strokeWidth * 0.9f, dotPaint)

        // Disconnected: strike the glyph through with a diagonal line.
        if (!connected) {
            paint.alpha = 120
            paint.strokeWidth = (w * 0.055f).coerceAtLeast(1f)
            // With the 24 px example, the strike runs from (5.28, 3.84) to (18.72, 20.16) with a
            // stroke of 1.32.
            canvas.drawLine(w * 0.22f, h * 0.16f, w * 0.78f, h * 0.84f, paint)
        }
    }
}
