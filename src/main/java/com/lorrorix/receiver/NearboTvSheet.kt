package com.lorrorix.receiver

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.FocusFinder
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * An in-window sheet on the launcher's host frame, like the volume panel: a title, an optional
 * message and a column of buttons, set up by chained calls and mounted by [show]. A button runs
 * its action and closes the sheet; Back closes it without one.
 */
class NearboTvSheet(private val host: FrameLayout) {
    private val ctx = host.context
    private var title: String? = null
    private var message: String? = null
    private val buttons = ArrayList<Triple<String, Int?, () -> Unit>>()
    private var root: FrameLayout? = null

    val isShowing: Boolean get() = root?.parent != null

    fun title(text: String) = apply { title = text }
    fun message(text: String?) = apply { message = text }
    fun button(label: String, iconRes: Int? = null, onClick: () -> Unit) =
        apply { buttons.add(Triple(label, iconRes, onClick)) }

    fun show(): NearboTvSheet {
        if (isShowing) return this
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                cornerRadius = dp(ctx, 26).toFloat()
                setColor(Color.argb(235, 14, 20, 30))
                setStroke(dp(ctx, 1), Color.argb(110, 255, 255, 255))
            }
            setPadding(dp(ctx, 28), dp(ctx, 24), dp(ctx, 28), dp(ctx, 24))
            title?.let { addView(ctx.text(24f, weight = 600).apply { text = it }) }
            message?.let {
                addView(ctx.text(16f, Color.argb(200, 255, 255, 255)).apply { text = it },
                    LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(ctx, 8) })
            }
            buttons.forEach { (label, icon, onClick) ->
                addView(PillButton(ctx, label, icon) { dismiss(); onClick() },
                    LinearLayout.LayoutParams(-1, dp(ctx, 52)).apply { topMargin = dp(ctx, 14) })
            }
        }
        // The scrim takes the whole host so keys and touches stay in the sheet while it shows.
        val scrim = object : FrameLayout(ctx) {
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.action == KeyEvent.ACTION_UP) dismiss()
                    return true
                }
                return super.dispatchKeyEvent(event)
            }

            override fun focusSearch(focused: View?, direction: Int): View? =
                FocusFinder.getInstance().findNextFocus(this, focused, direction) ?: focused
        }.apply {
            setBackgroundColor(Color.argb(120, 0, 0, 0))
            isClickable = true
            addView(card, FrameLayout.LayoutParams(dp(ctx, 460), -2, Gravity.CENTER))
        }
        host.addView(scrim, FrameLayout.LayoutParams(-1, -1))
        root = scrim
        // Focus starts on the first button, so OK answers at once.
        (card.getChildAt(card.childCount - buttons.size) ?: card).requestFocus()
        return this
    }

    fun dismiss() {
        val r = root ?: return
        root = null
        host.removeView(r)
    }
}
