package com.lorrorix.receiver.debloat

import kotlin.text.Regex

/**
 * Builds the shell commands for disabling, enabling and listing packages.
 * Package names are validated before being put into a command.
 */
object DebloatCommands {
    /**
     * Allows only letters, digits, underscores and at least one dot, so no space or shell operator
     * reaches the command string.
     */
    private val PACKAGE_NAME = Regex("^[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+$")

    fun isSafePackageName(packageName: String): Boolean = PACKAGE_NAME.matches(packageName)

    fun disable(packageName: String): String {
        // Rejected names throw IllegalArgumentException, and no command is built.
        require(isSafePackageName(packageName)) { "unsafe package name" }
        return "pm disable-user --user 0 $packageName"
    }

    fun enable(packageName: String): String {
        require(isSafePackageName(packageName)) { "unsafe package name" }
        return "pm enable --user 0 $packageName"
    }

    fun listPackages(disabled: Boolean = false): String = if (disabled) "pm list packages -d" else "pm list packages"

    fun listSystemPackages(): String = "pm list packages -s"

    fun resolveHome(): String =
        "cmd package resolve-activity --brief -a android.intent.action.MAIN -c android.intent.category.HOME"
}
