/*
 * Data class pairing an alert's title and detail with an integer level and time.
 */
package com.lorrorix.receiver.weather

data class Alert(val title: String, val level: Int, val detail: String, val time: Long)
