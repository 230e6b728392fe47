/*
 * When the service connects, refreshes the waiting overlay on the UI thread.
 */
package com.lorrorix.receiver

class MainActivityOnServiceConnected(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.runOnUiThread { activity.updateWaitingOverlay() }
}
