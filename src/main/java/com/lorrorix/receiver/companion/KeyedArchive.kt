/*
 * Reads RTI text archives in NSKeyedArchiver binary-plist form and builds the one archive this
 * side sends. On the read side, dd-plist parses the bytes, and UID references are followed into
 * the `$objects` table to pull out a session uuid, text to assert and inserted text; when the
 * expected paths are missing, it scans the table instead. On the write side, `textSessionStart`
 * builds a small tree of `PNode`s, and `BinaryPlist` turns it into a bplist00 byte stream. That
 * writer first walks the tree in `add` to give each node an id, and only then writes objects, the
 * offset table and the trailer, so `writeNode` relies on ids and `keyIds` already filled.
 */
package com.lorrorix.receiver.companion

import android.util.Log
import com.dd.plist.NSArray
import com.dd.plist.NSData
import com.dd.plist.NSDictionary
import com.dd.plist.NSObject
import com.dd.plist.NSString
import com.dd.plist.PropertyListParser
import com.dd.plist.UID
import java.io.ByteArrayOutputStream
import java.math.BigInteger

/**
 * Binary NSKeyedArchiver support for RTI text sessions: reads incoming text
 * changes and writes the `textSessionStart` archive.
 */
object KeyedArchive {

    /** Builds the textSessionStart archive for the given session uuid and text. */
    fun textSessionStart(sessionUuid: ByteArray, text: String): ByteArray {
        // The `PUID` values are indexes into this list, not writer ids: 3 is the
        // `contextBeforeInput` dict and 4 is the text, and slot 0 holds the `$null` sentinel of
        // keyed archives.
        val objects = listOf(
            PString("\$null"),
            PBytes(sessionUuid),
            PDict(listOf("docSt" to PUID(3))),
            PDict(listOf("contextBeforeInput" to PUID(4))),
            PString(text),
        )
        val root = PDict(listOf(
            "\$top" to PDict(listOf(
                "sessionUUID" to PUID(1),
                "documentState" to PUID(2),
            )),
            "\$objects" to PArray(objects),
        ))
        return BinaryPlist.write(root)
    }

    /** Payload parsed from an RTI text archive: session UUID and text. */
    class TextChange(
        val sessionUuid: ByteArray?,
        val assertText: String?,
        val insertion: String?,
    )

