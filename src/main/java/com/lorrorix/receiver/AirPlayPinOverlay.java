package com.lorrorix.receiver;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrorix.receiver.compat.Compat;
import com.lorrorix.receiver.nearbo.NearboText;

/**
 * Shows the AirPlay pairing PIN: as an overlay window when drawing overlays is allowed, otherwise
 * through the translucent {@link AirPlayPinActivity}. The PIN is dismissed after {@link #SHOW_MS}.
 */
public final class AirPlayPinOverlay {
    private static final String TAG = "AirPlayPin";

    private static final long SHOW_MS = 30_000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile Handle current;

    private AirPlayPinOverlay() {}

    public static synchronized Handle show(Context context, String pin) {
        return show(context, pin, null);
    }

    /** @param title optional heading; replaces the default "Casting Pairing Code" label */
    public static synchronized Handle show(Context context, String pin, String title) {
        return show(context, pin, title, null);
    }

    /** @param requesterName when non-empty, the view shows a small
     *  "Requested by X" line below the heading, so the user can see which
     *  device asks for pairing. */
    public static synchronized Handle show(Context context, String pin, String title, String requesterName) {
        // Only one PIN is shown at a time. A new request removes the previous overlay or activity
        // first.
        dismissCurrent();
        View view = buildView(context, pin, title, requesterName);
        // Without overlay permission, or when adding the window throws, control falls through to
        // the activity path below.
        if (Compat.canDrawOverlays(context)) {
            try {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                        /* pill width; height wraps content */
                        dp(context, 430), WindowManager.LayoutParams.WRAP_CONTENT,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT);
                // Anchor to top-center, at least 72 dp or 11 % of the screen height down.
                lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                // For example, on a 1920 px screen at density 2: 72 dp is 144 px and 0.11 × 1920
                // is 211 px, so the window sits 211 px down.
                lp.y = Math.max(dp(context, 72),
                        Math.round(context.getResources().getDisplayMetrics().heightPixels * 0.11f));
                PortraitHost.addOverlay(context, wm, view, lp);
                Handle h = new Handle(context, view, /*activity=*/ false);
                current = h;
                arm(h);
                return h;
            } catch (RuntimeException e) {
                Log.w(TAG, "overlay failed; falling back to activity", e);
            }
        }
        // `ownUiForeground` feeds this log line only and does not affect the choice of path.
        Log.i(TAG, "no overlay permission (canDrawOverlays=false, ownUi=" + ownUiForeground(context)
                + ") — using translucent PIN activity");
        // NEW_TASK is needed because `context` may not be an activity. The activity builds its own
        // view from these extras. The `view` built above is kept in the handle but not displayed.
        Intent activityIntent = new Intent(context, AirPlayPinActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("pin", pin).putExtra("title", title).putExtra("who", requesterName);
        try {
            // Starting an activity from the background can be refused; give up with null then.
            context.startActivity(activityIntent);
        } catch (RuntimeException e) {
            Log.e(TAG, "PIN activity could not be started from the background", e);
            // No handle is returned and `current` stays null, because `dismissCurrent` already
            // cleared it.
            return null;
        }
        Handle h = new Handle(context, view, /*activity=*/ true);
        current = h;
        arm(h);
        return h;
    }

    /** True when this app's own process is foreground, judged by its process importance. */
    private static boolean ownUiForeground(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            // A lower importance value means more foreground, so `<=` accepts
            // IMPORTANCE_FOREGROUND and anything above it. Any RuntimeException yields false.
            for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
                if (p.processName != null && p.processName.equals(context.getPackageName())) {
                    return p.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        } catch (RuntimeException ignored) {
        }
        return false;
    }

