/*
 * Data class for one hour: time, kind, integer temp and optional rain chance.
 */
package com.lorrorix.receiver.weather

data class Hour(val time: Long, val kind: Kind, val temp: Int, val rainChance: Int?)