    /** Parse a binary plist archive far enough to extract text + session uuid. */
    fun readTextChange(data: ByteArray): TextChange? {
        return try {
            // Each `as?` turns a wrong shape into a null result rather than an exception; anything
            // the parser throws is caught below.
            val top = PropertyListParser.parse(data) as? NSDictionary ?: return null
            val objects = top.objectForKey("\$objects") as? NSArray ?: return null
            val topVal = top.objectForKey("\$top") as? NSDictionary ?: return null

            // Follows UID references into the object table, at most 16 hops.
            fun resolve(ref: NSObject?, depth: Int = 0): NSObject? {
                // Values that are not UIDs come back as they are. After 16 hops the UID itself is
                // returned, so the casts that follow yield null on cyclic references.
                if (ref !is UID || depth >= 16) return ref
                // The UID bytes are read as unsigned big-endian, so [0x01, 0x2C] gives 300. A
                // value that is too large can wrap negative in `toInt`, which the next check
                // rejects.
                val idx = BigInteger(1, ref.bytes).toInt()
                if (idx < 0 || idx >= objects.count()) return null
                return resolve(objects.objectAtIndex(idx), depth + 1)
            }

            // Session uuid path: $top.textOperations.targetSessionUUID -> NS.uuidbytes,
            // falling back to a bare NSData target.
            val sessionUuid = (resolve(topVal.objectForKey("sessionUUID")) as? NSData)?.bytes()
            val textOps = resolve(topVal.objectForKey("textOperations")) as? NSDictionary
            // Expected shape: `targetSessionUUID` resolves to a dict whose `NS.uuidbytes` holds
            // the raw bytes.
            var uuidBytes = ((resolve(textOps?.objectForKey("targetSessionUUID"))) as? NSDictionary)
                ?.objectForKey("NS.uuidbytes") as? NSData
            if (uuidBytes == null) {
                uuidBytes = resolve(textOps?.objectForKey("targetSessionUUID")) as? NSData
            }
            // Last resorts: reuse the top sessionUUID, or the first 16-byte uuid
            // found anywhere in the archive.
            var bytesForAck: ByteArray? = uuidBytes?.bytes() ?: sessionUuid
            if (bytesForAck == null) {
                for (i in 0 until objects.count()) {
                    val obj = objects.objectAtIndex(i) as? NSDictionary ?: continue
                    val u = obj.objectForKey("NS.uuidbytes") as? NSData
                    // Only exactly 16 bytes are accepted, and the first such dict in table order
                    // wins.
                    if (u != null && u.bytes().size == 16) { bytesForAck = u.bytes(); break }
                }
            }

            // Scans every dict in table order and returns the first value under `key` that
            // resolves to a string; non-string values are skipped.
            fun findString(key: String): String? {
                for (i in 0 until objects.count()) {
                    val obj = objects.objectAtIndex(i) as? NSDictionary ?: continue
                    val node = obj.objectForKey(key) ?: continue
                    val text = ((resolve(node)) as? NSString)?.content
                    if (text != null) return text
                }
                return null
            }

            // Tries the direct `textOperations` path first and falls back to the table-wide scan.
            val assert = (resolve(textOps?.objectForKey("textToAssert")) as? NSString)?.content
                ?: findString("textToAssert")
            val keyboard = resolve(textOps?.objectForKey("keyboardOutput")) as? NSDictionary
            val insertion = (resolve(keyboard?.objectForKey("insertionText")) as? NSString)?.content
                ?: findString("insertionText")

            // Returns null only when all three values are missing. It logs the key sets of `$top`
            // and of each dict to show the archive's shape.
            if (bytesForAck == null && assert == null && insertion == null) {
                val shape = ArrayList<String>()
                for (i in 0 until objects.count()) {
                    val o = objects.objectAtIndex(i) as? NSDictionary ?: continue
                    o.allKeys()?.joinToString(",")?.let { shape.add(it) }
                }
                Log.w(TAG, "RTI archive without text; top=${topVal.allKeys()?.joinToString(",")} dicts=$shape")
                return null
            }
            // Any of the three fields may still be null.
            TextChange(bytesForAck, assert, insertion)
        } catch (e: Exception) {
            Log.w(TAG, "keyed archive parse failed", e)
            null
        }
    }

    private const val TAG = "NearboCompanion"

    // ----------------------------------------------------------------------
    // Minimal NSKeyedArchive object model + binary plist (bplist00) writer.
    // ----------------------------------------------------------------------

    private sealed class PNode
    private class PString(val value: String) : PNode()
    private class PInt(val value: Long) : PNode()
    private class PBytes(val value: ByteArray) : PNode()
    private class PUID(val index: Int) : PNode()
    private class PArray(val items: List<PNode>) : PNode()
    private class PDict(val entries: List<Pair<String, PNode>>) : PNode() {
        /**
         * Holds writer ids of the key strings; the value stays -1 until `add` has visited this
         * dict.
         */
        val keyIds = IntArray(entries.size) { -1 }
    }

    private object BinaryPlist {
        fun write(root: PNode): ByteArray {
            val objs = ArrayList<PNode>()
            // The `PNode` classes don't override equals, so this map is keyed by instance. A node
            // reused in the tree is stored once, while equal but separate nodes, such as each new
            // key `PString`, get their own ids.
            val ids = HashMap<PNode, Int>()
            val rootId = add(ids, objs, root)

            // Reference width depends on the object count, for example 300 objects need 2-byte
            // refs.
            val refSize = bytesFor(objs.size)
            val body = ByteArrayOutputStream()
            body.write("bplist00".toByteArray(Charsets.US_ASCII))

            val offsets = IntArray(objs.size)
            for ((i, node) in objs.withIndex()) {
                offsets[i] = body.size()
                writeNode(body, node, ids, refSize)
            }

            val offsetTableOffset = body.size()
            // The offset table starts after every object, so its position bounds every offset and
            // sets the offset width.
            val offsetSize = bytesFor(offsetTableOffset)
            for (off in offsets) writeSized(body, off.toLong(), offsetSize)

            // 32-byte trailer (big-endian fields).
            repeat(6) { body.write(0) } // unused
            body.write(offsetSize)
            body.write(refSize)
            writeLong(body, objs.size.toLong(), 8)
            // `rootId` is 0 because the root is added first.
            writeLong(body, rootId.toLong(), 8)
            writeLong(body, offsetTableOffset.toLong(), 8)
            return body.toByteArray()
        }

