package com.selbevia.protocol.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain JSON (RFC 8259) for announcements, the trust file and update manifests.
 *
 * <p>{@link #parse} gives mutable LinkedHashMap objects (callers add members and write them back),
 * ArrayList arrays, String, Boolean, null, Long for integers that fit and Double for every other
 * number. {@link #write} takes the same types, any Map, Collection and Number included.
 */
public final class Json {
    private static final Pattern NUMBER = Pattern.compile("-?(?:0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");

    private Json() {}

    /** The text is not valid JSON, or does not have the shape a caller expects. */
    public static class JsonException extends Exception {
        private static final long serialVersionUID = 1L;

        public JsonException(String message) {
            super(message);
        }

        public JsonException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static Object parse(String text) throws JsonException {
        if (text == null) throw new JsonException("no JSON text");
        Parser parser = new Parser(text);
        Object value = parser.value();
        parser.skipSpace();
        if (parser.pos != text.length()) throw parser.fail("trailing characters");
        return value;
    }

    /** @throws IllegalArgumentException for a value of a type JSON cannot hold */
    public static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String) {
            quote(out, (String) value);
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) out.append(',');
                first = false;
                quote(out, String.valueOf(entry.getKey()));
                out.append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Collection) {
            out.append('[');
            boolean first = true;
            for (Object item : (Collection<?>) value) {
                if (!first) out.append(',');
                first = false;
                write(out, item);
            }
            out.append(']');
        } else {
            throw new IllegalArgumentException("cannot write " + value.getClass().getName() + " as JSON");
        }
    }

    private static void quote(StringBuilder out, String text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c == '\n') out.append("\\n");
            else if (c == '\r') out.append("\\r");
            else if (c == '\t') out.append("\\t");
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        out.append('"');
    }

    private static final class Parser {
        private final String text;
        int pos;

        Parser(String text) {
            this.text = text;
        }

        Object value() throws JsonException {
            skipSpace();
            if (pos >= text.length()) throw fail("unexpected end");
            switch (text.charAt(pos)) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                case 't': return literal("true", Boolean.TRUE);
                case 'f': return literal("false", Boolean.FALSE);
                case 'n': return literal("null", null);
                default: return number();
            }
        }

        private Map<String, Object> object() throws JsonException {
            pos++;
            Map<String, Object> map = new LinkedHashMap<>();
            if (take('}')) return map;
            do {
                skipSpace();
                if (pos >= text.length() || text.charAt(pos) != '"') throw fail("expected a member name");
                String key = string();
                expect(':');
                map.put(key, value());
            } while (take(','));
            expect('}');
            return map;
        }

        private List<Object> array() throws JsonException {
            pos++;
            List<Object> list = new ArrayList<>();
            if (take(']')) return list;
            do {
                list.add(value());
            } while (take(','));
            expect(']');
            return list;
        }

        private String string() throws JsonException {
            pos++;
            StringBuilder out = new StringBuilder();
            while (true) {
                if (pos >= text.length()) throw fail("unterminated string");
                char c = text.charAt(pos++);
                if (c == '"') return out.toString();
                if (c < 0x20) throw fail("control character in string");
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (pos >= text.length()) throw fail("unterminated string");
                char escape = text.charAt(pos++);
                switch (escape) {
                    case '"': case '\\': case '/': out.append(escape); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        if (pos + 4 > text.length()) throw fail("short \\u escape");
                        try {
                            out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException e) {
                            throw fail("bad \\u escape");
                        }
                        pos += 4;
                        break;
                    default: throw fail("bad escape");
                }
            }
        }

        private Object literal(String word, Object value) throws JsonException {
            if (!text.startsWith(word, pos)) throw fail("unexpected token");
            pos += word.length();
            return value;
        }

        private Object number() throws JsonException {
            Matcher m = NUMBER.matcher(text).region(pos, text.length());
            if (!m.lookingAt()) throw fail("unexpected character");
            String token = m.group();
            pos = m.end();
            if (m.group(1) == null && m.group(2) == null) {
                try {
                    return Long.parseLong(token);
                } catch (NumberFormatException tooLarge) {
                    // Beyond the range of long: kept as the nearest double.
                }
            }
            return Double.parseDouble(token);
        }

        private boolean take(char c) {
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) throws JsonException {
            if (!take(c)) throw fail("expected '" + c + "'");
        }

        void skipSpace() {
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return;
                pos++;
            }
        }

        JsonException fail(String message) {
            return new JsonException(message + " at offset " + pos);
        }
    }
}
