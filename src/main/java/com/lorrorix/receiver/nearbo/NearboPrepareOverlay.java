/*
 * Shows one floating card with a title and a tip, and removes it again, through the portrait
 * host's overlay calls. The only shared state is the static view of the card now on screen. Every
 * call to show first hides any earlier card, so at most one card is ever tracked. That view is
 * recorded only once the window has been added, and hide clears it before removing the window. All
 * three entry points lock on the class, so show and hide cannot interleave.
 */
package com.lorrorix.receiver.nearbo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrorix.receiver.PortraitHost;
import com.lorrorix.receiver.compat.Compat;

/**
 * A small non-modal card with a title and a tip, shown near the top of the
 * screen through the portrait host. It is not focusable so it never steals a key.
 */
final class NearboPrepareOverlay {

    private static final String TAG = "NearboPrepareOverlay";
    private static View sView;

    private NearboPrepareOverlay() {}

    static synchronized void show(Context ctx, String title, String tip) {
        // Clears any earlier card first; if the permission check or the add below fails, nothing
        // is left showing.
        hide(ctx);
        // Without overlay permission the call returns early and showing() stays false.
        if (!Compat.canDrawOverlays(ctx)) {
            Log.w(TAG, "no overlay permission");
            return;
        }
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(ctx, 22), dp(ctx, 10), dp(ctx, 22), dp(ctx, 12));
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.parseColor("#F20B1217"), Color.parseColor("#F2142229")});
        bg.setCornerRadius(dp(ctx, 18));
        bg.setStroke(dp(ctx, 1), Color.parseColor("#553FC6D8"));
        card.setBackground(bg);

        TextView t = new TextView(ctx);
        t.setTextColor(Color.WHITE);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setText(title);
        card.addView(t);

        TextView s = new TextView(ctx);
        s.setTextColor(0xCC9FD8E4);
        s.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        s.setPadding(0, dp(ctx, 2), 0, 0);
        s.setText(tip);
        card.addView(s);

        try {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            // On API 26 and later the window type is TYPE_APPLICATION_OVERLAY; earlier releases
            // use TYPE_SYSTEM_ALERT. Both need overlay permission.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= 26
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // With TOP gravity, y is an offset down from the top edge: 34 dp at density 2.0 puts
            // the card 68 px down.
            lp.y = dp(ctx, 34);
            com.lorrorix.receiver.PortraitHost.addOverlay(ctx, wm, card, lp);
            // Recorded only after addOverlay returns, so a refused window leaves sView null and
            // showing() false.
            sView = card;
        } catch (RuntimeException e) {
            Log.w(TAG, "overlay failed", e);
        }
    }

    static synchronized boolean showing() {
        return sView != null;
    }

    static synchronized void hide(Context ctx) {
        View v = sView;
        // Cleared before removal, so even if removal throws, the card counts as hidden and a later
        // show starts clean.
        sView = null;
        if (v == null) return;
        try {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) com.lorrorix.receiver.PortraitHost.removeOverlay(wm, v);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Converts dp to pixels with rounding, e.g. 22 dp at density 1.5 gives 33 px.
     */
    private static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }
}
