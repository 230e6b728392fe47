package com.lorrorix.receiver.nearbo;

import android.util.Log;

import com.selbevia.protocol.util.Promise;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Xiaomi's remote-control service on the TV itself, reached over loopback HTTP: a key is a GET
 * naming it.
 */
final class MiTvKeys {
    private static final String TAG = "MiTvKeys";
    /** Loopback, so the TV reached is the device this receiver runs on. */
    private static final String BASE = "http://127.0.0.1:6095";

    /** This app's key codes to the names the service takes; others go to the next adapter. */
    private static final Map<String, String> NAMES = new HashMap<>();
    static {
        NAMES.put("dpad_up", "up");
        NAMES.put("dpad_down", "down");
        NAMES.put("dpad_left", "left");
        NAMES.put("dpad_right", "right");
        NAMES.put("ok", "enter");
        NAMES.put("back", "back");
        NAMES.put("home", "home");
        NAMES.put("menu", "menu");
        NAMES.put("vol_up", "volumeup");
        NAMES.put("vol_down", "volumedown");
        NAMES.put("power", "power");
    }

    /** Null until probed; true when the service answered. */
    private static volatile Boolean known;
    private static volatile long checkedAt;

    private MiTvKeys() {}

    static Boolean known() {
        return known;
    }

    /** Blocking: asks the service whether it is there. */
    static void probe() {
        try {
            get(BASE + "/request?action=isalive");
            known = true;
        } catch (Exception e) {
            Log.i(TAG, "Xiaomi remote service absent: " + e);
            known = false;
        }
        checkedAt = System.currentTimeMillis();
    }

    /** Completes with null when the service is absent or the key has no name there. */
    static Promise<RemoteExecutor.KeyResult> send(String keyCode) {
        Promise<RemoteExecutor.KeyResult> r = new Promise<>();
        String name = NAMES.get(keyCode);
        if (name == null) { r.complete(null); return r; }
        // On the brand adapters' IO thread, so probes and keys keep their order.
        BrandRemotes.Sony.IO.execute(() -> {
            // As for Sony: check again when unknown, or when absent for over a minute.
            if (known == null || (!known && System.currentTimeMillis() - checkedAt > 60_000)) probe();
            if (!Boolean.TRUE.equals(known)) { r.complete(null); return; }
            try {
                get(BASE + "/controller?action=keyevent&keycode=" + name);
                r.complete(RemoteExecutor.KeyResult.ok("mitv"));
            } catch (Exception e) {
                Log.w(TAG, "Xiaomi key " + name + " failed", e);
                r.complete(RemoteExecutor.KeyResult.fail("mitv", String.valueOf(e)));
            }
        });
        return r;
    }

    private static void get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(800);
        conn.setReadTimeout(2000);
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new java.io.IOException("HTTP " + code);
        } finally {
            conn.disconnect();
        }
    }
}
