/*
 * Applies a choice between full and standard remote modes, where index 0 means full and any other
 * index means standard.
 */
package com.lorrorix.receiver

import com.lorrorix.receiver.nearbo.RemoteExecutor

internal class RemoteModeSelected(
    private val full: Boolean,
    private val activity: LauncherSettingsActivity
) : (Int) -> Unit {
    override fun invoke(which: Int) {
        val wantFull = which == 0
        // The ADB mode is switched and a toast shown only when the choice differs from the current
        // mode. A second refresh runs 2500 ms later, unless the activity is destroyed by then.
        if (wantFull != full) {
            RemoteExecutor.get(activity).setAdbMode(wantFull)
            NearboTvToast.show(
                activity,
                (if (wantFull)
                    activity.tr(
                        "Full mode: connecting to this TV's ADB", "完整模式：正在连接电视的 ADB",
                        "完整模式：正在連接電視的 ADB"
                    )
                else
                    activity.tr(
                        "Standard mode: ADB is no longer used", "标准模式：不再使用 ADB", "標準模式：不再使用 ADB"
                    ))!!
            )
            activity.window.decorView.postDelayed({ if (!activity.isDestroyed) activity.refresh() }, 2500)
        }
        // Refreshes at once in every case, even when the chosen mode equals the current one.
        activity.refresh()
    }
}
