package com.lorrorix.receiver.companion

/**
 * Input sink driven by a Companion session.
 */
interface CompanionInput {
    /** Handles a media-control command and returns the reply content. */
    fun mcc(command: Int, content: Map<*, *>): Map<String, Any>

    /** Key press or release for the given code. */
    fun hid(code: Int, down: Boolean)

    /** Touch event of the given phase at (x, y). */
    fun touch(phase: Int, x: Double, y: Double)

    /** Is a text field focused? Defaults to false. */
    fun hasTextField(done: (Boolean) -> Unit) = done(false)

    /** Replace the focused field's text. */
    fun text(fullText: String)

    /** Open the app described by [content]. */
    fun launchApp(content: Map<*, *>)

    /** Map of launchable app names to their identifiers; empty by default. */
    fun launchableApps(): Map<String, String> = emptyMap()
}
