/*
 * Handles a tap on one entry in a list of paired AirPlay devices by opening a confirmation dialog
 * that offers to forget that device.
 */
package com.lorrorix.receiver

import com.velrirel.airplay.handshake.PairingStore

import kotlin.Unit

internal class AirPlayDeviceSelected(
    private val devices: List<PairingStore.Device>,
    private val activity: LauncherSettingsActivity,
    private val store: PairingStore
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        // The index must lie within devices, since List.get throws for an index out of range.
        val d = devices[i]
        NearboTvDialog.Builder(activity)
            .setTitle(activity.getString(R.string.launcher_airplay_forget_title))
            .setMessage(activity.getString(R.string.launcher_airplay_forget_message, d.name))
            .setPositiveButton(activity.getString(R.string.launcher_airplay_forget), AirPlayForgetConfirm(store, d, activity)).setDangerPositive(
                true
            )
            .setNegativeButton(activity.getString(android.R.string.cancel))
            .show()
    }
}
