/*
 * Shows one short-lived themed pill message near the top of the screen and replaces any pill
 * already visible. show first dismisses the previous pill and builds a styled TextView. It then
 * tries a system overlay window, then the decor view of the Activity found behind the context, and
 * finally falls back to a platform Toast when neither host takes the view. The fields hold the
 * single current pill, its host and its pending auto-hide; dismiss clears them at once and
 * detaches the view only after it fades out. The state is unguarded and touches views directly, so
 * calls belong on the main thread.
 */
package com.lorrorix.receiver

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.lorrorix.receiver.compat.Compat

object NearboTvToast {
    /**
     * Runs the delayed auto-hide on the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The pill now attached, or null. show reads null as "no host accepted the view yet".
     */
    private var view: TextView? = null
    /**
     * While a pill is visible, only one of activityHost and windowManager is set, and it tells
     * dismiss how to detach it.
     */
    private var activityHost: ViewGroup? = null
    private var windowManager: WindowManager? = null
    private var hide: Runnable? = null

    fun show(context: Context, text: CharSequence, error: Boolean = false) {
        // Clears the previous pill and cancels its timer first, so the null checks on view below
        // reflect only this call.
        dismiss()
        val colors = NearboTvTheme.colors(context)
        val density = context.resources.displayMetrics.density
        val toast = TextView(context).apply {
            this.text = if (error) "!  $text" else text
            setTextColor(if (colors.dark) Color.WHITE else colors.text)
            textSize = 15f
            typeface = NearboTvTheme.titleTypeface()
            gravity = Gravity.CENTER
            maxLines = 2
            setPadding((22 * density).toInt(), (10 * density).toInt(), (22 * density).toInt(), (10 * density).toInt())
            background = GradientDrawable().apply {
                cornerRadius = 24f * density
                setColor(if (colors.dark) -0x33efe9e4 else -0x0d000001)
                setStroke((1 * density).toInt(), colors.stroke)
            }
            elevation = 12f * density
            // Starts fully transparent; the fade-in starts only after a host has accepted the
            // view.
            alpha = 0f
        }
        val activity = activity(context)
        // Prefer a system overlay so the pill stays visible above other apps
        if (Compat.canDrawOverlays(context)) {
            val wm = context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            if (wm != null) {
                val params = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT,
                )
                params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                params.y = (26 * density).toInt()
                // windowManager and view are set only after addOverlay returns. If it throws, view
                // stays null and the Activity path below is tried.
                runCatching {
                    PortraitHost.addOverlay(context, wm, toast, params)
                    windowManager = wm
                    view = toast
                }
            }
        }
        if (view == null) {
            // Uses the decor view of the Activity unwrapped from context. Without an Activity,
            // host is null and this path is skipped.
            val host = activity?.window?.decorView as? ViewGroup
            if (host != null) {
                val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP or Gravity.CENTER_HORIZONTAL,
                ).apply { topMargin = (26 * density).toInt() }
                host.addView(toast, params)
                activityHost = host
                view = toast
            }
        }
        // Neither host worked. The platform Toast gets the plain text without the error prefix,
        // and no fade or timer is scheduled.
        if (view == null) {
            Toast.makeText(context, text, if (error) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
            return
        }
        toast.animate().alpha(1f).setDuration(160L).start()
        // The runnable is kept so a later show or dismiss can cancel it; errors stay 3200 ms,
        // other messages 2400 ms.
        val cleanup = Runnable { dismiss() }
        hide = cleanup
        main.postDelayed(cleanup, if (error) 3_200L else 2_400L)
    }

    fun error(context: Context, text: CharSequence) = show(context, text, true)

    fun dismiss() {
        hide?.let { main.removeCallbacks(it) }
        hide = null
        // Returns early when nothing is shown, so a second dismiss does nothing more.
        val current = view ?: return
        // State is cleared before the 140 ms fade. A show during the fade starts fresh, while the
        // old view still detaches through the host captured here.
        view = null
        val wm = windowManager
        windowManager = null
        val host = activityHost
        activityHost = null
        current.animate().alpha(0f).setDuration(140L).withEndAction {
            // Detach errors are caught so they are not thrown from the animation end action.
            if (wm != null) runCatching { PortraitHost.removeOverlay(wm, current) }
            if (host != null) runCatching { host.removeView(current) }
        }.start()
    }

    /**
     * Walks the ContextWrapper chain until it finds an Activity. It stops if a wrapper reports
     * itself as its own base, and returns null when no Activity is found.
     */
    private fun activity(context: Context): Activity? {
        var value: Context = context
        while (value is ContextWrapper) {
            if (value is Activity) return value
            val base = value.baseContext
            if (base === value) break
            value = base
        }
        return context as? Activity
    }
}
