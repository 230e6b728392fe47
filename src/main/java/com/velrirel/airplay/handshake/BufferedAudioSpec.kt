package com.velrirel.airplay.handshake

import java.net.InetAddress

/** Sender audio format. */
data class BufferedAudioSpec(
    /** Sample rate in Hz (e.g. 44100). */
    val sampleRate: Int,
    val channels: Int,
    val codecType: Int,
    val framesPerPacket: Int,
    /** Packet key; null when none was given. */
    val sharedKey: ByteArray?,
    val audioFormat: Long,
    val senderName: String,
    /** Sender's timing port, or 0. */
    val senderTimingPort: Int = 0,
    /** Sender's address, if known. */
    val remoteAddress: InetAddress? = null,
)
