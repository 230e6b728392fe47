package com.lorrorix.receiver

/** Red of the like heart. */
private const val HEART_RED = 0xFFFF4D6D.toInt()
