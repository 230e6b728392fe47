/*
 * Builds a focusable, clickable pill that lays out an optional icon and a bold label in a row. On
 * focus it swaps between two rounded backgrounds and animates its scale.
 */
package com.lorrorix.receiver

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout

/** Pill button with a translucent fill — turns solid white with black text on focus. */
class PillButton(ctx: Context, label: String, iconRes: Int? = null, val onClick: () -> Unit) : LinearLayout(ctx) {
    private val tv = ctx.text(17f, bold = true).apply { text = label }
    private val icon = iconRes?.let { ImageView(ctx).apply { setImageResource(it) } }
    /**
     * Both backgrounds are built once and reused on every focus change instead of being recreated.
     */
    private val idle = rounded(Color.argb(46, 255, 255, 255), dp(14).toFloat())
    private val focus = rounded(Color.WHITE, dp(14).toFloat())
    init {
        orientation = HORIZONTAL; gravity = Gravity.CENTER; isFocusable = true; isClickable = true
        background = idle; setPadding(dp(24), 0, dp(24), 0)
        icon?.let { addView(it, LayoutParams(dp(22), dp(22)).apply { marginEnd = dp(10) }) }
        // A click calls the onClick given to the constructor.
        addView(tv); setOnClickListener { onClick() }
        // Gaining focus gives a white fill with a black label and icon, scales the pill to 106%
        // and lifts it by 10dp over 160 ms; losing focus reverses all of it.
        onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
            background = if (hasFocus) focus else idle
            tv.setTextColor(if (hasFocus) Color.BLACK else Color.WHITE)
            icon?.setColorFilter(if (hasFocus) Color.BLACK else Color.WHITE)
            animate().scaleX(if (hasFocus) 1.06f else 1f).scaleY(if (hasFocus) 1.06f else 1f).translationZ(if (hasFocus) dp(10).toFloat() else 0f).setDuration(160).setInterpolator(Motion.ease).start()
        }
    }
}
