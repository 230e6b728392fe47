package com.velrirel.airplay.handshake

import com.lorrorix.receiver.companion.CompanionCrypto

/** TLV8 as HAP uses it: values over 255 bytes go out as fragments and are joined again on reading. */
object HapTlv {
    /** Entries in the map's order. */
    fun encode(entries: Map<Int, ByteArray>): ByteArray =
        CompanionCrypto.writeTlv(*entries.map { it.key to it.value }.toTypedArray())

    fun decode(data: ByteArray): Map<Int, ByteArray> = CompanionCrypto.readTlv(data)
}
