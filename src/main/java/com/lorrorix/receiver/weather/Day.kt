/*
 * Data class for one day: date, kind, high and low, optional rain chance.
 */
package com.lorrorix.receiver.weather

data class Day(val date: Long, val kind: Kind, val high: Int, val low: Int, val rainChance: Int?)
