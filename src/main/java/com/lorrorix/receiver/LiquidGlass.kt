package com.lorrorix.receiver

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Software-baked bitmaps for the translucent pills. [bake] blurs the background
 * under a rect and fakes a refraction, a rim highlight and a saturation boost on
 * it; [shadow] draws a soft drop shadow.
 */
object LiquidGlass {

    /**
     * A translucent glass pill the size of [rect], cut from [source] as it's shown
     * scaled to fill a [screenW]×[screenH] screen, with [overlay] drawn over it
     * first. Corners are rounded by [radius].
     */
    fun bake(
        source: Bitmap, screenW: Int, screenH: Int,
        rect: Rect, radius: Float, overlay: Drawable? = null
    ): Bitmap {
        // Gives a width and height of at least 1, so an empty rect still yields a 1×1 bitmap
        // rather than a zero-size one.
        val w = rect.width().coerceAtLeast(1)
        val h = rect.height().coerceAtLeast(1)

        // How far in from the rim the refraction still reaches, capped by the
        // pill's height and by its corner radius.
        val lip = min(h * 0.26f, radius * 1.4f)
        val shift = lip * 0.9f
        // A refracted sample reaches up to `shift` beyond where the pill ends, so
        // that much more background is needed around it.
        val pad = (14 + shift + 2).toInt()
        // The 14 in pad covers two box-blur passes of radius 7. With h=48 and radius=24:
        // lip=12.48, shift≈11.23, pad=27.
        val left = rect.left - pad
        val top = rect.top - pad
        val bigW = w + 2 * pad
        val bigH = h + 2 * pad

        val bmp = Bitmap.createBitmap(bigW, bigH, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // Anything the scaled source leaves uncovered reads as black.
        c.drawColor(0xFF000000.toInt())
        // After this translate, drawing coordinates are screen coordinates.
        c.translate(-left.toFloat(), -top.toFloat())
        // Fill the screen under the pill, not the blob's box, so the blur reads
        // real neighbours instead of blurring against transparency at the edge.
        val s = max(screenW / source.width.toFloat(), screenH / source.height.toFloat())
        // Centre-crop: the larger ratio makes the source cover the screen. A 1920×1080 source on a
        // 1280×800 screen gives s≈0.741 and an x offset of about -71.
        val m = Matrix().apply {
            setScale(s, s)
            postTranslate((screenW - source.width * s) / 2f, (screenH - source.height * s) / 2f)
        }
        c.drawBitmap(source, m, Paint(Paint.FILTER_BITMAP_FLAG))
        overlay?.apply { setBounds(0, 0, screenW, screenH); draw(c) }

        val px = IntArray(bigW * bigH)
        bmp.getPixels(px, 0, bigW, 0, 0, bigW, bigH)
        // The pixels are already copied into px, so the bitmap is no longer needed.
        bmp.recycle()
        // Blur twice for a softer result.
        repeat(2) { boxBlur(px, bigW, bigH, 7) }

        val out = IntArray(w * h)
        val cx = w / 2f
        val cy = h / 2f
        // Lengths of the straight sides between the corner arcs.
        val straight = w - 2f * radius
        val straightV = h - 2f * radius

        for (y in 0 until h) {
            val pyc = y + 0.5f
            for (x in 0 until w) {
                val fx = x + 0.5f
                val dx = abs(fx - cx) - straight / 2f
                val dy = abs(pyc - cy) - straightV / 2f
                val qx = max(dx, 0f)
                val qy = max(dy, 0f)
                // Signed distance to the rounded rect: negative inside, zero on the rim, positive
                // outside.
                val sdf = sqrt(qx * qx + qy * qy) + min(max(dx, dy), 0f) - radius
                // This distance to the rounded edge is also the anti-aliasing, so
                // the corner curve is free.
                val cover = (0.5f - sdf).coerceIn(0f, 1f)
                // Pixels fully outside keep 0, which makes them transparent.
                if (cover <= 0f) continue

                val depth = -sdf   // how far in from the rim, in px
                // Outward normal: across the edge on a straight side, away from
                // the arc's centre in a corner.
                val onX: Float
                val onY: Float
                if (dx > 0f && dy > 0f) {
                    val len = sqrt(qx * qx + qy * qy).coerceAtLeast(0.001f)
                    onX = qx / len; onY = qy / len
                } else if (dx > dy) {
                    onX = 1f; onY = 0f
                } else {
                    onX = 0f; onY = 1f
                }
                // Flip each axis so the normal points away from the centre.
                val inX = if (fx < cx) -onX else onX
                val inY = if (pyc < cy) -onY else onY

                // Full shift at the rim, easing to none over the lip.
                val ease = 1f - depth / lip
                // Squared easing: at half the lip, mag is 0.25 × shift.
                val pull = ease.coerceIn(0f, 1f)
                val mag = pull * pull * shift
                // Adding pad moves pill coordinates into the padded buffer; sample clamps anything
                // that lands beyond it.
                val samp = sample(px, bigW, bigH, fx + inX * mag + pad, pyc + mag * inY + pad)
                var r = Color.red(samp).toFloat()
                var g = Color.green(samp).toFloat()
                var b = Color.blue(samp).toFloat()

                // Push the colour away from its own luminance.
                val lum = r * 0.3f + g * 0.59f + b * 0.11f
                val sat = 1.5f
                r = lum + (r - lum) * sat
                g = lum + (g - lum) * sat
                b = lum + (b - lum) * sat
                // Dim slightly and lift the blacks.
                r = r * 0.97f + 4f
                g = g * 0.97f + 4f
                b = b * 0.97f + 4f

                // Light from the top-left: faces toward it get more relief than
                // faces away from it.
                val facing = -(inX * 0.45f + inY * 0.9f)
                val relief = 0.3f + max(facing, 0f) * 0.7f + max(-facing, 0f) * 0.35f

                // A bright hair just inside the rim, strongest on the lit side.
                if (depth < 2.2f) {
                    val ring = (1f - depth / 2.2f).coerceIn(0f, 1f) * (0.35f + relief * 0.6f)
                    r += (255f - r) * ring
                    g += (255f - g) * ring
                    b += (255f - b) * ring
                }

                // And a faint flush over the top-left face.
                if (depth < lip) {
                    val gloss = 0.16f * ease * max(facing, 0f)
                    r += (255f - r) * gloss
                    g += (255f - g) * gloss
                    b += (255f - b) * gloss
                }

                out[y * w + x] = Color.argb(
                    (cover * 255).toInt(),
                    clamp(r), clamp(g), clamp(b)
                )
            }
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888)
    }

    /**
     * Saturation and the gloss can push channels outside 0..255. toInt truncates before clamping.
     */
    private fun clamp(v: Float): Int = v.toInt().coerceIn(0, 255)

    private fun sample(px: IntArray, w: Int, h: Int, x: Float, y: Float): Int {
        val ix = x.toInt().coerceIn(0, w - 1)
        val iy = y.toInt().coerceIn(0, h - 1)
        return px[iy * w + ix]
    }

    /** Horizontal then vertical box blur of radius [r], in place. */
    fun boxBlur(px: IntArray, w: Int, h: Int, r: Int) {
        // A second buffer is needed because the sliding window still reads pixels that an in-place
        // write would have replaced.
        val tmp = IntArray(px.size)
        pass(px, tmp, w, h, r, true)
        pass(tmp, px, w, h, r, false)
    }

    private fun pass(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int, horizontal: Boolean) {
        val outer = if (horizontal) h else w
        val inner = if (horizontal) w else h
        val div = r * 2 + 1
        for (line in 0 until outer) {
            var rs = 0; var gs = 0; var bs = 0
            fun at(i: Int): Int {
                val idx = i.coerceIn(0, inner - 1)
                return if (horizontal) src[line * w + idx] else src[idx * w + line]
            }
            // Primes the window for i=0. Clamped indices repeat the end pixel beyond each edge.
            for (k in -r..r) { val p = at(k); rs += (p shr 16) and 0xff; gs += (p shr 8) and 0xff; bs += p and 0xff }
            for (i in 0 until inner) {
                val o = if (horizontal) line * w + i else i * w + line
                // The average truncates, and alpha is always written opaque. With r=7, div is 15.
                dst[o] = (0xff shl 24) or ((rs / div) shl 16) or ((gs / div) shl 8) or (bs / div)
                // Slides the window: pixel i+r+1 enters and pixel i-r leaves.
                val add = at(i + r + 1); val sub = at(i - r)
                rs += ((add shr 16) and 0xff) - ((sub shr 16) and 0xff)
                gs += ((add shr 8) and 0xff) - ((sub shr 8) and 0xff)
                bs += (add and 0xff) - (sub and 0xff)
            }
        }
    }

    /** Soft elevation shadow, blurred once via a mask filter. */
    fun shadow(w: Int, h: Int, radius: Float, pad: Int): Bitmap {
        val bmp = Bitmap.createBitmap(w + 2 * pad, h + 2 * pad, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(200, 0, 0, 0)
            // For example, pad 20 gives a blur radius of 11.
            maskFilter = BlurMaskFilter(pad * 0.55f, BlurMaskFilter.Blur.NORMAL)
        }
        // Inset horizontally by 18% of pad so the shadow is narrower than the pill; pad is left on
        // each side for the blur to spread.
        c.drawRoundRect(RectF(pad + pad * 0.18f, pad.toFloat(),
            w + pad - pad * 0.18f, h + pad.toFloat()), radius, radius, p)
        return bmp
    }
}
