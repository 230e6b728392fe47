package com.lorrorix.receiver.nearbo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import com.lorrorix.receiver.nearbo.media.NearboMediaPlayer;

import java.lang.ref.WeakReference;

/**
 * Full-screen video of the media a phone opened ({@code media.open}), played by the service's
 * {@link NearboMediaPlayer}. The TV remote's keys go to the service as the phone remote's do:
 * BACK puts the player away, the others play, pause, seek and change the volume.
 */
public final class NearboMediaActivity extends Activity {

    private static final long BANNER_VISIBLE_MS = 4000;

    /** Weak handle to the running instance; null when none is running. */
    private static WeakReference<NearboMediaActivity> live;

    private PlayerView video;

    public static void show(Context ctx, String peerName, String title) {
        Intent it = new Intent(ctx, NearboMediaActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("peer", peerName)
                .putExtra("title", title);
        try {
            ctx.startActivity(it);
        } catch (RuntimeException ignored) {
            // The player keeps running; the phone still controls it.
        }
    }

    /** The media ended: the screen closes. */
    public static void finishIfLive() {
        NearboMediaActivity a = live == null ? null : live.get();
        if (a != null) a.runOnUiThread(() -> { if (!a.isFinishing()) a.finish(); });
    }

    /** The player was put away and waits paused; the screen goes until it is brought back. */
    public static void putAwayIfLive() {
        finishIfLive();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        live = new WeakReference<>(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        video = new PlayerView(this);
        root.addView(video, new FrameLayout.LayoutParams(-1, -1));

        TextView banner = new TextView(this);
        banner.setTextColor(Color.WHITE);
        banner.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        banner.setBackgroundColor(0xB0000000);
        int pad = Math.round(12 * getResources().getDisplayMetrics().density);
        banner.setPadding(2 * pad, pad, 2 * pad, pad);
        String peer = getIntent().getStringExtra("peer");
        if (peer == null || peer.isEmpty()) peer = NearboText.t(this, "a phone", "手机", "手機");
        String title = getIntent().getStringExtra("title");
        String from = NearboText.t(this, "From " + peer, "来自 " + peer, "來自 " + peer);
        banner.setText(title == null || title.isEmpty() ? from : title + "\n" + from);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        bp.topMargin = 2 * pad;
        root.addView(banner, bp);
        banner.postDelayed(() -> banner.setVisibility(TextView.GONE), BANNER_VISIBLE_MS);
        setContentView(root);
    }

    @Override
    protected void onStart() {
        super.onStart();
        NearboTvService svc = NearboTvService.live();
        NearboMediaPlayer player = svc == null ? null : svc.mediaPlayer();
        // Nothing left to show: the media ended while this screen was on its way.
        if (player == null) { finish(); return; }
        video.setPlayer(player.getPlayer());
    }

    @Override
    protected void onStop() {
        // The player outlives this screen (it may be brought back), so only its output is let go.
        video.setPlayer(null);
        super.onStop();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        String key = keyName(ev.getKeyCode());
        if (key == null) return super.dispatchKeyEvent(ev);
        if (ev.getAction() == KeyEvent.ACTION_DOWN
                && (ev.getRepeatCount() == 0 || key.startsWith("dpad_"))) {
            NearboTvService svc = NearboTvService.live();
            if (svc == null || !svc.handleMediaKey(key)) {
                if ("back".equals(key)) finish();
            }
        }
        return true;
    }

    /** The remote's keys under the names the phone remote sends them by. */
    private static String keyName(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_BACK: return "back";
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: return "play_pause";
            case KeyEvent.KEYCODE_MEDIA_STOP: return "media_stop";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "dpad_left";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "dpad_right";
            case KeyEvent.KEYCODE_DPAD_UP: return "dpad_up";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "dpad_down";
            default: return null;
        }
    }

    @Override
    protected void onDestroy() {
        if (live != null && live.get() == this) live = null;
        super.onDestroy();
    }
}
