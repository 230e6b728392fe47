/*
 * Shows a black full-screen window holding a TextureView whose Surface is handed to the service's
 * screen player, with a peer banner on top that fades out after four seconds. The static show and
 * finishIfLive methods let other code open or close the most recently created instance through a
 * weak reference that is set in onCreate and cleared in onDestroy. When the texture becomes
 * available its Surface is attached and the service is told it is ready. When the texture or the
 * activity is destroyed, the Surface is detached and released. While the activity is resumed, a
 * repeating main-thread tick sizes and rotates the surface from the player's video and buffer
 * sizes, the panel size, the portrait preference and the static fill flag, and applies the result
 * only when something changed.
 */
package com.lorrorix.receiver.nearbo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrorix.receiver.AppPrefs;
import com.lorrorix.receiver.CastFlow;

import java.lang.ref.WeakReference;

/**
 * Full-screen surface the {@link NearboScreenPlayer} renders into. A 200ms poll
 * re-fits the surface when the video, buffer or panel size changes.
 */
public final class NearboScreenActivity extends Activity {

    private static final String TAG = "NearboScreenActivity";
    private static final long ASPECT_POLL_MS = 200;
    /** Sentinel for a last*-dimension field that has never been applied. */
    private static final int DIMENSION_UNSET = Integer.MIN_VALUE;

    /** Weak handle to the running instance; null when none is running. */
    private static WeakReference<NearboScreenActivity> live;

