/*
 * Draws a rounded card with a dark vertical gradient and a thin top highlight, overlays a
 * full-size animated ring view, and centers a column of three text lines on top. Callers push
 * content through bind, which sets the texts, hides the address line when it is null or blank, and
 * hands the accent color to the ring view. The ring view requests a new frame on every draw and
 * derives each ring's size and alpha from the uptime clock, so the animation keeps running for as
 * long as the view is drawn.
 */
package com.lorrorix.receiver

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class NearboHeroView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    private val ringView = RippleRingView(context)
    private val label = TextView(context)
    private val status = TextView(context)
    private val address = TextView(context)
    private val textColumn = LinearLayout(context)
    /**
     * The same corner radius drives the outline, the gradient fill and the highlight clip, so all
     * three corners line up.
     */
    private val radius = LauncherVisuals.dpf(context, 14)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val highlight = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val clipPath = Path()

    init {
        // FrameLayout skips onDraw by default, and without this line the gradient background would
        // never be painted.
        setWillNotDraw(false)
        clipChildren = true
        clipToPadding = true
        // Clipping to the rounded outline keeps the expanding rings inside the card's corners.
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, radius)
            }
        }

        // The ring view is added first, so the text column is drawn above it, and it fills the
        // card so its center and radius come from the card's full size.
        ringView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(ringView)

        textColumn.orientation = LinearLayout.VERTICAL
        textColumn.gravity = Gravity.CENTER_HORIZONTAL
        textColumn.clipChildren = false

        label.setTextColor(LauncherVisuals.withAlpha(Color.WHITE, 190))
        label.textSize = 12f
        label.letterSpacing = 0.16f
        label.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        label.gravity = Gravity.CENTER_HORIZONTAL

        status.setTextColor(Color.WHITE)
        status.textSize = 26f
        status.typeface = Typeface.create("sans-serif", Typeface.BOLD)
        status.gravity = Gravity.CENTER_HORIZONTAL
        status.setPadding(0, LauncherVisuals.dp(context, 6), 0, LauncherVisuals.dp(context, 10))

        address.setTextColor(LauncherVisuals.withAlpha(Color.WHITE, 165))
        address.textSize = 13f
        address.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        address.gravity = Gravity.CENTER_HORIZONTAL
        address.maxLines = 1
        address.ellipsize = TextUtils.TruncateAt.END

        textColumn.addView(label)
        textColumn.addView(status)
        textColumn.addView(address)
        addView(textColumn, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun bind(labelText: String, statusText: String, addressText: String?, accent: Int) {
        label.text = labelText
        status.text = statusText
        address.text = addressText.orEmpty()
        // A whitespace-only address is hidden as well, so the column shrinks to two lines and
        // stays centered.
        address.visibility = if (addressText.isNullOrBlank()) View.GONE else View.VISIBLE
        ringView.accent = accent
        ringView.invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val width = width.toFloat()
        val height = height.toFloat()
        if (width <= 0f || height <= 0f) return

        rect.set(0f, 0f, width, height)
        // A new shader is built on each draw from the current height, so the three stops always
        // span the top, middle and bottom of the card.
        fill.shader = LinearGradient(
            0f,
            0f,
            0f,
            height,
            intArrayOf(
                0xEB20252B.toInt(),
                0xEB1C2026.toInt(),
                0xEB181C21.toInt(),
            ),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRoundRect(rect, radius, radius, fill)
        // Clearing the shader keeps the paint from holding on to this frame's gradient.
        fill.shader = null
        clipPath.reset()
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW)
        canvas.save()
        // The rounded clip stops the straight highlight band from showing past the curved top
        // corners.
        canvas.clipPath(clipPath)
        // Thin white highlight fading out along the top edge
        highlight.shader = LinearGradient(
            0f,
            0f,
            0f,
            LauncherVisuals.dpf(context, 1.5f),
            intArrayOf(0x5CFFFFFF, 0x00FFFFFF),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(0f, 0f, width, LauncherVisuals.dpf(context, 1.5f), this.highlight)
        // Restoring drops the clip before the children are drawn.
        canvas.restore()
        this.highlight.shader = null
    }

    private class RippleRingView(context: Context) : View(context) {
        /**
         * The setter redraws the view on its own, so any accent change shows up immediately.
         */
        var accent: Int = Color.parseColor("#2E7C8A")
            set(value) {
                field = value
                invalidate()
            }

        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = LauncherVisuals.dpf(context, 1.6f)
        }
        private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        init {
            isFocusable = false
            isClickable = false
            // The rings are only decoration, so they are hidden from accessibility services and
            // cannot take focus or clicks.
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        override fun onDraw(canvas: Canvas) {
            val width = width.toFloat()
            val height = height.toFloat()
            if (width <= 0f || height <= 0f) return
            val cx = width / 2f
            // The center sits slightly above the middle, at 46% of the height.
            val cy = height * 0.46f
            val baseRadius = Math.min(width, height) * 0.13f
            // The phase runs from 0 up to just under 1 in each loop; for example, an uptime of
            // 3900 ms gives 1300 / 2600 = 0.5.
            val phase = (SystemClock.uptimeMillis() % LOOP_MS) / LOOP_MS.toFloat()

            // Three rings staggered over one loop, growing and fading out
            repeat(3) { index ->
                val progress = (phase + index / 3f) % 1f
                // At phase 0.5, ring 1 has a progress of 0.833, which gives alpha (0.167 * 92) =
                // 15 and a radius of about 2.93 * baseRadius. Ring 2 wraps to a progress of 0.167,
                // which gives alpha 76 and a radius of about 1.67 * baseRadius.
                paint.color = LauncherVisuals.withAlpha(accent, ((1f - progress) * 92).toInt())
                canvas.drawCircle(cx, cy, baseRadius * (1.35f + progress * 1.9f), paint)
            }
            dotPaint.color = LauncherVisuals.withAlpha(accent, 78)
            // The dot uses the paint's default fill style, and at 0.72 * baseRadius it stays
            // inside the smallest ring, whose radius starts at 1.35 * baseRadius.
            canvas.drawCircle(cx, cy, baseRadius * 0.72f, dotPaint)
            // Each draw schedules the next frame, and this keeps the loop running.
            postInvalidateOnAnimation()
        }

        private companion object {
            const val LOOP_MS = 2600L
        }
    }
}
