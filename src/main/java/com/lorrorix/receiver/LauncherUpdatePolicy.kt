package com.lorrorix.receiver

/**
 * Reads the foreground package from a system activity dump and decides whether the launcher
 * should be restored. Both inputs may be null when they cannot be gathered.
 */
object LauncherUpdatePolicy {
    /**
     * Group 1 is the package before "/" inside the ActivityRecord braces on a resumed or
     * focused-app line.
     */
    private val RESUMED =
        Regex("""(?:mResumedActivity|topResumedActivity|mFocusedApp)[^\n]*?ActivityRecord\{[^}]*?\b([A-Za-z][A-Za-z0-9_.]*)/[A-Za-z0-9_.${'$'}]+""")
    /**
     * Fallback: package of the window that holds input focus.
     */
    private val FOCUS = Regex("""mCurrentFocus=Window\{[^}]*?\s([A-Za-z][A-Za-z0-9_.]*)/""")

    /** Owning package of the app actually in front, from a system activity dump; null when
     * it cannot be determined. */
    fun parseForegroundPackage(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        // A resumed activity wins over the focused window.
        RESUMED.find(raw)?.let { return it.groupValues[1] }
        return FOCUS.find(raw)?.groupValues?.get(1)
    }

    /** True when the foreground package is our own package or one of the Home packages;
     * false when the foreground package is unknown. */
    fun shouldRestoreLauncher(
        foregroundPackage: String?,
        selfPackage: String,
        homePackages: Set<String>,
    ): Boolean {
        // Unknown foreground never restores the launcher.
        if (foregroundPackage.isNullOrBlank()) return false
        if (foregroundPackage == selfPackage) return true
        return foregroundPackage in homePackages
    }
}
