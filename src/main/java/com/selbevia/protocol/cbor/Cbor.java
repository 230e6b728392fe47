package com.selbevia.protocol.cbor;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The definite-length subset of CBOR (RFC 8949) that control messages and datagrams use.
 *
 * <p>Encoding takes null, Boolean, Byte/Short/Integer/Long (shortest head), Float/Double
 * (always float64), String, byte[], Map with String keys (in iteration order) and Collection.
 * Decoding gives LinkedHashMap&lt;String, Object&gt;, ArrayList, Long for every integer, Double
 * for half, single and double floats, Boolean, String, byte[] and null. Tags, indefinite lengths
 * and trailing bytes are refused.
 */
public final class Cbor {
    private Cbor() {}

    /** Bounds for one decode; a peer's message beyond any of them is refused, not truncated. */
    public static final class Limits {
        final int maxDepth;
        final int maxInputBytes;
        final int maxItems;
        final int maxStringBytes;

        /**
         * @param maxDepth nesting levels of arrays and maps (a flat map is one)
         * @param maxInputBytes size of the whole encoded input
         * @param maxItems entries of any one array or map
         * @param maxStringBytes length of any one text or byte string
         */
        public Limits(int maxDepth, int maxInputBytes, int maxItems, int maxStringBytes) {
            this.maxDepth = maxDepth;
            this.maxInputBytes = maxInputBytes;
            this.maxItems = maxItems;
            this.maxStringBytes = maxStringBytes;
        }
    }

