package com.lorrorix.receiver.nearbo;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.lorrorix.receiver.remote.BrowserLink;
import com.lorrorix.receiver.remote.NearboIme;
import com.lorrorix.receiver.remote.RemoteBridge;
import com.selbevia.protocol.util.Promise;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import kotlin.Unit;

/**
 * Where a phone's remote acts on the TV. Every key, pointer move, text and volume change goes to
 * the first way that can take it: this app's own screen in front, the companion browser, the
 * Nearbo keyboard, the accessibility service, the TV's own adb (keys and a virtual mouse), the
 * TV makers' remote services, and the system volume.
 */
public final class RemoteExecutor {
    private static final String TAG = "RemoteExecutor";

    /** How one key press went. */
    public static final class KeyResult {
        public final boolean ok;
        /** The way it went: app, browser, ime, a11y, adb, a brand adapter's id, volume or none. */
        public final String method;
        public final String detail;
        /** When it was done, in wall-clock milliseconds. */
        public final long at;

        private KeyResult(boolean ok, String method, String detail) {
            this.ok = ok;
            this.method = method;
            this.detail = detail;
            this.at = System.currentTimeMillis();
        }

        public static KeyResult ok(String method) {
            return new KeyResult(true, method, null);
        }

        public static KeyResult fail(String method, String detail) {
            return new KeyResult(false, method, detail);
        }
    }

    /** How a text edit went; reason is null when it went. */
    public static final class TextResult {
        public final boolean ok;
        public final String reason;
        public final String method;

        TextResult(boolean ok, String reason, String method) {
            this.ok = ok;
            this.reason = reason;
            this.method = method;
        }
    }

    /** One launchable app, its icon as PNG. */
    public static final class AppInfo {
        public final String packageName;
        public final String activityName;
        public final String label;
        public final byte[] iconPng;

        AppInfo(String packageName, String activityName, String label, byte[] iconPng) {
            this.packageName = packageName;
            this.activityName = activityName;
            this.label = label;
            this.iconPng = iconPng;
        }
    }

