package com.lorrorix.receiver

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable

/** 音量面板的共享样式构件：毛玻璃卡片与单行按钮。 */
fun glassCard(ctx: Context): GradientDrawable = GradientDrawable().apply {
    cornerRadius = ctx.dp(26).toFloat()
    setColor(Color.argb(150, 10, 18, 28))
    setStroke(ctx.dp(1.5f), Color.argb(150, 255, 255, 255))
}

fun glassRow(ctx: Context, focused: Boolean): GradientDrawable = GradientDrawable().apply {
    // A 100dp radius turns any row under 200dp tall into a pill.
    cornerRadius = ctx.dp(100).toFloat()
    if (focused) setColor(Color.WHITE)
    else {
        // Only the unfocused style gets an outline stroke.
        setColor(Color.argb(40, 255, 255, 255))
        setStroke(ctx.dp(1), Color.argb(70, 255, 255, 255))
    }
}
