package com.lorrorix.receiver.weather

/** A location to forecast. `detail` and `xiaomiKey` default to empty. */
data class Place(
    val name: String,
    val lat: Double,
    val lon: Double,
    val detail: String = "",
    val xiaomiKey: String = ""
)
