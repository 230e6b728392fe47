/*
 * Sets a TextView to the on or off string, depending on whether NearboAccessibilityService reports
 * a connection at the moment it is invoked.
 */
package com.lorrorix.receiver

import android.widget.TextView

import com.lorrorix.receiver.nearbo.NearboAccessibilityService

internal class AccessibilityValueUpdate(private val view: TextView, private val activity: LauncherSettingsActivity) :
    () -> Unit {
    override fun invoke() {
        view.text = activity.getString(
            if (NearboAccessibilityService.isConnected()) R.string.launcher_on else R.string.launcher_off
        )
    }
}
