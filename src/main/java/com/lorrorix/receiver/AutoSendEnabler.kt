/*
 * Dialog callback that turns on automatic sending in DiagState and at once sets the shown value to
 * on, without refreshing the whole screen.
 */
package com.lorrorix.receiver

import android.widget.TextView

import com.lorrorix.receiver.diag.DiagState

internal class AutoSendEnabler(
    private val diag: DiagState,
    private val activity: LauncherSettingsActivity,
    private val autoSendValue: TextView
) : (NearboTvDialog) -> Boolean {
    override fun invoke(it: NearboTvDialog): Boolean {
        diag.setAutoSend(activity, true)
        autoSendValue.text = activity.getString(R.string.launcher_on)
        return false
    }
}
