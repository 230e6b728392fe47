package com.lorrorix.receiver

/**
 * Returns false for every input; all parameters are ignored.
 */
fun showsOuterFocusLabel(
    @Suppress("UNUSED_PARAMETER") kind: LauncherEntryKind,
    @Suppress("UNUSED_PARAMETER") ownPackage: Boolean,
    @Suppress("UNUSED_PARAMETER") hasBanner: Boolean,
): Boolean = false
