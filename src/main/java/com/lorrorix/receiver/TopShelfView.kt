/*
 * Draws a full-size header with three layers: a scrim that darkens the bottom of the stage, a 16:9
 * hero frame pinned to the right, and a column of four text labels on the left. The hero frame
 * stacks a rounded artwork card and a NearboHeroView panel, and show() makes only one of them
 * visible, depending on the content mode. show() builds a signature from the content and returns
 * early when it matches the previous call, so repeated identical content neither rebinds nor
 * restarts the animation. onMeasure sizes every child from the available height, and onLayout then
 * places them using those measured sizes.
 */
package com.lorrorix.receiver

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Top shelf header: a text column on the left and the hero (artwork or nearby
 * panel) on the right, swapped with a short animation when the content changes.
 */
class TopShelfView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    private val scrim: ShelfScrim
    private val heroHost: FrameLayout         // media frame, or nearby panel
    private val artCard: FrameLayout
    private val artImage: ImageView
    private val nearboPanel: NearboHeroView
    private val textColumn: LinearLayout      // left of the media frame
    private val eyebrow: TextView
    private val title: TextView
    private val subtitle: TextView
    private val meta: TextView

    /**
     * Horizontal inset used on both sides: onMeasure subtracts it twice from the width, and
     * onLayout uses it for the text column's left edge and the hero's right edge.
     */
    private val margin = LauncherVisuals.dp(context, 48)
    private val artRadius = LauncherVisuals.dpf(context, 14)

    /**
     * Stays null until the first show() call, which lets show() recognise the first display and
     * skip animating it.
     */
    private var lastSignature: String? = null

    fun currentArt(): Bitmap? = null

    init {
        clipChildren = false
        clipToPadding = false

        // Added first, so it draws beneath the hero and the text column.
        scrim = ShelfScrim(context)
        addView(scrim)

        heroHost = FrameLayout(context).apply {
            clipChildren = false
            clipToPadding = false
        }

        artCard = FrameLayout(context).apply {
            clipChildren = true
            clipToPadding = true
            // Clipping to the outline also rounds the bitmap's corners, because the provider below
            // builds the rounded rect from the view's current size and artRadius.
            clipToOutline = true
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, artRadius)
                }
            }
            elevation = LauncherVisuals.dpf(context, 20)
            // Shadow colours can only be set from API 28 on, so older devices keep the default
            // shadow colours.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                outlineAmbientShadowColor = 0x66000000
                outlineSpotShadowColor = 0x99000000.toInt()
            }
        }
        artImage = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            scaleType = ImageView.ScaleType.CENTER_CROP
            isFocusable = false
        }
        artCard.addView(artImage)
        // This gradient uses the same corner radius and shows through whenever show() clears the
        // image because there is no art.
        artCard.background = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(Color.parseColor("#181D23"), Color.parseColor("#0F1318")),
        ).apply { cornerRadius = artRadius }
        // Starts hidden and is stacked above the art card in heroHost; show() switches between the
        // two.
        nearboPanel = NearboHeroView(context).apply { visibility = View.GONE }
        heroHost.addView(artCard, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
        heroHost.addView(nearboPanel, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
        addView(heroHost)

        textColumn = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            clipChildren = false
        }
        eyebrow = TextView(context).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            letterSpacing = 0.18f
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        }
        title = TextView(context).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 44f)
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setLineSpacing(LauncherVisuals.dpf(context, 1), 1f)
            setPadding(0, LauncherVisuals.dp(context, 8), 0, 0)
        }
        subtitle = TextView(context).apply {
            setTextColor(Color.parseColor("#C3CCD3"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, LauncherVisuals.dp(context, 12), 0, 0)
        }
        meta = TextView(context).apply {
            setTextColor(Color.parseColor("#7F8A93"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, LauncherVisuals.dp(context, 7), 0, 0)
        }
        textColumn.addView(eyebrow)
        textColumn.addView(title)
        textColumn.addView(subtitle)
        textColumn.addView(meta)
        addView(textColumn)
    }

    fun show(content: ShelfContent, animated: Boolean) {
        // Every displayed field goes into the signature, and the art is compared by identity hash
        // rather than by pixels, so a different Bitmap object with the same pixels still counts as
        // a change.
        val signature = listOf(
            content.mode, content.eyebrow, content.title, content.subtitle,
            content.meta, content.address, content.status, content.heroLabel,
            content.accent, System.identityHashCode(content.art),
        ).joinToString("\u0000")
        if (signature == lastSignature) return
        val firstShow = lastSignature == null
        lastSignature = signature

        eyebrow.text = content.eyebrow ?: ""
        // Null or blank text collapses the view with GONE so it takes no vertical space, and the
        // same rule applies to subtitle and meta.
        eyebrow.visibility = if (content.eyebrow.isNullOrBlank()) View.GONE else View.VISIBLE
        eyebrow.setTextColor(LauncherVisuals.lighten(content.accent, 0.62f))

        title.text = content.title
        subtitle.text = content.subtitle ?: ""
        subtitle.visibility = if (content.subtitle.isNullOrBlank()) View.GONE else View.VISIBLE
        // Set on every call because the same TextView is reused across modes, so a CASTING size
        // would otherwise stick after the mode changes.
        subtitle.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            if (content.mode == ShelfMode.CASTING) 20f else 17f,
        )
        meta.text = content.meta ?: ""
        meta.visibility = if (content.meta.isNullOrBlank()) View.GONE else View.VISIBLE

        if (content.mode == ShelfMode.NEARBO) {
            nearboPanel.visibility = View.VISIBLE
            artCard.visibility = View.GONE
            // Falls back to the title when there is no hero label, and to the status, then the
            // subtitle, then an empty string for the second line.
            nearboPanel.bind(
                content.heroLabel ?: content.title,
                content.status ?: content.subtitle ?: "",
                content.address,
                content.accent,
            )
        } else {
            nearboPanel.visibility = View.GONE
            artCard.visibility = View.VISIBLE
            val art = content.art
            if (art != null) {
                artImage.setImageBitmap(art)
                artImage.alpha = 1f
            } else {
                artImage.setImageDrawable(null)
            }
        }

        // Content changes fade and lift the text while the hero fades and grows slightly, both
        // over 180 ms, but the first show always appears instantly.
        if (animated && !firstShow) {
            // Cancelling first stops a running animation from overwriting the start values set on
            // the next lines.
            textColumn.animate().cancel()
            textColumn.alpha = 0.2f
            textColumn.translationY = LauncherVisuals.dpf(context, 6)
            textColumn.animate().alpha(1f).translationY(0f).setDuration(180).start()
            heroHost.animate().cancel()
            heroHost.alpha = 0.45f
            heroHost.scaleX = 0.985f
            heroHost.scaleY = 0.985f
            heroHost.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180).start()
        } else {
            // Snaps the text column and hero back to rest, so an earlier animated call never
            // leaves them part-faded.
            textColumn.alpha = 1f
            textColumn.translationY = 0f
            heroHost.alpha = 1f
            heroHost.scaleX = 1f
            heroHost.scaleY = 1f
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        // Example: with h = 1080, heroH = 799 (1080 × 0.74 = 799.2 truncated) and heroW = 799 × 16
        // / 9 ≈ 1420.
        val heroH = (h * 0.74f).toInt()
        val heroW = (heroH * 16f / 9f).toInt()
        // Leave a gap between the text column and the artwork.
        val gap = LauncherVisuals.dp(context, 28)
        // At density 1 with w = 1920, the text gets 1920 − 1420 − 96 − 28 = 376 px; the 260 floor
        // applies even when the hero leaves less room than that.
        val textWidth = (w - heroW - margin * 2 - gap).coerceAtLeast(LauncherVisuals.dp(context, 260))
        scrim.measure(
            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY),
        )
        heroHost.measure(
            MeasureSpec.makeMeasureSpec(heroW, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(heroH, MeasureSpec.EXACTLY),
        )
        textColumn.measure(
            MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY),
        )
        setMeasuredDimension(w, h)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val w = right - left
        val h = bottom - top
        scrim.layout(0, 0, w, h)
        val heroW = heroHost.measuredWidth
        val heroH = heroHost.measuredHeight
        // Anchor the hero 20dp above the bottom edge, but never closer than 52dp to the top.
        val heroTop = (h - heroH - LauncherVisuals.dp(context, 20)).coerceAtLeast(LauncherVisuals.dp(context, 52))
        // The hero's right edge sits one margin in from the view's right edge. With h = 1080 and
        // heroH = 799 at density 1, heroTop = 1080 − 799 − 20 = 261.
        heroHost.layout(w - margin - heroW, heroTop, w - margin, heroTop + heroH)
        // Spans the full height so the column's CENTER_VERTICAL gravity centres the labels on the
        // whole stage.
        textColumn.layout(margin, 0, margin + textColumn.measuredWidth, h)
    }

    /** Scrim with darkness concentrated toward the bottom of the stage. */
    private class ShelfScrim(context: Context) : View(context) {
        private val paint = Paint()

        init {
            isFocusable = false
            isClickable = false
        }

        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            // Skips drawing before the view has a size, which also avoids building a zero-length
            // gradient.
            if (w <= 0 || h <= 0) return
            // Only the lower 38% is painted: the gradient runs from fully transparent at 62% of
            // the height to alpha 0xCC at the bottom edge.
            val start = h * 0.62f
            // Rebuilt on every draw because the gradient's start point depends on the current
            // height.
            paint.shader = LinearGradient(
                0f, start, 0f, h,
                intArrayOf(0x000B0D10, 0xCC0B0D10.toInt()),
                floatArrayOf(0f, 1f),
                Shader.TileMode.CLAMP,
            )
            canvas.drawRect(0f, start, w, h, paint)
        }
    }
}
