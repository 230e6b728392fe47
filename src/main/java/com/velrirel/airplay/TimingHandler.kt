package com.velrirel.airplay

import com.velrirel.util.Logger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * NTP client of an AirPlay session: asks the sender's timing port for its time every few
 * seconds and feeds each reply to [clock].
 */
class TimingHandler(
    private val sender: InetAddress,
    private val senderPort: Int,
    private val clock: AirPlayClock,
) {
    private val socket = DatagramSocket(0)
    val localPort: Int get() = socket.localPort
    @Volatile private var running = false

    fun start(scope: CoroutineScope) {
        running = true
        socket.soTimeout = 1000
        scope.launch(Dispatchers.IO) {
            val buf = ByteArray(128)
            while (running) {
                runCatching {
                    val request = ByteArray(32)
                    request[0] = 0x80.toByte(); request[1] = 0xd2.toByte(); request[3] = 7
                    val sent = System.currentTimeMillis() * 1000
                    putNtp(request, 24, sent)
                    socket.send(DatagramPacket(request, request.size, sender, senderPort))
                    val reply = DatagramPacket(buf, buf.size)
                    socket.receive(reply)
                    val received = System.currentTimeMillis() * 1000
                    if (reply.length >= 32) {
                        clock.onNtpSample(sent, ntpAt(buf, 16), ntpAt(buf, 24), received)
                    }
                }.onFailure { if (running && it !is java.net.SocketTimeoutException) Logger.d("NTP: $it") }
                delay(3000)
            }
        }
    }

    fun stop() {
        running = false
        runCatching { socket.close() }
    }

    companion object {
        private const val NTP_UNIX_OFFSET = 2_208_988_800L

        /** NTP seconds and 32-bit fraction -> Unix-epoch microseconds. */
        fun ntpToUs(seconds: Long, fraction: Long): Long =
            (seconds - NTP_UNIX_OFFSET) * 1_000_000L + (fraction * 1_000_000L ushr 32)

        private fun u32(b: ByteArray, at: Int): Long =
            ((b[at].toLong() and 0xff) shl 24) or ((b[at + 1].toLong() and 0xff) shl 16) or
                ((b[at + 2].toLong() and 0xff) shl 8) or (b[at + 3].toLong() and 0xff)

        private fun ntpAt(b: ByteArray, at: Int) = ntpToUs(u32(b, at), u32(b, at + 4))

        private fun putNtp(b: ByteArray, at: Int, unixUs: Long) {
            val seconds = unixUs / 1_000_000L + NTP_UNIX_OFFSET
            val fraction = ((unixUs % 1_000_000L) shl 32) / 1_000_000L
            for (i in 0 until 4) {
                b[at + i] = (seconds ushr (24 - 8 * i)).toByte()
                b[at + 4 + i] = (fraction ushr (24 - 8 * i)).toByte()
            }
        }
    }
}
