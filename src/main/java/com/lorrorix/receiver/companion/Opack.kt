/*
 * Encodes Kotlin values into OPACK bytes and decodes such bytes back into values. pack walks a
 * value depth-first through write, which hands integers, strings and byte arrays to helpers that
 * pick the shortest tag for the value or length and write multi-byte numbers little-endian. unpack
 * builds a new Reader for each call. The Reader advances a cursor through the input and records
 * referenceable values in a table, so that tags 0xA0 to 0xC4 can return an earlier value by its
 * index. The encoder never writes reference tags.
 */
package com.lorrorix.receiver.companion

import java.io.ByteArrayOutputStream

/** Minimal OPACK encoder and decoder. */
object Opack {
    /**
     * Byte, Short, Set and other types not matched in write throw IllegalArgumentException, even
     * when they are nested inside a list or map.
     */
    fun pack(value: Any?): ByteArray {
        val out = ByteArrayOutputStream()
        write(out, value)
        return out.toByteArray()
    }

    private fun write(out: ByteArrayOutputStream, v: Any?) {
        when (v) {
            null -> out.write(0x04)
            is Boolean -> out.write(if (v) 0x01 else 0x02)
            is Int -> writeLong(out, v.toLong())
            is Long -> writeLong(out, v)
            is Float -> { out.write(0x35); writeLittleEndian(out, v.toBits().toLong(), 4) }
            is Double -> { out.write(0x36); writeLittleEndian(out, v.toBits(), 8) }
            is String -> writeString(out, v)
            is ByteArray -> writeBytes(out, v)
            is List<*> -> {
                // Up to 14 elements the count sits in the tag's low nibble. With 15 or more, tag
                // 0xDF is followed by the elements and a 0x03 terminator, so 20 elements give
                // 0xDF, 20 items, 0x03.
                out.write(0xD0 + minOf(v.size, 0x0F))
                for (e in v) write(out, e)
                if (v.size >= 0x0F) out.write(0x03)
            }
            is Map<*, *> -> {
                // Entries are written key then value, in the map's own iteration order.
                out.write(0xE0 + minOf(v.size, 0x0F))
                for ((k, x) in v) { write(out, k); write(out, x) }
                if (v.size >= 0x0F) out.write(0x03)
            }
            else -> throw IllegalArgumentException("unsupported OPACK type ${v.javaClass.name}")
        }
    }

    private fun writeLong(out: ByteArrayOutputStream, v: Long) {
        when {
            // Values 0 to 39 are folded into the tag, so 5 becomes 0x0D. Negative values skip this
            // case and take at least 0x30 plus one byte.
            v in 0..0x27 -> out.write(0x08 + v.toInt())
            v in Byte.MIN_VALUE..Byte.MAX_VALUE -> { out.write(0x30); writeLittleEndian(out, v, 1) }
            v in Short.MIN_VALUE..Short.MAX_VALUE -> { out.write(0x31); writeLittleEndian(out, v, 2) }
            v in Int.MIN_VALUE..Int.MAX_VALUE -> { out.write(0x32); writeLittleEndian(out, v, 4) }
            else -> { out.write(0x33); writeLittleEndian(out, v, 8) }
        }
    }

    private fun writeString(out: ByteArrayOutputStream, s: String) {
        val b = s.toByteArray(Charsets.UTF_8)
        when {
            // Lengths count UTF-8 bytes, not characters. "abc" gives 0x43, and "é" gives 0x42
            // because it is two bytes.
            b.size <= 0x20 -> out.write(0x40 + b.size)
            b.size <= 0xFF -> { out.write(0x61); writeLittleEndian(out, b.size.toLong(), 1) }
            b.size <= 0xFFFF -> { out.write(0x62); writeLittleEndian(out, b.size.toLong(), 2) }
            b.size <= 0xFFFFFF -> { out.write(0x63); writeLittleEndian(out, b.size.toLong(), 3) }
            else -> { out.write(0x64); writeLittleEndian(out, b.size.toLong(), 4) }
        }
        out.write(b)
    }

    private fun writeBytes(out: ByteArrayOutputStream, b: ByteArray) {
        when {
            // Byte arrays of up to 32 bytes keep their length in the tag, so 16 bytes give 0x80.
            // Larger arrays use a 1-, 2- or 4-byte length after 0x91, 0x92 or 0x93.
            b.size <= 0x20 -> out.write(0x70 + b.size)
            b.size <= 0xFF -> { out.write(0x91); writeLittleEndian(out, b.size.toLong(), 1) }
            b.size <= 0xFFFF -> { out.write(0x92); writeLittleEndian(out, b.size.toLong(), 2) }
            else -> { out.write(0x93); writeLittleEndian(out, b.size.toLong(), 4) }
        }
        out.write(b)
    }

    private fun writeLittleEndian(out: ByteArrayOutputStream, v: Long, n: Int) {
        // Bytes are written lowest first. Negative values give their two's-complement low bytes,
        // so -2 in 2 bytes is 0xFE 0xFF.
        for (i in 0 until n) out.write(((v ushr (8 * i)) and 0xFF).toInt())
    }

    fun unpack(data: ByteArray) = Reader(data).read()

