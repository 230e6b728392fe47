package com.lorrorix.receiver

/** Icon size, icon x, label x and label width of a tile row. */
data class TileLabelColumn(val iconSize: Int, val iconLeft: Float, val textLeft: Float, val textWidth: Int)
