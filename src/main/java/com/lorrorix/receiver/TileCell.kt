/*
 * A focusable tile view that stacks a soft shadow, a card holding a rounded, center-cropped image
 * under a sheen rim, and a one-line label. The shadow and rim bitmaps are built by the first tile
 * and then reused by every later one. setFocusedLook drives all focus motion: it scales the card
 * and shadow by FOCUS_SCALE, tilts the card in from the move direction and settles it flat, lifts
 * it in Z, and places and fades the label. boundGeneration starts at -1 and is not read within
 * this class.
 */
package com.lorrorix.receiver

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

class TileCell(ctx: Context, val tileW: Int, val tileH: Int) : FrameLayout(ctx) {
    companion object {
        const val SHADOW_PAD = 30
        const val FOCUS_SCALE = 1.115f
        private var shared: Bitmap? = null
        private var sharedRim: Bitmap? = null
        /**
         * The cached bitmap is returned after the first call, so w and h only matter on the first
         * build.
         */
        fun shadowFor(ctx: Context, w: Int, h: Int): Bitmap =
            shared ?: LiquidGlass.shadow(w, h, ctx.dp(11).toFloat(), ctx.dp(SHADOW_PAD)).also { shared = it }
        // Static top-lit sheen bitmap, built once and shared by every tile.
        private fun rimFor(w: Int, h: Int): Bitmap {
            sharedRim?.let { return it }
            val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val c = Canvas(b)
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            val r = RectF(0f, 0f, w.toFloat(), h.toFloat())
            // The white gradient runs from alpha 66 at the top to transparent at the middle and
            // alpha 30 at the bottom, which leaves the top edge brightest.
            p.shader = LinearGradient(0f, 0f, 0f, h.toFloat(),
                intArrayOf(Color.argb(66, 255, 255, 255), 0, Color.argb(30, 255, 255, 255)),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
            c.drawRoundRect(r, 14f, 14f, p)
            p.shader = null
            p.style = Paint.Style.STROKE
            p.strokeWidth = 2f
            p.color = Color.argb(72, 255, 255, 255)
            // Insetting the rectangle by 1 keeps the 2-pixel stroke, which is centered on the
            // path, inside the bitmap.
            c.drawRoundRect(RectF(1f, 1f, w - 1f, h - 1f), 14f, 14f, p)
            sharedRim = b
            return b
        }
    }

    val card = FrameLayout(ctx)          // holds the image and the rim
    val image = ImageView(ctx).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        setBackgroundColor(Color.argb(60, 255, 255, 255))
        clipRounded(dp(11).toFloat())
    }
    val label = ctx.text(15f, bold = true).apply {
        gravity = Gravity.CENTER; maxLines = 1; alpha = 0f
        ellipsize = TextUtils.TruncateAt.END
        setShadowLayer(dp(6).toFloat(), 0f, dp(1).toFloat(), Color.argb(160, 0, 0, 0))
    }
    /**
     * The shadow starts invisible, and only setFocusedLook fades it in.
     */
    private val shadow = ImageView(ctx).apply {
        setImageBitmap(shadowFor(ctx, tileW, tileH)); alpha = 0f
    }
    private val shadowPad = dp(SHADOW_PAD)
    private val rim = ImageView(ctx).apply {
        setImageBitmap(rimFor(tileW, tileH))
    }
    var boundGeneration = -1
    // Places the focus label above the tile instead of below it.
    var focusLabelAbove = false
    var focusLabelEnabled = true

    init {
        clipChildren = false
        clipToPadding = false
        isFocusable = true
        isClickable = true
        isLongClickable = false
        // The shadow bitmap extends shadowPad past the tile on every side.
        addView(shadow, FrameLayout.LayoutParams(shadowPad * 2 + tileW, shadowPad * 2 + tileH))
        // The negative offset centers the oversized shadow on the card. For example, with tileW
        // 200 and shadowPad 30, the shadow is 260 wide and spans -30 to 230.
        shadow.translationX = -shadowPad.toFloat()
        shadow.translationY = -shadowPad.toFloat()
        card.addView(image, FrameLayout.LayoutParams(tileW, tileH))
        card.clipRounded(dp(11).toFloat())
        card.addView(rim, FrameLayout.LayoutParams(tileW, tileH))
        addView(card, FrameLayout.LayoutParams(tileW, tileH))
        addView(label, FrameLayout.LayoutParams(dp(30) + tileW, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        // This is the resting position below the tile, and setFocusedLook replaces it on focus.
        label.translationY = tileH.toFloat() + dp(17)
    }

    // Scales the tile and its shadow up on focus, tilting in from the direction of
    // the move (fromDx/fromDy) and settling flat, and fades the label in or out.
    fun setFocusedLook(focused: Boolean, fromDx: Int, fromDy: Int, showLabel: Boolean = true) {
        val s = if (focused) FOCUS_SCALE else 1f
        // The shadow's pivot is shifted by shadowPad because its origin sits that far before the
        // card's, so both views scale about the same center.
        card.pivotX = tileW / 2f; shadow.pivotX = tileW / 2f + shadowPad
        card.pivotY = tileH / 2f; shadow.pivotY = tileH / 2f + shadowPad
        translationZ = if (focused) 1f else 0f
        // Cancelling first makes a quick focus change start from the current values instead of
        // waiting for the old animation to finish.
        shadow.animate().cancel()
        shadow.animate()
            .alpha(if (focused) 0.90f else 0f).scaleX(s).scaleY(s)
            .translationY(-shadowPad + if (focused) dp(18).toFloat() else 0f)
            .setDuration(if (focused) 240L else 170L).setInterpolator(Motion.ease).start()
        card.animate().cancel()
        // Tying camera distance to tile width keeps the tilt's perspective similar across tile
        // sizes.
        card.cameraDistance = tileW * 14f
        if (focused && (fromDx != 0 || fromDy != 0)) {
            // The tilt is only set when gaining focus with a move, so fromDx 1 starts the card at
            // 6 degrees on Y, and the animation below then brings it back to 0.
            card.rotationY = fromDx * 6f
            card.rotationX = -fromDy * 6f
        }
        card.animate().scaleX(s).scaleY(s).rotationX(0f).rotationY(0f)
            .translationZ(if (focused) dp(4).toFloat() else 0f)
            .setDuration(if (focused) 240L else 170L)
            .setInterpolator(if (focused) Motion.spring else Motion.ease).start()
        // The label is repositioned only on focus, and on blur it keeps its place and just fades
        // out.
        if (focused) {
            val labelY = if (focusLabelAbove) {
                // Fall back to an estimated height until the label has been laid out.
                -(label.height.takeIf { it > 0 } ?: dp(22)) - dp(4)
            } else {
                tileH + dp(8)
            }
            label.translationY = labelY.toFloat()
        }
        val labelAlpha = if (focused && showLabel) 1f else 0f
        label.animate().alpha(labelAlpha).setDuration(170).start()
    }
}
