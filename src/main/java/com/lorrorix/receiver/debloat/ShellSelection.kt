/*
 * Pairs the chosen tier with its shell, which is null for NONE, and a reason.
 */
package com.lorrorix.receiver.debloat

data class ShellSelection(val tier: PermissionTier, val shell: DebloatShell?, val detail: String)
