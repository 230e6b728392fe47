package com.selbevia.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selbevia.protocol.cbor.Cbor;
import com.selbevia.protocol.cbor.CborException;
import com.selbevia.protocol.diag.DiagRedactor;
import com.selbevia.protocol.identity.DeviceId;
import com.selbevia.protocol.update.UpdateManifest;
import com.selbevia.protocol.util.Base32;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

/** The rules the link, updates and diagnostics rest on. */
public class ProtocolRulesTest {
    /** The limits a remote-control datagram is decoded with. */
    private static final Cbor.Limits DATAGRAM = new Cbor.Limits(8, 64 * 1024, 128, 64 * 1024);

    private static void assertRefused(byte[] cbor) {
        try {
            Cbor.decode(cbor, DATAGRAM);
            fail("decoded input beyond the limits");
        } catch (CborException expected) {
            // refused
        }
    }

    private static Object nest(int depth) {
        Object value = "leaf";
        for (int i = 0; i < depth; i++) value = new ArrayList<>(List.of(value));
        return value;
    }

    @Test
    public void cborRoundTripsMessagesAndRefusesTooDeepOversizedAndTrailingInput() throws Exception {
        Map<String, Object> key = new LinkedHashMap<>();
        key.put("k", "dpad_up");
        key.put("a", "down");
        key.put("seq", 70000);
        key.put("ts", 1_700_000_000_123L);
        key.put("lag", -25);
        key.put("level", 0.5);
        key.put("on", true);
        key.put("reason", null);
        key.put("ids", Arrays.asList("a", 1));
        Map<String, Object> decoded = Cbor.asMap(Cbor.decode(Cbor.encode(key), DATAGRAM));
        assertEquals("{k=dpad_up, a=down, seq=70000, ts=1700000000123, lag=-25, level=0.5, on=true, reason=null, ids=[a, 1]}",
                decoded.toString());
        assertEquals(70000, Cbor.asInt(decoded.get("seq")));

        Cbor.decode(Cbor.encode(nest(8)), DATAGRAM);
        assertRefused(Cbor.encode(nest(9)));
        assertRefused(Cbor.encode(new byte[64 * 1024]));
        byte[] one = Cbor.encode("x");
        assertRefused(Arrays.copyOf(one, one.length + 1));
        assertRefused(Arrays.copyOf(one, one.length - 1));
    }

    @Test
    public void base32TurnsSixteenBytesIntoATwentySixCharacterDeviceIdAndBack() {
        assertEquals("mzxw6ytboi", Base32.encode("foobar".getBytes(StandardCharsets.US_ASCII))); // RFC 4648
        byte[] raw = new byte[16];
        new Random(7).nextBytes(raw);
        String id = Base32.encode(raw);
        assertEquals(DeviceId.LENGTH, id.length());
        assertArrayEquals(raw, Base32.decode(id));
        assertTrue(DeviceId.isValid(id));
        assertFalse(DeviceId.isValid(id.toUpperCase()));
    }

    private static String manifest(String versionCode, String sha256) {
        return "{\"schema\":1,\"package\":\"com.lorrorix.receiver\",\"versionCode\":" + versionCode
                + ",\"versionName\":\"1.0.171\",\"minSdk\":21,\"url\":\"https://example.org/tv.apk\",\"size\":123456,"
                + "\"sha256\":\"" + sha256 + "\",\"signerSha256\":[],\"notes\":{\"en\":\"Fixes\",\"zh-Hans\":\"\\u4fee\\u590d\"}}";
    }

    @Test
    public void aValidUpdateManifestParsesAndOneWithABadFieldIsRefused() {
        String hex = "ab".repeat(32);
        UpdateManifest m = UpdateManifest.parse(manifest("171", hex), "com.lorrorix.receiver");
        assertEquals(171, m.versionCode);
        assertEquals(123456, m.size);
        assertEquals("\u4fee\u590d", m.notesFor(java.util.Locale.SIMPLIFIED_CHINESE));
        for (String bad : new String[]{manifest("\"171\"", hex), manifest("171", "zz"), manifest("1.5", hex),
                manifest("171", hex).replace("}}", "}")}) {
            try {
                UpdateManifest.parse(bad, "com.lorrorix.receiver");
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test
    public void redactorMasksAddressesSerialsAndIdsButKeepsTimesAndVersions() {
        DiagRedactor redactor = new DiagRedactor();
        String line = redactor.redact("12:34:56.789 app 1.0.170 peer fe80::1c2:3dff:fe44:5566 via 192.168.1.23 mac A4:5E:60:12:AB:CD"
                + " id abcdefghijklmnopqrstuvwx23 serialno=R58M123ABC mail jo@example.org android_id 9f8e7d6c5b4a3928");
        assertEquals("12:34:56.789 app 1.0.170 peer <ip-1> via <ip-2> mac <mac-1> id <id-1> serialno=<serial-1>"
                + " mail <mail-1> android_id <hex-1>", line);
        assertEquals("again <ip-2>", redactor.redact("again 192.168.1.23"));
    }
}
