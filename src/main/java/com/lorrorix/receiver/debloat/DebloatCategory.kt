package com.lorrorix.receiver.debloat

/** Broad grouping of a debloat candidate. */
enum class DebloatCategory { ADS, TELEMETRY, STORE, PRELOADED, UPDATE, OTHER }
