/*
 * Builds, updates and removes a full-screen overlay window that shows a cast's status. The object
 * keeps one screen's state in its fields: the window manager, the root view, the text views and
 * the badge. show() either builds the view tree and adds it through PortraitHost, or rewrites the
 * texts in place when a root already exists. shownFor records the latest caller, so dismiss(owner)
 * removes the screen only for that cast. setEnded switches the badge between a looping accent
 * pulse and a red tint with a short settle, and is skipped when the state is unchanged.
 */
package com.lorrorix.receiver

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.velrirel.util.NetworkUtils
import com.lorrorix.receiver.compat.Compat

import kotlin.math.roundToInt

/**
 * Full-screen status overlay for a cast: the logo, this device's name and
 * current Wi-Fi, a status pill, the badge and the caller's heading and body.
 * Shown as an overlay window and removed again by [dismiss].
 */
object CastStatusScreen {
    private const val TAG = "CastStatusScreen"

    /**
     * These fields are set only after the overlay is added. A non-null root means the screen is
     * up, and show() then takes the in-place update path.
     */
    private var windowManager: WindowManager? = null
    private var root: View? = null
    private var eyebrow: TextView? = null
    private var status: TextView? = null
    private var heading: TextView? = null
    private var body: TextView? = null
    private var badgeView: ImageView? = null
    /**
     * An infinite alpha animator on the badge. It is cancelled before a new badge state is applied
     * and on dismiss, because it otherwise repeats until cancelled.
     */
    private var pulse: ObjectAnimator? = null
    /**
     * The accent is saved at build time, so setEnded can restore the accent tint when a later
     * update leaves the ended state.
     */
    private var accent = 0
    /**
     * The last badge state applied. setEnded compares against it to skip repeated calls.
     */
    private var ended = false
    /**
     * The theme the current tree was built for. It is compared with NearboTvTheme.isDark on each
     * show() to decide whether to rebuild.
     */
    private var builtDark = false
    /**
     * The tint setEnded applies to the badge when a cast has ended.
     */
    private const val ENDED_RED = -0x1ab7b3
    /** Which cast currently owns the screen; dismissal only honours its owner. */
    @Volatile
    var shownFor: String? = null
        private set

    fun show(
        context: Context,
        owner: String,
        eyebrowText: String,
        headingText: String,
        bodyText: String,
        endedNow: Boolean = false
    ) {
        // Without overlay permission nothing is shown, and shownFor and the existing fields stay
        // as they were.
        if (!Compat.canDrawOverlays(context)) return

        // A screen built for the other theme is rebuilt in the current colours.
        if (root != null && builtDark != NearboTvTheme.isDark(context)) dismiss()
        // Ownership passes to the latest caller, whether the screen is updated in place or built
        // anew.
        shownFor = owner
        val existing = root
        if (existing != null) {
            // Already showing: update the texts in place.
            if (this.eyebrow?.text != eyebrowText) this.eyebrow?.text = eyebrowText
            // The status pill always mirrors the eyebrow text. Each comparison skips reassigning a
            // string that is unchanged.
            if (this.status?.text != eyebrowText) this.status?.text = eyebrowText
            if (this.heading?.text != headingText) this.heading?.text = headingText
            if (this.body?.text != bodyText) this.body?.text = bodyText
            // A blank body is set to GONE so it takes no space under the heading.
            this.body?.visibility = if (bodyText.isBlank()) View.GONE else View.VISIBLE
            setEnded(endedNow)
            return
        }

        // Screen density used by dp(). For example, with a density of 2.0, dp(d, 48) gives 96
        // pixels.
        val d = context.resources.displayMetrics.density

        // Centre band: eyebrow, device name, badge, heading and body.
        val hc = NearboTvTheme.colors(context)
        builtDark = hc.dark
        accent = hc.accent
        val content = LinearLayout(context).also { it.orientation = LinearLayout.VERTICAL
            it.gravity = Gravity.CENTER
            it.background = NearboTvTheme.glassBackground(context).also { bg ->
                bg.cornerRadius = dp(d, 36).toFloat() }
            it.setPadding(dp(d, 48), dp(d, 26), dp(d, 48), dp(d, 26)) }

        val eyebrowView = text(context, 17f, hc.textWeak)
        eyebrowView.text = eyebrowText
        content.addView(eyebrowView)
        val macView = text(context, 44f, hc.text, true)
        macView.text = AppPrefs.deviceDisplayName(context)
        content.addView(macView,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(d, 4) })

