/*
 * Confirms forgetting one AirPlay device by removing it by id, broadcasting the change, refreshing
 * and toasting, then reopening the pairing manager.
 */
package com.lorrorix.receiver

import com.velrirel.airplay.handshake.PairingStore

internal class AirPlayForgetConfirm(
    private val store: PairingStore,
    private val d: PairingStore.Device,
    private val activity: LauncherSettingsActivity
) : (NearboTvDialog) -> Boolean {
    override fun invoke(it: NearboTvDialog): Boolean {
        store.remove(d.id)
        CastService.sendAction(activity, "com.lorrorix.receiver.action.AIRPLAY_PAIRING_CHANGED")
        activity.refresh()
        NearboTvToast.show(activity, activity.getString(R.string.launcher_airplay_forgot_one, d.name))
        // The pairing manager reopens after 260 ms, and only if the activity is not finishing by
        // then.
        activity.window.decorView.postDelayed({ if (!activity.isFinishing) activity.manageAirPlayPairings() }, 260)
        return false
    }
}
