package com.lorrorix.receiver

import android.graphics.Bitmap

/**
 * 货架一帧的内容快照。
 */
data class ShelfContent(
    val mode: ShelfMode,
    /** 眉标。 */
    val eyebrow: String?,
    /** 主标题。 */
    val title: String,
    /** 副标题。 */
    val subtitle: String?,
    /** 置底辅助文案。 */
    val meta: String?,
    /** 媒体封面。 */
    val art: Bitmap?,
    /** 强调色。 */
    val accent: Int,
    val address: String? = null,
    val status: String? = null,
    val heroLabel: String? = null,
)
