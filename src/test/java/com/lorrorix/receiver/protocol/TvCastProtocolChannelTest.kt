package com.lorrorix.receiver.protocol

import android.graphics.SurfaceTexture
import android.view.Surface
import com.lorrorix.receiver.AppPrefs
import com.lorrorix.receiver.CastChannel
import com.lorrorix.receiver.ChannelEvents
import com.lorrorix.receiver.SessionArbiter
import com.velrirel.airplay.StreamStats
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec

/** A computer casting to the TV on port 57123, through the channel as CastService builds it. */
@RunWith(RobolectricTestRunner::class)
class TvCastProtocolChannelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val arbiter get() = SessionArbiter.get(app)
    private val requests = CopyOnWriteArrayList<String>()
    private val connected = CopyOnWriteArrayList<Boolean>()
    private val videoIn = CopyOnWriteArrayList<ByteArray>()
    private val audioOut = CopyOnWriteArrayList<ByteArray>()
    private lateinit var channel: TvCastProtocolChannel

    // Decoders that pass their input through, so what reaches them (and the AudioTrack) can be read.
    private fun recorder(into: MutableList<ByteArray>?) = ShadowMediaCodec.CodecConfig(65536, 65536) { i, o ->
        val b = ByteArray(i.remaining()).also { i.get(it) }
        into?.add(b)
        o.put(b)
    }

    @Before
    fun start() {
        SessionArbiter.resetForTest()
        ShadowMediaCodec.addDecoder("video/avc", recorder(videoIn))
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", recorder(null))
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> audioOut.add(data) }
        channel = TvCastProtocolChannel(
            context = app,
            displayName = AppPrefs.deviceDisplayName(app),
            events = object : ChannelEvents {
                override fun onSessionRequest(channel: CastChannel, protocolName: String) { requests += protocolName }
            },
            panelSize = { 1280 to 720 },
            onConnectionChanged = { connected += it },
            onSessionAdmit = { key, sender, address ->
                arbiter.acquire("tvcast", key, sender, address).takeIf { !it.granted }?.owner?.deviceName
            },
            onSessionRelease = { key -> arbiter.release("tvcast", key) },
        )
        // mDNS has no daemon here; the port is bound before registration is tried.
        runCatching { channel.advertise() }
    }

    @After
    fun stop() {
        channel.withdraw()
        ShadowMediaCodec.clearCodecs()
        ShadowAudioTrack.resetTest()
    }

    private class Computer(from: String) {
        val socket = Socket(InetAddress.getLoopbackAddress(), 57123, InetAddress.getByName(from), 0)
        val out = DataOutputStream(socket.getOutputStream())
        val input = DataInputStream(socket.getInputStream())
        fun send(type: Int, vararg parts: ByteArray) =
            TvCastWireProtocol.writeMessage(out, type.toByte(), parts.fold(ByteArray(0)) { a, b -> a + b })
        fun read() = TvCastWireProtocol.readMessage(input)
        fun hello(): TvCastWireProtocol.Message? { send(1, TvCastWireProtocol.encodeHello("Laptop")); return read() }
    }

    private fun u16(n: Int) = byteArrayOf((n shr 8).toByte(), n.toByte())
    private fun u32(n: Int) = ByteBuffer.allocate(4).putInt(n).array()
    private fun u64(n: Long) = ByteBuffer.allocate(8).putLong(n).array()
    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!ok()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    @Test
    fun helloPingRotationThenBusyForASecondComputerAndByeEnds() {
        val pc = Computer("127.0.0.1")
        val ack = pc.hello()!!
        assertEquals(2, ack.type.toInt())
        assertArrayEquals(byteArrayOf(1) + u32(1280) + u32(720), ack.payload)
        waitFor("session request") { requests == listOf("TvCast") && connected == listOf(true) }

        pc.send(6)
        assertEquals(7, pc.read()!!.type.toInt())
        StreamStats.displayRotationDegrees = 0
        pc.send(9, byteArrayOf(1))
        waitFor("rotation") { StreamStats.displayRotationDegrees == 90 }

        val other = Computer("127.0.0.2")
        assertEquals(8, other.hello()!!.type.toInt())
        assertNull(other.read())

        pc.send(8)
        waitFor("session end") { connected == listOf(true, false) }
        assertNull(arbiter.owner)
    }

    @Test
    fun videoReachesTheDecoderOnceASurfaceIsGivenAndAudioReachesTheTrack() {
        val pc = Computer("127.0.0.1")
        pc.hello()
        val sps = hex("0000000167640028acd940780227e584000003000400000300c83c60c658")
        val pps = hex("0000000168ebe3cb22c0")
        pc.send(3, u16(sps.size), sps, u16(pps.size), pps, u32(1920), u32(1080))
        val idr = hex("0000000165888888")
        pc.send(4, u64(0), idr)
        Thread.sleep(300)
        assertTrue(videoIn.none { it.contentEquals(idr) })

        channel.attachSurface(Surface(SurfaceTexture(0)))
        pc.send(4, u64(33_333), idr)
        waitFor("frame at the decoder") { videoIn.any { it.contentEquals(idr) } }

        val aac = hex("21100504a0")
        pc.send(10, u32(48_000), byteArrayOf(2), u16(2), hex("1190"))
        pc.send(11, u64(0), aac)
        waitFor("audio at the track") { audioOut.any { it.contentEquals(aac) } }
    }
}
