/*
 * Draws one launcher tile: a rounded card holding artwork and a sheen overlay, with a one-line
 * label below it. bind stores an entry, and render picks banner art, a padded icon or no art once
 * the card has a size. onLayout runs render again whenever the card size changes, so binding
 * before layout works. Focus changes drive animateFocus, which scales, tilts and raises the card
 * and fades the label in or out; nudge replays only the tilt and sheen. The tilt direction
 * defaults to lastDirection, which every tile shares through the companion object.
 */
package com.lorrorix.receiver

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.lorrorix.receiver.LauncherVisuals.dp
import com.lorrorix.receiver.LauncherVisuals.dpf

/**
 * One app tile. Focus reads as the tile physically lifting: the whole
 * card grows ~12%, rises in Z with a deeper elevation, starts tilted 4deg
 * according to the travel direction and springs back to flat, and a sheen
 * sweeps once across it.
 *
 * Entry kinds:
 *   APP      -> banner art CENTER_CROP when present; else frosted card +
 *               small rounded icon
 *   NEARBO   -> frosted card + rounded launcher icon
 *   SETTINGS -> frosted card + cast or settings glyph
 *   SPACER   -> plain frosted card, no art
 */
class AppTileView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    companion object {
        // Last focus-move direction, shared across tiles so the newly-focused
        // tile tilts toward where the user came from.
        const val DIR_NONE = 0
        const val DIR_LEFT = 1
        const val DIR_UP = 2
        const val DIR_RIGHT = 3
        const val DIR_DOWN = 4
        /**
         * Volatile so a write from any thread is seen by every tile; animateFocus reads it as its
         * default direction when focus arrives through the focus listener.
         */
        @Volatile
        var lastDirection: Int = DIR_NONE