    /**
     * NEW_TASK lets a non-activity context start this screen, and SINGLE_TOP with REORDER_TO_FRONT
     * brings an existing instance forward instead of stacking another. A RuntimeException from
     * startActivity is swallowed, so a failed launch is silent.
     */
    public static void show(Context ctx, String peerName) {
        Intent it = new Intent(ctx, NearboScreenActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("peer", peerName);
        try {
            ctx.startActivity(it);
        } catch (RuntimeException ignored) {
        }
    }

    public static void finishIfLive() {
        finishIfLive(false);
    }

    /**
     * The finish is posted to the UI thread because callers may be on any thread. Nothing happens
     * when no instance was created or the weak reference has been cleared. Passing keepTask=true
     * forces a plain finish even in desktop mode.
     */
    public static void finishIfLive(boolean keepTask) {
        NearboScreenActivity a = live == null ? null : live.get();
        if (a != null) a.runOnUiThread(() -> a.finishNow(keepTask));
    }

    private void finishNow() {
        finishNow(false);
    }

    private void finishNow(boolean keepTask) {
        // This guard makes repeated stop requests harmless once a finish is under way.
        if (isFinishing()) return;
        // In desktop mode the whole task is removed unless the caller asks to keep it.
        if (!keepTask && CastFlow.isDesktopMode(this)) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    private TextureView textureView;
    private FrameLayout root;
    private LinearLayout bannerBar;
    private TextView banner;
    private Surface surface;

    // Values from the last applied aspect fit; the poll only logs and reflows
    // when one of them changes.
    private int lastVideoW = DIMENSION_UNSET;
    private int lastVideoH = DIMENSION_UNSET;
    private boolean lastTurned;
    private boolean lastFill;
    private int lastTargetW = DIMENSION_UNSET;
    private int lastTargetH = DIMENSION_UNSET;
    private int lastBufferW = DIMENSION_UNSET;
    private int lastBufferH = DIMENSION_UNSET;
    // Fill preference set through setFill.
    private static volatile boolean fill;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Cancels any running banner animation first so two fades never overlap, and sets the bar GONE
     * only after the alpha fade ends.
     */
    private final Runnable hideBanner = new Runnable() {
        @Override public void run() {
            if (bannerBar == null) return;
            bannerBar.animate().cancel();
            bannerBar.animate().alpha(0f).setDuration(BANNER_FADE_MS)
                    .withEndAction(() -> { if (bannerBar != null) bannerBar.setVisibility(View.GONE); })
                    .start();
        }
    };
    private static final long BANNER_VISIBLE_MS = 4000;
    private static final long BANNER_FADE_MS = 350;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before the window and views are set up, so finishIfLive can reach this
        // instance as soon as it exists.
        live = new WeakReference<>(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The display-cutout mode field only exists from API 28. SHORT_EDGES lets the video extend
        // into the cutout area.
        if (Build.VERSION.SDK_INT >= 28)
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        hideSystemUi();

        buildUi();
        // When the "peer" extra is missing or empty, the banner falls back to the localized "a
        // phone" text. NearboText.t chooses among the three language variants given.
        String peer = getIntent() == null ? "" : getIntent().getStringExtra("peer");
        if (peer == null || peer.isEmpty()) peer = NearboText.t(this, "a phone", "手机", "手機");
        banner.setText(NearboText.t(this, "Casting: " + peer,
                "正在投屏：来自 " + peer, "正在投屏：來自 " + peer));
        showBannerTemporarily();
    }

    private void buildUi() {
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        textureView = new TextureView(this);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                // This activity owns the Surface created here. It is released in
                // onSurfaceTextureDestroyed or in onDestroy, whichever clears the field first.
                surface = new Surface(st);
                attach(surface);
                applyAspectFit();
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
                applyAspectFit();
            }
            // The surface is detached from the player before release so the player stops drawing
            // into it. It is released even when no service is live. Returning true lets the
            // TextureView release the SurfaceTexture itself.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                Surface old = surface;
                surface = null;
                if (old != null) {
                    NearboTvService svc = NearboTvService.live();
                    if (svc != null) svc.screenPlayer().detachSurface(old);
                    old.release();
                }
                return true;
            }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {
                // No-op: we re-fit on size change and on the periodic poll.
            }
        });
        root.addView(textureView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        bannerBar = new LinearLayout(this);
        bannerBar.setOrientation(LinearLayout.VERTICAL);
        bannerBar.setGravity(Gravity.CENTER_HORIZONTAL);
        bannerBar.setPadding(dp(24), dp(10), dp(24), dp(10));
        bannerBar.setBackgroundColor(0xB0000000);
        banner = new TextView(this);
        banner.setTextColor(Color.WHITE);
        banner.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        banner.setGravity(Gravity.CENTER);
        bannerBar.addView(banner);
        TextView hint = new TextView(this);
        hint.setTextColor(0xCCAAAAAA);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        hint.setGravity(Gravity.CENTER);
        hint.setText(NearboText.t(this, "Press BACK to stop",
                "按返回键停止投屏", "按返回鍵停止投屏"));
        bannerBar.addView(hint);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        bp.topMargin = dp(20);
        root.addView(bannerBar, bp);

        setContentView(root);
        // Tapping anywhere re-applies the immersive flags in case the system bars were revealed.
        root.setOnClickListener(v -> hideSystemUi());
    }

    /**
     * Restarts the four-second timer by dropping any pending hide, stopping a running fade and
     * restoring full opacity. It runs on creation and on every key-down except BACK.
     */
    private void showBannerTemporarily() {
        if (bannerBar == null) return;
        ui.removeCallbacks(hideBanner);
        bannerBar.animate().cancel();
        bannerBar.setAlpha(1f);
        bannerBar.setVisibility(View.VISIBLE);
        ui.postDelayed(hideBanner, BANNER_VISIBLE_MS);
    }

    /**
     * The tick reposts itself every 200 ms. onResume removes it before posting and
     * onPause/onDestroy remove it, so only one chain runs at a time.
     */
    private final Runnable aspectTick = new Runnable() {
        @Override public void run() {
            applyAspectFit();
            ui.postDelayed(this, ASPECT_POLL_MS);
        }
    };

    private void applyAspectFit() {
        NearboTvService svc = NearboTvService.live();
        if (svc == null || textureView == null) return;
        NearboScreenPlayer p = svc.screenPlayer();
        int w = p.videoWidth();
        int h = p.videoHeight();
        int bufW = p.bufferWidth();
        int bufH = p.bufferHeight();
        // Before the first layout the root reports 0 by 0, so the display metrics stand in for the
        // panel size.
        int pageW = root.getWidth() > 0 ? root.getWidth() : getResources().getDisplayMetrics().widthPixels;
        int pageH = root.getHeight() > 0 ? root.getHeight() : getResources().getDisplayMetrics().heightPixels;
        if (pageW <= 0 || pageH <= 0) return;
        boolean turned = AppPrefs.INSTANCE.desktopPortrait(this);
        // When the portrait preference is on, the view is later turned 90°, so the fit uses
        // swapped panel sides: a 1920x1080 panel is treated as 1080x1920.
        int pwW = turned ? pageH : pageW;
        int pwH = turned ? pageW : pageH;

        int targetW, targetH;
        // Example: a 720x1280 video (aspect 0.5625) in a 1920x1080 panel (aspect 1.778) takes the
        // else branch, giving targetH=1080 and targetW=round(1080×0.5625)=608. Math.max(1, …)
        // keeps extreme aspects from producing a zero side.
        if (w > 0 && h > 0 && !fill) {
            double videoAspect = (double) w / h;
            double targetAspect = (double) pwW / pwH;
            // Fit the whole frame inside the panel.
            if (videoAspect > targetAspect) {
                targetW = pwW;
                targetH = Math.max(1, (int) Math.round(pwW / videoAspect));
            } else {
                targetH = pwH;
                targetW = Math.max(1, (int) Math.round(pwH * videoAspect));
            }
        } else {
            // With the fill preference on, or while the video size is unknown, the surface fills the
            // whole panel.
            targetW = pwW;
            targetH = pwH;
        }

        // targetW is always at least 1, so it can never equal DIMENSION_UNSET, and the first pass
        // always applies. Later passes return early unless an input or the result changed.
        if (w == lastVideoW && h == lastVideoH && turned == lastTurned && fill == lastFill
                && targetW == lastTargetW && targetH == lastTargetH
                && bufW == lastBufferW && bufH == lastBufferH) return;
        lastVideoW = w;
        lastVideoH = h;
        lastTurned = turned;
        lastFill = fill;
        lastTargetW = targetW;
        lastTargetH = targetH;
        lastBufferW = bufW;
        lastBufferH = bufH;

        Log.i(TAG, "aspect-fit video=" + w + "x" + h
                + " buffer=" + bufW + "x" + bufH
                + " panel=" + pwW + "x" + pwH
                + " -> surface=" + targetW + "x" + targetH);

        // Match the texture's buffer size to the player's buffer size.
        if (bufW > 0 && bufH > 0) {
            SurfaceTexture st = textureView.getSurfaceTexture();
            if (st != null) st.setDefaultBufferSize(bufW, bufH);
        }
        // Gravity.CENTER centres the fitted view, leaving black bars from the root background.
        // Turned about its centre, the swapped width and height line up with the unrotated panel.
        textureView.setLayoutParams(new FrameLayout.LayoutParams(
                targetW, targetH, Gravity.CENTER));
        // Rotate 90 degrees when the desktop portrait preference is on.
        textureView.setRotation(turned ? 90f : 0f);
    }

    /** Records the fill preference; a change makes the next aspect-fit pass re-apply. */
    public static void setFill(boolean fill) {
        NearboScreenActivity.fill = fill;
        Log.i("NearboScreen", "fill=" + fill);
    }

    /**
     * The player receives the surface before the service is told it is ready. With no live
     * service, the surface is left unattached.
     */
    private void attach(Surface s) {
        NearboTvService svc = NearboTvService.live();
        if (svc == null) return;
        svc.screenPlayer().attachSurface(s);
        svc.onScreenSurfaceReady();
    }

    /**
     * Every BACK key-down is consumed. Only the first, non-repeated press asks the service to stop
     * the screen, or finishes directly when no service is live, so holding the key sends a single
     * stop.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent ev) {
        if (ev.getAction() == KeyEvent.ACTION_DOWN) {
            if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (ev.getRepeatCount() == 0) {
                    NearboTvService svc = NearboTvService.live();
                    if (svc != null) svc.stopScreen("user");
                    else finishNow();
                }
                return true;
            }
            showBannerTemporarily();
        }
        return super.dispatchKeyEvent(ev);
    }

    /**
     * Removing before posting keeps a double resume from starting two ticks, and the first fit
     * runs on the next main-loop turn.
     */
    @Override protected void onResume() {
        super.onResume();
        ui.removeCallbacks(aspectTick);
        ui.post(aspectTick);
    }

    @Override protected void onPause() {
        ui.removeCallbacks(aspectTick);
        super.onPause();
    }

    /**
     * Pending callbacks are removed first so neither runnable touches views after destruction.
     */
    @Override protected void onDestroy() {
        ui.removeCallbacks(aspectTick);
        ui.removeCallbacks(hideBanner);
        NearboTvService svc = NearboTvService.live();
        if (svc != null) {
            // The service is told only when the activity is really finishing, not when it is being
            // recreated after a configuration change.
            if (isFinishing()) svc.onScreenActivityDestroyed();
            Surface s = surface;
            surface = null;
            if (s != null) { svc.screenPlayer().detachSurface(s); s.release(); }
        }
        // The reference is cleared only if it still points here, so a newer instance created
        // before this one's destroy keeps its handle.
        if (live != null && live.get() == this) live = null;
        super.onDestroy();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemUi();
    }

    /**
     * IMMERSIVE_STICKY hides the bars again automatically after a swipe reveals them. The LAYOUT
     * flags keep the content laid out full-screen so it does not jump when the bars appear.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Converts density-independent pixels to pixels. At density 2.0, dp(24) is 48.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
