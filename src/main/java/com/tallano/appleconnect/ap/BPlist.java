/*
 * Serializes a tree of maps, lists, strings, numbers, booleans, Uid values, byte arrays and nulls
 * into binary plist bytes, and parses such bytes back. Writing first flattens the tree depth-first
 * into an object table whose index 0 is the root. It then emits each entry, computing container
 * references from subtree sizes, and ends with the offset table and a 32-byte trailer. Reading
 * validates the trailer, loads the offset table and lets Reader resolve objects recursively from
 * the root index under a depth limit. Both directions share the big-endian integer helpers.
 */
package com.tallano.appleconnect.ap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 最小二进制 plist(bplist00)读写:
 * 字典、数组、字符串(ASCII/UTF-16BE)、整数、实数、布尔、Uid、二进制数据。
 * 写出时每个值各自用 Box 包装,相同的值也不共享对象表项。
 */
public final class BPlist {

    private BPlist() {}

    /** plist 的 uid 类型。 */
    public static final class Uid {
        /**
         * Any int is accepted; the writer emits it in one byte below 0x100 and in two bytes
         * otherwise.
         */
        public final int value;

        public Uid(int value) {
            this.value = value;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Uid && ((Uid) obj).value == value;
        }

        @Override
        public int hashCode() {
            return value;
        }
    }

    /** 把对象树(Map→dict,List→array,String/Number/Boolean)序列化为二进制 plist。 */
    public static byte[] write(Object value) {
        // Order in this list is the object-table order, and the root lands at index 0, which the
        // trailer's root field relies on.
        List<Object> objects = new ArrayList<>();
        flatten(value, objects);
        int count = objects.size();
        // Reference width grows with the object count: 300 objects need 2-byte references, since
        // index 299 does not fit in one byte.
        int refSize = count < 256 ? 1 : count < 65_536 ? 2 : 4;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Magic header; every offset recorded below counts from the start of these 8 bytes.
        body.write('b');
        body.write('p');
        body.write('l');
        body.write('i');
        body.write('s');
        body.write('t');
        body.write('0');
        body.write('0');
        long[] offsets = new long[count];
        for (int i = 0; i < count; i++) {
            offsets[i] = body.size();
            writeObject(body, objects.get(i), objects, refSize);
        }
        // Every object offset is smaller than the table start, so sizing the offset width from
        // this value fits all entries.
        long offsetTableStart = body.size();
        int offsetSize = offsetTableStart < 256 ? 1 : offsetTableStart < 65_536 ? 2 : 4;
        for (long offset : offsets) {
            writeInt(body, offset, offsetSize);
        }
        // Trailer layout: byte 6 is the offset width, byte 7 the reference width, then big-endian
        // 64-bit object count, root index (always 0 here) and offset-table start; bytes 0 to 5
        // stay zero.
        byte[] trailer = new byte[32];
        trailer[6] = (byte) offsetSize;
        trailer[7] = (byte) refSize;
        putLong(trailer, 8, count);
        putLong(trailer, 16, 0);
        putLong(trailer, 24, offsetTableStart);
        body.write(trailer, 0, 32);
        return body.toByteArray();
    }

    /** 对象表里的一项:按包装对象本身(而非值)定位下标。 */
    private static final class Box {
        /**
         * Box does not override equals, so indexOf finds this exact entry by identity even when
         * two stored values are equal.
         */
        final Object value;

        Box(Object value) {
            this.value = value;
        }
    }

