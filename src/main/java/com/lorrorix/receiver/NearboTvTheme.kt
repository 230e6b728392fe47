/*
 * Builds the launcher's theme colors and drawables from a light, dark or system choice stored in
 * shared preferences. mode reads that choice, isDark resolves it (using the configuration's night
 * bit for SYSTEM), and colors turns it into a Colors palette that each background and text-color
 * helper rebuilds on every call, so a setMode shows up in the next drawable built. pageBackground
 * gets the current wallpaper through backdrop and backdropFrom and keeps one blurred bitmap in
 * object-wide fields keyed by the wallpaper key. The focus helpers restyle rows in place and keep
 * each TextView's idle color in a view tag so it can be restored.
 */
package com.lorrorix.receiver

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.JvmStatic

/**
 * Shared theme colors and drawables for the TV launcher's dialogs and screens.
 *
 * One rounded panel, one focus treatment (solid fill + contrasting text), card-like
 * rows and consistent section titles.
 */
object NearboTvTheme {
    /**
     * Mode values returned by mode and accepted by setMode; they are saved as strings rather than
     * these integers, so stored preferences do not depend on the numbers.
     */
    const val LIGHT = 0
    const val DARK = 1
    const val SYSTEM = 2

    /**
     * Preference file and key for the mode string; mode and setMode must use the same pair.
     */
    private const val PREFS = "tvcast_prefs"
    private const val KEY = "dialog_theme"

    // Blurred wallpaper cache, keyed by the wallpaper's key.
    private var backdropKey: String? = null
    /**
     * Lives in the singleton for the whole process, so one reduced, blurred bitmap stays in memory
     * and is overwritten when a different key is decoded.
     */
    private var backdropBitmap: Bitmap? = null

    /**
     * View-tag key under which walk stores a TextView's text color from before its first focus
     * change.
     */
    private val IDLE_COLOR_KEY = R.id.nearbo_idle_text_color

