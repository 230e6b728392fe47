/*
 * Saves the place picked from a city search result list as the weather location, then refreshes
 * the settings screen.
 */
package com.lorrorix.receiver

import com.lorrorix.receiver.weather.Place
import com.lorrorix.receiver.weather.Weather

internal class CitySelected(
    private val activity: LauncherSettingsActivity,
    private val found: List<Place>
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        Weather.setCity(activity, found[i])
        activity.refresh()
    }
}