    public static byte[] encode(Object value) throws CborException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, value);
        return out.toByteArray();
    }

    public static Object decode(byte[] data, Limits limits) throws CborException {
        if (data == null) throw new CborException("no CBOR input");
        if (data.length > limits.maxInputBytes) throw new CborException("CBOR input is too large");
        Reader reader = new Reader(data, limits);
        Object value = reader.item(0);
        if (reader.pos != data.length) throw new CborException("trailing bytes after the CBOR item");
        return value;
    }

    /** The value as a map with String keys, as control messages and their members are. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> asMap(Object value) throws CborException {
        if (!(value instanceof Map)) throw new CborException("expected a map");
        for (Object key : ((Map<?, ?>) value).keySet()) {
            if (!(key instanceof String)) throw new CborException("map key is not a string");
        }
        return (Map<String, Object>) value;
    }

    public static String asString(Object value) throws CborException {
        if (!(value instanceof String)) throw new CborException("expected a string");
        return (String) value;
    }

    /** Integers only: a float such as 1.5 (or 1.0) is a type error, not a rounded value. */
    public static long asLong(Object value) throws CborException {
        if (value instanceof Long || value instanceof Integer
                || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        throw new CborException("expected an integer");
    }

    public static int asInt(Object value) throws CborException {
        long v = asLong(value);
        if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE) throw new CborException("integer is out of int range");
        return (int) v;
    }

    private static void write(ByteArrayOutputStream out, Object value) throws CborException {
        if (value == null) {
            out.write(0xf6);
        } else if (value instanceof Boolean) {
            out.write((Boolean) value ? 0xf5 : 0xf4);
        } else if (value instanceof Long || value instanceof Integer
                || value instanceof Short || value instanceof Byte) {
            long v = ((Number) value).longValue();
            // A negative n is major type 1 with argument -1 - n, e.g. -1 -> 0x20.
            head(out, v < 0 ? 1 : 0, v < 0 ? -1 - v : v);
        } else if (value instanceof Double || value instanceof Float) {
            out.write(0xfb);
            long bits = Double.doubleToLongBits(((Number) value).doubleValue());
            for (int shift = 56; shift >= 0; shift -= 8) out.write((int) (bits >>> shift));
        } else if (value instanceof String) {
            byte[] utf8 = ((String) value).getBytes(StandardCharsets.UTF_8);
            head(out, 3, utf8.length);
            out.write(utf8, 0, utf8.length);
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            head(out, 2, bytes.length);
            out.write(bytes, 0, bytes.length);
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            head(out, 5, map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!(entry.getKey() instanceof String)) throw new CborException("map key is not a string");
                write(out, entry.getKey());
                write(out, entry.getValue());
            }
        } else if (value instanceof Collection) {
            Collection<?> items = (Collection<?>) value;
            head(out, 4, items.size());
            for (Object item : items) write(out, item);
        } else {
            throw new CborException("cannot encode " + value.getClass().getName());
        }
    }

    /** Writes the initial byte and the argument in its shortest form. */
    private static void head(ByteArrayOutputStream out, int major, long argument) {
        int type = major << 5;
        int bytes;
        if (argument < 24) {
            out.write(type | (int) argument);
            return;
        } else if (argument < 0x100) {
            out.write(type | 24);
            bytes = 1;
        } else if (argument < 0x10000) {
            out.write(type | 25);
            bytes = 2;
        } else if (argument < 0x100000000L) {
            out.write(type | 26);
            bytes = 4;
        } else {
            out.write(type | 27);
            bytes = 8;
        }
        for (int shift = (bytes - 1) * 8; shift >= 0; shift -= 8) out.write((int) (argument >>> shift));
    }

    private static final class Reader {
        private final byte[] data;
        private final Limits limits;
        int pos;

        Reader(byte[] data, Limits limits) {
            this.data = data;
            this.limits = limits;
        }

        /** Reads one item; {@code depth} counts the arrays and maps around it. */
        Object item(int depth) throws CborException {
            int initial = next();
            int major = initial >>> 5;
            int info = initial & 0x1f;
            if (major == 7) return simple(info);
            long argument = argument(info);
            switch (major) {
                case 0:
                    if (argument < 0) throw new CborException("integer is out of range");
                    return argument;
                case 1:
                    if (argument < 0) throw new CborException("integer is out of range");
                    return -1 - argument;
                case 2:
                    return bytes(argument);
                case 3:
                    try {
                        return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes(argument))).toString();
                    } catch (CharacterCodingException e) {
                        throw new CborException("text string is not valid UTF-8", e);
                    }
                case 4: {
                    int count = container(argument, depth);
                    List<Object> list = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) list.add(item(depth + 1));
                    return list;
                }
                case 5: {
                    int count = container(argument, depth);
                    Map<String, Object> map = new LinkedHashMap<>();
                    for (int i = 0; i < count; i++) {
                        Object key = item(depth + 1);
                        if (!(key instanceof String)) throw new CborException("map key is not a string");
                        map.put((String) key, item(depth + 1));
                    }
                    return map;
                }
                default:
                    throw new CborException("CBOR tags are not supported");
            }
        }

        private int container(long count, int depth) throws CborException {
            if (depth + 1 > limits.maxDepth) throw new CborException("CBOR nesting is too deep");
            // Every entry takes at least one byte, so a count beyond the input is refused early.
            if (count < 0 || count > limits.maxItems || count > data.length - pos) {
                throw new CborException("too many CBOR items");
            }
            return (int) count;
        }

        private byte[] bytes(long length) throws CborException {
            if (length < 0 || length > limits.maxStringBytes) throw new CborException("CBOR string is too long");
            if (length > data.length - pos) throw new CborException("truncated CBOR string");
            byte[] out = new byte[(int) length];
            System.arraycopy(data, pos, out, 0, out.length);
            pos += out.length;
            return out;
        }

        private Object simple(int info) throws CborException {
            switch (info) {
                case 20: return Boolean.FALSE;
                case 21: return Boolean.TRUE;
                case 22:
                case 23: return null; // undefined reads as null
                case 25: {
                    int half = (int) uint(2);
                    int exponent = (half >>> 10) & 0x1f;
                    int mantissa = half & 0x3ff;
                    double magnitude = exponent == 0 ? mantissa * 0x1p-24
                            : exponent == 31 ? (mantissa == 0 ? Double.POSITIVE_INFINITY : Double.NaN)
                            : (mantissa + 1024) * Math.pow(2, exponent - 25);
                    return (half & 0x8000) != 0 ? -magnitude : magnitude;
                }
                case 26: return (double) Float.intBitsToFloat((int) uint(4));
                case 27: return Double.longBitsToDouble(uint(8));
                default: throw new CborException("unsupported CBOR simple value " + info);
            }
        }

        /** The head's argument; 28..31 (reserved and indefinite lengths) are refused. */
        private long argument(int info) throws CborException {
            if (info < 24) return info;
            if (info == 24) return uint(1);
            if (info == 25) return uint(2);
            if (info == 26) return uint(4);
            if (info == 27) return uint(8); // above Long.MAX_VALUE this is negative; callers refuse it
            throw new CborException("indefinite or reserved CBOR length");
        }

        private long uint(int count) throws CborException {
            long value = 0;
            for (int i = 0; i < count; i++) value = (value << 8) | next();
            return value;
        }

        private int next() throws CborException {
            if (pos >= data.length) throw new CborException("truncated CBOR input");
            return data[pos++] & 0xff;
        }
    }
}
