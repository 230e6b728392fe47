/*
 * When the desktop-portrait preference is on, wraps activity content or an overlay in a container
 * sized short edge by long edge and rotates it 90 degrees about its centre; otherwise the content
 * passes through unchanged. Overlays record their wrapping root in a weak map keyed by the content
 * view, so removeOverlay can remove the view the window manager actually holds.
 */
package com.lorrorix.receiver

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import java.util.WeakHashMap
import kotlin.math.max
import kotlin.math.min

/**
 * 桌面竖屏模式：开关 [AppPrefs.desktopPortrait] 打开时，把内容放进竖屏尺寸的居中容器并旋转 90°。
 */
object PortraitHost {
    // 覆盖层根 View 必须持有，removeOverlay 按宿主根移除（调用方只留内容 View）
    private val overlayRoots = WeakHashMap<View, View>()

    /** 包裹内容树进 Activity 窗口。 */
    @JvmStatic fun wrap(activity: Activity, content: View): View {
        if (!AppPrefs.desktopPortrait(activity)) return content
        val m = activity.resources.displayMetrics
        // Example: a 1920x1080 display gives w = 1080 and h = 1920.
        val w = min(m.widthPixels, m.heightPixels)
        val h = max(m.widthPixels, m.heightPixels)
        return FrameLayout(activity).apply {
            clipChildren = false
            addView(content, FrameLayout.LayoutParams(w, h, Gravity.CENTER))
            // 绕中心旋转后视觉上占 h×w 居中
            content.rotation = 90f
        }
    }

    /** 竖屏模式下把悬浮窗内容包进旋转的宿主根，再加入 WindowManager。 */
    @JvmStatic fun addOverlay(c: Context, wm: WindowManager, content: View, lp: WindowManager.LayoutParams) {
        if (!AppPrefs.desktopPortrait(c)) { wm.addView(content, lp); return }
        val m = c.resources.displayMetrics
        val w = min(m.widthPixels, m.heightPixels)
        val h = max(m.widthPixels, m.heightPixels)
        // The overlay's x offset becomes a margin on the edge its horizontal gravity anchors to,
        // and y becomes a bottom margin for bottom gravity and a top margin otherwise, applied
        // inside the rotated frame.
        val origGravity = if (lp.gravity == Gravity.NO_GRAVITY) Gravity.CENTER else lp.gravity
        val flp = FrameLayout.LayoutParams(
            if (lp.width == WindowManager.LayoutParams.MATCH_PARENT) FrameLayout.LayoutParams.MATCH_PARENT else lp.width,
            if (lp.height == WindowManager.LayoutParams.MATCH_PARENT) FrameLayout.LayoutParams.MATCH_PARENT else lp.height,
            origGravity)
        // 原 x 挂在原 gravity 的横向锚边
        when (origGravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
            Gravity.END, Gravity.RIGHT -> flp.rightMargin = lp.x
            else -> flp.leftMargin = lp.x
        }
        // 底对齐时原 y 作底边距，否则作顶边距
        if ((origGravity and Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            flp.bottomMargin = lp.y
        } else {
            flp.topMargin = lp.y
        }
        val flip = FrameLayout(c).apply {
            clipChildren = false
            addView(content, flp)
        }
        val root = FrameLayout(c).apply { clipChildren = false; addView(flip, FrameLayout.LayoutParams(w, h, Gravity.CENTER)) }
        flip.rotation = 90f
        // The window itself now fills the screen, since the content's position is carried by
        // margins inside the rotated frame.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.FILL; lp.x = 0; lp.y = 0
        wm.addView(root, lp)
        synchronized(overlayRoots) { overlayRoots[content] = root }
    }

    @JvmStatic fun removeOverlay(wm: WindowManager, content: View) {
        // Falls back to the content itself when it was added without a wrapper.
        val root = synchronized(overlayRoots) { overlayRoots.remove(content) } ?: content
        wm.removeView(root)
    }
}