        /**
         * Card alpha for a dimmed tile at rest; a focused tile animates to full alpha instead.
         */
        private const val DIM_ALPHA = 0.85f
    }

    /**
     * Set only through bind; render returns without drawing while it is null.
     */
    var entry: LauncherEntry? = null
        private set

    // Notified whenever this tile gains focus.
    interface OnTileFocusListener {
        fun onTileFocused(tile: AppTileView)
    }
    var focusListener: OnTileFocusListener? = null

    private val card = GlassCard(context)
    private val artwork = ImageView(context)
    private val sheen = SheenView(context)
    private val label = TextView(context)

    private val radius = dpf(context, 14)
    private val labelHeight = dp(context, 20)
    private val iconSize = dp(context, 64)

    private var dimmed = false
    /**
     * Card size the artwork was last built for; onLayout compares against it to decide whether
     * render must run again.
     */
    private var renderedWidth = 0
    private var renderedHeight = 0

    init {
        // No padding on this view: children are measured and positioned
        // directly, and clipping is off so the focused card can grow past
        // the tile's bounds.
        clipChildren = false
        clipToPadding = false
        isFocusable = true
        isClickable = true
        // The tile itself takes focus, so the inner views never become focus targets.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS

        // The card clips its own children to its rounded outline so the
        // artwork scales with the card during focus.
        card.clipChildren = true
        card.clipToPadding = true
        card.clipToOutline = true
        // The outline radius matches GlassCard's own 14dp corner radius, so the clip lines up with
        // the drawn fill.
        card.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, radius.toFloat())
            }
        }
        // Depth for the focus tilt, plus neutral shadow colours where supported.
        card.cameraDistance = resources.displayMetrics.density * 7000f
        card.elevation = dpf(context, 2)
        // The shadow-colour properties exist only from API 28, so they are set through
        // AppTileViewApiOutline behind this check.
        if (Build.VERSION.SDK_INT >= 28) {
            AppTileViewApiOutline.setAmbientShadowColor(card, 0x99000000.toInt())
            AppTileViewApiOutline.setSpotShadowColor(card, 0x99000000.toInt())
        }
        artwork.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        )
        artwork.scaleType = ImageView.ScaleType.CENTER_CROP
        artwork.isFocusable = false
        artwork.isClickable = false
        card.addView(artwork)

        // Sheen overlay sits above the artwork inside the card.
        sheen.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        )
        sheen.isFocusable = false
        sheen.isClickable = false
        sheen.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        card.addView(sheen)

        addView(card)

        label.gravity = Gravity.CENTER
        label.setTextColor(0xFFFFFFFF.toInt())
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        label.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        label.includeFontPadding = false
        label.maxLines = 1
        label.ellipsize = TextUtils.TruncateAt.END
        // Hidden at rest; animateFocus fades it in only while the tile is focused.
        label.alpha = 0f
        label.isFocusable = false
        label.isClickable = false
        label.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(label)

        // The lift animation starts before the listener is told, so a listener sees the tile
        // already animating.
        onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
            animateFocus(hasFocus)
            if (hasFocus) focusListener?.onTileFocused(this)
        }
    }

    fun bind(entry: LauncherEntry) {
        this.entry = entry
        label.text = entry.label
        contentDescription = entry.label
        render()
    }

    /**
     * While the tile is focused the card stays at full alpha; the stored flag takes effect when
     * animateFocus(false) settles to restAlpha.
     */
    fun setDimmed(value: Boolean) {
        if (dimmed == value) return
        dimmed = value
        if (!isFocused) {
            card.animate().alpha(if (value) DIM_ALPHA else 1f).setDuration(180).start()
        }
    }

    private fun render() {
        val current = entry ?: return
        // Before the first layout the card has no size, so rendering waits; onLayout calls render
        // again once sizes are known.
        if (card.width <= 0 || card.height <= 0) return
        val w = card.width
        val h = card.height
        renderedWidth = w
        renderedHeight = h

        when (current.kind) {
            LauncherEntryKind.APP -> {
                // An APP entry without app data returns early and leaves the previous artwork in
                // place.
                val app = current.app ?: return
                val banner = app.banner
                if (banner != null) {
                    // Banner art fills the card edge to edge, so the opaque non-glass fill is used
                    // and any padding left by an earlier icon render is cleared.
                    glass(false)
                    artwork.setImageBitmap(
                        LauncherVisuals.bannerBitmap("${app.key}@${app.stamp}", banner, w, h)
                    )
                    artwork.scaleType = ImageView.ScaleType.CENTER_CROP
                    artwork.setPadding(0, 0, 0, 0)
                } else {
                    glass(true)
                    frostIcon("${app.key}@${app.stamp}", app.icon)
                }
            }
            LauncherEntryKind.NEARBO -> {
                glass(true)
                frostIcon("@nearbo", resources.getDrawable(R.mipmap.ic_launcher, context.theme))
            }
            LauncherEntryKind.SETTINGS -> {
                glass(true)
                // A SETTINGS entry keyed @cast shows the cast glyph; any other key shows the gear.
                if (current.key == "@cast") {
                    frostIcon(
                        "cast",
                        resources.getDrawable(R.drawable.ic_cast, context.theme)
                    )
                } else {
                    frostIcon(
                        "settings",
                        resources.getDrawable(R.drawable.ic_settings_gear, context.theme)
                    )
                }
            }
            LauncherEntryKind.SPACER -> {
                // Plain card with no art.
                glass(true)
                // Clearing the drawable stops art from an earlier bind from showing.
                artwork.setImageDrawable(null)
            }
        }
    }

    private fun glass(value: Boolean) {
        card.glass = value
        // The glass setter skips invalidate when the value is unchanged; this call forces a redraw
        // on the banner path anyway.
        if (!value) card.invalidate()
    }

    private fun frostIcon(key: String, drawable: Drawable?) {
        // The icon bitmap is built at twice iconSize, and FIT_CENTER then scales it down into the
        // area left inside the padding set below.
        artwork.setImageBitmap(
            LauncherVisuals.roundedIcon(key, drawable, iconSize * 2)
        )
        artwork.scaleType = ImageView.ScaleType.FIT_CENTER
        // Padding centres a box of iconSize; e.g. a 200×112px card with iconSize 128px gives pad
        // 36 and padV (112-128)/2 = -8, clamped to 0, so on a short card the icon shrinks instead
        // of overflowing.
        val pad = ((card.width - iconSize) / 2).coerceAtLeast(0)
        val padV = ((card.height - iconSize) / 2).coerceAtLeast(0)
        artwork.setPadding(pad, padV, pad, padV)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Spec sizes are used as given, whatever the mode, so the parent must supply definite
        // sizes.
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        // The label takes a fixed strip at the bottom and the card gets the rest, at least 1px;
        // e.g. h=140px with labelHeight 40px gives a 100px card.
        val cardH = (h - labelHeight).coerceAtLeast(1)
        card.measure(
            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(cardH, MeasureSpec.EXACTLY)
        )
        label.measure(
            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(labelHeight, MeasureSpec.EXACTLY)
        )
        setMeasuredDimension(w, h)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l
        val h = b - t
        val cardH = (h - labelHeight).coerceAtLeast(1)
        card.layout(0, 0, w, cardH)
        label.layout(0, cardH, w, h)
        // Render runs again only on a size change, since it rebuilds the artwork; this also covers
        // a bind that came before the first layout.
        if (w != renderedWidth || cardH != renderedHeight) {
            renderedWidth = w
            renderedHeight = cardH
            render()
        }
    }

    /**
     * Lift / drop one tile. On focus the card (art + gradient) grows and the
     * sheen sweeps; the label fades in separately.
     */
    fun animateFocus(focused: Boolean, direction: Int = lastDirection) {
        // Cancelling first makes the new animation start from the card's current scale and
        // rotation instead of competing with an older one.
        card.animate().cancel()
        val restAlpha = if (dimmed) DIM_ALPHA else 1f
        if (focused) {
            // Start tilted according to the travel direction, then spring
            // back to flat.
            card.rotationX = when (direction) {
                DIR_UP -> -4f
                DIR_DOWN -> 4f
                else -> 0f
            }
            card.rotationY = when (direction) {
                DIR_LEFT -> 4f
                DIR_RIGHT -> -4f
                else -> 0f
            }
            // translationZ raises the whole tile above its siblings, while the card elevation
            // deepens the card's own shadow.
            translationZ = dpf(context, 12)
            card.elevation = dpf(context, 36)
            card.animate()
                .scaleX(1.12f).scaleY(1.12f).alpha(1f)
                .rotationX(0f).rotationY(0f)
                .setDuration(180)
                .setInterpolator(DecelerateInterpolator(1.6f))
                .start()
            label.animate().alpha(1f).translationY(0f).setDuration(180).start()
            sheen.sweep()
        } else {
            // An unfocused tile returns to its rest alpha, so a tile dimmed while focused picks up
            // DIM_ALPHA here.
            translationZ = 0f
            card.elevation = dpf(context, 2)
            card.animate()
                .scaleX(1f).scaleY(1f).alpha(restAlpha)
                .rotationX(0f).rotationY(0f)
                .setDuration(180)
                .setInterpolator(DecelerateInterpolator())
                .start()
            label.animate().alpha(0f).translationY(0f).setDuration(120).start()
        }
    }

    /**
     * Re-tilts the focused tile toward the travel direction without
     * scaling, springs it back to flat and sweeps the sheen. No-op unless
     * this tile still holds focus.
     */
    fun nudge(direction: Int) {
        if (!isFocused) return
        card.rotationX = when (direction) {
            DIR_UP -> -4f
            DIR_DOWN -> 4f
            else -> 0f
        }
        card.rotationY = when (direction) {
            DIR_LEFT -> 4f
            DIR_RIGHT -> -4f
            else -> 0f
        }
        // Only rotation is animated, so scale and alpha stay where animateFocus left them.
        card.animate().rotationX(0f).rotationY(0f).setDuration(180)
            .setInterpolator(DecelerateInterpolator(1.4f)).start()
        sheen.sweep()
    }

    internal class GlassCard(context: Context) : FrameLayout(context) {
        /**
         * Chooses between the gradient glass wash and a flat opaque fill; onDraw reads it on every
         * draw.
         */
        var glass: Boolean = true
            set(value) {
                if (field == value) return
                field = value
                invalidate()
            }

        private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        private val highlight = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rect = RectF()
        private val clipPath = Path()
        private var radiusPx: Float = dpf(context, 14)

        init {
            // FrameLayout skips onDraw by default; this turns drawing back on so the fill is
            // painted beneath the children.
            setWillNotDraw(false)
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            // The radius is a fixed 14dp, so the new size does not change it.
            radiusPx = dpf(context, 14)
        }

        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            if (w <= 0 || h <= 0) return
            rect.set(0f, 0f, w, h)

            // The gradient shader is rebuilt on each draw from the current height; the non-glass
            // branch clears it and uses a flat colour.
            if (glass) {
                // Deep, mostly opaque glass wash that darkens slightly
                // toward the bottom.
                fill.shader = LinearGradient(
                    0f,
                    0f,
                    0f,
                    h,
                    intArrayOf(0xEB20252B.toInt(), 0xEB1C2026.toInt(), 0xEB181C21.toInt()),
                    floatArrayOf(0f, 0.5f, 1f),
                    Shader.TileMode.CLAMP
                )
            } else {
                fill.shader = null
                fill.color = Color.parseColor("#0F1318")
            }
            canvas.drawRoundRect(rect, radiusPx, radiusPx, fill)
            fill.shader = null

            // A 1.5dp highlight strip along the top edge, clipped to the rounded path so it
            // follows the top corners and fades to transparent within its own height.
            if (glass) {
                clipPath.reset()
                clipPath.addRoundRect(rect, radiusPx, radiusPx, Path.Direction.CW)
                canvas.save()
                canvas.clipPath(clipPath)
                val inset = dpf(context, 1.5f)
                highlight.shader = LinearGradient(
                    0f,
                    0f,
                    0f,
                    inset,
                    intArrayOf(0x5CFFFFFF, 0x00FFFFFF),
                    floatArrayOf(0f, 1f),
                    Shader.TileMode.CLAMP
                )
                canvas.drawRect(0f, 0f, w, dpf(context, 1.5f), highlight)
                canvas.restore()
                highlight.shader = null
            }
        }
    }

    private class SheenView(context: Context) : android.view.View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * -10 lies below onDraw's -1 cutoff and means no sheen is drawn.
         */
        private var position = -10f
        private var animator: ValueAnimator? = null

        fun sweep() {
            // Cancelling fires the old animator's onAnimationEnd, which resets position, so the
            // start value is assigned after the cancel.
            animator?.cancel()
            position = -0.55f
            // Running from -0.55 to 1.55 starts and ends the band outside the view; onDraw maps
            // the value to pixels.
            val anim = ValueAnimator.ofFloat(-0.55f, 1.55f)
            anim.duration = 400
            anim.interpolator = DecelerateInterpolator(1.1f)
            anim.addUpdateListener {
                position = it.animatedValue as Float
                invalidate()
            }
            anim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: Animator) {
                    position = -10f
                    invalidate()
                }
            })
            anim.start()
            animator = anim
        }

        override fun onDraw(canvas: Canvas) {
            if (position < -1f || width <= 0 || height <= 0) return
            val bandWidth = width * 0.42f
            // Maps position across the width plus two band widths; e.g. width 200 gives band 84
            // and a centre of -286.4 at -0.55 and 486.4 at 1.55, both well outside 0..200.
            val centerX = position * (width + bandWidth * 2f) - bandWidth
            // The band fades in from transparent, peaks at its middle stop and fades out again,
            // with the gradient running diagonally across the band.
            paint.shader = LinearGradient(
                centerX - bandWidth / 2f,
                0f,
                centerX + bandWidth / 2f,
                height.toFloat(),
                intArrayOf(
                    0,
                    LauncherVisuals.withAlpha(0xFFFFFFFF.toInt(), 30),
                    LauncherVisuals.withAlpha(0xFFFFFFFF.toInt(), 54),
                    LauncherVisuals.withAlpha(0xFFFFFFFF.toInt(), 18),
                    0
                ),
                floatArrayOf(0f, 0.28f, 0.5f, 0.72f, 1f),
                Shader.TileMode.CLAMP
            )
            canvas.save()
            // The canvas turns -16 degrees about the centre, and the rect spans three times the
            // view in each direction so the rotated fill still covers every corner.
            canvas.rotate(-16f, width / 2f, height / 2f)
            canvas.drawRect(-width.toFloat(), -height.toFloat(), width * 2f, height * 2f, paint)
            canvas.restore()
        }
    }
}