        private fun add(ids: HashMap<PNode, Int>, objs: ArrayList<PNode>, node: PNode): Int {
            ids[node]?.let { return it }
            // Ids are given in preorder, so a container gets its id before its children.
            val id = objs.size
            objs.add(node); ids[node] = id
            when (node) {
                is PArray -> node.items.forEach { add(ids, objs, it) }
                is PDict -> node.entries.forEachIndexed { idx, (k, v) ->
                    node.keyIds[idx] = add(ids, objs, PString(k))
                    add(ids, objs, v)
                }
                else -> {}
            }
            return id
        }

        private fun writeNode(out: ByteArrayOutputStream, node: PNode, ids: Map<PNode, Int>, refSize: Int) {
            when (node) {
                is PString -> writeString(out, node.value)
                is PBytes -> { writeCount(out, 0x40, node.value.size); out.write(node.value) }
                is PInt -> { out.write(0x13); writeLong(out, node.value, 8) }
                is PUID -> {
                    var v = node.index
                    val bytes = ArrayList<Int>()
                    // Builds the minimal big-endian bytes, with at least one byte: 300 gives
                    // [0x01, 0x2C] and 0 gives [0x00].
                    do { bytes.add(0, v and 0xFF); v = v ushr 8 } while (v != 0)
                    // The low nibble of the marker holds byte length minus one, so 300 is written
                    // as 0x81 followed by its two bytes.
                    out.write(0x80 + bytes.size - 1)
                    bytes.forEach { out.write(it) }
                }
                is PArray -> {
                    writeCount(out, 0xA0, node.items.size)
                    // The `!!` holds because `add` has registered every reachable node.
                    node.items.forEach { writeSized(out, ids[it]!!.toLong(), refSize) }
                }
                is PDict -> {
                    writeCount(out, 0xD0, node.entries.size)
                    // As the format requires, all key refs come first, then all value refs in the
                    // same order.
                    node.keyIds.forEach { writeSized(out, it.toLong(), refSize) }
                    node.entries.forEach { writeSized(out, ids[it.second]!!.toLong(), refSize) }
                }
            }
        }

        private fun writeString(out: ByteArrayOutputStream, s: String) {
            // Pure ASCII uses marker 0x5x. Anything else is UTF-16BE with the count in code units,
            // so "é" is 2 bytes with a count of 1.
            if (s.all { it.code in 0..0x7F }) {
                val bytes = s.toByteArray(Charsets.US_ASCII)
                writeCount(out, 0x50, bytes.size); out.write(bytes)
            } else {
                val bytes = s.toByteArray(Charsets.UTF_16BE)
                writeCount(out, 0x60, bytes.size / 2); out.write(bytes)
            }
        }

        private fun writeCount(out: ByteArrayOutputStream, marker: Int, count: Int) {
            // Counts below 15 fit in the low nibble. Otherwise the nibble is 15 and an 8-byte
            // integer object follows: 20 items in an array give 0xAF, 0x13 and then 20 in eight
            // bytes.
            if (count < 15) {
                out.write(marker + count)
            } else {
                out.write(marker + 15)
                out.write(0x13); writeLong(out, count.toLong(), 8)
            }
        }

        private fun writeSized(out: ByteArrayOutputStream, v: Long, size: Int) = writeLong(out, v, size)

        private fun writeLong(out: ByteArrayOutputStream, v: Long, size: Int) {
            // Writes the lowest `size` bytes of `v`, most significant first; higher bits are
            // dropped.
            for (i in size - 1 downTo 0) out.write(((v ushr (8 * i)) and 0xFF).toInt())
        }

        /**
         * Smallest width that holds `n`, for example 255 gives 1 and 256 gives 2.
         */
        private fun bytesFor(n: Int): Int = when {
            n <= 0xFF -> 1
            n <= 0xFFFF -> 2
            n <= 0xFFFFFF -> 3
            else -> 4
        }
    }
}