        // The mark doubles as the status badge (see setEnded).
        val badge = ImageView(context)
        badge.setImageResource(R.drawable.nearbo_mark_silhouette)
        badge.setColorFilter(hc.accent)
        badge.scaleType = ImageView.ScaleType.FIT_CENTER
        content.addView(badge, LinearLayout.LayoutParams(dp(d, 96), dp(d, 96)).apply {
            topMargin = dp(d, 24)
            bottomMargin = dp(d, 20)
        })

        val headingView = text(context, 30f, hc.text, true)
        headingView.text = headingText
        headingView.maxLines = 2
        content.addView(headingView)

        val bodyView = text(context, 17f, hc.textDim)
        bodyView.text = bodyText
        bodyView.maxLines = 2
        bodyView.visibility = if (bodyText.isBlank()) View.GONE else View.VISIBLE
        content.addView(bodyView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(d, 14) })

        // The outer panel carries the card background.
        content.background = null
        val card = content
        // Top band: logo, device name and current Wi-Fi, status pill.
        val rowBand = LinearLayout(context).also { it.orientation = LinearLayout.HORIZONTAL
            it.gravity = Gravity.CENTER_VERTICAL }
        val brandImg = ImageView(context)
        val brandRes = if (hc.dark) R.drawable.nearbo_logo_dark
            else R.drawable.nearbo_logo_light
        brandImg.setImageResource(brandRes)
        brandImg.scaleType = ImageView.ScaleType.FIT_CENTER
        rowBand.addView(brandImg, LinearLayout.LayoutParams(dp(d, 44), dp(d, 44)).apply {
            marginEnd = dp(d, 14) })
        val nameCol = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        val nameView = text(context, 26f, hc.text, false)
        // The top band shows NetworkUtils.defaultDeviceName, while the centre band shows
        // AppPrefs.deviceDisplayName.
        nameView.text = NetworkUtils.defaultDeviceName(context)
        nameView.gravity = Gravity.START
        nameView.typeface = android.graphics.Typeface.create(
            "sans-serif-medium", android.graphics.Typeface.NORMAL)
        nameView.includeFontPadding = false
        nameView.maxLines = 1
        nameView.ellipsize = TextUtils.TruncateAt.END
        nameCol.addView(nameView)
        // If the SSID lookup throws or returns a blank string, the second line is left out and the
        // column shows only the name.
        runCatching { NetworkStatus.currentSsid(context) }.getOrNull()
            ?.takeIf(String::isNotBlank)?.let {
            val ssidView = text(context, 13f, hc.textWeak)
            ssidView.text = it
            ssidView.gravity = Gravity.START
            ssidView.setPadding(0, dp(d, 4), 0, 0)
            nameCol.addView(ssidView)
        }
        // A width of 0 with weight 1 gives the name column whatever space the logo and pill leave.
        // A long name is then cut with an ellipsis instead of pushing the pill aside.
        rowBand.addView(nameCol, LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val eyebrowPill = text(context, 16f, hc.textDim)
        eyebrowPill.text = eyebrowText
        eyebrowPill.setPadding(dp(d, 22), 0, dp(d, 22), 0)
        eyebrowPill.background = GradientDrawable().apply {
            cornerRadius = dp(d, 100).toFloat()
            setColor(hc.buttonIdle)
        }
        rowBand.addView(eyebrowPill, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, dp(d, 44)))

        // Panel: the top band above the centre band.
        val panel = LinearLayout(context).also { it.orientation = LinearLayout.VERTICAL
            it.setPadding(dp(d, 30), dp(d, 26), dp(d, 30), dp(d, 26))
            it.background = NearboTvTheme.panelBackground(context)
            it.clipToOutline = true
            it.addView(rowBand)
            // A height of 0 with weight 1 makes the centre band fill the panel height left below
            // the top band.
            it.addView(card, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)) }

        // Page background behind the inset panel.
        val container = FrameLayout(context).also {
            it.background = NearboTvTheme.pageBackground(context) }
        container.addView(panel, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT).apply {
            setMargins(dp(d, 30), dp(d, 28), dp(d, 30), dp(d, 28)) })

        // Without a WindowManager, show() returns before any field is stored, so root stays null.
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            ?: return

        // Full-screen overlay that takes neither focus nor touches.
        val height = ViewGroup.LayoutParams.MATCH_PARENT
        // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlays; older releases use
        // TYPE_PHONE.
        val type = if (Build.VERSION.SDK_INT >= 26)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        // With NOT_FOCUSABLE and NOT_TOUCHABLE, keys and touches reach the windows beneath, so the
        // screen is display-only.
        val params = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, height, type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT)

        // The fields are assigned only after addOverlay returns. If it throws, the object is left
        // as if nothing were shown, and only a warning is logged.
        try {
            PortraitHost.addOverlay(context, wm, container, params)
            root = container
            windowManager = wm
            this.eyebrow = eyebrowView
            status = eyebrowPill
            this.heading = headingView
            this.body = bodyView
            badgeView = badge
            // For example, when endedNow is false, ended is preset to true. setEnded(false) then
            // sees a change, applies the accent tint and starts the pulse.
            this.ended = !endedNow   // force the first setEnded() to apply its tint
            setEnded(endedNow)
            // The new screen fades in from fully transparent over 200 ms.
            container.alpha = 0f
            container.animate().alpha(1f).setDuration(200).start()
            Log.i(TAG, "shown for $owner: $headingText")
        } catch (e: Throwable) {
            Log.w(TAG, "status screen failed (casting is not affected)", e)
        }
    }

    /** @param owner dismiss only if this cast is still the one on screen. */
    fun dismiss(owner: String? = null) {
        // A null owner always dismisses. A non-null owner that no longer matches shownFor leaves
        // the screen untouched.
        if (owner != null && shownFor != owner) return
        shownFor = null
        pulse?.cancel()
        pulse = null
        badgeView = null
        val wm = windowManager
        val view = root
        // The fields are cleared before removal. Because runCatching swallows a failed removal,
        // the next show() still builds a fresh screen.
        windowManager = null; root = null
        eyebrow = null; status = null; heading = null; body = null
        if (wm != null && view != null) {
            runCatching { PortraitHost.removeOverlay(wm, view) }
        }
    }

    /** Ended: red badge with a short settle; otherwise the accent badge pulses. */
    private fun setEnded(now: Boolean) {
        if (now == ended) return
        ended = now
        // Before a screen exists, only the flag is updated; there is no badge to restyle.
        val b = badgeView ?: return
        pulse?.cancel()
        pulse = null
        // Full opacity is restored and any view animation is cancelled, so the new state never
        // starts from a mid-pulse alpha or a leftover scale.
        b.alpha = 1f
        b.animate().cancel()
        if (now) {
            b.setColorFilter(ENDED_RED)
            // The badge starts at 115% and shrinks to 100% over 260 ms.
            b.scaleX = 1.15f; b.scaleY = 1.15f
            b.animate().scaleX(1f).scaleY(1f).setDuration(260).start()
        } else {
            b.setColorFilter(accent)
            // Alpha goes from 1 to 0.3 in 700 ms, then reverses, so one full cycle lasts 1.4 s and
            // repeats until cancelled.
            pulse = ObjectAnimator.ofFloat(b, View.ALPHA, 1f, 0.3f).apply {
                duration = 700
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE
                start()
            }
        }
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel. For example, v = 36 at d = 1.5 gives
     * 54.
     */
    private fun dp(d: Float, v: Int) = (v * d).roundToInt()

    /**
     * Sizes are in sp, because the textSize setter takes scaled pixels. Text is centred, and bold
     * uses sans-serif-medium in its bold style.
     */
    private fun text(context: Context, sp: Float, color: Int, bold: Boolean = false) =
        TextView(context).apply {
            textSize = sp
            setTextColor(color)
            gravity = Gravity.CENTER
            if (bold) typeface = android.graphics.Typeface.create(
                "sans-serif-medium", android.graphics.Typeface.BOLD)
        }
}
