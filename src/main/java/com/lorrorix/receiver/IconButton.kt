/*
 * A focusable FrameLayout shows a tinted icon centred on an oval background. Gaining focus turns
 * the oval white and the icon black and grows the view by 10%, and losing focus reverts all three.
 */
package com.lorrorix.receiver

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView

/** Minimal icon button: the icon has no backdrop; focus paints a white circle. */
class IconButton(ctx: Context, icon: Int, private val tint: Int = Color.WHITE, onClick: () -> Unit) : FrameLayout(ctx) {

        /**
         * The tint is set once here, and the focus listener swaps it with black and back.
         */
        private val img = ImageView(ctx).apply { setImageResource(icon); setColorFilter(tint) }
        private val disc = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.TRANSPARENT)
        }

        init {
            isFocusable = true; isClickable = true
            background = disc
            // The icon is a fixed 18 dp square, so the oval disc fills the rest of the button
            // around it.
            addView(img, FrameLayout.LayoutParams(dp(ctx, 18), dp(ctx, 18), Gravity.CENTER))
            setOnClickListener { onClick() }
            setOnFocusChangeListener { _, hasFocus ->
                disc.setColor(if (hasFocus) Color.WHITE else Color.TRANSPARENT)
                img.setColorFilter(if (hasFocus) Color.BLACK else tint)
                // The scale animates over 150 ms around the view's pivot, which defaults to its
                // centre.
                animate().scaleX(if (hasFocus) 1.1f else 1f).scaleY(if (hasFocus) 1.1f else 1f).setDuration(150).start()
            }
        }

        /** Replaces the shown icon. */
        fun setIcon(res: Int) { img.setImageResource(res) }

}
