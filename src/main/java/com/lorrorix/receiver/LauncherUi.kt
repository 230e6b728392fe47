/*
 * Small view helpers for this package: converting dp to whole pixels, building rounded color
 * backgrounds, clipping a view to a rounded outline, and creating styled TextViews.
 */
package com.lorrorix.receiver

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.TextView

const val FONT_BOLD = "sans-serif-medium"

/**
 * Adding 0.5 before truncating rounds to the nearest pixel; for example, 3 dp at density 1.5 gives
 * 4.5 + 0.5 = 5.
 */
fun Context.dp(v: Number): Int = (v.toFloat() * resources.displayMetrics.density + 0.5f).toInt()
fun View.dp(v: Number): Int = context.dp(v)

fun rounded(color: Int, radius: Float) = GradientDrawable().apply {
    setColor(color)
    cornerRadius = radius
}

// Clip a view to a round rect so its art is rounded.
fun View.clipRounded(radiusPx: Float) {
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(v: View, outline: Outline) {
            outline.setRoundRect(0, 0, v.width, v.height, radiusPx)
        }
    }
    clipToOutline = true
}

fun Context.text(
    sizeSp: Float,
    color: Int = Color.WHITE,
    bold: Boolean = false,
    weight: Int = if (bold) 600 else 400,
) = TextView(this).apply {
    textSize = sizeSp
    setTextColor(color)
    typeface = Fonts.inter(this@text, weight)
    includeFontPadding = false
}
