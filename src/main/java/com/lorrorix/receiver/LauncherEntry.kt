package com.lorrorix.receiver

/**
 * One desktop tile. [key] is the tile's identity (the app's key, or `@cast` and the like for the
 * launcher's own tiles); equality covers every field, so the adapter's diff rebinds a changed tile.
 */
data class LauncherEntry(
    val key: String,
    val label: String,
    val kind: LauncherEntryKind,
    val app: LauncherApp? = null,
)
