package com.lorrorix.receiver.nearbo;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;

/** Wakes a TV whose screen is off, so the remote's first key after sleep turns it back on. */
final class ScreenWake {
    private static final String TAG = "ScreenWake";

    private ScreenWake() {}

    /** True when the screen was asleep and has been woken; the key that woke it does no more. */
    static boolean wakeIfAsleep(Context c) {
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        if (pm == null || pm.isInteractive()) return false;
        Log.i(TAG, "screen off: waking it");
        @SuppressWarnings("deprecation")
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "nearbo:wake");
        lock.acquire(3_000);
        // Newer systems ignore ACQUIRE_CAUSES_WAKEUP from apps; adb's wake key always works.
        if (NearboPrefs.adbMode(c)) RemoteExecutor.get(c).adb.key(KeyEvent.KEYCODE_WAKEUP);
        return true;
    }
}
