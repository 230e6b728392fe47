/*
 * Runs shell commands at a permission tier, with a per-call timeout defaulting to 30 seconds.
 */
package com.lorrorix.receiver.debloat

import java.io.Closeable

interface DebloatShell : Closeable {
    val tier: PermissionTier
    fun run(command: String, timeoutSeconds: Long = 30L): ShellResult
}
