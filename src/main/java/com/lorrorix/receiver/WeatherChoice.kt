/*
 * Handles the weather setting choice. Index 0 turns on automatic location, 1 asks for a city, and
 * any other index turns weather off. Both 0 and the off case refresh at once.
 */
package com.lorrorix.receiver

import com.lorrorix.receiver.weather.Weather

internal class WeatherChoice(
    private val store: Weather,
    private val activity: LauncherSettingsActivity
) : (Int) -> Unit {
    override fun invoke(which: Int) {
        when (which) {
            0 -> {
                store.setAuto(activity)
                activity.refresh()
            }

            1 -> activity.askCity()
            else -> {
                store.setOff(activity)
                activity.refresh()
            }
        }
    }
}
