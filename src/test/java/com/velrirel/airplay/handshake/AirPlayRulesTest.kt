package com.velrirel.airplay.handshake

import org.robolectric.RuntimeEnvironment
import android.content.Context
import com.tallano.appleconnect.ap.Crypto
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AirPlayRulesTest {
    companion object {
        private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

        /** A 352-frame stereo packet that ffmpeg's ALAC encoder made (with channel mixing and runs of
         *  zeros) from the triangle wave below; the trailing zero padding is left off. */
        val frame = hex(
            "200010000002c03e020d080111ff540023fffa0d08010fff58001ffffdff26ab9c138670ce1817000000000000000000" +
            "00000018302208000000000000000000000001861110000000000000328f203311200000000000003ae70000000001f7" +
            "f50001ff01c1eae54e1c100033112000000000000000d91200000000001d738054bcaf2bcaf2bd34a5e5795e5795e579" +
            "5e9a52f2bcaf2bcaf2bcaf4ff80dcb6d10747880000000000001988a00000000000075ce0000000f9883ae700000000f" +
            "bfad0000003efeb4007fc0707b97002a0000cc448000000000000006c8900000000001d738054bcaf2bcaf2bd34a5e57" +
            "95e5795e5795e9a52f2bcaf2bcaf2bcafff0ce4932974ba5c16030000000000000000002070803000000000000000000" +
            "43901800000000000013c1800000000b34c000001669801ff0095f45ae50804740c00000000013c18000000b34c00000" +
            "1669800005fb4c00005ff009973e110800000000027830000000059a6000000b34c00000bf6980000bf69801ff0095f6" +
            "464828423a0600000000009e0c00000059a60000017ed300000bf6980000e0"
        )
    }

    @Test
    fun alacDecodesAnEncodersFrameToItsPcm() {
        val pcm = AlacDecoder(44100, 2, 352).decode(frame)!!
        val expected = ByteArray(352 * 4)
        for (i in 0 until 352) {
            val t = i % 176
            val l = (if (t < 88) t else 176 - t) * 300 - 13200
            val r = Math.floorDiv(l * 3, 4) + if (i % 16 == 0) 1 else 0
            for ((k, v) in listOf(l, r).withIndex()) {
                expected[4 * i + 2 * k] = v.toByte(); expected[4 * i + 2 * k + 1] = (v shr 8).toByte()
            }
        }
        assertArrayEquals(expected, pcm)
    }

    @Test
    fun aPaddedBufferedAudioPacketDecryptsWithTagAndNonceAtTheEnd() {
        val key = ByteArray(32) { it.toByte() }
        val header = byteArrayOf(0xA0.toByte(), 0x60, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1)
        val nonce = ByteArray(12).also { it[4] = 7 }
        val sealed = Crypto.seal(key, nonce, header.copyOfRange(4, 12), frame, 0, frame.size)
        val packet = header + sealed.copyOf(frame.size) + byteArrayOf(0, 0, 3) +
            sealed.copyOfRange(frame.size, sealed.size) + nonce.copyOfRange(4, 12)
        assertArrayEquals(frame, BufferedAudioCrypto.decrypt(packet, key)?.payload)
    }

    @Test
    fun tlvSplitsLongValuesIntoFragmentsAndJoinsThem() {
        val key = ByteArray(384) { it.toByte() }
        val wire = HapTlv.encode(linkedMapOf(6 to byteArrayOf(2), 3 to key))
        assertEquals(3 + 2 + 255 + 2 + 129, wire.size)
        assertEquals(3, wire[3 + 2 + 255].toInt())
        val back = HapTlv.decode(wire)
        assertArrayEquals(key, back[3]); assertArrayEquals(byteArrayOf(2), back[6])
    }

    @Test
    fun pairedDevicesOutliveTheStoreAndForgettingRemovesThem() {
        val app: Context = RuntimeEnvironment.getApplication()
        val a = ByteArray(32) { 1 }; val b = ByteArray(32) { 2 }
        PairingStore(app).run { remember(a, "Phone A"); remember(b, "Phone B") }
        val store = PairingStore(app)
        assertTrue(store.isTrusted(a) && store.hasAnyPairing())
        assertEquals(listOf("Phone A", "Phone B"), store.devices().map { it.name })
        store.remove(store.devices().first().id)
        assertFalse(PairingStore(app).isTrusted(a)); assertTrue(PairingStore(app).isTrusted(b))
        val keyBefore = PairingKeys(app).edPublic
        store.clearAll()
        assertFalse(PairingStore(app).hasAnyPairing())
        assertArrayEquals(keyBefore, PairingKeys(app).edPublic)
    }
}
