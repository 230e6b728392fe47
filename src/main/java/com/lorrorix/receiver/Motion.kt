/*
 * Provides shared interpolators and a short tilt-and-shift nudge that leaves a view back at rest.
 */
package com.lorrorix.receiver

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator

/**
 * 全局可调的动效曲线.
 * - ease: 减速收尾, 平滑不硬停
 * - spring: 有回弹
 */
object Motion {
    val ease = DecelerateInterpolator(2f)

    val spring = OvershootInterpolator(1.6f)

    /**
     * 视差轻晃: 按 dx/dy 方向小幅转动并平移, 再回位.
     */
    fun bump(v: View, dx: Int, dy: Int) {
        // Camera distance grows with the view's width, so wider views get the same mild
        // perspective.
        v.cameraDistance = v.width * 12f // 拉远相机, 透视变形不过大
        v.animate().cancel() // 先停掉进行中的属性动画
        // The value goes 0 to 1 to 0, so the view returns to rest; with dx = 1 and dy = 0 it peaks
        // at rotationY = 7 degrees and rotationX = 0.
        ValueAnimator.ofFloat(0f, 1f, 0f).apply {
            duration = 260
            addUpdateListener {
                val f = it.animatedValue as Float
                v.rotationY = dx * 7f * f
                v.rotationX = -dy * 7f * f
                v.translationX = dx * v.dp(5) * f
                v.translationY = dy * v.dp(5) * f
            }
            start()
        }
    }
}
