/*
 * Renders 256-pixel square icon bitmaps: a tinted shape drawable, optionally over a rounded-square
 * background, topped by the nearbo_mark_silhouette glyph placed by a Mark in a 24-unit grid over
 * the shape's area. appIcon fills the background and glyph with the color under a white shape;
 * tileIcon skips the background.
 */
package com.lorrorix.receiver.store

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.lorrorix.receiver.R

/**
 * App icons: a shape drawable (optionally on a rounded-square background) plus the
 * nearbo_mark_silhouette glyph, tinted and placed per app.
 */
object StoreIcons {

    /**
     * Canvas edge in pixels; padding, corner radius and glyph placement all scale from it.
     */
    private const val PX = 256

    /**
     * Per-app glyph geometry: center + size in 24-unit viewport space, scaled onto
     * the drawn area of the 256px canvas.
     */
    class Mark(val cx: Float, val cy: Float, val size: Float)

    val FILES   = Mark(12.0f, 13.6f, 8.5f)
    val BROWSER = Mark(12.0f, 12.0f, 11.0f)
    val PLAYER  = Mark(12.0f, 11.8f, 9.0f)
    val READER  = Mark(12.6f, 11.6f, 10.0f)
    val DOCS    = Mark(12.0f, 14.2f, 9.0f)
    val WEATHER = Mark(12.0f, 13.6f, 8.0f)
    val MANAGER = Mark(6.0f,  6.0f,  6.4f)

    fun appIcon(ctx: Context, shape: Int, color: Int, mark: Mark): Drawable =
        BitmapDrawable(ctx.resources, draw(ctx, shape, Color.WHITE, color, mark, color))

    fun tileIcon(ctx: Context, shape: Int, color: Int, mark: Mark, markColor: Int = Color.WHITE): Drawable =
        BitmapDrawable(ctx.resources, draw(ctx, shape, color, markColor, mark, null))

    private fun draw(
        ctx: Context, shape: Int, shapeColor: Int,
        markColor: Int, mark: Mark, background: Int?,
    ): Bitmap {
        val bmp = Bitmap.createBitmap(PX, PX, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        /**
         * With a background the shape is inset 19% per side: pad 48.64, size 158.72, u about 6.61;
         * without one, u is 256/24, about 10.67.
         */
        val pad = if (background != null) PX * 0.19f else 0f
        if (background != null) {
            c.drawRoundRect(RectF(0f, 0f, PX.toFloat(), PX.toFloat()),
                PX * 0.24f, PX * 0.24f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = background })
        }
        val size = PX - 2 * pad
        val u = size / 24f
        /**
         * mutate keeps the tint from reaching other drawables loaded from the same resource.
         */
        ctx.getDrawable(shape)?.mutate()?.apply {
            setTint(shapeColor)
            setBounds(pad.toInt(), pad.toInt(), (pad + size).toInt(), (pad + size).toInt())
            draw(c)
        }
        ctx.getDrawable(R.drawable.nearbo_mark_silhouette)?.mutate()?.apply {
            setTint(markColor)
            val h = (mark.size * u) / 2f
            // For FILES with a background, h = 8.5·6.61/2 ≈ 28.1 and the centre is about (128,
            // 138.6), so the glyph sits below the shape's middle.
            val cx = pad + mark.cx * u; val cy = pad + mark.cy * u
            setBounds((cx - h).toInt(), (cy - h).toInt(), (cx + h).toInt(), (cy + h).toInt())
            draw(c)
        }
        return bmp
    }
}
