package com.lorrorix.receiver.nearbo;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.selbevia.protocol.util.Promise;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Other brands' TVs, each reached over its own vendor channel.
 *
 * <p>Every adapter answers the same questions, so the layer that sends a key has exactly
 * one shape.
 */
public final class BrandRemotes {
    private static final String TAG = "BrandRemotes";

    /** One way of reaching a TV's keys. */
    public interface Adapter {
        /** Stable id, the one {@link NearboPrefs#brandOn} keys on. */
        String id();

        /** The name shown for it. */
        String label(Context c);

        /** The current status: found, not found, needs a key, or still checking. */
        String status(Context c);

        /** A guess from the TV's maker or from an earlier finding. */
        boolean likely();

        /**
         * The key to the TV we found. Completes with null if this adapter cannot take it,
         * so the next one is tried.
         */
        Promise<RemoteExecutor.KeyResult> send(Context c, String keyCode);
    }

    /** Xiaomi's TV remote service, through {@link MiTvKeys}. */
    public static final Adapter XIAOMI = new Adapter() {
        @Override public String id() { return "mitv"; }
        @Override public String label(Context c) {
            return NearboText.t(c, "Xiaomi TV remote service",
                    "小米电视遥控服务", "小米電視遙控服務");
        }
        @Override public String status(Context c) {
            Boolean known = MiTvKeys.known();
            if (known == null) return NearboText.t(c, "Checking…", "正在检测…", "正在偵測…");
            return known
                    ? NearboText.t(c, "Found on this TV",
                                   "这台电视有这个服务", "這台電視有這個服務")
                    : NearboText.t(c, "Not on this TV",
                                   "这台电视没有这个服务", "這台電視沒有這個服務");
        }
        @Override public boolean likely() {
            return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER)
                    || Boolean.TRUE.equals(MiTvKeys.known());
        }
        @Override public Promise<RemoteExecutor.KeyResult> send(Context c, String code) {
            return MiTvKeys.send(code);
        }
    };

    /**
     * Sony BRAVIA IP control: the pre-shared key set on the TV goes in a header, and keys
     * are sent as IRCC codes.
     */
    static final class Sony implements Adapter {
        /**
         * Loopback, so the TV reached is the device this receiver runs on.
         */
        private static final String BASE = "http://127.0.0.1";
        /** A single daemon thread for the blocking network work. */
        static final ExecutorService IO =
                Executors.newSingleThreadExecutor(r -> {
                    // Daemon, so a queued request never keeps the process alive.
                    Thread t = new Thread(r, "brand-remotes"); t.setDaemon(true); return t;
                });

        /**
         * Maps this app's key codes to the command names the TV uses. A key not listed here makes
         * send complete with null, so the next adapter gets it.
         */
        private static final Map<String, String> NAMES = new HashMap<>();
        /**
         * Used until a probe succeeds. A probe starts from a copy of these and overlays what the
         * TV reports.
         */
        private static final Map<String, String> DEFAULT_CODES = new HashMap<>();
        static {
            NAMES.put("dpad_up", "Up");
            NAMES.put("dpad_down", "Down");
            NAMES.put("dpad_left", "Left");
            NAMES.put("dpad_right", "Right");
            NAMES.put("ok", "Confirm");
            NAMES.put("back", "Return");
            NAMES.put("home", "Home");
            NAMES.put("vol_up", "VolumeUp");
            NAMES.put("vol_down", "VolumeDown");
            NAMES.put("mute", "Mute");
            NAMES.put("power", "PowerOff");

            DEFAULT_CODES.put("Up", "AAAAAQAAAAEAAAB0Aw==");
            DEFAULT_CODES.put("Down", "AAAAAQAAAAEAAAB1Aw==");
            DEFAULT_CODES.put("Left", "AAAAAQAAAAEAAAA0Aw==");
            DEFAULT_CODES.put("Right", "AAAAAQAAAAEAAAAzAw==");
            DEFAULT_CODES.put("Confirm", "AAAAAQAAAAEAAABlAw==");
            DEFAULT_CODES.put("Return", "AAAAAgAAAJcAAAAjAw==");
            DEFAULT_CODES.put("Home", "AAAAAQAAAAEAAABgAw==");
            DEFAULT_CODES.put("VolumeUp", "AAAAAQAAAAEAAAASAw==");
            DEFAULT_CODES.put("VolumeDown", "AAAAAQAAAAEAAAATAw==");
            DEFAULT_CODES.put("Mute", "AAAAAQAAAAEAAAAUAw==");
            DEFAULT_CODES.put("PowerOff", "AAAAAQAAAAEAAAAvAw==");
        }

        /**
         * Null means not probed yet. True means the TV answered. False means there is no key, no
         * answer or an error. Package-private because anyFound and send read it.
         */
        volatile Boolean found;
        private volatile long checkedAt;
        /**
         * Always swapped for a whole new map and never changed in place, so a reader on another
         * thread sees one complete map.
         */
        private volatile Map<String, String> codes = DEFAULT_CODES;

        @Override public String id() { return "sony"; }
        @Override public String label(Context c) {
            return NearboText.t(c, "Sony BRAVIA IP control",
                    "索尼 BRAVIA IP 控制", "索尼 BRAVIA IP 控制");
        }
        @Override public String status(Context c) {
            // The missing key is reported before the probe result, because without it the probe
            // never reaches the network.
            if (NearboPrefs.sonyPsk(c).isEmpty()) {
                return NearboText.t(c,
                        "Needs the Pre-Shared Key set on the TV (OK to enter it)",
                        "需要填电视上设的预共享密钥（按 OK 填写）",
                        "需要填電視上設的預共用金鑰（按 OK 填寫）");
            }
            if (found == null) return NearboText.t(c, "Checking…", "正在检测…", "正在偵測…");
            return found
                    ? NearboText.t(c, "Connected", "已连上", "已連上")
                    : NearboText.t(c,
                        "No answer: check IP control and the key on the TV",
                        "没有回应：请检查电视的 IP 控制和密钥",
                        "沒有回應：請檢查電視的 IP 控制和金鑰");
        }
        @Override public boolean likely() {
            return "sony".equalsIgnoreCase(Build.MANUFACTURER)
                    || Boolean.TRUE.equals(found);
        }

        void probe(Context c) {
            String psk = NearboPrefs.sonyPsk(c);
            if (psk.isEmpty()) { found = false; return; }
            try {
                String body = post(BASE + "/sony/system", psk, "application/json", null,
                        "{\"method\":\"getRemoteControllerInfo\",\"id\":10,\"params\":[],\"version\":\"1.0\"}");
                JSONArray result = new JSONObject(body).optJSONArray("result");

                // Start from the defaults and overlay whatever this TV reports.
                Map<String, String> merged = new HashMap<>(DEFAULT_CODES);
                // Only element 1 of "result" is read, as the list of name/value entries. An entry
                // without a name or value is stored as the empty string, and send refuses an empty
                // code.
                JSONArray list = result == null ? null : result.optJSONArray(1);
                if (list != null) {
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject e = list.optJSONObject(i);
                        if (e != null) merged.put(e.optString("name"), e.optString("value"));
                    }
                }
                // Set before found, so a thread that sees found become true also sees these codes.
                codes = merged;
                // A reply with no "result" (for example an error object) counts as not found,
                // though the codes are still reset to the defaults.
                found = result != null;
            } catch (Exception e) {
                // Covers refused connections, timeouts, non-200 replies and unparseable JSON
                // alike.
                Log.i(TAG, "Sony IP control absent: " + e);
                found = false;
            }
            // Stamped on success and on failure, which paces the one-minute retry in send.
            checkedAt = System.currentTimeMillis();
        }

        @Override public Promise<RemoteExecutor.KeyResult> send(Context c, String keyCode) {
            Promise<RemoteExecutor.KeyResult> r = new Promise<>();
            String name = NAMES.get(keyCode);
            String psk = NearboPrefs.sonyPsk(c);
            // Null rather than a failure, so sendFrom goes on to the next adapter.
            if (name == null || psk.isEmpty()) { r.complete(null); return r; }
            IO.execute(() -> {
                // Check again when unknown, or when the TV did not answer over a minute ago.
                if (found == null || (!found
                        && System.currentTimeMillis() - checkedAt > 60_000)) probe(c);
                // Read only after any probe above, so a fresh probe's codes are used.
                String ircc = codes.get(name);
                if (!Boolean.TRUE.equals(found) || ircc == null || ircc.isEmpty()) {
                    r.complete(null);
                    return;
                }
                try {
                    String envelope =
                        "<?xml version=\"1.0\"?>"
                        + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                        + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                        + "<s:Body><u:X_SendIRCC "
                        + "xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\">"
                        + "<IRCCCode>" + ircc + "</IRCCCode></u:X_SendIRCC></s:Body></s:Envelope>";
                    post(BASE + "/sony/ircc", psk, "text/xml; charset=UTF-8",
                            "\"urn:schemas-sony-com:service:IRCC:1#X_SendIRCC\"", envelope);
                    r.complete(RemoteExecutor.KeyResult.ok("sony"));
                } catch (Exception e) {
                    Log.w(TAG, "Sony key " + name + " failed", e);
                    // A failed result still lets sendFrom try the next adapter, because only an ok
                    // result stops the chain.
                    r.complete(RemoteExecutor.KeyResult.fail("sony", String.valueOf(e)));
                }
            });
            return r;
        }

        private static String post(String url, String psk, String type, String action,
                String body) throws Exception {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // A short connect timeout suits loopback. Worst case, one request holds the single IO
            // thread for about 2.8 s, and later sends wait behind it.
            conn.setConnectTimeout(800);
            conn.setReadTimeout(2000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", type);
            conn.setRequestProperty("X-Auth-PSK", psk);
            if (action != null) conn.setRequestProperty("SOAPACTION", action);
            try {
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int code = conn.getResponseCode();
                // A non-200 status is thrown, so probe marks the TV not found and send reports a
                // failure.
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
                try (InputStream is = conn.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[2048];
                    // read returns -1 at end of stream, so a "> 0" test ends the loop there.
                    for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
                    return new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
            } finally {
                conn.disconnect();
            }
        }
    }

    public static final Adapter SONY = new Sony();

    public static final Adapter ANDROID_TV = new AtvRemote();

    /** The adapters, in the order a key is tried. */
    public static final List<Adapter> ALL =
            Arrays.asList(XIAOMI, SONY, ANDROID_TV);

    private BrandRemotes() {}

    /** Send through the enabled adapters in order; the first that takes the key keeps it. */
    static Promise<RemoteExecutor.KeyResult> send(Context c, String keyCode) {
        return sendFrom(c, keyCode, 0);
    }

    /**
     * Skips disabled adapters. Recursion through thenCompose goes at most ALL.size() levels deep.
     */
    private static Promise<RemoteExecutor.KeyResult> sendFrom(Context c, String code, int i) {
        while (i < ALL.size() && !NearboPrefs.brandOn(c, ALL.get(i).id())) i++;
        // Null when every adapter is disabled or every one has declined or failed.
        if (i >= ALL.size()) return Promise.completedFuture(null);

        Adapter a = ALL.get(i);
        int next = i + 1;
        return a.send(c, code).thenCompose(r ->
                (r != null && r.ok) ? Promise.completedFuture(r) : sendFrom(c, code, next));
    }

    /** Whether any enabled adapter turned out to have something on this TV. */
    static boolean anyFound(Context c) {
        // Reads only the last probe results and starts no new check.
        return (NearboPrefs.brandOn(c, XIAOMI.id()) && Boolean.TRUE.equals(MiTvKeys.known()))
                || (NearboPrefs.brandOn(c, ANDROID_TV.id())
                        && Boolean.TRUE.equals(((AtvRemote) ANDROID_TV).found))
                || (NearboPrefs.brandOn(c, SONY.id()) && Boolean.TRUE.equals(((Sony) SONY).found));
    }

    /** Check every adapter, off the calling thread, then run {@code onDone} if given. */
    public static void probe(Context c, Runnable onDone) {
        // The application context, so the queued task does not hold an Activity.
        Context app = c.getApplicationContext();
        // Runs on Sony's single IO thread, so a probe and key sends never overlap and run in the
        // order they were submitted. onDone also runs on that thread.
        Sony.IO.execute(() -> {
            MiTvKeys.probe();
            ((Sony) SONY).probe(app);
            ((AtvRemote) ANDROID_TV).probe(app);
            if (onDone != null) onDone.run();
        });
    }

    /** Android TV pairing. */
    public static Object beginAndroidTvPairing(Context c) {
        // The returned session is opaque. Only this object may be passed to finish or cancel, and
        // anything else fails the cast there.
        return ((AtvRemote) ANDROID_TV).beginPairing(c.getApplicationContext());
    }

    public static boolean finishAndroidTvPairing(Context c, Object session, String digits) {
        return ((AtvRemote.Pairing) session).finish(c.getApplicationContext(), digits);
    }

    public static void cancelAndroidTvPairing(Object session) {
        ((AtvRemote.Pairing) session).cancel();
    }

    public static boolean androidTvPaired(Context c) {
        return AtvRemote.paired(c);
    }

    public static boolean androidTvConnected() {
        return Boolean.TRUE.equals(((AtvRemote) ANDROID_TV).found);
    }

}
