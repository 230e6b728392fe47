package com.lorrorix.receiver

import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.Shader
import android.os.Build
import android.view.View
import kotlin.math.ceil

/**
 * A live blurred mirror of [scene]. The scene is recorded at a quarter of its size
 * into a [RenderNode] carrying a blur and a colour filter, re-recorded only after
 * [invalidate], a size change or a lost display list, and drawn scaled back up.
 *
 * Needs API 31 for RenderEffect. Below that, or on a software canvas, the scene
 * is drawn as is.
 */
internal class LiveGlass(private val scene: View) {
    private val node = RenderNode("nearbo live glass")
    private val scale = 0.25f
    private var dirty = true
    private var lastW = 0
    private var lastH = 0

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The blur runs on the quarter-size recording, so 20dp on screen becomes 5dp there.
            val blurPx = scene.context.dp(20) * scale
            // Blur, then push saturation up a touch and dim slightly toward grey.
            val s = 1.5f
            // Each colour channel is multiplied by 0.88 and raised by 22: 0 becomes 22 and 255
            // becomes about 246.
            val dim = floatArrayOf(
                0.88f, 0f, 0f, 0f, 22f,
                0f, 0.88f, 0f, 0f, 22f,
                0f, 0f, 0.88f, 0f, 22f,
                0f, 0f, 0f, 1f, 0f
            )
            val cm = ColorMatrix().apply {
                setSaturation(s)
                // postConcat makes the dim apply after the saturation.
                postConcat(ColorMatrix(dim))
            }
            val blur = RenderEffect.createBlurEffect(blurPx, blurPx, Shader.TileMode.CLAMP)
            val color = RenderEffect.createColorFilterEffect(ColorMatrixColorFilter(cm), blur)
            node.setRenderEffect(color)
            node.setUseCompositingLayer(true, null)
        }
    }

    /** The scene's contents changed. The next draw re-records before displaying. */
    fun invalidate() { dirty = true }

    fun draw(canvas: Canvas) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !canvas.isHardwareAccelerated) {
            // No render effects here: draw the scene unblurred.
            scene.draw(canvas)
            return
        }
        // ceil, with a minimum of 1, keeps a sliver or zero-width scene recordable; a width of
        // 1921 gives 481.
        val w = ceil(scene.width * scale).toInt().coerceAtLeast(1)
        val h = ceil(scene.height * scale).toInt().coerceAtLeast(1)
        // hasDisplayList turns false once the recorded list has been discarded, which forces a
        // re-record.
        if (dirty || w != lastW || h != lastH || !node.hasDisplayList()) {
            node.setPosition(0, 0, w, h)
            val c = node.beginRecording(w, h)
            // The scene draws in its full-size coordinates, shrunk into the quarter-size node.
            c.scale(scale, scale)
            scene.draw(c)
            node.endRecording()
            dirty = false
            lastW = w
            lastH = h
        }
        val upscale = 1f / scale
        // Scaling by 4 restores screen size. save and restore keep the caller's matrix unchanged.
        val save = canvas.save()
        canvas.scale(upscale, upscale)
        canvas.drawRenderNode(node)
        canvas.restoreToCount(save)
    }
}
