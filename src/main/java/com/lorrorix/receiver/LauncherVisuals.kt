package com.lorrorix.receiver

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.util.LruCache

/**
 * Shared launcher drawing helpers: sizes, colour mixing, and the bitmaps made from app icons and
 * banners. Results asked for by key are cached under that key; callers put the app's update
 * stamp in it, so an updated app misses the cache.
 */
object LauncherVisuals {

    /** Banners and rounded icons, counted by their pixel bytes. */
    private val bitmaps = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    /** Tile colours and banner verdicts; both are cheap to keep and costly to sample again. */
    private val facts = LruCache<String, Int>(512)

    /** Card colour for an icon with no visible pixels. */
    private val PLAIN_CARD = Color.rgb(38, 56, 84)

    fun dp(ctx: Context, v: Number): Int = ctx.dp(v)

    fun dpf(ctx: Context, v: Number): Float = v.toFloat() * ctx.resources.displayMetrics.density

    fun withAlpha(color: Int, alpha: Int): Int = (color and 0x00FFFFFF) or (alpha.coerceIn(0, 255) shl 24)

    /** Mixes toward white: 0 keeps the colour, 1 gives white. */
    fun lighten(color: Int, amount: Float): Int {
        val t = amount.coerceIn(0f, 1f)
        fun mix(c: Int) = (c + (255 - c) * t).toInt()
        return Color.argb(Color.alpha(color), mix(Color.red(color)), mix(Color.green(color)), mix(Color.blue(color)))
    }

    /**
     * Keeps the accent's hue but holds it dark and calm, so the glows never outshine the tiles
     * over them.
     */
    fun ambientTint(color: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[1] = hsv[1].coerceAtMost(0.7f)
        hsv[2] = hsv[2].coerceIn(0.25f, 0.45f)
        return Color.HSVToColor(hsv)
    }

    /** The banner centre-cropped to `w x h`; null without a drawable or a slot. */
    fun bannerBitmap(key: String, d: Drawable?, w: Int, h: Int): Bitmap? {
        if (d == null || w <= 0 || h <= 0) return null
        val cacheKey = "banner:$key@${w}x$h"
        bitmaps[cacheKey]?.let { return it }
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        draw(d, Canvas(bmp), w, h, crop = true)
        bitmaps.put(cacheKey, bmp)
        return bmp
    }

    /** The icon fitted into a square of [sizePx] with rounded corners (22% of the side). */
    fun roundedIcon(key: String, d: Drawable?, sizePx: Int): Bitmap? {
        val cacheKey = "icon:$key@$sizePx"
        bitmaps[cacheKey]?.let { return it }
        val src = toBitmap(d, sizePx, sizePx) ?: return null
        val out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            shader = BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        val r = sizePx * 0.22f
        Canvas(out).drawRoundRect(RectF(0f, 0f, sizePx.toFloat(), sizePx.toFloat()), r, r, paint)
        src.recycle()
        bitmaps.put(cacheKey, out)
        return out
    }

    /**
     * True for real banner art: landscape and filling its frame. An app that hands in its square
     * or transparent launcher icon as a banner gets a generated card instead.
     */
    fun isDesignedBanner(key: String, d: Drawable): Boolean {
        facts["designed:$key"]?.let { return it == 1 }
        val iw = d.intrinsicWidth
        val ih = d.intrinsicHeight
        val designed = iw > 0 && ih > 0 && iw >= ih * 1.4f && run {
            val sample = toBitmap(d, 32, 18) ?: return@run false
            val px = IntArray(32 * 18)
            sample.getPixels(px, 0, 32, 0, 0, 32, 18)
            sample.recycle()
            px.count { Color.alpha(it) >= 200 } >= px.size * 0.9f
        }
        facts.put("designed:$key", if (designed) 1 else 0)
        return designed
    }

    /** A fresh bitmap of the drawable fitted (not cropped) into `w x h`; the caller owns it. */
    fun toBitmap(d: Drawable?, w: Int, h: Int): Bitmap? {
        if (d == null || w <= 0 || h <= 0) return null
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        draw(d, Canvas(bmp), w, h, crop = false)
        return bmp
    }

    /**
     * The icon's own colour for a flat card: the mean of its visible pixels, with saturated ones
     * weighted up so a white icon plate does not wash the colour out.
     */
    fun tileColor(key: String, icon: Drawable): Int {
        facts["color:$key"]?.let { return it }
        val n = 24
        val sample = toBitmap(icon, n, n) ?: return PLAIN_CARD
        val px = IntArray(n * n)
        sample.getPixels(px, 0, n, 0, 0, n, n)
        sample.recycle()
        val hsv = FloatArray(3)
        var r = 0.0; var g = 0.0; var b = 0.0; var sum = 0.0
        for (p in px) {
            if (Color.alpha(p) < 128) continue
            Color.colorToHSV(p, hsv)
            val weight = 0.15 + hsv[1]
            r += Color.red(p) * weight; g += Color.green(p) * weight; b += Color.blue(p) * weight
            sum += weight
        }
        val color = if (sum == 0.0) PLAIN_CARD
            else Color.rgb((r / sum).toInt(), (g / sum).toInt(), (b / sum).toInt())
        facts.put("color:$key", color)
        return color
    }

    /** Dark ink on light cards, white on the rest. */
    fun tileLabelColor(bg: Int): Int = if (luminance(bg) > 0.6f) Color.rgb(30, 37, 51) else Color.WHITE

    /** A white label gets a shadow to hold it off mid-tone cards; dark ink needs none. */
    fun tileLabelNeedsShadow(bg: Int): Boolean = tileLabelColor(bg) == Color.WHITE

    /** Two box-blur rounds of [radius]; a non-positive radius hands back [src] itself. */
    fun blurred(src: Bitmap, radius: Int): Bitmap {
        if (radius <= 0) return src
        val w = src.width
        val h = src.height
        val px = IntArray(w * h)
        src.getPixels(px, 0, w, 0, 0, w, h)
        repeat(2) { LiquidGlass.boxBlur(px, w, h, radius) }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    private fun luminance(c: Int): Float =
        (0.2126f * Color.red(c) + 0.7152f * Color.green(c) + 0.0722f * Color.blue(c)) / 255f

    /**
     * Draws [d] centred in `w x h`, scaled to cover the slot ([crop]) or to fit inside it. A
     * drawable without an intrinsic size fills the slot. The drawable's bounds are put back after,
     * since the same drawable may be shown elsewhere; tile art is drawn on a loader thread while the
     * shelf draws on the main one, so the drawable is held meanwhile.
     */
    private fun draw(d: Drawable, c: Canvas, w: Int, h: Int, crop: Boolean) = synchronized(d) {
        val old = d.copyBounds()
        val iw = d.intrinsicWidth
        val ih = d.intrinsicHeight
        if (iw <= 0 || ih <= 0) {
            d.setBounds(0, 0, w, h)
        } else {
            val sx = w.toFloat() / iw
            val sy = h.toFloat() / ih
            val s = if (crop) maxOf(sx, sy) else minOf(sx, sy)
            val dw = (iw * s).toInt()
            val dh = (ih * s).toInt()
            d.setBounds((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2)
        }
        d.draw(c)
        d.bounds = old
    }
}
