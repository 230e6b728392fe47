package com.velrirel.airplay.handshake

/**
 * Apple Lossless decoder for 16-bit streams (the AirPlay format: pb 40, mb 10, kb 14, max run 255).
 * Decodes single-channel and channel-pair elements, compressed (adaptive Golomb residuals through
 * the dynamic predictor, then stereo unmixing) or escaped (verbatim samples).
 */
class AlacDecoder(
    private val sampleRate: Int,
    private val channels: Int,
    private val framesPerPacket: Int,
) {
    private val mixU = IntArray(framesPerPacket)
    private val mixV = IntArray(framesPerPacket)
    private val predictor = IntArray(framesPerPacket)

    /** One packet -> interleaved 16-bit little-endian PCM, or null when the frame is malformed. */
    fun decode(frame: ByteArray): ByteArray? = try {
        decodeFrame(Bits(frame))
    } catch (_: RuntimeException) {
        null
    }

    fun close() {}

    private fun decodeFrame(bits: Bits): ByteArray? {
        var out = ShortArray(0)
        var channel = 0
        while (true) {
            when (bits.read(3)) {
                ID_SCE, ID_LFE -> { val n = element(bits, 1); out = put(out, channel, 1, n); channel += 1 }
                ID_CPE -> { val n = element(bits, 2); out = put(out, channel, 2, n); channel += 2 }
                ID_DSE -> {
                    bits.read(4)
                    val align = bits.read(1)
                    var count = bits.read(8)
                    if (count == 255) count += bits.read(8)
                    if (align != 0) bits.align()
                    bits.skip(count * 8)
                }
                ID_FIL -> {
                    var count = bits.read(4)
                    if (count == 15) count += bits.read(8) - 1
                    bits.skip(count * 8)
                }
                ID_END -> break
                else -> return null
            }
            if (channel >= channels) break
        }
        val pcm = ByteArray(out.size * 2)
        for (i in out.indices) {
            pcm[2 * i] = out[i].toInt().toByte()
            pcm[2 * i + 1] = (out[i].toInt() shr 8).toByte()
        }
        return pcm
    }

    /** Copies [n] samples of the mix buffers into channel [first] (and [first] + 1) of [out]. */
    private fun put(out: ShortArray, first: Int, count: Int, n: Int): ShortArray {
        val dest = if (out.size >= n * channels) out else ShortArray(n * channels).also { out.copyInto(it) }
        for (i in 0 until n) {
            if (count == 1) dest[i * channels + first] = mixU[i].toShort()
            else if (first + 1 < channels) {
                dest[i * channels + first] = mixU[i].toShort()
                dest[i * channels + first + 1] = mixV[i].toShort()
            }
        }
        return dest
    }

    /** Decodes one element into [mixU] (and [mixV]); returns its sample count. */
    private fun element(bits: Bits, count: Int): Int {
        bits.read(4) // element instance tag
        require(bits.read(12) == 0)
        val partial = bits.read(1)
        val bytesShifted = bits.read(2)
        val escaped = bits.read(1)
        val n = if (partial != 0) (bits.read(16) shl 16) or bits.read(16) else framesPerPacket
        require(n in 1..framesPerPacket)
        if (escaped != 0) {
            for (i in 0 until n) {
                mixU[i] = bits.read(BIT_DEPTH).toShort().toInt()
                if (count == 2) mixV[i] = bits.read(BIT_DEPTH).toShort().toInt()
            }
            return n
        }
        val shift = bytesShifted * 8
        val chanBits = BIT_DEPTH - shift + count - 1
        val mixBits = bits.read(8)
        val mixRes = bits.read(8).toByte().toInt()
        val mode = IntArray(count); val denShift = IntArray(count); val pbFactor = IntArray(count)
        val coefs = Array(count) { IntArray(0) }
        for (c in 0 until count) {
            val a = bits.read(8); val b = bits.read(8)
            mode[c] = a shr 4; denShift[c] = a and 15; pbFactor[c] = b shr 5
            coefs[c] = IntArray(b and 31) { bits.read(16).toShort().toInt() }
        }
        val shiftAt = bits.position
        if (shift != 0) bits.skip(shift * n * count)
        for (c in 0 until count) {
            val mix = if (c == 0) mixU else mixV
            dynDecomp(bits, PB * pbFactor[c] / 4, n, chanBits)
            if (mode[c] != 0) unpcBlock(predictor, predictor, n, IntArray(0), 31, chanBits, 0)
            unpcBlock(predictor, mix, n, coefs[c], coefs[c].size, chanBits, denShift[c])
        }
        if (count == 2 && mixRes != 0) {
            for (i in 0 until n) {
                val l = mixU[i] + mixV[i] - ((mixRes * mixV[i]) shr mixBits)
                mixU[i] = l; mixV[i] = l - mixV[i]
            }
        }
        if (shift != 0) {
            // The low bytes that were split off before prediction follow the element header.
            val end = bits.position
            bits.position = shiftAt
            for (i in 0 until n) {
                mixU[i] = (mixU[i] shl shift) or bits.read(shift)
                if (count == 2) mixV[i] = (mixV[i] shl shift) or bits.read(shift)
            }
            bits.position = end
        }
        return n
    }

    /** Adaptive Golomb residuals into [predictor]. */
    private fun dynDecomp(bits: Bits, pb: Int, n: Int, chanBits: Int) {
        var mb = MB
        var zmode = 0
        var c = 0
        while (c < n) {
            val k = minOf(31 - Integer.numberOfLeadingZeros((mb ushr QBSHIFT) + 3), KB)
            val m = (1 shl k) - 1
            val value = golomb32(bits, m, k, chanBits)
            val nd = value + zmode
            predictor[c++] = ((nd + 1) ushr 1) * ((-(nd and 1)) or 1)
            mb = pb * (value + zmode) + mb - ((pb * mb) shr QBSHIFT)
            if (value > 0xffff) mb = 0xffff
            zmode = 0
            if ((mb shl MMULSHIFT) < QB && c < n) {
                zmode = 1
                val kz = Integer.numberOfLeadingZeros(mb) - BITOFF + ((mb + MOFF) shr MDENSHIFT)
                val run = golomb16(bits, ((1 shl kz) - 1) and WB, kz)
                require(c + run <= n)
                repeat(run) { predictor[c++] = 0 }
                if (run >= 65535) zmode = 0
                mb = 0
            }
        }
    }

    private fun golomb32(bits: Bits, m: Int, k: Int, maxBits: Int): Int {
        val pre = Integer.numberOfLeadingZeros(bits.peek32().inv())
        if (pre >= MAX_PREFIX) {
            bits.skip(MAX_PREFIX)
            return bits.read(maxBits)
        }
        bits.skip(pre + 1)
        if (k == 1) return pre
        val v = bits.peek32() ushr (32 - k)
        bits.skip(k - 1)
        var result = pre * m
        if (v >= 2) { result += v - 1; bits.skip(1) }
        return result
    }

    private fun golomb16(bits: Bits, m: Int, k: Int): Int {
        val pre = Integer.numberOfLeadingZeros(bits.peek32().inv())
        if (pre >= MAX_PREFIX) {
            bits.skip(MAX_PREFIX)
            return bits.read(16)
        }
        bits.skip(pre + 1)
        val v = bits.peek32() ushr (32 - k)
        if (v < 2) { bits.skip(k - 1); return pre * m }
        bits.skip(k)
        return pre * m + v - 1
    }

    /** The dynamic predictor: rebuilds samples from residuals, adapting [coefs] as it goes. */
    private fun unpcBlock(pc: IntArray, out: IntArray, n: Int, coefs: IntArray, active: Int, chanBits: Int, denShift: Int) {
        val chanShift = 32 - chanBits
        out[0] = pc[0]
        if (active == 0) { pc.copyInto(out, 1, 1, n); return }
        if (active == 31) {
            var prev = out[0]
            for (j in 1 until n) { prev = ((pc[j] + prev) shl chanShift) shr chanShift; out[j] = prev }
            return
        }
        val denHalf = 1 shl (denShift - 1)
        for (j in 1..minOf(active, n - 1)) out[j] = ((pc[j] + out[j - 1]) shl chanShift) shr chanShift
        val lim = active + 1
        for (j in lim until n) {
            val top = out[j - lim]
            var sum = 0
            for (k in 0 until active) sum += coefs[k] * (out[j - 1 - k] - top)
            var del0 = pc[j]
            val sg = Integer.signum(del0)
            out[j] = ((del0 + top + ((sum + denHalf) shr denShift)) shl chanShift) shr chanShift
            if (sg > 0) {
                for (k in active - 1 downTo 0) {
                    val dd = top - out[j - 1 - k]
                    val sgn = Integer.signum(dd)
                    coefs[k] -= sgn
                    del0 -= (active - k) * ((sgn * dd) shr denShift)
                    if (del0 <= 0) break
                }
            } else if (sg < 0) {
                for (k in active - 1 downTo 0) {
                    val dd = top - out[j - 1 - k]
                    val sgn = Integer.signum(dd)
                    coefs[k] += sgn
                    del0 -= (active - k) * ((-sgn * dd) shr denShift)
                    if (del0 >= 0) break
                }
            }
        }
    }

    /** MSB-first bit reader; bytes past the end read as zero. */
    private class Bits(private val data: ByteArray) {
        var position = 0

        private fun byteAt(i: Int) = if (i < data.size) data[i].toInt() and 0xFF else 0

        fun peek32(): Int {
            val i = position ushr 3
            val word = (byteAt(i) shl 24) or (byteAt(i + 1) shl 16) or (byteAt(i + 2) shl 8) or byteAt(i + 3)
            val low = byteAt(i + 4)
            val s = position and 7
            return if (s == 0) word else (word shl s) or (low ushr (8 - s))
        }

        fun read(count: Int): Int {
            if (count == 0) return 0
            require(position + count <= data.size * 8 + 32)
            var v = 0
            var left = count
            while (left > 0) {
                val take = minOf(left, 16)
                v = (v shl take) or (peek32() ushr (32 - take))
                position += take
                left -= take
            }
            return v
        }

        fun skip(count: Int) { position += count }

        fun align() { position = (position + 7) and 7.inv() }
    }

    private companion object {
        const val ID_SCE = 0; const val ID_CPE = 1; const val ID_LFE = 3
        const val ID_DSE = 4; const val ID_FIL = 6; const val ID_END = 7
        const val BIT_DEPTH = 16
        const val PB = 40; const val MB = 10; const val KB = 14
        const val WB = (1 shl KB) - 1
        const val QBSHIFT = 9; const val QB = 1 shl QBSHIFT
        const val MMULSHIFT = 2; const val MDENSHIFT = QBSHIFT - MMULSHIFT - 1
        const val MOFF = 1 shl (MDENSHIFT - 2); const val BITOFF = 24
        const val MAX_PREFIX = 9
    }
}
