package com.lorrorix.receiver.nearbo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrorix.receiver.NearboTvTheme;
import com.lorrorix.receiver.PortraitHost;
import com.lorrorix.receiver.compat.Compat;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows the pairing code in an overlay window added through
 * {@link com.lorrorix.receiver.PortraitHost}, so it is drawn by the WindowManager
 * rather than by an activity.
 *
 * <p>Falls back to {@link NearboPairingActivity} when our own UI is not in the
 * foreground, when {@code SYSTEM_ALERT_WINDOW} has not been granted, or when
 * the window cannot be added.
 */
public final class NearboPairingOverlay {

    private static final String TAG = "NearboPairing";

    /** How long the code stays up before the handshake is declared dead. */
    private static final long SHOW_MS = 90_000L;

    /**
     * The one live handle. The timers compare against it by identity, so a timer left from an
     * older code never closes a newer one.
     */
    private static volatile Handle current;
    /**
     * Uptime deadline for the wrong-code burst. Zero means no burst. Uptime does not jump when the
     * wall clock is changed.
     */
    private static volatile long wrongUntil;
    /**
     * Weak references, so cards whose window has closed are not held here. Copy-on-write, so
     * setProgress can remove stale entries while it iterates.
     */
    private static final List<WeakReference<TextView>> DIGITS = new CopyOnWriteArrayList<>();
    private static final android.os.Handler MAIN =
            new android.os.Handler(android.os.Looper.getMainLooper());
    private NearboPairingOverlay() {}

    /** True while a wrong-code burst is playing. */
    public static boolean showingWrong() {
        return SystemClock.uptimeMillis() < wrongUntil;
    }

    /**
     * The code just failed. Repaint it in the failure colour and close the
     * spent window after a short pause.
     */
    public static void wrongCode() {
        // Set before posting, so showingWrong() is true at once, even when called off the main
        // thread.
        wrongUntil = SystemClock.uptimeMillis() + 2500;
        MAIN.post(() -> {
            for (WeakReference<TextView> ref : DIGITS) {
                TextView digit = ref.get();
                if (digit != null && digit.getTag() instanceof String) {
                    // Resets the text to the plain string in the tag. This drops progress spans,
                    // so the whole code takes the failure colour.
                    digit.setText((String) digit.getTag());
                    digit.setTextColor(0xFFE5484D);
                }
            }
            // Captured now. If show() replaces the code within 2.5 s, the delayed close leaves the
            // new one alone.
            Handle shown = current;
            MAIN.postDelayed(() -> {
                synchronized (NearboPairingOverlay.class) {
                    if (current == shown && shown != null) {
                        current = null;
                        shown.dismiss();
                    }
                }
            }, 2500);
        });
    }

