package com.lorrorix.receiver

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.TextPaint
import android.text.TextUtils
import android.util.LruCache

import com.lorrorix.receiver.compat.StaticLayoutCompat
import kotlin.math.max

/**
 * Renders (and caches) the launcher's tile, hero and recent-card artwork.
 */
object LauncherArt {

    const val TILE_W = 400
    const val TILE_H = 225

    /** A byte budget, not an entry count. */
    private val cache = object : LruCache<String, Bitmap>(
        26 * 1024 * 1024
    ) {
        // Counts each entry by its pixel bytes, so the 26 MiB budget holds about 75 default tiles
        // (400 x 225 x 4 = 360,000 bytes each).
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    val BRAND_BLUE = Color.rgb(53, 121, 240)
    val BRAND_GREEN = Color.rgb(95, 208, 168)
    val BRAND_NAVY = Color.rgb(16, 26, 43)

    fun reset() = cache.evictAll()

    /** 0 for entries without an app. */
    private fun stampOf(entry: LauncherEntry) = entry.app?.stamp ?: 0L

    /** The row tile (card-sized). `w x h` overrides the default logical size. */
    fun tile(ctx: Context, entry: LauncherEntry, w: Int = TILE_W, h: Int = TILE_H): Bitmap {
        // The key carries the app stamp and the slot size, so a new stamp or size misses the cache
        // and the stale entry simply ages out of the LRU.
        val key = "tile:${entry.key}@${stampOf(entry)}@${w} x$h"
        cache[key]?.let { return it }
        return render(ctx, entry, w, h).also { cache.put(key, it) }
    }

    /**
     * The hero image for the focused entry, or null for spacers and when no
     * banner can be drawn. Apps without a usable banner get an unlabeled app card.
     */
    fun hero(ctx: Context, entry: LauncherEntry, w: Int, h: Int): Bitmap? {
        val key = "hero:${entry.key}@${stampOf(entry)}@${w} x$h"
        cache[key]?.let { return it }
        // A null result is not cached, so spacers and missing banners are retried on every call.
        val bmp = when (entry.kind) {
            LauncherEntryKind.APP -> entry.app?.let { app ->
                app.banner?.let { banner(ctx, "app:${app.key}@${app.stamp}", it, w, h) }
                    ?: appCard(ctx, app, w, h, label = false)
            }
            LauncherEntryKind.NEARBO -> banner(ctx, R.drawable.tv_banner, w, h)
            LauncherEntryKind.SETTINGS -> settingsCard(ctx, w, h)
            LauncherEntryKind.SPACER -> null
        } ?: return null
        cache.put(key, bmp)
        return bmp
    }

    /**
     * Unlike hero, this never returns null: every kind ends in some bitmap, with gradient cards as
     * the fallback.
     */
    private fun render(ctx: Context, entry: LauncherEntry, w: Int, h: Int): Bitmap = when (entry.kind) {
        LauncherEntryKind.NEARBO ->
            banner(ctx, R.drawable.tv_banner, w, h) ?: gradientCard(w, h, BRAND_BLUE, BRAND_NAVY)
        LauncherEntryKind.SETTINGS -> settingsCard(ctx, w, h)
        LauncherEntryKind.APP -> entry.app?.let { app ->
            when {
                // Our own app gets its dedicated card.
                app.component.packageName == ctx.packageName -> nearboCard(ctx, app, w, h)
                else -> app.banner?.let { banner(ctx, "app:${app.key}@${app.stamp}", it, w, h) }
                    ?: appCard(ctx, app, w, h)
            }
        } ?: gradientCard(w, h, BRAND_NAVY, Color.BLACK)
        // Spacers get a fully transparent bitmap of the slot size, which is cached like any other
        // tile.
        LauncherEntryKind.SPACER -> Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    }

    /** A drawable banner scaled to the slot by [LauncherVisuals]. */
    private fun banner(ctx: Context, res: Int, w: Int, h: Int): Bitmap? =
        LauncherVisuals.bannerBitmap("res:$res", ctx.getDrawable(res), w, h)

    private fun banner(ctx: Context, key: String, drawable: Drawable, w: Int, h: Int): Bitmap? =
        LauncherVisuals.bannerBitmap(key, drawable, w, h)

    /** The settings entry: the gear icon centred on a dark gradient card. */
    private fun settingsCard(ctx: Context, w: Int, h: Int): Bitmap {
        val bmp = gradientCard(
            w,
            h,
            Color.rgb(38, 56, 84),
            Color.rgb(14, 20, 32),
        )
        val c = Canvas(bmp)
        // The gear side is 46% of the height, e.g. 103 px on a 225 px card.
        val size = (h * 0.46f).toInt()
        val gear = LauncherVisuals.toBitmap(ctx.getDrawable(R.drawable.ic_gear), size, size)
        if (gear != null) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            c.drawBitmap(gear, ((w - gear.width) / 2).toFloat(), ((h - gear.width) / 2).toFloat(), paint)
            // The gear is only a temporary source; the card keeps its own copy of the pixels.
            gear.recycle()
        }
        return bmp
    }

