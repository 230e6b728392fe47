package com.lorrorix.receiver

import android.graphics.Rect
import android.view.View
import android.view.animation.Interpolator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Scrolls the launcher grid itself when a child asks to be shown: the first
 * row glides back to the top, every other row to the offset the activity gives
 * it.
 */
internal class LauncherGridLayoutManager(
    private val activity: LauncherActivity,
    spanCount: Int,
) : GridLayoutManager(activity, spanCount) {

    override fun requestChildRectangleOnScreen(
        parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean,
    ): Boolean {
        // For example, position 7 with 4 columns is row 1.
        val row = getPosition(child) / activity.cols

        // Distance still to scroll; zero means the row is already in place.
        val want = (if (row == 0) 0 else activity.expandedOffsetFor(row)) - activity.scrollY
        if (want != 0) parent.smoothScrollBy(0, want, Motion.ease as Interpolator, 360)
        // Returning true marks the request handled, so the default scroll does not also run.
        return true
    }
}
