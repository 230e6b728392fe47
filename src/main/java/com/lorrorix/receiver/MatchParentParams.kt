package com.lorrorix.receiver

import android.widget.FrameLayout

/** Layout params that fill the parent in both directions. */
internal val MatchParentParams = {
    FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
    )
}
