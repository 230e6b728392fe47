package com.lorrorix.receiver

import android.content.ComponentName
import android.graphics.drawable.Drawable

/** A launchable app, plus an optional `banner` drawable. */
data class LauncherApp(
    val component: ComponentName,
    val label: String,
    val icon: Drawable,
    val banner: Drawable? = null,
    /** Identity key; defaults to the flattened component name. */
    val key: String = component.flattenToString(),
    val stamp: Long = 0L,
)
