package com.lorrorix.receiver

/**
 * Reports a change in whether anyone is casting on the main thread.
 */
internal class CastStateNotifier(private val activity: LauncherActivity) : () -> Unit {
    /**
     * May be called from any thread; runOnUiThread runs at once if already on the main thread.
     */
    override fun invoke() {
        activity.runOnUiThread { activity.onCastStateChanged() }
    }
}
