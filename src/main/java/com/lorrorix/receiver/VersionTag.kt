package com.lorrorix.receiver

import android.app.Activity
import android.app.Application
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/**
 * A faint version label in the bottom corner of every screen, so a photo of the TV shows which
 * build it runs. [install] hooks each activity resumed from then on; [attach] covers one that was
 * already showing when install ran.
 */
object VersionTag {
    /** View tag that marks the label, so each window gets one. */
    private const val LABEL = "nearbo:version_tag"

    @Volatile private var installed = false

    fun install(app: Application) {
        if (installed) return
        installed = true
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) = attach(activity)
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    fun attach(activity: Activity) {
        // The decor view is a FrameLayout, and a label added there stays above any content view.
        val decor = activity.window?.decorView as? ViewGroup ?: return
        if (decor.findViewWithTag<View>(LABEL) != null) return
        val label = TextView(activity).apply {
            tag = LABEL
            text = "v${BuildConfig.VERSION_NAME}"
            textSize = 10f
            setTextColor(Color.argb(90, 255, 255, 255))
            isFocusable = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        decor.addView(label, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.END,
        ).apply { setMargins(0, 0, activity.dp(12), activity.dp(8)) })
    }
}