    /** [skipUuidRefs]/[skipFloatRefs]: keep UUIDs/floats out of the reference table. */
    fun unpack(data: ByteArray, skipUuidRefs: Boolean, skipFloatRefs: Boolean) =
        Reader(data, skipUuidRefs, skipFloatRefs).read()

    /**
     * Each Reader serves one decode. Its cursor p and the refs table grow together as tags are
     * read.
     */
    private class Reader(
        private val data: ByteArray,
        private val skipUuidRefs: Boolean = false,
        private val skipFloatRefs: Boolean = false,
    ) {
        private var p = 0
        private val refs = mutableListOf<Any?>()

        fun read(): Any? {
            require(p < data.size) { "OPACK truncated" }
            val t = data[p++].toInt() and 0xFF
            var ref = false
            val v: Any? = when (t) {
                0x01 -> true
                0x02 -> false
                0x04 -> null
                // Tag 0x05 yields the 16 raw bytes as a ByteArray.
                0x05 -> { ref = !skipUuidRefs; bytes(16) }
                0x06 -> { ref = true; readLittleEndian(8) }
                in 0x08..0x2f -> { ref = false; (t - 0x08).toLong() }
                // The 4-byte float is widened, so pack(1.5f) decodes as the Double 1.5.
                0x35 -> { ref = !skipFloatRefs; Float.fromBits(readLittleEndian(4).toInt()).toDouble() }
                // This branch and the one above must stay ahead of the 0x30..0x3F range, because
                // when takes the first match and that range would read them as integers.
                0x36 -> { ref = !skipFloatRefs; Double.fromBits(readLittleEndian(8)) }
                in 0x30..0x3F -> { ref = true; readLittleEndian(1 shl (t and 0x0F)) }
                in 0x40..0x60 -> { ref = true; String(bytes((t - 0x40).toLong()), Charsets.UTF_8) }
                in 0x61..0x64 -> {
                    // The low nibble is the width of the length field: 0x61 means 1 byte and 0x64
                    // means 4.
                    val n = readLittleEndian(t and 0x0F)
                    ref = true
                    String(bytes(n), Charsets.UTF_8)
                }
                in 0x70..0x90 -> { ref = true; bytes((t - 0x70).toLong()) }
                in 0x91..0x94 -> {
                    // The width of the length field is 2^(nibble-1): 0x91 means 1 byte and 0x94
                    // means 8.
                    val n = readLittleEndian(1 shl ((t and 0x0F) - 1))
                    ref = true
                    bytes(n)
                }
                in 0xD0..0xDF -> {
                    ref = false
                    val n = t and 0x0F
                    val list = mutableListOf<Any?>()
                    // In the terminated form, peek throws if the input ends before 0x03, and p++
                    // then steps past the terminator.
                    if (n == 0x0F) { while (peek() != 0x03) list.add(read()); p++ }
                    else repeat(n) { list.add(read()) }
                    list
                }
                in 0xE0..0xFF -> {
                    ref = false
                    val n = t and 0x0F
                    val map = LinkedHashMap<Any?, Any?>()
                    // The key is read before the value. A duplicate key replaces the earlier value
                    // but keeps its first position. ByteArray keys match only by identity.
                    if (n == 0x0F) { while (peek() != 0x03) map[read()] = read(); p++ }
                    else repeat(n) { map[read()] = read() }
                    map
                }
                in 0xA0..0xC0 -> { ref = false; refAt((t - 0xA0).toLong()) }
                in 0xC1..0xC4 -> { ref = false; refAt(readLittleEndian(t - 0xC0)) }
                else -> throw IllegalArgumentException("OPACK type 0x${t.toString(16)}")
            }
            // Referenceable values go into the table once; a value equal to one
            // already stored is not added again
            if (ref && refs.none { sameValue(it, v) }) {
                // Table indexes follow first appearance. Reading "a", "b", "a" stores ["a","b"],
                // so a later 0xA1 returns "b".
                refs.add(v)
            }
            return v
        }

        // Numbers compare by their Double value, so a Long 1 and a Double 1.0 count as the same
        // entry. Each check scans the whole table.
        private fun sameValue(a: Any?, b: Any?): Boolean = when {
            a is ByteArray && b is ByteArray -> a.contentEquals(b)
            a is Number && b is Number -> a.toDouble() == b.toDouble()
            else -> a == b
        }

        private fun peek(): Int {
            require(p < data.size) { "OPACK truncated" }
            return data[p].toInt() and 0xFF
        }

        private fun bytes(n: Long): ByteArray {
            // Negative or oversized lengths, such as those from an 8-byte length with its top bit
            // set, are rejected before copying.
            require(n >= 0 && n <= (data.size - p).toLong()) { "OPACK truncated" }
            val len = n.toInt()
            return data.copyOfRange(p, p + len).also { p += len }
        }

        private fun refAt(i: Long): Any? {
            // The index must point at a value already stored; forward references fail.
            require(i >= 0 && i < refs.size) { "OPACK bad reference $i" }
            return refs[i.toInt()]
        }

        private fun readLittleEndian(n: Int): Long {
            require(n >= 0 && n <= data.size - p) { "OPACK truncated" }
            var v = 0L
            // With n = 8 and the top bit of the last byte set, the result is a negative Long.
            for (i in 0 until n) v = v or ((data[p + i].toLong() and 0xFF) shl (8 * i))
            p += n
            return v
        }
    }
}