    /** The remote's key names as Android key codes (AtvRemote sends them as they are). */
    static final Map<String, Integer> CODES = new HashMap<>();
    static {
        CODES.put("dpad_up", KeyEvent.KEYCODE_DPAD_UP);
        CODES.put("dpad_down", KeyEvent.KEYCODE_DPAD_DOWN);
        CODES.put("dpad_left", KeyEvent.KEYCODE_DPAD_LEFT);
        CODES.put("dpad_right", KeyEvent.KEYCODE_DPAD_RIGHT);
        CODES.put("ok", KeyEvent.KEYCODE_DPAD_CENTER);
        CODES.put("back", KeyEvent.KEYCODE_BACK);
        CODES.put("home", KeyEvent.KEYCODE_HOME);
        CODES.put("menu", KeyEvent.KEYCODE_MENU);
        CODES.put("sleep", KeyEvent.KEYCODE_SLEEP);
        CODES.put("power", KeyEvent.KEYCODE_POWER);
        CODES.put("vol_up", KeyEvent.KEYCODE_VOLUME_UP);
        CODES.put("vol_down", KeyEvent.KEYCODE_VOLUME_DOWN);
        CODES.put("mute", KeyEvent.KEYCODE_VOLUME_MUTE);
        CODES.put("play_pause", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        CODES.put("next", KeyEvent.KEYCODE_MEDIA_NEXT);
        CODES.put("prev", KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        CODES.put("media_stop", KeyEvent.KEYCODE_MEDIA_STOP);
    }

    /** Keys the system handles, not the focused window: the keyboard cannot send them. */
    private static final List<String> SYSTEM_KEYS =
            java.util.Arrays.asList("home", "menu", "sleep", "power", "vol_up", "vol_down", "mute");

    private static RemoteExecutor instance;

    public static synchronized RemoteExecutor get(Context c) {
        if (instance == null) instance = new RemoteExecutor(c.getApplicationContext());
        return instance;
    }

    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    final LocalAdb adb;
    private final VirtualMouse mouse;
    private final AudioManager audio;
    /** One daemon thread for adb checks and keys, so they keep their order. */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "RemoteExecutor");
        t.setDaemon(true);
        return t;
    });
    /** This app's activity in front, while it is resumed. */
    private volatile Activity front;
    /** Whether adbd answered the last check; null before any. */
    private volatile Boolean adbUp;
    private volatile Runnable readyListener;

    private RemoteExecutor(Context app) {
        this.app = app;
        adb = new LocalAdb(app);
        mouse = new VirtualMouse(adb);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity a) { front = a; }
            @Override public void onActivityPaused(Activity a) {
                if (front == a) front = null;
            }
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }

    /** Checks adb and the brand services in the background, then tells the ready listener. */
    public void start() {
        if (NearboPrefs.adbMode(app)) checkAdb();
        BrandRemotes.probe(app, this::changed);
    }

    public void setReadyListener(Runnable r) {
        readyListener = r;
    }

    /** A back-end came or went: the phones get the new capabilities. */
    public void changed() {
        Runnable r = readyListener;
        if (r != null) r.run();
    }

    /** Full mode uses the TV's adb; standard mode never touches it. */
    public void setAdbMode(boolean on) {
        NearboPrefs.setAdbMode(app, on);
        if (on) {
            checkAdb();
        } else {
            adbUp = null;
            mouse.close();
            io.execute(adb::close);
            changed();
        }
    }

    private void checkAdb() {
        io.execute(() -> {
            boolean up;
            try {
                up = adb.shell("echo ok").contains("ok");
            } catch (Exception e) {
                Log.i(TAG, "adb unavailable: " + e);
                up = false;
            }
            adbUp = up;
            changed();
        });
    }

    private boolean adbReady() {
        return NearboPrefs.adbMode(app) && Boolean.TRUE.equals(adbUp);
    }

    // ---- keys --------------------------------------------------------------------------------

    public Promise<KeyResult> performKey(String key) {
        Promise<KeyResult> result = new Promise<>();
        Integer code = CODES.get(key);
        if (code == null) {
            result.complete(KeyResult.fail("none", "unknown key " + key));
            return result;
        }
        Activity a = front;
        if (a != null) {
            RemoteBridge.key(a, code, ok -> {
                // A key our screen leaves unhandled (home, say) goes on to the system.
                if (ok) result.complete(KeyResult.ok("app"));
                else outside(key, code, result);
                return Unit.INSTANCE;
            });
        } else {
            outside(key, code, result);
        }
        return result;
    }

    private void outside(String key, int code, Promise<KeyResult> result) {
        if (BrowserLink.key(code)) { result.complete(KeyResult.ok("browser")); return; }
        if (!SYSTEM_KEYS.contains(key) && NearboIme.key(app, code)) {
            result.complete(KeyResult.ok("ime"));
            return;
        }
        int action = globalAction(key);
        if (action != 0 && NearboAccessibilityService.global(action)) {
            result.complete(KeyResult.ok("a11y"));
            return;
        }
        if (!NearboPrefs.adbMode(app)) { brands(key, code, result, null); return; }
        io.execute(() -> {
            String adbError;
            try {
                adb.shell("input keyevent " + code);
                adbUp = true;
                result.complete(KeyResult.ok("adb"));
                return;
            } catch (Exception e) {
                adbError = String.valueOf(e);
                adbUp = false;
            }
            brands(key, code, result, adbError);
        });
    }

    private void brands(String key, int code, Promise<KeyResult> result, String adbError) {
        BrandRemotes.send(app, key).whenComplete((r, failure) -> {
            if (r != null && r.ok) { result.complete(r); return; }
            if (volumeKey(code)) { result.complete(KeyResult.ok("volume")); return; }
            if (r != null) { result.complete(r); return; }
            result.complete(KeyResult.fail("none", adbError != null
                    ? "adb: " + adbError + "; no TV remote service took the key"
                    : "adb mode is off and no TV remote service took the key"));
        });
    }

    private boolean volumeKey(int code) {
        int direction;
        if (code == KeyEvent.KEYCODE_VOLUME_UP) direction = AudioManager.ADJUST_RAISE;
        else if (code == KeyEvent.KEYCODE_VOLUME_DOWN) direction = AudioManager.ADJUST_LOWER;
        else if (code == KeyEvent.KEYCODE_VOLUME_MUTE) direction = AudioManager.ADJUST_TOGGLE_MUTE;
        else return false;
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI);
        return true;
    }

    private static int globalAction(String key) {
        switch (key) {
            case "back": return AccessibilityService.GLOBAL_ACTION_BACK;
            case "home": return AccessibilityService.GLOBAL_ACTION_HOME;
            case "power": return AccessibilityService.GLOBAL_ACTION_POWER_DIALOG;
            case "sleep": return Build.VERSION.SDK_INT >= 28 ? AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN : 0;
            default: break;
        }
        if (Build.VERSION.SDK_INT < 33) return 0;
        switch (key) {
            case "dpad_up": return AccessibilityService.GLOBAL_ACTION_DPAD_UP;
            case "dpad_down": return AccessibilityService.GLOBAL_ACTION_DPAD_DOWN;
            case "dpad_left": return AccessibilityService.GLOBAL_ACTION_DPAD_LEFT;
            case "dpad_right": return AccessibilityService.GLOBAL_ACTION_DPAD_RIGHT;
            case "ok": return AccessibilityService.GLOBAL_ACTION_DPAD_CENTER;
            default: return 0;
        }
    }

    // ---- pointer -----------------------------------------------------------------------------

    /** False when no way can show a pointer on the screen in front. */
    public boolean pointer(String action, float dx, float dy) {
        Activity a = front;
        if (a != null) {
            RemoteBridge.pointer(a, action, dx, dy);
            return true;
        }
        if (BrowserLink.pointer(action, dx, dy)) return true;
        if (adbReady()) {
            mouse.pointer(action, dx, dy);
            return true;
        }
        return false;
    }

    /** Whether the pointer is drawn on this app's own screen. */
    public boolean pointerScreen() {
        return front != null && RemoteBridge.pointerOn();
    }

    /**
     * The companion's touchpad: {@code pad_start} answers whether the screen in front wants a
     * pointer; moves then drive it and a short swipe clicks. Without one, swipes become d-pad keys.
     */
    public boolean companionPad(String action, float dx, float dy) {
        switch (action) {
            case "pad_start": {
                boolean wanted = RemoteBridge.wantsPointer(front) || BrowserLink.mouse();
                if (wanted) pointer("show", 0f, 0f);
                return wanted;
            }
            case "pad_swipe":
                return Math.hypot(dx, dy) < 6 ? pointer("tap", 0f, 0f) : true;
            default:
                return pointer(action, dx, dy);
        }
    }

    // ---- text --------------------------------------------------------------------------------

    /** The focused field of this app's own screen, or null. */
    private EditText ownField() {
        Activity a = front;
        View v = a == null || a.getWindow() == null ? null : a.getWindow().getDecorView().findFocus();
        return v instanceof EditText && v.isEnabled() ? (EditText) v : null;
    }

    /** Answers, on the main thread, whether there is a field to type into. */
    public void hasFocusedField(Consumer<Boolean> done) {
        main.post(() -> done.accept(ownField() != null || BrowserLink.front()
                || (NearboIme.active(app) && NearboIme.Companion.getTextField())
                || NearboAccessibilityService.focusedField() != null));
    }

    /** The phone's keyboard opens: it is told whether a field waits for it. */
    public void prepareText(Consumer<Boolean> done) {
        hasFocusedField(done);
    }

    /** The keyboard's own keys: delete, or enter (the field's action). */
    public void imeKey(String name, Consumer<Boolean> done) {
        boolean delete = "delete".equals(name) || "del".equals(name) || "backspace".equals(name);
        int code = delete ? KeyEvent.KEYCODE_DEL : KeyEvent.KEYCODE_ENTER;
        main.post(() -> {
            EditText own = ownField();
            if (own != null) {
                RemoteBridge.key(front, code, ok -> { done.accept(ok); return Unit.INSTANCE; });
                return;
            }
            if (BrowserLink.imeKey(name) || NearboIme.imeKey(app, name)) { done.accept(true); return; }
            if (!adbReady()) { done.accept(false); return; }
            adb.key(code);
            done.accept(true);
        });
    }

    /** Replaces the text of the focused field with the phone's. */
    public void setText(String text, Consumer<TextResult> done) {
        main.post(() -> {
            EditText own = ownField();
            if (own != null) {
                own.setText(text);
                own.setSelection(own.length());
                done.accept(new TextResult(true, null, "app"));
            } else if (BrowserLink.text(text)) {
                done.accept(new TextResult(true, null, "browser"));
            } else if (NearboIme.setText(app, text)) {
                done.accept(new TextResult(true, null, "ime"));
            } else if (NearboAccessibilityService.setFocusedText(text)) {
                done.accept(new TextResult(true, null, "a11y"));
            } else {
                done.accept(new TextResult(false, "no_field", "none"));
            }
        });
    }

    // ---- volume ------------------------------------------------------------------------------

    public void setVolume(float level, boolean showUi) {
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(Math.max(0f, Math.min(1f, level)) * max),
                showUi ? AudioManager.FLAG_SHOW_UI : 0);
    }

    public void setVolume(double level) {
        setVolume((float) level, true);
    }

    public void adjustVolume(int step) {
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                step > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }

    /** 0..1, or NaN when the TV reports no range. */
    public double volume() {
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return max <= 0 ? Double.NaN : audio.getStreamVolume(AudioManager.STREAM_MUSIC) / (double) max;
    }

    public boolean muted() {
        return audio.isStreamMute(AudioManager.STREAM_MUSIC);
    }

    // ---- apps --------------------------------------------------------------------------------

    /** The TV's launchable apps, TV entries first, by label. */
    public List<AppInfo> apps() {
        PackageManager pm = app.getPackageManager();
        Map<String, ResolveInfo> byPackage = new LinkedHashMap<>();
        for (String category : new String[] { Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER }) {
            for (ResolveInfo ri : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(category), 0)) {
                if (!byPackage.containsKey(ri.activityInfo.packageName)) byPackage.put(ri.activityInfo.packageName, ri);
            }
        }
        List<AppInfo> list = new ArrayList<>();
        for (ResolveInfo ri : byPackage.values()) {
            CharSequence label = ri.loadLabel(pm);
            list.add(new AppInfo(ri.activityInfo.packageName, ri.activityInfo.name,
                    label == null ? ri.activityInfo.packageName : label.toString(), png(ri.loadIcon(pm))));
        }
        list.sort((x, y) -> x.label.toLowerCase(Locale.ROOT).compareTo(y.label.toLowerCase(Locale.ROOT)));
        return list;
    }

    private static byte[] png(Drawable icon) {
        if (icon == null) return null;
        try {
            Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, 96, 96);
            icon.draw(new Canvas(bitmap));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return out.toByteArray();
        } catch (RuntimeException e) {
            Log.w(TAG, "icon not drawn", e);
            return null;
        }
    }

    /** Opens an app; the activity named, or the package's own launch entry when none is. */
    public boolean launch(String pkg, String activity) {
        if (pkg == null || pkg.isEmpty()) return false;
        PackageManager pm = app.getPackageManager();
        Intent intent;
        if (activity != null && !activity.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).setClassName(pkg, activity);
        } else {
            intent = pm.getLeanbackLaunchIntentForPackage(pkg);
            if (intent == null) intent = pm.getLaunchIntentForPackage(pkg);
        }
        if (intent == null) return false;
        try {
            app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "launch " + pkg + " failed", e);
            return false;
        }
    }

    /** A shell command's output through the TV's adb, or null without it. */
    public String shellCapture(String cmd, long timeoutMs) {
        if (!NearboPrefs.adbMode(app)) return null;
        try {
            return adb.runCapture(cmd).get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.w(TAG, "adb shell failed: " + e);
            return null;
        }
    }

    // ---- what the phones are told ------------------------------------------------------------

    /** The way a key goes now. */
    public String method() {
        if (front != null) return "app";
        if (BrowserLink.front()) return "browser";
        if (adbReady()) return "adb";
        if (NearboAccessibilityService.isConnected()) return "a11y";
        if (NearboIme.active(app)) return "ime";
        for (BrandRemotes.Adapter a : BrandRemotes.ALL) {
            if (NearboPrefs.brandOn(app, a.id()) && a.likely()) return a.id();
        }
        return "none";
    }

    public boolean dpadAvailable() {
        return front != null || adbReady() || NearboIme.active(app) || BrandRemotes.anyFound(app)
                || (Build.VERSION.SDK_INT >= 33 && NearboAccessibilityService.isConnected());
    }

    public boolean imeAvailable() {
        return NearboIme.active(app) || NearboAccessibilityService.isConnected() || BrowserLink.front();
    }

    /** "full" while adb works, else "standard". */
    public String mode() {
        return adbReady() ? "full" : "standard";
    }

    /** The user's choice, whether adb works or not. */
    public boolean adbSetting() {
        return NearboPrefs.adbMode(app);
    }

    /** The ways that are switched on but not working. */
    public Collection<String> unavailable() {
        List<String> off = new ArrayList<>();
        if (NearboPrefs.adbMode(app) && !Boolean.TRUE.equals(adbUp)) off.add("adb");
        if (!NearboAccessibilityService.isConnected()) off.add("a11y");
        if (!NearboIme.active(app)) off.add("ime");
        return off;
    }
}
