package com.lorrorix.receiver.nearbo;

import android.content.Context;
import android.content.SharedPreferences;

import com.selbevia.protocol.trust.TrustLevel;

/** UI/behavior toggles read by the TV remote kernel and its settings screen. */
public final class NearboPrefs {

    private static final String FILE = "nearbo_remote";
    private static final String ONLY_OWN = "only_own_devices";

    private NearboPrefs() {}

    private static SharedPreferences prefs(Context c) {
        // Application context, so any caller's context reaches the same file.
        return c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** "Only trust my own devices"; off by default. */
    public static boolean onlyOwnDevices(Context c) {
        return prefs(c).getBoolean(ONLY_OWN, false);
    }

    public static void setOnlyOwnDevices(Context c, boolean on) {
        // commit() writes synchronously, so the value is stored when this returns. It blocks the
        // calling thread.
        prefs(c).edit().putBoolean(ONLY_OWN, on).commit();
    }

    // ADB mode; on by default.
    public static boolean adbMode(android.content.Context c) {
        return prefs(c).getBoolean(ADB_MODE, true);
    }

    public static void setAdbMode(android.content.Context c, boolean on) {
        prefs(c).edit().putBoolean(ADB_MODE, on).commit();
    }

    // Per-brand enable; all brands are on by default.
    private static final String BRAND = "brand_";

    public static boolean brandOn(
            android.content.Context c, String brand) {
        // One key per brand, "brand_" plus the name. A brand never set reads as on.
        return prefs(c).getBoolean(BRAND + brand, true);
    }

    public static void setBrandOn(
            android.content.Context c, String brand, boolean on) {
        prefs(c).edit().putBoolean(BRAND + brand, on).commit();
    }

    // Sony's Pre-Shared Key, entered by hand; stored trimmed.
    private static final String SONY_PSK = "sony_psk";

    public static String sonyPsk(android.content.Context c) {
        // Empty when never set.
        return prefs(c).getString(SONY_PSK, "");
    }

    public static void setSonyPsk(android.content.Context c, String psk) {
        // Null is stored as an empty string.
        prefs(c).edit().putString(SONY_PSK, psk == null ? "" : psk.trim()).commit();
    }

    /** Whether a given trust grant is enough to script the TV right now. */
    public static boolean allows(Context c, TrustLevel level) {
        // Null and NONE give false, any other level gives true. The context is not read.
        if (level == null) return false;
        if (level != TrustLevel.NONE) return true; // a grant is a grant
        return false; // NONE = untrusted
    }

    /**
     * Only read inside methods, so declaring it last is fine.
     */
    private static final String ADB_MODE = "adb_mode";
}
