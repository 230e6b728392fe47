/*
 * Builds a small rounded two-line overlay window near the top of the screen and keeps at most one
 * of them alive in the static current field. show removes any previous overlay and returns null
 * unless LauncherActivity reports it is resumed and overlay permission is granted. Otherwise it
 * adds the view through PortraitHost and returns a Handle whose update fills in the text. A
 * main-looper callback removes that same overlay after 4000 ms unless it has already been replaced
 * or hidden. Every access to current happens under the class lock, so show, hide and the timed
 * removal cannot interleave.
 */
package com.lorrorix.receiver.nearbo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrorix.receiver.LauncherActivity;
import com.lorrorix.receiver.PortraitHost;
import com.lorrorix.receiver.compat.Compat;

/**
 * Small now-playing overlay shown while audio is playing; it hides itself
 * after a few seconds.
 */
final class NearboAudioOverlay {
    private static final String TAG = "NearboAudioOverlay";
    /**
     * The overlay most recently shown and not yet dismissed, or null when there is none; it is
     * read and written only while holding the class lock.
     */
    private static Handle current;

    private NearboAudioOverlay() {
    }

    /**
     * Wraps one added overlay view and its two text fields so a caller can change the text or
     * remove the view; it never clears current itself, which is left to hide and the timed
     * removal.
     */
    static final class Handle {
        private final Context context;
        private final View view;
        private final TextView title;
        private final TextView subtitle;

        Handle(Context context, View view, TextView title, TextView subtitle) {
            this.context = context;
            this.view = view;
            this.title = title;
            this.subtitle = subtitle;
        }

        /**
         * The title is a fixed label, with the track appended only when it is non-empty. With
         * artist "A" and app "Player" the subtitle is the artist followed by the separator and the
         * app. With no artist, trim drops only the leading space, so the text starts at the middle
         * dot. With neither, both parts are empty and the subtitle is blank.
         */
        void update(String track, String artist, String appLabel) {
            title.setText(track != null && !track.isEmpty() ? "正在播放：" + track : "正在播放");
            String from = (appLabel != null && !appLabel.isEmpty()) ? " · 来自 " + appLabel : "";
            subtitle.setText((artist != null && !artist.isEmpty() ? artist + from : from.trim()));
        }

        /**
         * Any RuntimeException from the lookup or the removal is swallowed, so callers never see a
         * failure from dismissing.
         */
        void dismiss() {
            try {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) PortraitHost.removeOverlay(wm, view);
            } catch (RuntimeException ignored) {
            }
        }
    }

    static synchronized Handle show(Context context) {
        // The old overlay is removed first, even when this call then returns null, so two overlays
        // from this class never stack.
        dismissCurrent();
        // Callers must handle the null return when the launcher activity is not resumed or
        // permission is missing.
        if (!LauncherActivity.getResumedNow()) return null;
        if (!Compat.canDrawOverlays(context)) {
            Log.w(TAG, "no overlay permission");
            return null;
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // All sizes are dp values converted by dp(). For example, 22 dp at density 2.0 becomes 44
        // px.
        layout.setPadding(dp(context, 22), dp(context, 10), dp(context, 22), dp(context, 12));
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.parseColor("#F20B1217"), Color.parseColor("#F2142229")});
        bg.setCornerRadius(dp(context, 18));
        bg.setStroke(dp(context, 1), Color.parseColor("#553FC6D8"));
        layout.setBackground(bg);

        TextView title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        layout.addView(title);
        TextView subtitle = new TextView(context);
        subtitle.setTextColor(0xCC9FD8E4);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        subtitle.setPadding(0, dp(context, 2), 0, 0);
        layout.addView(subtitle);

        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int overlayType = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            // The window wraps its content and never takes focus or touches, so input still
            // reaches whatever lies beneath. TYPE_APPLICATION_OVERLAY is used from Android O
            // onward and TYPE_SYSTEM_ALERT before that.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    overlayType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            params.y = dp(context, 34);
            PortraitHost.addOverlay(context, wm, layout, params);
            Handle handle = new Handle(context, layout, title, subtitle);
            // The handle is recorded only after addOverlay succeeds, so a failed add leaves
            // current null.
            current = handle;
            // The identity check lets a later show or hide win. If current now holds another
            // handle or null, this callback does nothing and leaves any newer overlay alone.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                synchronized (NearboAudioOverlay.class) {
                    if (current == handle) {
                        current = null;
                        handle.dismiss();
                    }
                }
            }, 4000);
            return handle;
        } catch (RuntimeException e) {
            Log.w(TAG, "overlay failed", e);
            return null;
        }
    }

    /**
     * current is cleared before dismissing, so the pending timed callback sees a mismatch and
     * skips a second removal.
     */
    private static synchronized void dismissCurrent() {
        Handle r = current;
        current = null;
        if (r != null) r.dismiss();
    }

    static synchronized void hide() {
        dismissCurrent();
    }

    /**
     * Multiplies by display density and rounds to the nearest whole pixel.
     */
    private static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
