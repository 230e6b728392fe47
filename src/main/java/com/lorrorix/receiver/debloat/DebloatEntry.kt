package com.lorrorix.receiver.debloat

/** One reviewed package's recorded state before and after. */
data class DebloatEntry(
    val packageName: String,
    val label: String,
    var stateBefore: String,
    var stateAfter: String? = null,
    var disabledByUs: Boolean = false,
    var restored: Boolean = false,
    val category: String = "",
)
