package com.velrirel.airplay

/** Playback progress snapshot: duration and position in seconds, playback rate, and readiness. */
data class PlaybackInfo(
    val durationSec: Double,
    val positionSec: Double,
    val rate: Double,
    val readyToPlay: Boolean,
)
