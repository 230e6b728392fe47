package com.lorrorix.receiver.nearbo;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/**
 * The pairing code on a screen of its own, for when {@link NearboPairingOverlay} cannot draw over
 * what is in front. BACK cancels the pairing, as it does on the overlay.
 */
public final class NearboPairingActivity extends Activity {

    private static WeakReference<NearboPairingActivity> current;

    /** Closes the code screen, if one is up. */
    public static void finishCurrent() {
        NearboPairingActivity a = current == null ? null : current.get();
        if (a != null) a.runOnUiThread(a::finish);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = new WeakReference<>(this);
        String code = getIntent().getStringExtra("code");
        String phone = getIntent().getStringExtra("phone");
        FrameLayout root = new FrameLayout(this);
        root.addView(NearboPairingOverlay.buildView(this, code == null ? "" : code,
                        phone == null ? "" : phone),
                new FrameLayout.LayoutParams(NearboPairingOverlay.dp(this, 520), -2, Gravity.CENTER));
        setContentView(root);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            // The service tells the phone and closes this screen through the overlay's handle.
            NearboPairingOverlay.cancelFromTv();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumed here so the system's BACK does not close the code before the pairing ends.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (current != null && current.get() == this) current = null;
        super.onDestroy();
    }
}
