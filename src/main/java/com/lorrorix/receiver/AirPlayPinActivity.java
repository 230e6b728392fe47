/*
 * Shows the pairing PIN pill from AirPlayPinOverlay.buildView, top-centred on a scrim-coloured
 * FrameLayout that PortraitHost wraps, on a transparent, title-less window that stays on and can
 * appear over the lock screen. A static reference to the live instance lets
 * AirPlayPinOverlay.Handle close it through finishCurrent without holding the activity itself;
 * onCreate registers the instance and onDestroy clears it.
 */
package com.lorrorix.receiver;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A translucent activity that shows the AirPlay pairing PIN over the current screen — used when
 * an overlay window can't be created.
 */
public final class AirPlayPinActivity extends Activity {
    /**
     * Volatile because finishCurrent may read it from a thread other than the one that created the
     * activity; it holds the most recently created instance.
     */
    private static volatile AirPlayPinActivity current;

    public static void finishCurrent() {
        AirPlayPinActivity a = current;
        // With no registered instance this does nothing, so calling it twice or after the activity
        // is gone is harmless.
        if (a != null) a.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                // Show over the lock screen and wake the TV.
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        String pin = getIntent().getStringExtra("pin");
        String title = getIntent().getStringExtra("title");
        // A missing PIN shows as "----"; a null title gives the default heading, and a null or
        // empty "who" leaves out the requester line.
        View pill = AirPlayPinOverlay.buildView(this, pin == null ? "----" : pin, title,
                getIntent().getStringExtra("who"));
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(NearboTvTheme.INSTANCE.colors(this).getScrim());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        int h = getResources().getDisplayMetrics().heightPixels;
        // Whichever is larger wins: on a 1080 px tall screen at density 2, 11 % rounds to 119 px
        // and 72 dp is 144 px, so the pill sits 144 px down.
        lp.topMargin = Math.max(AirPlayPinOverlay.dp(this, 72), Math.round(h * 0.11f));
        root.addView(pill, lp);
        setContentView(PortraitHost.wrap(this, root));
    }

    @Override
    protected void onDestroy() {
        // Clears the reference only if it still points here, so a newer instance that registered
        // itself first keeps its entry.
        if (current == this) current = null;
        super.onDestroy();
    }
}
