/*
 * Confirms forgetting every AirPlay pairing by clearing the store, broadcasting the pairing
 * change, refreshing the settings screen and toasting a count taken from devices.size.
 */
package com.lorrorix.receiver

import com.velrirel.airplay.handshake.PairingStore

internal class AirPlayForgetAllConfirm(
    private val store: PairingStore,
    private val activity: LauncherSettingsActivity,
    private val devices: List<PairingStore.Device>
) : (NearboTvDialog) -> Boolean {
    override fun invoke(it: NearboTvDialog): Boolean {
        store.clearAll()
        // The broadcast goes out after the store is cleared, so the receiving service sees the
        // pairing store already emptied.
        CastService.sendAction(activity, "com.lorrorix.receiver.action.AIRPLAY_PAIRING_CHANGED")
        activity.refresh()
        NearboTvToast.show(activity, activity.getString(R.string.launcher_airplay_forgot_all, devices.size))
        return false
    }
}
