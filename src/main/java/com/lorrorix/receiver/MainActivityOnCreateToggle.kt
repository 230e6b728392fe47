package com.lorrorix.receiver

class MainActivityOnCreateToggle(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(ready: Boolean) {
        // Ask the service to reconfigure AirPlay unless a session is already connected.
        if (ready && activity.service?.isAnyConnected() != true)
            CastService.sendAction(activity, "com.lorrorix.receiver.action.AIRPLAY_RECONFIGURE")
        // A probe-only launch in desktop mode closes the activity whether or not ready is set.
        if (activity.probeOnly && CastFlow.isDesktopMode(activity)) activity.finish()
    }
}