    private static void arm(Handle handle) {
        // Checks identity under the class monitor that the static synchronized methods also use. A
        // timer armed for a PIN that has since been replaced or hidden does nothing.
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (AirPlayPinOverlay.class) {
                    if (current == handle) {
                        current = null;
                        handle.dismiss();
                    }
                }
            }
        }, SHOW_MS);
    }

    /**
     * Callable from any thread. The dismissal itself runs on the main looper.
     */
    public static void hide() {
        MAIN.post(AirPlayPinOverlay::dismissCurrent);
    }

    private static synchronized void dismissCurrent() {
        Handle handle = current;
        current = null;
        if (handle != null) {
            handle.dismiss();
        }
    }

    public static View buildView(Context context, String pin) {
        return buildView(context, pin, null);
    }

    public static View buildView(Context context, String pin, String title) {
        return buildView(context, pin, title, null);
    }

    /** Overload that surfaces the requesting device's display name. The
     *  null/empty path collapses to the original pairing copy. */
    public static View buildView(Context context, String pin, String title, String requesterName) {
        // An empty name is treated like null, which gives the layout without the subtitle.
        final boolean hasRequester = requesterName != null && !requesterName.isEmpty();

        // Glass pill: a medium-weight heading, the letter-spaced pin code
        // and a small hint underneath.
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(context, 34), dp(context, 28), dp(context, 34), dp(context, 30));
        NearboTvTheme.Colors c = NearboTvTheme.INSTANCE.colors(context);
        root.setBackground(NearboTvTheme.INSTANCE.glassBackground(context));
        root.setElevation(dp(context, 18));
        TextView heading = new TextView(context);
        heading.setText(title == null ? NearboText.t(context, "Casting Pairing Code", "投屏配对码", "投屏配對碼") : title);
        heading.setTextColor(c.getText());
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, hasRequester ? 21 : 23);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        root.addView(heading);

        // "Requested by <device>" — small single line, only present
        // when the requester's display name is known.
        if (hasRequester) {
            TextView subtitle = new TextView(context);
            String requesterText = NearboText.t(context, "Requested by " + requesterName, "请求配对：" + requesterName, "請求配對：" + requesterName);
            subtitle.setText(requesterText);
            subtitle.setTextColor(c.getTextWeak());
            subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            subtitle.setSingleLine(true);
            subtitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            subtitle.setGravity(Gravity.CENTER);
            subtitle.setPadding(0, dp(context, 5), 0, 0);
            root.addView(subtitle);
        }

        TextView pinView = new TextView(context);
        // Render a 4-digit pin code with two spaces between the halves
        // so it reads as "47  91" rather than "4791".
        pinView.setText(pin != null && pin.length() == 4
                ? pin.substring(0, 2) + "  " + pin.substring(2) : pin);
        pinView.setTextColor(c.getPin());
        pinView.setTextSize(TypedValue.COMPLEX_UNIT_SP, hasRequester ? 56 : 64);
        pinView.setLetterSpacing(0.12f);
        pinView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        pinView.setGravity(Gravity.CENTER);
        pinView.setPadding(0, dp(context, hasRequester ? 6 : 14), 0, 0);
        root.addView(pinView);
        TextView hint = new TextView(context);
        hint.setText(NearboText.t(context, "Enter this code on your phone or computer", "在手机或电脑上输入这 4 位数字", "在手機或電腦上輸入這 4 位數字"));
        hint.setTextColor(c.getTextDim());
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, hasRequester ? 14 : 16);
        hint.setPadding(0, dp(context, hasRequester ? 8 : 12), 0, 0);
        hint.setGravity(Gravity.CENTER);
        root.addView(hint);
        return root;
    }

    /**
     * Rounds to the nearest pixel. For example, 72 dp at density 1.5 is 108 px.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** Either an overlay window or the PIN activity; both are dismissed the same way. */
    public static final class Handle {
        private final Context context;
        private final View view;
        private final boolean activity;

        Handle(Context context, View view, boolean activity) {
            this.context = context;
            this.view = view;
            this.activity = activity;
        }

        /**
         * An activity handle finishes whichever PIN activity is current, not one bound to this
         * handle.
         */
        public void dismiss() {
            if (activity) {
                AirPlayPinActivity.finishCurrent();
                return;
            }
            // Any RuntimeException from removal is swallowed, so `dismiss` never throws.
            try {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) PortraitHost.removeOverlay(wm, view);
            } catch (RuntimeException ignored) {
            }
        }
    }
}
