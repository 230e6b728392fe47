/*
 * Turns companion-protocol events into calls on a RemoteExecutor. HID button codes and media
 * commands become named key presses or volume changes. Touch phases become either relative pad
 * motion or one dpad or select key, and app-launch and text requests are passed through. Touch
 * handling keeps state across calls: a begin records the start and last positions and whether pad
 * mode was accepted, moves report deltas from the last position, and an end uses the total
 * displacement and then clears the flags.
 */
package com.lorrorix.receiver.companion

import android.util.Log
import com.lorrorix.receiver.nearbo.RemoteExecutor
import kotlin.math.abs

/**
 * Maps the companion [CompanionInput] onto the [RemoteExecutor].
 * Every delivery is logged under the logcat tag "NearboCompanion".
 */
class TvCompanionInput(
    private val remote: RemoteExecutor,
) : CompanionInput {
    private val tag = "NearboCompanion"

    /**
     * Set only by phase 1 and cleared by phase 4, so an end with no begin before it does nothing.
     */
    private var touchActive = false
    /**
     * Holds the result of the "pad_start" call; when false, moves are not forwarded and the end
     * becomes a swipe key.
     */
    private var padTouch = false
    private var touchStartX = 0.0; private var touchStartY = 0.0
    private var lastX = 0.0; private var lastY = 0.0

    /**
     * Only presses act. Codes 18 and 19 send the same keys as 1 and 2, and several codes are only
     * logged.
     */
    override fun hid(code: Int, down: Boolean) {
        if (!down) return // act on the press only
        when (code) {
            1 -> key("dpad_up")
            2 -> key("dpad_down")
            3 -> key("dpad_left")
            4 -> key("dpad_right")
            5 -> key("back")
            6 -> key("ok")
            7 -> key("home")
            8 -> remote.adjustVolume(+1)
            9 -> remote.adjustVolume(-1)
            10 -> Log.d(tag, "HID Siri ignored (no voice channel)")
            // 11 screensaver / 12 sleep / 13 wake: ignored.
            11 -> Log.d(tag, "HID screensaver ignored")
            12, 13 -> Log.i(tag, "HID sleep/wake ignored by policy")
            14 -> key("play_pause")
            15, 16 -> Log.d(tag, "HID channel ${if (code == 15) "+" else "-"} ignored")
            17 -> Log.d(tag, "HID guide ignored")
            18 -> key("dpad_up")
            19 -> key("dpad_down")
            else -> Log.d(tag, "unknown HID code $code")
        }
    }

    /**
     * Turns an exception from performKey into a warning log, so callers such as hid and touch
     * never see it.
     */
    private fun key(name: String) {
        runCatching { remote.performKey(name) }
            .onFailure { Log.w(tag, "key $name failed: ${it.message}") }
    }

    /**
     * The returned map is the reply; only command 5 can make it non-empty.
     */
    override fun mcc(command: Int, content: Map<*, *>): Map<String, Any> = when (command) {
        1, 2 -> { key("play_pause"); emptyMap() }
        3 -> { key("next"); emptyMap() }
        4 -> { key("prev"); emptyMap() }
        5 -> { // Volume query: answered with "_vol" when the volume is known.
            val v = remote.volume()
            // NaN stands for an unknown volume, so the reply carries no "_vol" rather than NaN.
            if (v.isNaN()) emptyMap()
            else linkedMapOf("_vol" to v)
        }
        // For example "_vol" = 1.4 gives setVolume(1.0). A missing or non-numeric value skips the
        // call.
        6 -> { // Set volume, clamped to 0.0-1.0.
            (content["_vol"] as? Number)?.toDouble()
                ?.let { remote.setVolume(it.coerceIn(0.0, 1.0)) }
            emptyMap()
        }
        7, 8, 9, 10, 11 -> emptyMap()
        else -> emptyMap()
    }

    override fun touch(phase: Int, x: Double, y: Double) {
        // 1 = begin, 3 = move, 4 = end, 5 = tap. Without pad support a
        // released touch becomes a dpad key or a select.
        when (phase) {
            1 -> {
                touchActive = true
                touchStartX = x; touchStartY = y
                lastX = x; lastY = y
                // Pad mode is decided once per touch, here at the begin.
                padTouch = remote.companionPad("pad_start", 0f, 0f)
            }
            3 -> {
                if (padTouch) {
                    // The delta is taken from the previous position, not the start: a move from x
                    // 100 to 150 sends 50 * 0.3 = 15f.
                    remote.companionPad("move", ((x - lastX) * PAD_DP).toFloat(), ((y - lastY) * PAD_DP).toFloat())
                }
                // Updated even without pad mode, so later deltas stay relative to the last
                // reported point.
                lastX = x; lastY = y
            }
            4 -> if (touchActive) {
                if (padTouch) {
                    remote.companionPad("pad_swipe", ((x - touchStartX) * PAD_DP).toFloat(), ((y - touchStartY) * PAD_DP).toFloat())
                } else {
                    performSwipe(x - touchStartX, y - touchStartY)
                }
                // Both flags are reset so that a repeated end is ignored.
                touchActive = false; padTouch = false
            }
            5 -> key("ok")
            else -> Log.d(tag, "unknown touch phase $phase")
        }
    }

    /**
     * The dominant axis must reach 60 units. For example dx=80, dy=-20 gives dpad_right, while
     * dx=40, dy=30 or equal magnitudes give ok.
     */
    private fun performSwipe(dx: Double, dy: Double) {
        val adx = abs(dx); val ady = abs(dy)
        when {
            adx > ady && adx >= 60 -> key(if (dx > 0) "dpad_right" else "dpad_left")
            ady > adx && ady >= 60 -> key(if (dy > 0) "dpad_down" else "dpad_up")
            else -> key("ok")
        }
    }

    /**
     * The first non-null of the three keys is taken, and the String cast comes after that. A
     * non-string value under an earlier key therefore stops the search and nothing is launched.
     */
    override fun launchApp(content: Map<*, *>) {
        val bundle = (content["_bundleID"]
            ?: content["_bundleId"]
            ?: content["bundleID"]) as? String
        if (!bundle.isNullOrBlank()) {
            runCatching { remote.launch(bundle, null) }
                .onFailure { Log.w(tag, "launch $bundle failed: ${it.message}") }
        }
    }

    /**
     * A failure from apps() yields an empty map. When a package name repeats, the last label wins.
     */
    override fun launchableApps(): Map<String, String> =
        runCatching { remote.apps().associate { it.packageName to it.label } }
            .getOrDefault(emptyMap())

    override fun hasTextField(done: (Boolean) -> Unit) = remote.hasFocusedField { done(it) }

    override fun text(fullText: String) {
        // The full text is sent on every edit.
        remote.setText(fullText) { r -> if (!r.ok) Log.w(tag, "RTI text injection rejected: ${r.reason}") }
    }

    private companion object {
        /**
         * Scale from touch coordinates to pad units, used for both move deltas and the final
         * swipe.
         */
        const val PAD_DP = 0.3
    }
}