    /**
     * Any stored value other than "dark" or "system", including a missing one (default "light"),
     * resolves to LIGHT.
     */
    fun mode(context: Context): Int =
        when (context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "light")) {
            "dark" -> DARK
            "system" -> SYSTEM
            else -> LIGHT
        }

    /**
     * Any integer other than DARK or SYSTEM is saved as "light"; apply writes to disk
     * asynchronously, but the in-memory preferences change at once, so a following mode call sees
     * the new value.
     */
    fun setMode(context: Context, mode: Int) {
        val raw =
            when (mode) {
                DARK -> "dark"
                SYSTEM -> "system"
                else -> "light"
            }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, raw).apply()
    }

    /**
     * SYSTEM follows the context's current configuration, and only UI_MODE_NIGHT_YES counts as
     * dark, so an undefined night mode resolves to light.
     */
    fun isDark(context: Context): Boolean =
        when (mode(context)) {
            DARK -> true
            LIGHT -> false
            else -> context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        }

    /**
     * Palette produced by colors; dark records which branch built it.
     */
    data class Colors(
        val glassTop: Int,
        val glassBottom: Int,
        val stroke: Int,
        val text: Int,
        val textDim: Int,
        val textWeak: Int,
        val accent: Int,
        val soft: Int,
        val buttonIdle: Int,
        val buttonFocus: Int,
        val buttonFocusText: Int,
        val rowIdleTop: Int,
        val rowIdleBottom: Int,
        val rowFocusTop: Int,
        val rowFocusBottom: Int,
        val danger: Int,
        val onDanger: Int,
        val pin: Int,
        val scrim: Int,
        val dark: Boolean,
    )

    /**
     * A fresh palette is built on every call and the preference is read again, so each drawable
     * reflects the mode at the moment it is created.
     */
    fun colors(context: Context): Colors {
        if (isDark(context)) {
            return Colors(
                glassTop = 0xF00E1720.toInt(),
                glassBottom = 0xF0152530.toInt(),
                stroke = 0x73FFFFFF,
                text = 0xFFFFFFFF.toInt(),
                textDim = 0xFFD8E4EA.toInt(),
                textWeak = 0xFFA7B8C1.toInt(),
                accent = 0xFF8FD8E3.toInt(),
                soft = 0x40FFFFFF,
                buttonIdle = 0x2EFFFFFF,
                buttonFocus = 0xFFFFFFFF.toInt(),
                buttonFocusText = 0xFF081016.toInt(),
                rowIdleTop = 0x33FFFFFF,
                rowIdleBottom = 0x1CFFFFFF,
                rowFocusTop = 0x59FFFFFF,
                rowFocusBottom = 0x40FFFFFF,
                danger = 0xFFFFB4AB.toInt(),
                onDanger = 0xFF000000.toInt(),
                pin = 0xFF3FC6D8.toInt(),
                scrim = 0x80000000.toInt(),
                dark = true,
            )
        }
        // Light (default).
        return Colors(
            glassTop = 0xFAFDFEFF.toInt(),
            glassBottom = 0xF5EEF7FA.toInt(),
            stroke = 0xE6FFFFFF.toInt(),
            text = 0xFF14262E.toInt(),
            textDim = 0xFF415964.toInt(),
            textWeak = 0xFF55707D.toInt(),
            accent = 0xFF00728D.toInt(),
            soft = 0x9EC7EAF5.toInt(),
            buttonIdle = 0xB3FFFFFF.toInt(),
            buttonFocus = 0xFF00728D.toInt(),
            buttonFocusText = 0xFFF5FCFF.toInt(),
            rowIdleTop = 0xA6FFFFFF.toInt(),
            rowIdleBottom = 0x80FFFFFF.toInt(),
            rowFocusTop = 0xFFD7EEF6.toInt(),
            rowFocusBottom = 0xFFC7EAF5.toInt(),
            danger = 0xFFB3261E.toInt(),
            onDanger = 0xFFF5FCFF.toInt(),
            pin = 0xFF00728D.toInt(),
            scrim = 0x66000000,
            dark = false,
        )
    }

    fun glassBackground(context: Context): GradientDrawable {
        val c = colors(context)
        val density = context.resources.displayMetrics.density
        val fill =
            GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(c.glassTop, c.glassBottom),
            )
        fill.cornerRadius = 26 * density
        // At density 2.0 the corners are 52 px and the stroke 3 px; at density 0.5 the stroke
        // would truncate from 0.75 to 0, and coerceAtLeast raises it to 1.
        fill.setStroke((density * 1.5f).toInt().coerceAtLeast(1), c.stroke)
        return fill
    }

    /**
     * Creates the typeface by family name on each call; nothing is cached here.
     */
    fun titleTypeface(): Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    /**
     * Page backdrop: the blurred current wallpaper under a gradient scrim, or a plain
     * gradient when no wallpaper is available. The blurred bitmap is cached per wallpaper.
     */
    fun pageBackground(context: Context): Drawable {
        val dark = isDark(context)
        val scrim =
            GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                if (dark) {
                    intArrayOf(0xB8050A0E.toInt(), 0xCC0A1218.toInt())
                } else {
                    intArrayOf(0xA6F4FAFC.toInt(), 0xBDE1F0F5.toInt())
                },
            )
        // Null means the wallpaper lookup threw, gave no photo, or decoding failed; then an opaque
        // gradient is returned instead of the layered image.
        val art = backdrop(context)
        if (art == null) {
            return GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                if (dark) {
                    intArrayOf(0xFF05070A.toInt(), 0xFF0B1216.toInt())
                } else {
                    intArrayOf(0xFFF4FAFC.toInt(), 0xFFE1F0F5.toInt())
                },
            )
        }
        // The bitmap is the bottom layer and the translucent scrim is drawn over it; both layers
        // are sized to the drawable's bounds.
        return LayerDrawable(arrayOf(BitmapDrawable(context.resources, art), scrim))
    }

    /** Translucent content panel background. */
    fun panelBackground(context: Context, radiusDp: Float = 28f): GradientDrawable {
        val density = context.resources.displayMetrics.density
        val fill =
            GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                if (isDark(context)) {
                    intArrayOf(0x590E1720, 0x40152530)
                } else {
                    intArrayOf(0x8CFFFFFF.toInt(), 0x59FFFFFF)
                },
            )
        // radiusDp is in dp, so the default 28 becomes 56 px at density 2.0; the stroke follows
        // the same at-least-one-pixel rule as glassBackground.
        fill.cornerRadius = radiusDp * density
        fill.setStroke((density * 1.5f).toInt().coerceAtLeast(1), colors(context).stroke)
        return fill
    }

    private fun backdrop(context: Context): Bitmap? {
        val wallpapers = LauncherWallpapers(context.applicationContext)
        // Any exception from the wallpaper lookup is swallowed and treated as having no wallpaper.
        val photo = runCatching { wallpapers.current(30) }.getOrNull()
        return backdropFrom(context, photo)
    }

    private fun backdropFrom(context: Context, photo: LauncherWallpapers.Photo?): Bitmap? {
        if (photo == null) return null
        // When the key matches, the cached blurred bitmap is returned without decoding; if the key
        // matches but the bitmap is null, decoding runs again.
        if (photo.key == backdropKey) backdropBitmap?.let { return it }
        // A thrown decode error or a null result from BitmapFactory both end in return null and
        // leave the cache unchanged.
        val decoded =
            runCatching {
                val options =
                    BitmapFactory.Options().apply {
                        // Decodes at one eighth of the width and height, so a 3840x2160 image
                        // becomes 480x270, about 1/64 of the pixels, before blurring.
                        inSampleSize = 8
                    }
                // The file path takes precedence, and photo.resId is decoded only when file is
                // null.
                val path = photo.file
                if (path != null) {
                    BitmapFactory.decodeFile(path.path, options)
                } else {
                    BitmapFactory.decodeResource(context.resources, photo.resId, options)
                }
            }.getOrNull()
                ?: return null
        val soft = LauncherVisuals.blurred(decoded, 96)
        // Frees the reduced source only when blurred returned a different bitmap; recycling the
        // same instance would destroy the result about to be cached.
        if (soft !== decoded) decoded.recycle()
        // Key and bitmap are set together after a successful blur, so a later call with this key
        // reuses soft.
        backdropKey = photo.key
        backdropBitmap = soft
        return soft
    }

    fun rowBackground(
        context: Context,
        focused: Boolean,
        radiusDp: Float = 18f,
    ): GradientDrawable {
        val c = colors(context)
        val radius = radiusDp * context.resources.displayMetrics.density
        // The focused fill has no stroke, so gaining focus also removes the border.
        return if (focused) {
            // Solid focus fill, no translucent tint.
            GradientDrawable().apply { setColor(c.buttonFocus); cornerRadius = radius }
        } else {
            GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(c.rowIdleTop, c.rowIdleBottom),
            ).apply {
                cornerRadius = radius
                // Unlike glassBackground, this stroke width is not raised to a minimum of one
                // pixel.
                setStroke((1 * context.resources.displayMetrics.density).toInt(), c.stroke)
            }
        }
    }

    fun listRowBackground(
        context: Context,
        focused: Boolean,
        radiusDp: Float = 18f,
    ): GradientDrawable {
        val c = colors(context)
        val d = context.resources.displayMetrics.density
        // Unlike rowBackground, focus keeps a gradient and is marked by a 2 dp stroke in the focus
        // color instead of a solid fill; idle rows look the same as in rowBackground.
        return GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            if (focused) {
                intArrayOf(c.rowFocusTop, c.rowFocusBottom)
            } else {
                intArrayOf(c.rowIdleTop, c.rowIdleBottom)
            },
        ).apply {
            cornerRadius = radiusDp * d
            setStroke(
                ((if (focused) 2 else 1) * d).toInt(),
                if (focused) c.buttonFocus else c.stroke,
            )
        }
    }

    fun buttonBackground(
        context: Context,
        focused: Boolean,
        primary: Boolean = false,
        radiusDp: Float = 100f,
    ): GradientDrawable {
        val c = colors(context)
        val d = context.resources.displayMetrics.density
        return GradientDrawable().apply {
            // GradientDrawable limits the radius to half the shorter side, so the 100 dp default
            // gives rounded pill ends on any button shorter than 200 dp.
            cornerRadius = radiusDp * d
            // Focus is checked before primary, so a focused primary button gets the same solid,
            // strokeless fill as any other focused button.
            when {
                focused -> setColor(c.buttonFocus)
                primary -> {
                    setColor(c.soft)
                    setStroke((1.5f * d).toInt(), c.accent)
                }
                else -> {
                    setColor(c.buttonIdle)
                    setStroke((1 * d).toInt(), c.stroke)
                }
            }
        }
    }

    fun buttonText(
        context: Context,
        focused: Boolean,
    ): Int {
        // Matches buttonBackground: the solid focus fill takes buttonFocusText for contrast, and
        // idle and primary buttons use the normal text color.
        val c = colors(context)
        return if (focused) c.buttonFocusText else c.text
    }

    /**
     * Focused rows get a rounded fill. Ancestors that clip their children would cut that
     * fill square, so unclip the ancestor chain up to the enclosing ScrollView.
     */
    @JvmStatic
    fun unclipParents(view: View) {
        roundShadow(view)
        var parent: ViewParent? = view.parent
        // Starts at the direct parent and stops at the first ScrollView, which keeps clipping, or
        // at the first parent that is not a ViewGroup, such as the view root.
        while (parent is ViewGroup && parent !is ScrollView) {
            parent.setClipChildren(false)
            parent.setClipToPadding(false)
            parent = parent.parent
        }
    }

    /** Makes the view's outline (and shadow) follow its rounded background drawable. */
    @JvmStatic
    fun roundShadow(view: View) {
        // BACKGROUND takes the outline from the background drawable, which a rounded
        // GradientDrawable reports as a rounded rect; invalidateOutline makes the view recompute
        // it.
        view.outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
        view.invalidateOutline()
    }

    /**
     * Restyles a drawer/settings row for focus: swaps the row background and flips the
     * label colors to the focus text color.
     */
    fun applyRowFocus(row: View, focused: Boolean) {
        val context = row.context
        // Rounded row fill, with the clip chain unclipped so it is not re-cut square.
        row.background = rowBackground(context, focused)
        unclipParents(row)
        row.invalidateOutline()
        // Every TextView under the row is recolored at any depth, not only the direct children.
        walk(focused, colors(context).buttonFocusText, row)
    }

    private fun walk(focused: Boolean, color: Int, view: View) {
        if (view is TextView) {
            // Remember the idle color once, so it can be restored when focus leaves.
            val idle =
                (view.getTag(IDLE_COLOR_KEY) as? Int) ?: view.currentTextColor.also {
                    view.setTag(IDLE_COLOR_KEY, it)
                }
            view.setTextColor(if (focused) color else idle)
        }
        if (view is ViewGroup) {
            // Depth-first recursion over all children, in child-index order.
            for (i in 0 until view.childCount) walk(focused, color, view.getChildAt(i))
        }
    }

    /**
     * Handles remote OK/Enter: consumes both key events and performs the click on key up.
     */
    fun clickOnRemoteOk(view: View) {
        // Returning true on both ACTION_DOWN and ACTION_UP consumes the key, so default handling
        // does not click a second time; other keys return false and pass on. This replaces any key
        // listener already set on the view.
        view.setOnKeyListener { target, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.action == KeyEvent.ACTION_UP) target.performClick()
                true
            } else false
        }
    }

    /**
     * A flat fill with no stroke; at density 3.0 a radiusDp of 12 becomes 36 px.
     */
    fun rounded(
        color: Int,
        radiusDp: Float,
        context: Context,
    ): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = radiusDp * context.resources.displayMetrics.density
        }
}