    /** Our own app's tile: its icon and a dark label on a white card, without shadows. */
    private fun nearboCard(ctx: Context, app: LauncherApp, w: Int, h: Int): Bitmap {
        val bg = Color.WHITE
        // Dark label ink on the white card.
        return appCard(ctx, app, w, h, background = bg, labelColor = Color.rgb(30, 37, 51), labelShadow = false, iconShadow = false)
    }

    /** A flat-colour card taken from the real app drawable, carrying its glyph and, optionally, its label. */
    private fun appCard(
        ctx: Context,
        app: LauncherApp,
        w: Int,
        h: Int,
        label: Boolean = true,
        background: Int? = null,
        labelColor: Int? = null,
        labelShadow: Boolean = true,
        iconShadow: Boolean = true,
    ): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // Only labelled cards use the icon/label split; unlabelled ones centre an icon of 58% of
        // the height (130 px at h = 225).
        val iconSlot = if (label) tileLabelColumn(w, h) else null

        val bg = background ?: LauncherVisuals.tileColor("${app.key}@${app.stamp}", app.icon)
        c.drawColor(bg)

        // The label is laid out in the column right of the icon, so the two never overlap.
        val labelColour = labelColor ?: LauncherVisuals.tileLabelColor(bg)
        // An explicit label colour also takes the caller's shadow flag; otherwise the shadow
        // follows from the background.
        val shadowLabel = if (labelColor == null) LauncherVisuals.tileLabelNeedsShadow(bg) else labelShadow
        val iconSize = iconSlot?.iconSize ?: (h * 0.58f).toInt().coerceAtLeast(1)
        val left = iconSlot?.iconLeft ?: (w - iconSize) / 2f
        val top = (h - iconSize) / 2f

        LauncherVisuals.toBitmap(app.icon, iconSize, iconSize)?.let { glyph ->
            val glyphSize = iconSize.toFloat()
            if (iconShadow) {
                // The blur is 12% of the icon side, at least 2 px. The shadow is placed up-left by
                // the blur and lowered by 4% of the icon.
                val shadowBlur = (glyphSize * 0.12f).toInt().coerceAtLeast(2)
                val shadow = LiquidGlass.shadow(
                    iconSize,
                    iconSize,
                    glyphSize * 0.22f,
                    shadowBlur,
                )
                c.drawBitmap(
                    shadow,
                    left - shadowBlur,
                    top - shadowBlur + glyphSize * 0.04f,
                    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { alpha = 120 },
                )
                shadow.recycle()
            }
            c.drawBitmap(
                glyph,
                Rect(0, 0, glyph.width, glyph.height),
                RectF(left, top, left + glyphSize, top + glyphSize),
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
            )
            glyph.recycle()
        }

