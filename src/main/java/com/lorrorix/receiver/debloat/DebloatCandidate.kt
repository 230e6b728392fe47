package com.lorrorix.receiver.debloat

/** A package considered for debloating. */
data class DebloatCandidate(
    val packageName: String,
    val label: String,
    val system: Boolean,
    val hasLauncherIcon: Boolean,
    val persistent: Boolean,
    val alreadyDisabled: Boolean,
    val category: DebloatCategory,
    val suggested: Boolean,
    val reason: DebloatReason,
)
