package com.lorrorix.receiver.nearbo;

import android.util.Log;

import com.selbevia.protocol.cbor.Cbor;
import com.selbevia.protocol.channel.Channel;
import com.selbevia.protocol.channel.ChannelContext;
import com.selbevia.protocol.trust.TrustLevel;
import com.lorrorix.receiver.AppSwitcherActivity;
import com.lorrorix.receiver.LauncherTvControls;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * TV side of the "remote" channel.
 *
 * <p>Only trusted, allowed peers may open it. Key traffic arrives as
 * datagrams carrying the key {@code k}, the action {@code a} ({@code down}
 * or {@code up}), a sequence number and the phone's timestamp. A watchdog
 * synthesises the release when no down has been heard for a while, so a
 * lost up never leaves a key held.
 */
public final class RemoteTargetChannel implements Channel {

    private static final String TAG = "NearboRemote";

    /** Synthetic key-up when no down has arrived for this long. */
    private static final long AUTO_UP_MS = 300;
    /** Held-key tick interval. */
    private static final long REPEAT_MS = 100;

    private final NearboTvService service;
    /**
     * A single daemon thread, so repeat ticks run one at a time and never keep the process alive.
     * Ticks run every 100 ms and release once the gap passes 300 ms, so a key stops between 300
     * and 400 ms after its last down.
     */
    private final ScheduledExecutorService repeat = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "NearboKeyRepeat");
        thread.setDaemon(true);
        return thread;
    });
    private ChannelContext context;

    // Watchdog: the bound key plus when it was last heard. This watchdog is
    // the authority on release.
    private ScheduledFuture<?> repeater;
    private String heldKey;
    private long lastDownAt;
    private boolean repeating;
    // Highest sequence seen; duplicates and reordered downs of the held key
    // are not executed again.
    private long lastSeq = -1;

    RemoteTargetChannel(NearboTvService service) {
        this.service = service;
    }

    @Override
    public String name() {
        return "remote";
    }

    @Override
    public void onOpen(ChannelContext ctx) {
        // A null level counts as unpaired, the same as NONE. Pairing is checked before the allow
        // preference, so the error code tells the phone which step is missing.
        TrustLevel trust = ctx.session().trustStore().level(ctx.session().peerDeviceId());
        if (trust == null || trust == TrustLevel.NONE) {
            Log.w(TAG, "remote channel refused: pairing required");
            sendError(ctx, "pair_required", "remote.err.pair_required");
            ctx.close();
            return;
        }
        if (!NearboPrefs.allows(service, trust)) {
            Log.w(TAG, "remote channel refused for untrusted peer");
            sendError(ctx, "remote_denied", "remote.err.not_allowed");
            ctx.close();
            return;
        }
        // Stored only after both checks pass, so a refused channel never reaches the service.
        this.context = ctx;
        service.onRemoteChannelOpen(ctx);
    }

    /**
     * Sent before the channel is closed. Any send failure is swallowed, so the refusal still
     * closes the channel.
     */
    private static void sendError(ChannelContext ctx, String code, String key) {
        try {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("op", "error");
            error.put("code", code);
            error.put("key", key);
            ctx.session().sendControlMessage(error);
        } catch (Exception ignored) {
            // best-effort error report
        }
    }

    @Override
    public void onData(ChannelContext ctx, byte[] body) {
        // The reliable side never carries key state on this channel.
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onDatagram(ChannelContext ctx, byte[] body) {
        Map<String, Object> message;
        try {
            // Any decode or shape failure drops the datagram after logging it.
            message = Cbor.asMap(Cbor.decode(body, new Cbor.Limits(8, 64 * 1024, 128, 64 * 1024)));
        } catch (Exception e) {
            Log.w(TAG, "bad remote datagram", e);
            return;
        }
        Object keyValue = message.get("k");
        String key = keyValue instanceof String ? (String) keyValue : null;
        Object actionValue = message.get("a");
        // A missing or non-string action is treated as down.
        String action = actionValue instanceof String ? (String) actionValue : "down";
        // A missing sequence counts as 0.
        Object seqValue = message.get("seq");
        long seq = seqValue instanceof Number ? ((Number) seqValue).longValue() : 0;
        Object tsValue = message.get("ts");
        long phoneTs = tsValue instanceof Number ? ((Number) tsValue).longValue() : 0;
        // Checked before the control gate and before logging, so keyless datagrams leave no trace.
        if (key == null || key.isEmpty()) return;
        // Ups from a peer that cannot control are dropped too, so releasing any held key is left
        // to the watchdog.
        if (!service.canControl(ctx.session())) {
            Log.i(TAG, "KEY_IGNORED busy peer=" + ctx.session().peerDeviceId());
            return;
        }
        long now = System.currentTimeMillis();
        Log.i(TAG, "KEY_RX k=" + key + " a=" + action + " seq=" + seq + " ts=" + phoneTs + " at=" + now);
        synchronized (this) {
            // An up always releases, whatever key it names.
            if ("up".equals(action)) {
                stopRepeat();
                return;
            }
            // down: execute a new (key, seq) immediately, skip an equal-or-older
            // duplicate of the held key, and always move the watchdog to the
            // newest binding.
            boolean duplicate = key.equals(heldKey) && seq <= lastSeq;
            lastSeq = Math.max(lastSeq, seq);
            // Every down refreshes this time, and the watchdog measures its gap from it.
            lastDownAt = now;
            if (duplicate) return;
            execute(key, phoneTs, seq);
            // Restarts the repeater, which also cancels the ticks of any previous key.
            startRepeat(key);
            heldKey = key;
        }
    }

    /**
     * Executes one key press and logs a per-press trace: phone ts, TV
     * receive time, done time and result.
     */
    private void execute(String key, long phoneTs, long seq) {
        // Receive time, passed through to the result trace as "at".
        long now = System.currentTimeMillis();
        if ("control".equals(key)) {
            // Checked before the wake gate so this key never just wakes the screen.
            Log.i(TAG, "KEY_CONTROL ignored seq=" + seq);
        } else if (!"sleep".equals(key) && ScreenWake.wakeIfAsleep(service)) {
            // Any key except sleep wakes a sleeping TV; the next press acts.
            Log.i(TAG, "KEY_WAKE k=" + key + " seq=" + seq);
        } else if ("menu".equals(key)) {
            // Menu opens our own app switcher.
            Log.i(TAG, "KEY_SWITCHER k=menu seq=" + seq);
            AppSwitcherActivity.launch(service, "menu", false);
        } else if ("sleep".equals(key)) {
            Log.i(TAG, "KEY_SLEEP seq=" + seq);
            new LauncherTvControls(service).lockScreen();
        } else if (service.handleMediaKey(key)) {
            // The service took the media key for its own playback.
            Log.i(TAG, "MEDIA_KEY k=" + key + " seq=" + seq + " phoneTs=" + phoneTs);
        } else {
            // Default: hand the key to the central executor.
            RemoteExecutor.get(service).performKey(key).thenAccept(
                    new RemoteKeyResultConsumer(this, key, seq, phoneTs, now));
        }
    }

    /**
     * Static entry point that lets RemoteKeyResultConsumer reach the private result handler.
     */
    static void dispatchKeyExecuted(RemoteTargetChannel channel, String key, long seq, long phoneTs, long at,
                                    RemoteExecutor.KeyResult result) {
        channel.onKeyExecuted(key, seq, phoneTs, at, result);
    }

    private void onKeyExecuted(String key, long seq, long phoneTs, long at,
                               RemoteExecutor.KeyResult result) {
        // With no result, the done time falls back to the current time.
        long done = result == null ? System.currentTimeMillis() : result.at;
        if (result != null && result.ok) {
            Log.i(TAG, "KEY_EXEC k=" + key + " seq=" + seq + " phoneTs=" + phoneTs
                    + " at=" + at + " done=" + done + " ok=true method=" + result.method);
            // Volume keys change this screen's level; re-announce state so
            // the phone mirrors it.
            if ("vol_up".equals(key) || "vol_down".equals(key)) {
                service.publishStateSoon();
            }
        } else {
            Log.e(TAG, "KEY_EXEC k=" + key + " seq=" + seq + " phoneTs=" + phoneTs
                    + " at=" + at + " done=" + done + " ok=false method="
                    + (result == null ? "none" : result.method)
                    + " err=" + (result == null ? "null result" : result.detail));
        }
    }

    private void startRepeat(String key) {
        // Only d-pad directions tick on hold; any other key is plain press+release.
        boolean directional = key.startsWith("dpad_");
        // Stopped before the directional check, so a non-directional press also ends any running
        // repeat.
        stopRepeat();
        if (!directional) return;
        repeating = true;
        // The first tick comes after REPEAT_MS, not at once, because execute has already run for
        // the press itself.
        repeater = repeat.scheduleAtFixedRate(() -> {
            synchronized (this) {
                // Covers a tick that is already running when stopRepeat cancels it, or one left
                // from a previous key.
                if (!repeating || !key.equals(heldKey)) return;
                long gap = System.currentTimeMillis() - lastDownAt;
                if (gap > AUTO_UP_MS) {
                    // No down arrived in time: synthesise the release.
                    Log.i(TAG, "KEY_AUTO_UP k=" + key + " afterMs=" + gap);
                    stopRepeat();
                    return;
                }
                // Repeat the held key at the latest sequence.
                execute(key, 0, lastSeq);
            }
        }, REPEAT_MS, REPEAT_MS, TimeUnit.MILLISECONDS);
    }

    private synchronized void stopRepeat() {
        repeating = false;
        // Read and cleared before cancelling. cancel(false) lets a tick that is in progress
        // finish.
        ScheduledFuture<?> r = repeater;
        repeater = null;
        if (r != null) r.cancel(false);
        if (heldKey != null) {
            Log.i(TAG, "KEY_RELEASE k=" + heldKey);
            heldKey = null;
        }
    }

    @Override
    public void onClose(ChannelContext ctx) {
        // After shutdownNow, repeat accepts no new tasks, so this instance does not tick again.
        stopRepeat();
        repeat.shutdownNow();
        this.context = null;
    }
}