    /**
     * Colour the code digit by digit as the phone enters it: matching digits
     * are dimmed, a mismatching one is shown in the failure colour.
     */
    public static void setProgress(String digits) {
        MAIN.post(() -> {
            for (WeakReference<TextView> ref : DIGITS) {
                TextView v = ref.get();
                // Collected or untagged views are pruned here, lazily.
                if (v == null || !(v.getTag() instanceof String)) { DIGITS.remove(ref); continue; }
                String full = (String) v.getTag();
                SpannableString s = new SpannableString(full);
                // Only the digits count; spaces are presentation.
                int i = 0;
                // k walks displayed characters and i walks typed digits. The loop stops at
                // whichever ends first, so surplus typed digits are ignored and untyped ones keep
                // their plain colour. Example: shown "123  456", typed "124": 1 and 2 are dimmed,
                // 4 against 3 is the failure colour, and 4, 5, 6 are untouched.
                for (int k = 0; k < full.length() && i < digits.length(); k++) {
                    char ch = full.charAt(k);
                    if (!Character.isDigit(ch)) continue;
                    int color = digits.charAt(i) == ch
                            ? ((v.getCurrentTextColor() & 0x00FFFFFF) | 0x4D000000)
                            : 0xFFE5484D;
                    s.setSpan(new ForegroundColorSpan(color), k, k + 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i++;
                }
                v.setText(s);
            }
        });
    }

    /**
     * Show the code. Returns a handle that dismisses it; the handle is valid
     * whichever surface ended up drawing, so the caller never needs to know.
     */
    public static synchronized Handle show(Context context, String code, String phoneLabel) {
        // Clears a burst from a previous attempt, so BACK works on the new code.
        wrongUntil = 0;
        // At most one surface is up at a time.
        dismissCurrent();

        View view = buildView(context, code, phoneLabel);
        // Both conditions are needed. Otherwise the activity draws instead.
        if (ownUiForeground(context) && Compat.canDrawOverlays(context)) {
            try {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                        dp(context, 520), WindowManager.LayoutParams.WRAP_CONTENT,
                        Build.VERSION.SDK_INT >= 26
                                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);
                lp.gravity = Gravity.CENTER;
                // The window takes focus so the TV remote can cancel the handshake.
                listenForBack(view);
                PortraitHost.addOverlay(context, wm, view, lp);
                // Posted so focus is requested once the view is attached.
                view.post(view::requestFocus);
                // Handle and timer are created only after addOverlay returned. A refused window
                // throws first and leaves current empty.
                Handle h = new Handle(context, view, false);
                current = h;
                arm(h);
                return h;
            } catch (RuntimeException e) {
                // Permission granted but the window still refused.
                Log.w(TAG, "overlay failed; falling back to activity", e);
            }
        }

        // Fallback. Hands the same code over as extras.
        context.startActivity(new Intent(context, NearboPairingActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("code", code).putExtra("phone", phoneLabel));
        // An activity handle finishes the activity. Its view is never attached.
        Handle h = new Handle(context, view, true);
        current = h;
        arm(h);
        return h;
    }

    /** Lets the operator cancel the handshake from the TV remote. */
    private static void listenForBack(View view) {
        // BACK or ESCAPE cancels on key up; other keys pass through.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                // Both down and up are consumed so the key goes no further. Acting only on up
                // makes one press cancel once.
                if (event.getAction() == KeyEvent.ACTION_UP) cancelFromTv();
                return true;
            }
            return false;
        });
    }

    /** The operator cancelled from the TV: let the service cancel the pairing,
     *  or just close the code if there is no live service. */
    static void cancelFromTv() {
        if (showingWrong()) return; // do not pull the rug from the burst
        NearboTvService svc = NearboTvService.live();
        // The service path lets the pairing itself be cancelled, not just the code closed.
        if (svc != null) svc.cancelPairingFromTv();
        else dismissCurrent();
    }

    /** The window must not outlive the handshake that needed it. */
    private static void arm(final Handle h) {
        // Fires after SHOW_MS (90 s). It closes only if this handle is still current.
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                synchronized (NearboPairingOverlay.class) {
                    if (current == h) { current = null; h.dismiss(); }
                }
            }
        }, SHOW_MS);
    }

    /** Whether our own process is currently in the foreground. */
    private static boolean ownUiForeground(Context context) {
        // Any RuntimeException here counts as not foreground, which sends show() to the activity.
        try {
            android.app.ActivityManager am = (android.app.ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            for (android.app.ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
                if (p.processName != null
                        && p.processName.equals(context.getPackageName())) {
                    // Lower importance values are more in front. Only foreground or higher passes.
                    return p.importance <= android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        } catch (RuntimeException ignored) {}
        return false;
    }

    private static synchronized void dismissCurrent() {
        Handle h = current;
        // Cleared before dismissing, so pending timers no longer match this handle.
        current = null;
        if (h != null) h.dismiss();
    }

    public static View buildView(Context context, String code, String phoneLabel) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(context, 34), dp(context, 28), dp(context, 34), dp(context, 30));
        NearboTvTheme.Colors colors = NearboTvTheme.INSTANCE.colors(context);

        // Dark theme uses fixed near-opaque colours; light theme uses the theme's glass colours.
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                colors.getDark()
                        ? new int[]{Color.parseColor("#F20B1217"), Color.parseColor("#F2142229")}
                        : new int[]{colors.getGlassTop(), colors.getGlassBottom()});
        bg.setCornerRadius(dp(context, 26));
        bg.setStroke(dp(context, 1), colors.getStroke());
        card.setBackground(bg);
        card.setElevation(dp(context, 18));

        TextView title = new TextView(context);
        title.setText(NearboText.t(context, "Pair with Nearbo TV", "与近连 TV 配对", "與近連 TV 配對"));
        title.setTextColor(colors.getText());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        card.addView(title);

        TextView who = new TextView(context);
        who.setText(NearboText.t(context, "From " + phoneLabel, "来自 " + phoneLabel, "來自 " + phoneLabel));
        who.setTextColor(colors.getTextWeak());
        who.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        who.setSingleLine(true);
        who.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        who.setPadding(0, dp(context, 7), 0, dp(context, 18));
        card.addView(who);

        TextView digits = new TextView(context);
        // A 6-character code is split 3+3 with two spaces: "123456" becomes "123  456". Other
        // lengths are shown as they are.
        String shown = code.length() == 6 ? code.substring(0, 3) + "  " + code.substring(3) : code;
        digits.setText(shown);
        digits.setTextColor(colors.getPin());
        digits.setTag(shown); // keep the displayed code so progress can repaint it
        // Registered so setProgress and wrongCode can repaint it.
        DIGITS.add(new WeakReference<>(digits));
        digits.setTextSize(TypedValue.COMPLEX_UNIT_SP, 52);
        digits.setLetterSpacing(0.12f);
        digits.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        digits.setGravity(Gravity.CENTER);
        card.addView(digits);

        TextView ask = new TextView(context);
        ask.setText(NearboText.t(context, "Enter this code on your phone",
                "在手机上输入这组配对码", "在手機上輸入這組配對碼"));
        ask.setTextColor(colors.getTextDim());
        ask.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        ask.setPadding(0, dp(context, 12), 0, 0);
        ask.setGravity(Gravity.CENTER);
        card.addView(ask);

        return card;
    }

    /** A handle to one on-screen instance, whatever drew it. */
    public static final class Handle {
        private final Context ctx;
        private final View view;
        private final boolean isActivity;

        Handle(Context ctx, View view, boolean isActivity) {
            this.ctx = ctx; this.view = view; this.isActivity = isActivity;
        }

        public void dismiss() {
            // An activity handle ignores its view.
            if (isActivity) { NearboPairingActivity.finishCurrent(); return; }
            try {
                WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) PortraitHost.removeOverlay(wm, view);
            } catch (RuntimeException ignored) {}
        }
    }

    static int dp(Context c, int v) {
        // Example: 520 dp at density 2.0 gives 1040 px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }
}
