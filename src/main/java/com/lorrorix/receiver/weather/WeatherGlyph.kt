/*
 * Draws a named stroke icon, defined on a 24-unit grid, scaled into the drawable's bounds. draw
 * maps the bounds onto the grid, resets the shared Paint, then picks drawing steps by the name
 * string; the helpers (sun, moon, cloud, drops, flake) all draw with that one Paint. The
 * companion's forKind turns a Kind and a day flag into a name that draw handles. setAlpha and
 * setColorFilter change the same Paint, so they affect every later draw.
 */
package com.lorrorix.receiver.weather

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Region
import android.graphics.drawable.Drawable
import kotlin.math.cos
import kotlin.math.sin

/**
 * Stroke icon family on a 24-unit grid (round caps/joins, single stroke weight,
 * one tint). One drawable serves both the weather glyphs and the UI icons
 * (pin / rows / alert), so every mark shares the same stroke.
 *
 * Stroke-based with explicit caps/joins so it stays legible at small sizes.
 */
class WeatherGlyph(
    private val name: String,
    color: Int = 0xD9FFFFFF.toInt(),
    private val stroke: Float = 1.6f,
) : Drawable() {
    /**
     * Every helper draws with this one Paint, so a change made by one icon (as "arrow" does)
     * carries over until draw resets it.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        this.color = color; style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }

    override fun draw(c: Canvas) {
        val b = bounds
        // Returning before save keeps save and restore paired.
        if (b.isEmpty) return
        c.save()
        c.translate(b.left.toFloat(), b.top.toFloat())
        // With 48x48 bounds both factors are 2, so grid point (12,12) lands at (24,24) from the
        // top-left corner. The stroke width is in grid units too, so 1.6 becomes 3.2 px. Bounds
        // that are not square stretch the glyph.
        c.scale(b.width() / 24f, b.height() / 24f)
        // Both are reset on each draw because "arrow" switches the shared Paint to FILL, and
        // without this the next icon would be filled.
        p.strokeWidth = stroke; p.style = Paint.Style.STROKE
        // A name not listed here, such as "uv" from WeatherLine, falls to the else branch and
        // draws a plain sun.
        when (name) {
            "clear-day" -> sun(c, 12f, 12f, 4.5f, 7.5f, 10.5f)
            "clear-night" -> moon(c)
            "moon" -> moon(c)
            "partly-day" -> { behindCloud(c, 0f) { sun(it, 8.5f, 8.5f, 3f, 5f, 7f) }; cloud(c, 0f) }
            "partly-night" -> { behindCloud(c, 0f) { it.save(); it.translate(-3f, -4f); it.scale(0.7f, 0.7f); moon(it); it.restore() }; cloud(c, 0f) }
            "cloudy" -> cloud(c, 0f)
            "fog" -> { line(c, 4f, 9f, 20f, 9f); line(c, 3f, 13f, 18f, 13f); line(c, 6f, 17f, 21f, 17f) }
            "haze" -> { sun(c, 12f, 9f, 3f, 5f, 6.5f); line(c, 3f, 15f, 21f, 15f); line(c, 5f, 19f, 19f, 19f) }
            "dust" -> for (y in floatArrayOf(8f, 13f, 18f)) { val q = Path().apply { moveTo(3f, y); quadTo(7.5f, y - 3f, 12f, y); quadTo(16.5f, y + 3f, 21f, y) }; c.drawPath(q, p) }
            "drizzle" -> { cloud(c, -3f); drops(c, floatArrayOf(9f, 15f), 1.6f) }
            "rain" -> { cloud(c, -3f); drops(c, floatArrayOf(8f, 12f, 16f), 2.6f) }
            "heavy" -> { cloud(c, -3f); drops(c, floatArrayOf(7f, 10.5f, 14f, 17.5f), 3.6f) }
            "thunder" -> { cloud(c, -3f)
                // This draws a zigzag bolt below the cloud, which "thunder" raises by 3.
                val b = Path().apply { moveTo(13f, 15f); lineTo(10f, 19.5f); lineTo(13.5f, 19.5f); lineTo(11f, 23f) }; c.drawPath(b, p) }
            "sleet" -> { cloud(c, -3f); drops(c, floatArrayOf(9f), 2.4f); flake(c, 15f, 20.5f) }
            "snow" -> { cloud(c, -3f); flake(c, 8.5f, 20f); flake(c, 15.5f, 20f) }

            // ── UI / detail icons (same stroke) ──
            "pin" -> {            // map-pin
                val path = Path().apply {
                    moveTo(12f, 21f); cubicTo(6f, 15f, 5f, 12f, 5f, 9.5f)
                    cubicTo(5f, 5f, 8.5f, 2.5f, 12f, 2.5f); cubicTo(15.5f, 2.5f, 19f, 5f, 19f, 9.5f)
                    cubicTo(19f, 12f, 18f, 15f, 12f, 21f)
                }
                c.drawPath(path, p); c.drawCircle(12f, 9.5f, 2.5f, p)
            }
            "thermo" -> {         // thermometer (feels like)
                line(c, 10f, 4f, 10f, 14f); line(c, 14f, 4f, 14f, 14f)
                // Android arc angles run clockwise from 3 o'clock with y pointing down, so a start
                // of 180 with a sweep of 180 is the upper half: the rounded top of the tube.
                c.drawArc(10f, 2f, 14f, 6f, 180f, 180f, false, p)
                // The bulb is centred at (12,18) with radius 5. Sweeping 300° from -60 leaves a
                // 60° gap centred on the top, where the tube walls enter.
                c.drawArc(7f, 13f, 17f, 23f, -60f, 300f, false, p)
                line(c, 12f, 9f, 12f, 16f)
            }
            "drop" -> {           // water drop (humidity)
                val d = Path().apply {
                    moveTo(12f, 3f); cubicTo(9f, 7f, 6f, 11f, 6f, 14f)
                    cubicTo(6f, 22f, 18f, 22f, 18f, 14f); cubicTo(18f, 11f, 15f, 7f, 12f, 3f)
                }
                c.drawPath(d, p)
            }
            "wind" -> {           // wind
                line(c, 3f, 8f, 14f, 8f); c.drawArc(10f, 2f, 16f, 8f, 180f, 270f, false, p)
                line(c, 3f, 12f, 18f, 12f); c.drawArc(15f, 12f, 21f, 18f, 270f, 270f, false, p)
                line(c, 3f, 16f, 10f, 16f)
            }
            "leaf" -> {           // leaf (air quality)
                val l = Path().apply {
                    moveTo(5f, 19f); cubicTo(5f, 11f, 11f, 5f, 20f, 5f)
                    cubicTo(19f, 14f, 14f, 19f, 5f, 19f)
                }
                c.drawPath(l, p); line(c, 5f, 19f, 13f, 11f)
            }
            "umbrella" -> {       // umbrella
                c.drawArc(4f, 6f, 20f, 22f, 180f, 180f, false, p)
                line(c, 4f, 14f, 20f, 14f); line(c, 12f, 14f, 12f, 19f)
                c.drawArc(8f, 17f, 12f, 21f, 0f, 180f, false, p)
            }
            "sunrise" -> {        // half sun over the horizon
                line(c, 3f, 18f, 21f, 18f); c.drawArc(7f, 13f, 17f, 23f, 180f, 180f, false, p)
                line(c, 12f, 6f, 12f, 9f); line(c, 5f, 11f, 7f, 12f); line(c, 19f, 11f, 17f, 12f)
            }
            "arrow" -> {          // arrow (filled)
                p.style = Paint.Style.FILL
                val a = Path().apply { moveTo(12f, 3f); lineTo(17f, 19f); lineTo(12f, 15f); lineTo(7f, 19f); close() }
                c.drawPath(a, p)
            }
            "clock" -> {          // clock
                c.drawCircle(12f, 12f, 9f, p); line(c, 12f, 7f, 12f, 12f); line(c, 12f, 12f, 15f, 14f)
            }
            "gauge" -> {          // 270° gauge dial with needle
                // Starting at 135° and sweeping 270° leaves a 90° gap centred on the bottom of the
                // dial.
                c.drawArc(3f, 3f, 21f, 21f, 135f, 270f, false, p)
                line(c, 12f, 12f, 15.5f, 8.5f); c.drawCircle(12f, 12f, 1.2f, p)
            }
            "alert" -> {          // triangle-! (warning)
                val al = Path().apply { moveTo(12f, 3f); lineTo(21f, 19f); lineTo(3f, 19f); close() }
                // With a round cap, the point draws as a dot one stroke width across.
                c.drawPath(al, p); line(c, 12f, 9f, 12f, 14f); c.drawPoint(12f, 17f, p)
            }
            "eye" -> {            // eye
                val e = Path().apply { moveTo(2f, 12f); quadTo(12f, 2f, 22f, 12f); quadTo(12f, 22f, 2f, 12f); close() }
                c.drawPath(e, p); c.drawCircle(12f, 12f, 3f, p)
            }
            else -> sun(c, 12f, 12f, 4f, 7f, 10f)
        }
        c.restore()
    }

    private fun line(c: Canvas, x1: Float, y1: Float, x2: Float, y2: Float) { c.drawLine(x1, y1, x2, y2, p) }

    /**
     * The sun is a circle of radius r plus eight rays at 45° steps, each running from rIn to rOut.
     * For clear-day, ray 0 runs from (19.5,12) to (22.5,12).
     */
    private fun sun(c: Canvas, cx: Float, cy: Float, r: Float, rIn: Float, rOut: Float) {
        c.drawCircle(cx, cy, r, p)
        for (i in 0 until 8) {
            val a = i * Math.PI / 4
            line(c, cx + cos(a).toFloat() * rIn, cy + sin(a).toFloat() * rIn, cx + cos(a).toFloat() * rOut, cy + sin(a).toFloat() * rOut)
        }
    }

    private fun moon(c: Canvas) {
        val m = Path().apply {
            // The first two curves form the outer edge of the crescent, and the third curves back
            // inside to the start, leaving the hollow.
            moveTo(10f, 4f); cubicTo(1f, 5f, 3f, 21f, 14f, 20f); cubicTo(18f, 20f, 20f, 17f, 20f, 14f)
            cubicTo(10f, 17f, 7f, 11f, 10f, 4f)
        }
        c.drawPath(m, p)
    }

    /** The cloud silhouette path (24-grid), vertically offset by [dy]. */
    private fun cloudPath(dy: Float): Path = Path().apply {
        // The baseline sits at 18+dy. Weather that has marks below the cloud passes dy=-3, which
        // lifts the baseline to 15 and leaves room for drops and flakes that start at y=18.
        val y = 18f + dy
        moveTo(7f, y)
        cubicTo(3.2f, y, 3.2f, 12.2f + dy, 7.4f, 12.4f + dy)
        cubicTo(8f, 8.3f + dy, 14.6f, 7.4f + dy, 16.2f, 11.4f + dy)
        cubicTo(20.4f, 11.2f + dy, 21.2f, y, 17f, y)
        close()
    }

    private fun cloud(c: Canvas, dy: Float) { c.drawPath(cloudPath(dy), p) }

    /** Draws [body] with the full cloud silhouette knocked out, so an overlapping
     *  glyph (sun/moon) appears behind the cloud instead of crossing it. */
    private fun behindCloud(c: Canvas, dy: Float, body: (Canvas) -> Unit) {
        c.save()
        // DIFFERENCE removes the cloud's interior from the clip. The save and restore limit that
        // clip to body, so the cloud drawn afterward is not clipped.
        c.clipPath(cloudPath(dy), Region.Op.DIFFERENCE)
        body(c); c.restore()
    }

    private fun drops(c: Canvas, xs: FloatArray, len: Float) {
        // Each drop starts at y=18 whatever the cloud offset is, and slants one unit left. For
        // rain, x=8 with len 2.6 gives (8,18) to (7,20.6).
        for (x in xs) line(c, x, 18f, x - 1f, 18f + len)
    }

    private fun flake(c: Canvas, x: Float, y: Float) {
        // Three strokes through (x,y), one horizontal and two at about ±60°, each roughly 4 units
        // long, form a six-pointed flake.
        line(c, x - 2f, y, x + 2f, y); line(c, x - 1f, y - 1.7f, x + 1f, y + 1.7f); line(c, x - 1f, y + 1.7f, x + 1f, y - 1.7f)
    }

    /**
     * This replaces the alpha of the color passed to the constructor.
     */
    override fun setAlpha(a: Int) { p.alpha = a }
    override fun setColorFilter(f: ColorFilter?) { p.colorFilter = f }
    /**
     * Strokes cover only part of the bounds, so the drawable reports itself as translucent.
     */
    @Deprecated("Deprecated in Java") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    /**
     * The 48-pixel intrinsic size is twice the 24-unit grid, giving the 2x scale in draw.
     */
    override fun getIntrinsicWidth() = 48
    override fun getIntrinsicHeight() = 48

    companion object {
        /** Map a canonical condition to the stroke icon name. */
        fun forKind(k: Kind, day: Boolean): String = when (k) {
            // Only CLEAR and PARTLY depend on day; every other kind maps to a single name that
            // draw handles.
            Kind.CLEAR -> if (day) "clear-day" else "clear-night"
            Kind.PARTLY -> if (day) "partly-day" else "partly-night"
            Kind.CLOUDY -> "cloudy"; Kind.FOG -> "fog"; Kind.HAZE -> "haze"; Kind.DUST -> "dust"
            Kind.DRIZZLE -> "drizzle"; Kind.RAIN -> "rain"; Kind.HEAVY_RAIN -> "heavy"
            Kind.THUNDER -> "thunder"; Kind.SLEET -> "sleet"; Kind.SNOW -> "snow"
        }
    }
}