        if (label) {
            drawTileLabel(
                c,
                app.label,
                left = iconSlot!!.textLeft,
                h = h,
                width = iconSlot.textWidth,
                cardWidth = w,
                rightPad = h * TILE_LABEL_RIGHT_RATIO,
                color = labelColour,
                shadow = shadowLabel,
            )
        }
        return bmp
    }

    /** Draws the label as up to two centred, ellipsized lines, vertically centred on the tile. */
    private fun drawTileLabel(
        c: Canvas,
        label: String,
        left: Float,
        h: Int,
        width: Int,
        cardWidth: Int,
        rightPad: Float,
        color: Int = Color.WHITE,
        shadow: Boolean = true,
    ) {
        // Nothing is drawn for an empty label or a column with no width.
        if (label.isEmpty() || width <= 0) return
        val size = tileLabelTextSizePx(h)
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            this.color = color
            textSize = size
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
            if (shadow) setShadowLayer(size * 0.20f, 0f, size * 0.08f, Color.argb(180, 0, 0, 0))
        }
        val layout = StaticLayoutCompat.obtain(label, 0, label.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setMaxLines(2)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setLineSpacing(0f, 1.06f)
            .setIncludePad(false)
            .build()

        var widestLine = 0f
        repeat(layout.lineCount) { line ->
            widestLine = max(widestLine, layout.getLineWidth(line))
        }
        val blockLeft = tileLabelBlockLeft(cardWidth, left, rightPad, widestLine)
        c.save()
        // StaticLayout centres each line inside the full column width, so shifting back by half
        // the unused width puts the widest line's left edge at blockLeft.
        c.translate(blockLeft - (width - widestLine) / 2f, (h - layout.height) / 2f)
        layout.draw(c)
        c.restore()
    }

    /** A diagonal gradient card with a soft highlight near the top-left. */
    private fun gradientCard(w: Int, h: Int, top: Int, bottom: Int): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.shader = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(), top, bottom, Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), p)
        p.shader = RadialGradient(
            w * 0.25f, h * 0.1f, maxOf(w, h) * 0.8f,
            Color.argb(90, 255, 255, 255), Color.TRANSPARENT, Shader.TileMode.CLAMP,
        )
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), p)
        return bmp
    }

    /**
     * A recent card: the live screenshot when one exists, else the app's banner
     * or an unlabeled app card.
     *
     * Screenshots are not cached; banners and generated cards are, the same as
     * main-row tiles.
     */
    fun recent(ctx: Context, app: LauncherApp, shot: Bitmap?, w: Int, h: Int): Bitmap {
        val key = "recent:${app.key}@${app.stamp}@${w} x$h"
        // Screenshots skip the cache both ways: the key has no shot identity, so a cached card
        // could show an old frame.
        if (shot == null) cache[key]?.let { return it }
        val bmp = if (shot != null) shotCard(shot, w, h)
            else app.banner?.let { banner(ctx, "app:${app.key}@${app.stamp}", it, w, h) } ?: appCard(ctx, app, w, h, label = false)
        if (shot == null) cache.put(key, bmp)
        return bmp
    }

    /** A live screenshot, centre-cropped to the slot, with a dark scrim over its lower part. */
    private fun shotCard(shot: Bitmap, w: Int, h: Int): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        // Taking the larger scale fills the slot and crops the excess. For example, a 1440 x 1080
        // shot into 400 x 225 scales by 0.278 to 400 x 300, losing 37.5 px at top and bottom.
        val scale = maxOf(w.toFloat() / shot.width, h.toFloat() / shot.height)
        val sw = shot.width * scale
        val sh = shot.height * scale
        val dst = RectF((w - sw) / 2f, (h - sh) / 2f, (w + sw) / 2f, (h + sh) / 2f)
        c.drawBitmap(shot, Rect(0, 0, shot.width, shot.height), dst, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))

        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // The scrim fades from clear at 55% of the height to alpha 190 at the bottom edge.
        p.shader = LinearGradient(
            0f, h * 0.55f, 0f, h.toFloat(),
            Color.TRANSPARENT, Color.argb(190, 0, 0, 0), Shader.TileMode.CLAMP,
        )
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), p)
        return bmp
    }
}

/** Icon size as a fraction of the tile height. */
internal const val TILE_ICON_HEIGHT_RATIO = 0.66f

internal const val TILE_ICON_LEFT_RATIO = 0.10f

/**
 * Gap between icon and label, and the label column's trailing margin, as
 * fractions of the tile height.
 */
internal const val TILE_LABEL_GAP_RATIO = 0.06f

internal const val TILE_LABEL_RIGHT_RATIO = 0.06f

/** Fraction of the card width the label block is centred on. */
internal const val TILE_LABEL_VISUAL_CENTER_RATIO = 0.65f

/** Label text size as a fraction of the tile height. */
internal const val TILE_LABEL_HEIGHT_RATIO = 0.20f

/**
 * Text size is 20% of the tile height, never below 10 px: 45 px at h = 225.
 */
internal fun tileLabelTextSizePx(tileHeight: Int) =
    (tileHeight * TILE_LABEL_HEIGHT_RATIO).coerceAtLeast(10f)

/**
 * Splits the tile into an icon column and a label column to its right, so
 * long text uses the available width and is ellipsized.
 */
internal fun tileLabelColumn(width: Int, height: Int): TileLabelColumn {
    // At 400 x 225 this gives a 148 px icon at 22.5, text starting at 184 and a text width of 202.
    val iconSize = (height * TILE_ICON_HEIGHT_RATIO).toInt().coerceAtLeast(1)
    val iconLeft = height * TILE_ICON_LEFT_RATIO
    val textLeft = iconLeft + iconSize + height * TILE_LABEL_GAP_RATIO
    val textWidth = (width - textLeft - height * TILE_LABEL_GAP_RATIO)
        .toInt()
        .coerceAtLeast(1)
    return TileLabelColumn(iconSize, iconLeft, textLeft, textWidth)
}

/**
 * Left edge of a label block of [widestLine], centred on
 * [TILE_LABEL_VISUAL_CENTER_RATIO] of the width and clamped between [textLeft]
 * and the right padding.
 */
internal fun tileLabelBlockLeft(
    width: Int,
    textLeft: Float,
    rightPad: Float,
    widestLine: Float,
): Float {
    // An empty layout starts at the column's left edge.
    if (widestLine <= 0f) return textLeft
    // With width 400 and a 120 px line, the target is 260 - 60 = 200, within the range 184..266.5.
    val target = width * TILE_LABEL_VISUAL_CENTER_RATIO - widestLine / 2f
    // Raising the maximum to at least textLeft keeps the range valid; coerceIn throws when its
    // maximum is below its minimum.
    val maximum = (width - rightPad - widestLine).coerceAtLeast(textLeft)
    return target.coerceIn(textLeft, maximum)
}
