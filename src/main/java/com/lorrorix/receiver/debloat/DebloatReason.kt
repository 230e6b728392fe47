package com.lorrorix.receiver.debloat

/** Why a package was flagged as a candidate. */
enum class DebloatReason { RULE, KNOWN, UNKNOWN, OTA }
