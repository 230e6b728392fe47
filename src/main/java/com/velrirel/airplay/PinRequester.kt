package com.velrirel.airplay

/**
 * Process-wide name of the sender requesting AirPlay pairing, so the PIN prompt can be labelled with that
 * device.
 */
object PinRequester {
    /**
     * Volatile so a name set on one thread is seen by the thread showing the prompt; null means no
     * sender is named.
     */
    @Volatile
    @JvmStatic
    var who: String? = null
}
