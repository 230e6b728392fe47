/*
 * Completes an Android TV pairing with the code typed into a dialog. The dialog callback reads the
 * input and starts a background thread named AtvPair, so the UI thread is not blocked. That thread
 * finishes the pairing and turns the brand on only if it succeeds. It then reruns the brand probe,
 * whose callback posts a toast and a refresh to the UI thread and notifies RemoteExecutor.
 */
package com.lorrorix.receiver

import com.lorrorix.receiver.nearbo.BrandRemotes
import com.lorrorix.receiver.nearbo.NearboPrefs
import com.lorrorix.receiver.nearbo.RemoteExecutor

internal class AndroidTvPairingConfirm(
    private val activity: LauncherSettingsActivity,
    private val pairing: Any?,
    private val adapter: BrandRemotes.Adapter
) :
    (NearboTvDialog) -> Boolean {
    override fun invoke(d: NearboTvDialog): Boolean {
        // A missing input field or missing text yields an empty code rather than null.
        val input = d.getInput()?.text?.toString() ?: ""
        Thread({ finishPairing(activity, pairing, input, adapter) }, "AtvPair").start()
        return false
    }

    private fun finishPairing(
        activity: LauncherSettingsActivity,
        pairing: Any?,
        code: String,
        adapter: BrandRemotes.Adapter
    ) {
        val ok = BrandRemotes.finishAndroidTvPairing(activity, pairing, code)
        if (ok) NearboPrefs.setBrandOn(activity, adapter.id(), true)
        BrandRemotes.probe(activity) {
            activity.runOnUiThread {
                // The activity may have been destroyed while pairing ran in the background, so the
                // toast and refresh are skipped in that case.
                if (!activity.isDestroyed) {
                    NearboTvToast.show(
                        activity,
                        (if (ok) activity.tr("Paired", "已配对", "已配對")
                        else activity.tr("The code did not match; try again", "代码不对，请再试一次", "代碼不對，請再試一次"))!!,
                        !ok
                    )
                    activity.refresh()
                }
            }
            RemoteExecutor.get(activity).changed()
        }
    }
}
