/*
 * Lists the three pairing modes that PairingPolicy branches on.
 */
package com.velrirel.airplay.handshake

enum class PairingMode {
    ALWAYS,
    FIRST_ONLY,
    NEVER,
}
