/*
 * Fills the input method row with one of three states: on when NearboIme is active, Not chosen
 * when it is enabled but not active, otherwise off.
 */
package com.lorrorix.receiver

import android.widget.TextView

import com.lorrorix.receiver.remote.NearboIme

internal class ImeValueUpdate(private val imeValue: TextView, private val activity: LauncherSettingsActivity) : () -> Unit {
    override fun invoke() {
        imeValue.text = when {
            NearboIme.active(activity) -> activity.getString(R.string.launcher_on)
            NearboIme.enabled(activity) -> activity.tr("Not chosen", "未选用", "未選用")
            else -> activity.getString(R.string.launcher_off)
        }
    }
}
