/*
 * Draws a focusable pill-shaped button with an icon and a one-line label, or just the icon when
 * round. Its background switches among three drawables: a translucent fallback, an optional glass
 * bitmap supplied later through setGlass, and a solid white focus fill. Gaining focus turns the
 * icon and text dark and scales the pill up slightly, and clicks call the given callback.
 */
package com.lorrorix.receiver

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class HeaderPill(
    ctx: Context,
    label: String,
    iconRes: Int,
    private val round: Boolean = false,
    iconAfter: Boolean = false,
    onClick: () -> Unit,
) : LinearLayout(ctx) {

    private val glyph = ImageView(ctx).apply {
        setImageResource(iconRes)
        setColorFilter(Color.WHITE)
    }
    private val name: TextView = ctx.text(14f, weight = 600).apply {
        text = label
        maxLines = 1
        setSingleLine(true)
        ellipsize = TextUtils.TruncateAt.END
    }
    private var glass: Drawable? = null
    private val fallback = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dp(ctx, 100).toFloat()
        setColor(Color.argb(58, 8, 14, 24))
        setStroke(dp(ctx, 1), Color.argb(96, 255, 255, 255))
    }
    private val focus = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dp(ctx, 100).toFloat()
        setColor(Color.WHITE)
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        isFocusable = true
        isClickable = true
        clipChildren = false
        clipToPadding = false
        contentDescription = label
        background = fallback

        // A round pill shows only the 20dp icon; the label is then used only as the content
        // description.
        if (round) {
            addView(glyph, LayoutParams(dp(ctx, 20), dp(ctx, 20)))
        } else if (iconAfter) {
            setPadding(dp(ctx, 17), 0, dp(ctx, 15), 0)
            addView(name)
            addView(glyph, LayoutParams(dp(ctx, 19), dp(ctx, 19)).apply { marginStart = dp(ctx, 8) })
        } else {
            setPadding(dp(ctx, 15), 0, dp(ctx, 17), 0)
            addView(glyph, LayoutParams(dp(ctx, 19), dp(ctx, 19)).apply { marginEnd = dp(ctx, 8) })
            addView(name)
        }

        setOnClickListener { onClick() }
        setOnFocusChangeListener { _, focused ->
            background = if (focused) focus else glass ?: fallback
            val dark = Color.argb(235, 8, 14, 20)
            glyph.setColorFilter(if (focused) dark else Color.WHITE)
            name.setTextColor(if (focused) dark else Color.WHITE)
            // Cancelling first stops any scale animation still running before the new one starts.
            animate().cancel()
            animate()
                .scaleX(if (focused) 1.055f else 1f)
                .scaleY(if (focused) 1.055f else 1f)
                .setDuration(if (focused) 180L else 140L)
                .setInterpolator(Motion.ease)
                .start()
        }
    }

    fun setGlass(bitmap: Bitmap) {
        val d = BitmapDrawable(resources, bitmap)
        glass = d
        if (!isFocused) background = d
    }

    fun setIcon(res: Int) {
        glyph.setImageResource(res)
    }

    /**
     * The outer width changes only if layout params already exist; the label then gets weight 1,
     * so it fills the space beside the icon and ellipsizes.
     */
    fun fixWidth(px: Int) {
        layoutParams?.let { layoutParams = it.apply { width = px } }
        name.layoutParams = LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
    }

    fun setLabel(label: String) {
        // Returns early on an unchanged label, so repeat calls touch neither the text nor the
        // description.
        if (name.text == label) return
        name.text = label
        contentDescription = label
    }

    fun clearGlass() {
        glass = null
        if (!isFocused) background = fallback
    }
}
