package com.lorrorix.receiver

import android.content.Context

/**
 * Density pixels for views that take their context as an argument. It lives in a file of its own:
 * beside `Context.dp` in LauncherUi.kt the two would have one JVM signature.
 */
fun dp(ctx: Context, v: Number): Int = ctx.dp(v)