    /**
     * 展平时先列出所有 key 再列 value,保证每个字典的 keys/values 在对象表
     * 中连续;List/Map 内元素也各自独立成项。
     */
    private static void flatten(Object value, List<Object> out) {
        // Pre-order: the container's own entry is added before any child, so its children start at
        // its index plus one.
        out.add(new Box(value));
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // For {k1:v1, k2:[x]} at index 0 this yields k1=1, k2=2, v1=3, [x]=4, x=5, which are
            // the references writeObject computes.
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                flatten(entry.getKey(), out);
            }
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                flatten(entry.getValue(), out);
            }
        } else if (value instanceof List) {
            for (Object item : (List<?>) value) {
                flatten(item, out);
            }
        }
    }

    /** 某对象树(自身一项加上全部子项)在对象表里占的项数。 */
    private static int size(Object value) {
        // Counts exactly the entries flatten adds for this value, so writeObject can skip a
        // sibling's whole subtree when computing the next reference.
        if (value instanceof Map) {
            int count = 1;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                count += size(entry.getKey()) + size(entry.getValue());
            }
            return count;
        }
        if (value instanceof List) {
            int count = 1;
            for (Object item : (List<?>) value) {
                count += size(item);
            }
            return count;
        }
        return 1;
    }

    /**
     * Emits one object-table entry; containers get references only, because their children are
     * emitted as separate entries by write's loop.
     */
    private static void writeObject(ByteArrayOutputStream out, Object boxed,
            List<Object> flattened, int refSize) {
        Object value = ((Box) boxed).value;
        // Identity lookup of this entry's position, the base for container child references; it
        // scans the list on each call.
        int index = flattened.indexOf(boxed);
        if (value == null) {
            out.write(0x00);
        } else if (value instanceof Boolean) {
            out.write((Boolean) value ? 0x09 : 0x08);
        } else if (value instanceof Uid) {
            int uid = ((Uid) value).value;
            if (uid < 0x100) {
                out.write(0x80);
                out.write(uid);
            } else {
                out.write(0x81);
                writeInt(out, uid, 2);
            }
        } else if (value instanceof Integer || value instanceof Long) {
            // Integers of either type are always stored as 8-byte big-endian under marker 0x13,
            // whatever their magnitude; negative values keep their two's-complement bits.
            out.write(0x13);
            writeInt(out, ((Number) value).longValue(), 8);
        } else if (value instanceof Double || value instanceof Float) {
            out.write(0x23);
            // A Float is widened to double and stored as 8-byte IEEE bits under marker 0x23.
            writeInt(out, Double.doubleToLongBits(((Number) value).doubleValue()), 8);
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            marker(out, 0x40, bytes.length);
            out.write(bytes, 0, bytes.length);
        } else if (value instanceof String) {
            String text = (String) value;
            boolean ascii = true;
            // One char above 0x7F switches the whole string to UTF-16BE; otherwise the one-byte
            // ASCII form is used.
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) > 0x7F) {
                    ascii = false;
                    break;
                }
            }
            if (ascii) {
                byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
                marker(out, 0x50, bytes.length);
                out.write(bytes, 0, bytes.length);
            } else {
                byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
                marker(out, 0x60, text.length()); // 标记的计数是 UTF-16 码元数,不是字节数
                out.write(bytes, 0, bytes.length);
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            marker(out, 0xA0, list.size());
            // 引用 = 在展平数组里的下标(子项紧跟在容器之后)
            int cursor = index + 1;
            // Example: list [a, [b,c], d] at index 0 gets refs 1, 2 and 5, because the inner list
            // occupies entries 2 to 4.
            for (Object item : list) {
                writeInt(out, cursor, refSize);
                cursor += size(item);
            }
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            marker(out, 0xD0, map.size());
            int cursor = index + 1;
            // Value refs start only after every key subtree, mirroring flatten's keys-then-values
            // order, so all key refs precede all value refs in the output.
            List<Integer> valueRefs = new ArrayList<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                writeInt(out, cursor, refSize);
                cursor += size(entry.getKey());
            }
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                valueRefs.add(cursor);
                cursor += size(entry.getValue());
            }
            for (int ref : valueRefs) {
                writeInt(out, ref, refSize);
            }
        } else {
            // Any other type, including an unsupported map key, aborts serialization with this
            // exception.
            throw new IllegalArgumentException("unsupported plist type " + value.getClass());
        }
    }

    /**
     * Counts below 15 fit in the marker's low nibble; larger ones set it to 0xF and follow with an
     * 8-byte int object, e.g. a 20-byte ASCII string starts 0x5F, 0x13, then 20 in 8 bytes.
     */
    private static void marker(ByteArrayOutputStream out, int type, int count) {
        if (count < 0xF) {
            out.write(type | count);
        } else {
            out.write(type | 0xF);
            out.write(0x13); // 长度走 8 字节整数表示
            writeInt(out, count, 8);
        }
    }

    /**
     * Writes the low bytes of value, most significant first; ByteArrayOutputStream.write keeps
     * only the low 8 bits of each shifted int.
     */
    private static void writeInt(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) {
            out.write((int) (value >>> (8 * i)));
        }
    }

    /** 64 位大端写入 trailer 指定偏移。 */
    private static void putLong(byte[] buf, int offset, long value) {
        for (int i = 0; i < 8; i++) {
            buf[offset + i] = (byte) (value >>> (8 * (7 - i)));
        }
    }

    // ---------------------------------------------------------------------
    // 读 — 覆盖本类写出的子集
    // ---------------------------------------------------------------------

    public static Map<String, Object> readDict(byte[] data) {
        // A root that is not a dictionary yields a new empty map instead of an error; keys are
        // already strings because Reader stringifies them.
        Object root = read(data);
        if (root instanceof Map) {
            return (Map<String, Object>) root;
        }
        return new LinkedHashMap<>();
    }

    public static Object read(byte[] data) {
        // Requires at least an 8-byte header plus a 32-byte trailer; only two header bytes are
        // checked before the trailer is read.
        if (data == null || data.length < 40 || data[0] != 'b' || data[5] != 't') {
            throw new IllegalArgumentException("not a bplist");
        }
        int trailer = data.length - 32;
        int offsetSize = data[trailer + 6] & 0xFF;
        int refSize = data[trailer + 7] & 0xFF;
        if (offsetSize < 1 || offsetSize > 8 || refSize < 1 || refSize > 8) {
            throw new IllegalArgumentException("bad bplist trailer");
        }
        long countValue = getInt(data, trailer + 8, 8);
        long rootValue = getInt(data, trailer + 16, 8);
        long tableValue = getInt(data, trailer + 24, 8);
        // These bounds keep the root index inside the table and make the offset table end before
        // the trailer, so the int casts below cannot overflow.
        if (countValue < 1 || countValue > trailer || rootValue < 0 || rootValue >= countValue
                || tableValue < 8 || tableValue > trailer - countValue * offsetSize) {
            throw new IllegalArgumentException("bad bplist trailer");
        }
        int count = (int) countValue;
        int root = (int) rootValue;
        int offsetTable = (int) tableValue;
        long[] offsets = new long[count];
        for (int i = 0; i < count; i++) {
            // Offsets themselves are not range-checked here; Reader.obj rejects any outside the
            // data when that object is visited.
            offsets[i] = getInt(data, offsetTable + i * offsetSize, offsetSize);
        }
        return new Reader(data, offsets, refSize).obj(root, 0);
    }

    private static long getInt(byte[] data, int start, int bytes) {
        // Bytes are accumulated unsigned; at width 8 a set top bit wraps the result to a negative
        // long.
        if (start < 0 || bytes < 0 || start > data.length - bytes) {
            throw new IllegalArgumentException("plist value out of range");
        }
        long value = 0;
        for (int i = 0; i < bytes; i++) {
            value = (value << 8) | (data[start + i] & 0xFF);
        }
        return value;
    }

    /**
     * Holds the data, per-object offsets and reference width; obj follows references recursively,
     * so cycles or deep nesting end at the depth limit.
     */
    private static final class Reader {
        final byte[] data;
        final long[] off;
        final int ref;

        Reader(byte[] data, long[] off, int ref) {
            this.data = data;
            this.off = off;
            this.ref = ref;
        }

        Object obj(int index, int depth) {
            // Nesting beyond 32 levels, including any reference cycle, is rejected rather than
            // recursing further.
            if (depth > 32) {
                throw new IllegalArgumentException("plist too deep");
            }
            if (index < 0 || index >= off.length || off[index] < 0 || off[index] >= data.length) {
                throw new IllegalArgumentException("plist object out of range");
            }
            int pos = (int) off[index];
            int b = data[pos] & 0xFF;
            int type = b >> 4;
            int info = b & 0xF;
            switch (type) {
                case 0x0:
                    if (info == 0x9) {
                        return Boolean.TRUE;
                    }
                    if (info == 0x8) {
                        return Boolean.FALSE;
                    }
                    // Any other type-0 marker, including the 0x00 the writer uses for null, reads
                    // as null.
                    return null;
                case 0x1:
                    // Integer width is 2^info bytes, so 0x13 reads 8 bytes; narrower values come
                    // back unsigned.
                    return getInt(data, pos + 1, 1 << info);
                case 0x2:
                    if (info == 3) {
                        return Double.longBitsToDouble(getInt(data, pos + 1, 8));
                    }
                    // Reals that are not 8 bytes are read as 4-byte floats and widened to double.
                    return (double) Float.intBitsToFloat((int) getInt(data, pos + 1, 4));
                case 0x3:
                    // Type 3 is read as an 8-byte double, the same encoding as an 8-byte real.
                    return Double.longBitsToDouble(getInt(data, pos + 1, 8));
                case 0x4: {
                    // len gives {count, dataStart}; checked then verifies that count units of the
                    // given size fit, here one byte each.
                    int[] len = checked(len(pos, info), 1);
                    byte[] bytes = new byte[len[0]];
                    System.arraycopy(data, len[1], bytes, 0, len[0]);
                    return bytes;
                }
                case 0x5: {
                    int[] len = checked(len(pos, info), 1);
                    return new String(data, len[1], len[0],
                            java.nio.charset.StandardCharsets.US_ASCII);
                }
                case 0x6: {
                    // UTF-16 counts are code units, so the byte span is twice the count, matching
                    // what the writer emits.
                    int[] len = checked(len(pos, info), 2);
                    return new String(data, len[1], len[0] * 2,
                            java.nio.charset.StandardCharsets.UTF_16BE);
                }
                case 0x8:
                    // Uid width is info+1 bytes, so 0x80 reads one byte and 0x81 two.
                    return new Uid((int) getInt(data, pos + 1, info + 1));
                case 0xA: {
                    int[] len = checked(len(pos, info), ref);
                    List<Object> list = new ArrayList<>();
                    for (int i = 0; i < len[0]; i++) {
                        list.add(obj((int) getInt(data, len[1] + i * ref, ref), depth + 1));
                    }
                    return list;
                }
                case 0xD: {
                    // A dictionary holds count key refs followed by count value refs, hence 2*ref
                    // bytes per entry.
                    int[] len = checked(len(pos, info), 2 * ref);
                    Map<String, Object> map = new LinkedHashMap<>();
                    for (int i = 0; i < len[0]; i++) {
                        Object key = obj((int) getInt(data, len[1] + i * ref, ref), depth + 1);
                        Object value = obj((int) getInt(data, len[1] + (len[0] + i) * ref, ref),
                                depth + 1);
                        // String.valueOf turns a null key into "null"; a repeated key overwrites
                        // the earlier value but keeps its first position.
                        map.put(String.valueOf(key), value);
                    }
                    return map;
                }
                // Unknown types read as null rather than failing.
                default:
                    return null;
            }
        }

        /** 返回 {count, dataStart}。 */
        int[] len(int pos, int info) {
            if (info != 0xF) {
                return new int[] {info, pos + 1};
            }
            // With info 0xF the count follows as an int object whose low nibble gives its width as
            // 2^n bytes, e.g. 0x13 means 8 bytes.
            int b = data[pos + 1] & 0xFF;
            int width = 1 << (b & 0xF);
            long count = getInt(data, pos + 2, width);
            if (count < 0 || count > data.length) {
                throw new IllegalArgumentException("plist object out of range");
            }
            return new int[] {(int) count, pos + 2 + width};
        }

        /** 确认 {count, dataStart} 按每项 unit 字节计算仍落在数据内。 */
        private int[] checked(int[] len, int unit) {
            // Long arithmetic keeps count*unit from overflowing int before it is compared with the
            // bytes left after dataStart.
            if (len[0] < 0 || (long) len[0] * unit > (long) data.length - len[1]) {
                throw new IllegalArgumentException("plist object out of range");
            }
            return len;
        }
    }
}
