/*
 * Paints a full-size backdrop: a dark vertical gradient, two radial glows in the accent color,
 * then a darkening band over the lower part. setAccent tints the new color, keeps the color on
 * screen at that moment as the start, and invalidates. onDraw blends from start to target over an
 * eased window and keeps requesting frames until the blend ends. previousAccent, accent and
 * colorStartedAt are the state both paths share.
 */
package com.lorrorix.receiver

import android.animation.ArgbEvaluator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

/**
 * Animated ambient backdrop. The accent is passed through [LauncherVisuals.ambientTint] and drawn
 * as two soft radial glows over a dark vertical gradient. Accent changes are eased rather than jumped.
 */
class AmbientBackgroundView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private var previousAccent = Color.parseColor("#1C4E59")
    private var accent = previousAccent
    /**
     * Starting at 0 with equal colors makes progress already 1, so no fade runs before the first
     * change.
     */
    private var colorStartedAt = 0L
    private val argb = ArgbEvaluator()

    private val basePaint = Paint()
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setAccent(color: Int) {
        val tinted = LauncherVisuals.ambientTint(color)
        // Compares against the tinted target, so resending the same color does not restart a fade.
        if (tinted == accent) return
        // Capturing the mid-blend color lets a change during a fade continue from what is shown
        // instead of jumping.
        previousAccent = currentAccent()
        accent = tinted
        colorStartedAt = SystemClock.uptimeMillis()
        invalidate()
    }

    private fun currentAccent(): Int {
        // Example: 90 ms elapsed gives 90 / 180 = 0.5, eased to 0.75 of the way toward the target.
        val progress = ((SystemClock.uptimeMillis() - colorStartedAt) / COLOR_MS.toFloat()).coerceIn(0f, 1f)
        return if (progress >= 1f) accent else argb.evaluate(ease(progress), previousAccent, accent) as Int
    }

    override fun onDraw(canvas: Canvas) {
        val w = width
        val h = height
        if (w <= 0 || h <= 0) return
        val progress = ((SystemClock.uptimeMillis() - colorStartedAt) / COLOR_MS.toFloat()).coerceIn(0f, 1f)
        val tint = if (progress >= 1f) accent else argb.evaluate(ease(progress), previousAccent, accent) as Int
        basePaint.shader = LinearGradient(
            0f, 0f, 0f, h.toFloat(),
            intArrayOf(0xFF0B0D10.toInt(), 0xFF0B0D10.toInt(), 0xFF080A0C.toInt()),
            floatArrayOf(0f, 0.55f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), basePaint)
        // The main glow is centered just above the top edge. The second, fainter one sits near the
        // top right.
        drawGlow(canvas, w * 0.52f, -h * 0.08f, w * 0.72f, LauncherVisuals.withAlpha(tint, 0x3E))
        drawGlow(canvas, w * 0.95f, h * 0.02f, w * 0.46f, LauncherVisuals.withAlpha(tint, 0x1A))
        basePaint.shader = LinearGradient(
            0f, h * 0.62f, 0f, h.toFloat(),
            intArrayOf(0x00000000, 0x66000000),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, h * 0.62f, w.toFloat(), h.toFloat(), basePaint)
        // Frames are requested only while the fade is unfinished.
        if (progress < 1f) postInvalidateOnAnimation()
    }

    private fun drawGlow(canvas: Canvas, cx: Float, cy: Float, radius: Float, color: Int) {
        glowPaint.shader = RadialGradient(
            cx, cy, radius,
            intArrayOf(color, LauncherVisuals.withAlpha(color, 0)),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP
        )
        // Fills the whole view. The clamped gradient stays transparent beyond the radius.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), glowPaint)
    }

    private fun ease(t: Float): Float {
        // Ease-out curve: 0 maps to 0 and 1 maps to 1, so the change is fast at first and slows
        // near the end.
        return 1f - (1f - t) * (1f - t)
    }

    companion object {
        private const val COLOR_MS = 180L
    }
}
