package com.lorrorix.receiver.nearbo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.selbevia.protocol.audio.AudioProtocol;
import com.selbevia.protocol.channel.ChannelContext;
import com.selbevia.protocol.channel.ChannelRegistry;
import com.selbevia.protocol.discovery.DeviceType;
import com.selbevia.protocol.files.ClipChannel;
import com.selbevia.protocol.files.FilesChannel;
import com.selbevia.protocol.identity.Identity;
import com.selbevia.protocol.media.MediaState;
import com.selbevia.protocol.pairing.PairingResult;
import com.selbevia.protocol.pairing.PairingSession;
import com.selbevia.protocol.screen.ScreenProtocol;
import com.selbevia.protocol.session.ErrorListener;
import com.selbevia.protocol.session.PeerVerifiers;
import com.selbevia.protocol.session.Session;
import com.selbevia.protocol.session.SessionConfig;
import com.selbevia.protocol.session.SessionInfo;
import com.selbevia.protocol.session.SessionListener;
import com.selbevia.protocol.session.TlsServer;
import com.selbevia.protocol.trust.FileTrustStore;
import com.selbevia.protocol.trust.TrustEntry;
import com.selbevia.protocol.trust.TrustLevel;
import com.velrirel.airplay.StreamStats;
import com.lorrorix.receiver.AppPrefs;
import com.lorrorix.receiver.CastFlow;
import com.lorrorix.receiver.CastPlaybackBar;
import com.lorrorix.receiver.CastStatusScreen;
import com.lorrorix.receiver.IncomingCast;
import com.lorrorix.receiver.LauncherActivity;
import com.lorrorix.receiver.NowPlayingActivity;
import com.lorrorix.receiver.R;
import com.lorrorix.receiver.RemoteTextField;
import com.lorrorix.receiver.audio.PlayerSpeakers;
import com.lorrorix.receiver.audio.SpeakerAudioSink;
import com.lorrorix.receiver.audio.SyncCalibrator;
import com.lorrorix.receiver.audio.SyncSettings;
import com.lorrorix.receiver.audio.TvAudioRoute;
import com.lorrorix.receiver.danmaku.Danmaku;
import com.lorrorix.receiver.dlna.DlnaIdentity;
import com.lorrorix.receiver.dlna.PlaybackSpeed;
import com.lorrorix.receiver.nearbo.media.BccSubtitles;
import com.lorrorix.receiver.nearbo.media.MediaCapabilities;
import com.lorrorix.receiver.nearbo.media.MediaRequest;
import com.lorrorix.receiver.nearbo.media.NearboMediaPlayer;
import com.lorrorix.receiver.remote.BrowserLink;
import com.lorrorix.receiver.subtitle.Subtitles;
import com.tallano.appleconnect.ap.Receiver;

import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Nearbo TV endpoint: accepts TLS control sessions, handles pairing, and serves the
 * remote, screen, audio, media and files channels.
 */
public final class NearboTvService extends Service {
    private static final String TAG = "NearboTvService";
    public static final int PORT = 47100;
    private static final String SERVICE_TYPE = "_nearbo._tcp.";
    private static final int MAX_ARTWORK_BYTES = 200 * 1024;
    private static final long PAIR_SHOW_DELAY_MS = 350;
    /** How long a last control message may take to leave before its session closes (close drops the queue). */
    private static final long LAST_MESSAGE_FLUSH_MS = 2000;
    private static final String LINK_CARD = "nearbo-media-link";
    private static final String MEDIA_END_CARD = "nearbo-media-end";
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();

    private static volatile NearboTvService live;
    private Identity identity;
    private TlsServer server;
    private volatile boolean running;

    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private final Set<Session> remoteSessions = ConcurrentHashMap.newKeySet();
    private final Map<Session, PairingSession> pairings = new ConcurrentHashMap<>();
    private final Object pairingLock = new Object();
    private final Set<Session> pairCancelledOnTv = ConcurrentHashMap.newKeySet();
    private String pendingCode, pendingPeer;
    private volatile String focusedPackage = "", focusedClass = "";
    private volatile String lastState = "", lastIme = "";
    private volatile long startedAt;

    public static final String APP_CAST_ACTIVE = "\u0001app_cast";

    public interface SessionGate {
        /** Null = may start; else the active owner's device name. Called around screen / audio / media start. */
        String onSessionStart(String kind, String peerId, String deviceName, String peerAddress);
        void onSessionEnd(String kind, String peerId);
        boolean canControl(String peerId);
        default boolean canControl(String peerId, String peerAddress) { return canControl(peerId); }
        /** Address of the app cast sender; empty when there is none. */
        default String appCastAddress() { return ""; }
    }
    private static volatile SessionGate sessionGate;
    public static void setSessionGate(SessionGate g) { sessionGate = g; }
    private NearboAdvertiser advertiser;
    private ScheduledExecutorService io;
    private ExecutorService sessionPool;
    private ScheduledExecutorService statePoller;
    private NearboPairingOverlay.Handle overlay;
    private FileTrustStore trust;
    private NearboTvFiles files;
    private NearboTvClip clips;
    private ConnectivityManager.NetworkCallback networkCallback;
    private volatile Session activeSession;
    private final Object stateLock = new Object();
    private volatile List<Receiver> lastSpeakers = Collections.emptyList();
    private final Map<Session, String> peerNames = new ConcurrentHashMap<>();

    private final SessionListener sessionListener = new SessionListener() {
        @Override public void onReady(SessionInfo info) {
            Log.i(TAG, "session ready peer=" + info.peerDeviceId() + " trust=" + info.localTrust());
        }
        @Override public void onControl(Map<String, Object> message) {
            Object op = message.get("op");
            if (op instanceof String) Log.d(TAG, "control op=" + op);
        }
        @Override public void onError(String code, String message) {
            Log.w(TAG, "session error " + code + " " + message);
        }
        @Override public void onClosed(Throwable cause) {
            Log.i(TAG, "session closed " + (cause == null ? "" : cause.toString()));
        }
    };

    public interface MediaListener {
        void onMediaStarted(String peer, String title);
        void onMediaStopped();
    }
    private static volatile MediaListener mediaListener;
    public static void setMediaListener(MediaListener l) { mediaListener = l; }

    private static volatile ScreenListener screenListener;
    public interface ScreenListener {
        void onScreenStarted(String peer);
        void onScreenStopped();
    }
    public static void setScreenListener(ScreenListener l) { screenListener = l; }

    private final Runnable castPrepareTimeout = () -> NearboPrepareOverlay.hide(NearboTvService.this);

    public void onScreenSurfaceReady() {}

    private final NearboScreenPlayer screenPlayer = new NearboScreenPlayer(new NearboScreenPlayer.Listener() {
        @Override public void onKeyframeRequested() {
            Session session = screenSession;
            if (session != null && !session.isClosed()) {
                send(session, map("op", "screen.keyframe", "reason", "receiver"));
            }
        }
        @Override public void onFirstFrame() { Log.i(TAG, "SCREEN_FIRST_FRAME peer=" + screenPeer); }
        @Override public void onStopped(String reason) { Log.i(TAG, "SCREEN_PLAYER_STOP " + reason); }
        @Override public void onCodecFailed(String codec, String reason, int total) {
            onScreenCodecFailed(codec, reason, total);
        }
    });
    private volatile String screenPeer = "";
    private volatile Session screenSession;
    private volatile long screenFrames, screenKeyframes, screenBytes;
    private volatile long screenStartedAt, screenLastRtt;
    private long screenStatsLastFrames, screenStatsLastAt;
    private volatile long screenLastSeq = -1, screenLostFrames;
    private volatile int screenTargetFps;
    private volatile String screenCodec = "";
    private final Object screenLock = new Object();
    private volatile ScheduledFuture<?> screenReporter;

    // ---- Nearbo Audio sink ----
    public interface AudioListener {
        void onAudioStarted(String peer, String title, String artist);
        void onAudioStopped();
    }
    private static volatile AudioListener audioListener;
    public static void setAudioListener(AudioListener l) { audioListener = l; }

    private final NearboAudioPlayer audioPlayer = new NearboAudioPlayer(reason -> {
        Log.i(TAG, "AUDIO_PLAYER_STOP " + reason);
        // A codec or track that would not open ends the session, so its gate is released.
        if ("codec_open_failed".equals(reason) && !this.audioPlayer.isRunning()) stopAudio(reason);
    });
    private volatile NearboAudioOverlay.Handle audioOverlay;

    public NearboAudioPlayer audioPlayer() { return audioPlayer; }
    public boolean audioActive() { return audioSession != null; }
    public String audioSenderName() { return audioPeer; }
    public String audioTitle() { return audioTitle; }
    public String audioArtist() { return audioArtist; }

    private volatile Session audioSession;
    private volatile String audioPeer = "";
    private volatile String audioTitle = "", audioArtist = "", audioAlbum = "";
    private volatile long audioDurationMs;
    private volatile long audioPositionMs, audioPositionAt;
    private volatile boolean audioPaused;
    private volatile byte[] audioArtwork;
    private volatile String audioLyrics = "";
    private volatile long audioLyricsDelayMs;
    private volatile boolean audioLyricsShown, audioLyricsSearching;
    private volatile String audioSource = "nearbo";
    private volatile float audioVolume = -1f;
    private volatile long audioVolumeAt;
    private final AudioControlSession audioControl = new AudioControlSession();
    private volatile long audioStartedAt;
    private volatile long audioLastRtt;
    private volatile ScheduledFuture<?> audioReporter;
    private final Object audioLock = new Object();

    // ---- Nearbo Media (phone-driven video playback) ----
    private static volatile MediaSession.Token ownSession;
    /** Set when a remote rotate flipped the desktop to portrait during a cast; undone when our media session is cleared. */
    private static volatile boolean remoteRotated;

    /** Set while the user has put the player away; media keys then pass through. */
    private volatile boolean mediaMinimized;
    public void minimizeMedia() {
        NearboMediaPlayer player = mediaPlayer;
        if (player == null) return;
        mediaMinimized = true;
        Log.i(TAG, "MEDIA_MINIMIZED");
        main.post(() -> {
            player.pause();
            sendMediaState(mediaSession);
        });
    }
    public String mediaUrl() {
        MediaRequest request = mediaRequest;
        return request == null ? "" : request.getUrl();
    }
    public String minimizedMediaTitle() {
        return mediaMinimized && mediaPlayer != null ? mediaTitle : null;
    }
    /** Bring the player back and play. */
    public void restoreMedia() {
        NearboMediaPlayer player = mediaPlayer;
        mediaMinimized = false;
        if (player == null) {
            return;
        }
        main.post(() -> CastStatusScreen.INSTANCE.dismiss("nearbo-media-start"));
        NearboMediaActivity.show(this, mediaPeer, mediaTitle);
        main.post(() -> {
            player.play();
            sendMediaState(mediaSession);
        });
    }

    private volatile MediaState lastMediaState;
    private volatile MediaCapabilities.Caps mediaCaps;

    public static void start(Context context) {
        try {
            context.startService(new Intent(context, NearboTvService.class));
        } catch (RuntimeException failure) {
            Log.e(TAG, "could not start Nearbo TV service", failure);
        }
    }

    /** The running service, or null when it is not up. */
    public static NearboTvService live() { return live; }

    public static void setShareVisible(boolean visible) {
        NearboTvService live = live();
        NearboAdvertiser advertiser = live == null ? null : live.advertiser;
        if (advertiser == null) return;
        // Keep the mDNS update off the caller's thread.
        new Thread(() -> advertiser.setShareVisible(visible), "nearbo-share-mdns").start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        live = this;
        startedAt = SystemClock.elapsedRealtime();
        startForegroundNotification();
        io = Executors.newScheduledThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "NearboTvIO");
            thread.setDaemon(true);
            return thread;
        });
        try {
            screenPlayer.setForcedFailureCodec(ScreenHardwareCodecs.forcedFailureCodec(this));
            identity = Identity.loadOrCreate(new SoftwareKeyStoreAdapter(this),
                    "Nearbo TV");
            trust = new FileTrustStore(new File(getFilesDir(), "nearbo-trust.json").toPath());
            files = new NearboTvFiles(this, trust);
            clips = new NearboTvClip(this, trust);
            Log.i(TAG, "device id=" + identity.deviceId());
            DlnaIdentity.nearboId = identity.deviceId();
        } catch (Exception identityFailure) {
            Log.e(TAG, "identity/trust init failed", identityFailure);
            stopSelf();
            return;
        }

        RemoteExecutor.get(this).start();
        // Re-send capabilities to connected remotes once the executor becomes ready.
        RemoteExecutor.get(this).setReadyListener(() -> {
            for (Session s : remoteSessions) {
                if (!s.isClosed()) sendCapabilities(s);
            }
        });
        NearboAccessibilityService.setListener(new NearboAccessibilityService.Listener() {
            @Override public void onForeground(String pkg) {
                focusedPackage = pkg == null ? "" : pkg;
                publishStateSoon();
            }
            @Override public void onIme(NearboAccessibilityService.Field field) {
                onImeChanged(field);
            }
        });
        // Text fields inside this app report themselves directly.
        RemoteTextField.setListener(et -> onImeChanged(et == null ? null
                : new NearboAccessibilityService.Field("nearbo:" + et.getId(),
                        et.getText() == null ? "" : et.getText().toString(),
                        et.getHint() == null ? "" : et.getHint().toString(),
                        "EditText", getPackageName())));

        ChannelRegistry channels = new ChannelRegistry();
        channels.register("remote", () -> new RemoteTargetChannel(NearboTvService.this));
        channels.register("screen", () -> new NearboScreenChannel(NearboTvService.this));
        channels.register("audio", () -> new NearboAudioChannel(NearboTvService.this));
        channels.register("media", () -> new NearboMediaChannel(NearboTvService.this));
        channels.register("files", () -> new FilesChannel(files));
        channels.register("clip", () -> new ClipChannel(clips));
        try {
            SessionConfig config = SessionConfig.builder(identity, name(), DeviceType.TV)
                    .trustStore(trust)
                    .peerVerifier(PeerVerifiers.trustStore(trust, TrustLevel.PAIRED, true))
                    .caps("remote", 1).caps("screen", screenCaps()).caps("audio", audioCaps())
                    .caps("media", mediaCaps()).caps("files", 1)
                    .channelRegistry(channels).listener(sessionListener).build();
            server = new TlsServer(config, PORT);
        } catch (Exception socketFailure) {
            Log.e(TAG, "TLS server failed on " + PORT, socketFailure);
            stopSelf();
            return;
        }

        running = true;
        sessionPool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "NearboTlsSession");
            thread.setDaemon(true);
            return thread;
        });
        startAcceptLoop();
        advertiser = new NearboAdvertiser();
        advertiser.start(this, name(), identity.deviceId(), PORT);
        watchNetwork();
        statePoller = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "NearboState");
            thread.setDaemon(true);
            return thread;
        });
        statePoller.scheduleAtFixedRate(this::pollState, 1, 1, TimeUnit.SECONDS);
        // Re-register periodically in case the mDNS registration never completed.
        statePoller.scheduleAtFixedRate(this::keepAdvertising, 30, 30, TimeUnit.SECONDS);
        Log.i(TAG, "Nearbo remote target listening on " + PORT);
    }

    /**
     * Re-registers mDNS whenever a network becomes available. Failures here must never stop the TCP pairing target.
     */
    private void watchNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    if (!running) return;
                    NearboAdvertiser adv = advertiser;
                    // Skip the callback that fires right after start-up when registration already succeeded.
                    if (adv != null && adv.isRegistered()
                            && SystemClock.elapsedRealtime() - startedAt < 2_000L) return;
                    Log.i(TAG, "网络可用 — 重新注册 _nearbo._tcp");
                    ScheduledExecutorService pool = io;
                    if (pool == null) return;
                    // Re-register off the callback thread.
                    try {
                        pool.execute(() -> {
                            if (!running || advertiser == null || identity == null) return;
                            advertiser.start(NearboTvService.this, name(),
                                    identity.deviceId(), PORT);
                        });
                    } catch (RuntimeException e) {
                        Log.w(TAG, "网络回调里重注册 mDNS 失败", e);
                    }
                }
            };
            if (Build.VERSION.SDK_INT >= 24) {
                cm.registerDefaultNetworkCallback(networkCallback);
            } else {
                cm.registerNetworkCallback(
                        new NetworkRequest.Builder()
                                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                .build(),
                        networkCallback);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "注册网络回调失败", e);
        }
    }

    /** Runs every 30 s and retries mDNS registration while it is not registered. */
    private void keepAdvertising() {
        if (!running) return;
        NearboAdvertiser adv = advertiser;
        if (adv == null || identity == null) return;
        if (adv.isRegistered()) return;
        Log.i(TAG, "mDNS 尚未注册 — 重试（网络可能刚就绪）");
        adv.start(this, name(), identity.deviceId(), PORT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        if (networkCallback != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) cm.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {}
            networkCallback = null;
        }
        for (PairingSession pairing : new ArrayList<>(pairings.values())) {
            try { pairing.close(); } catch (RuntimeException ignored) {}
        }
        pairings.clear();
        hideOverlay();
        hideCastPrepare();
        stopAudio("service_destroy");
        stopScreen("service_destroy");
        stopMedia("service_destroy");
        for (Session session : new ArrayList<>(sessions)) {
            try { session.close(); } catch (RuntimeException ignored) {}
        }
        sessions.clear();
        remoteSessions.clear();
        activeSession = null;
        if (sessionPool != null) sessionPool.shutdownNow();
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {}
        if (advertiser != null) advertiser.stop();
        if (statePoller != null) statePoller.shutdownNow();
        if (io != null) io.shutdownNow();
        if (live == this) live = null;
        super.onDestroy();
    }

    private String name() {
        return AppPrefs.INSTANCE.deviceDisplayName(this);
    }

    /** Called when the user renames the TV — re-registers mDNS under the new name. */
    public void renamed() {
        ScheduledExecutorService pool = io;
        if (!running || pool == null) return;
        try {
            pool.execute(() -> {
                if (!running) return;
                NearboAdvertiser adv = advertiser;
                if (adv == null || identity == null) return;
                Log.i(TAG, "renamed — re-registering _nearbo._tcp as " + name());
                adv.start(this, name(), identity.deviceId(), PORT);
            });
        } catch (RuntimeException re) {
            Log.w(TAG, "re-register after rename failed", re);
        }
    }

    private void startAcceptLoop() {
        Thread accepter = new Thread(() -> {
            while (running) {
                try {
                    // Handshakes run on the session pool so one slow phone does not block the next accept.
                    // The listeners go on before the session reads, so a phone's first message finds them.
                    server.acceptAsync(sessionPool, this::installControlListeners, new TlsServer.Handler() {
                        @Override public void onSession(Session session) {
                            handleSession(session);
                        }
                        @Override public void onError(IOException e) {
                            if (running) Log.w(TAG, "TLS handshake failed", e);
                        }
                    });
                } catch (SocketException socketClosed) {
                    if (running) Log.w(TAG, "TLS accept stopped: " + socketClosed.getMessage());
                } catch (Exception failure) {
                    if (running) Log.w(TAG, "TLS accept failed", failure);
                }
            }
        }, "NearboTlsAccept");
        accepter.setDaemon(true);
        accepter.start();
    }

    private void handleSession(Session session) {
        sessions.add(session);
        activeSession = session;
        try {
            SessionInfo info = session.ready().get(15, TimeUnit.SECONDS);
            if (info == null) {
                session.close();
                return;
            }
            TrustLevel localTrust = trust.level(session.peerDeviceId());
            boolean peerDeclaredTrust = info.peerDeclaredTrust().atLeast(TrustLevel.PAIRED);
            // Probing peers that are not paired both ways are refused without pairing.
            if (info.remoteCaps() != null && info.remoteCaps().containsKey("probe")
                    && (localTrust == TrustLevel.NONE || !peerDeclaredTrust)) {
                Log.i(TAG, "PROBE_UNPAIRED quiet close peer="
                        + session.peerDeviceId()
                        + " localTrust=" + localTrust
                        + " peerTrust=" + info.peerDeclaredTrust());
                send(session, map("op", "error", "code", "pair_required",
                        "key", "remote.err.pair_required"));
                session.flush(LAST_MESSAGE_FLUSH_MS);
                session.close();
                return;
            }
            if (localTrust == TrustLevel.NONE && NearboPrefs.onlyOwnDevices(this)) {
                Log.i(TAG, "PAIR_REFUSED only paired devices allowed peer="
                        + session.peerDeviceId());
                send(session, map("op", "error", "code", "remote_denied",
                        "key", "remote.err.not_allowed"));
                String peerName = info.peerName() == null ? "" : info.peerName();
                main.post(() -> Toast.makeText(this,
                        NearboText.t(this,
                                "Only paired devices may connect" + (peerName.isEmpty() ? ""
                                        : ": " + peerName + " was refused"),
                                "\u53ea\u5141\u8bb8\u5df2\u914d\u5bf9\u7684\u8bbe\u5907\u8fde\u63a5"
                                        + (peerName.isEmpty() ? "" : "\uff1a\u5df2\u62d2\u7edd " + peerName),
                                "\u53ea\u5141\u8a31\u5df2\u914d\u5c0d\u7684\u88dd\u7f6e\u9023\u7dda"
                                        + (peerName.isEmpty() ? "" : "\uff1a\u5df2\u62d2\u7d55 " + peerName)),
                        Toast.LENGTH_LONG).show());
                session.flush(LAST_MESSAGE_FLUSH_MS);
                session.close();
                return;
            }
            if (localTrust == TrustLevel.NONE || !peerDeclaredTrust) {
                Log.i(TAG, "pairing required peer=" + session.peerDeviceId()
                        + " localTrust=" + localTrust
                        + " peerTrust=" + info.peerDeclaredTrust());
                if (!beginPairing(session, info.peerName())) {
                    session.close();
                    return;
                }
                // Pairing succeeded: continue on the same TLS session.
                localTrust = trust.level(session.peerDeviceId());
            }
            if (!NearboPrefs.allows(this, localTrust)) {
                send(session, map("op", "error", "code", "remote_denied",
                        "key", "remote.err.not_allowed"));
                session.flush(LAST_MESSAGE_FLUSH_MS);
                session.close();
                return;
            }
            peerNames.put(session, info.peerName() == null ? "" : info.peerName());
            onTrusted(session, info);
            while (running && !session.isClosed()) Thread.sleep(150);
        } catch (Exception failure) {
            Log.w(TAG, "session handling failed", failure);
        } finally {
            try {
                sessions.remove(session);
                if (remoteSessions.remove(session) && remoteSessions.isEmpty()) stopState();
                PairingSession pairing = pairings.remove(session);
                if (pairing != null) {
                    try { pairing.close(); } catch (RuntimeException ignored) {}
                }
                synchronized (pairingLock) {
                    if (pairings.isEmpty()) { pendingCode = null; pendingPeer = null; }
                }
                if (pairings.isEmpty()) hideOverlay();
                if (screenSession == session) stopScreen("session_closed");
                if (audioSession == session) stopAudio("session_closed");
                if (mediaSession == session) {
                    // A non-pinned URL keeps playing without the sender; pinned media is tied to its session.
                    MediaRequest request = mediaRequest;
                    if (request != null && !request.getTlsPinned()) {
                        Log.i(TAG, "MEDIA_KEEP sender gone; playing on");
                    } else stopMedia("session_closed");
                }
                if (activeSession == session) activeSession = nextActiveSession(session);
                NearboTvFiles currentFiles = files;
                if (currentFiles != null) currentFiles.remove(session);
                NearboTvClip currentClips = clips;
                if (currentClips != null) currentClips.remove(session);
                peerNames.remove(session);
                if (linkCardSession == session) endLinkCard();
            } finally {
                try { session.close(); } catch (RuntimeException ignored) {}
            }
        }
    }

    private Session nextActiveSession(Session closed) {
        for (Session candidate : sessions) {
            if (candidate != closed && !candidate.isClosed()) return candidate;
        }
        return null;
    }

    private boolean beginPairing(Session session, String peerName) {
        // Notes a "pair_failed" error from the phone while pairing is set up.
        AtomicBoolean abandoned = new AtomicBoolean();
        ErrorListener closeProbe = (code, message) -> {
            if ("pair_failed".equals(code)) abandoned.set(true);
        };
        session.addErrorListener(closeProbe);
        try {
            return beginPairingInner(session, peerName, abandoned);
        } finally {
            session.removeErrorListener(closeProbe);
            // Closing the pairing took its pair.revoke listener away with it.
            listenForRevoke(session);
        }
    }

    /** Shows the pairing code after a short delay, unless the phone has left by then. */
    private void showPairingCode(Session session, String fixedCode, String peerName) {
        main.postDelayed(() -> {
            if (session.isClosed()) {
                Log.i(TAG, "PAIR_SKIP peer left before the code was shown peer=" + session.peerDeviceId());
                return;
            }
            try {
                String address = session.peerAddress();
                String from = peerName == null || peerName.isEmpty() ? "Nearbo" : peerName;
                if (address != null && !address.isEmpty()) from += " · " + address;
                overlay = NearboPairingOverlay.show(this, fixedCode, from);
            } catch (RuntimeException failure) {
                Log.e(TAG, "could not show pairing overlay", failure);
            }
        }, PAIR_SHOW_DELAY_MS);
    }

    /** Ends the pairing and switches the code overlay to its wrong-code state. */
    private void endPairingWithRed(Session session) {
        synchronized (pairingLock) {
            pairings.remove(session);
            if (pairings.isEmpty()) {
                pendingCode = null;
                pendingPeer = null;
            }
        }
        main.post(NearboPairingOverlay::wrongCode);
    }

    private boolean beginPairingInner(Session session, String peerName, AtomicBoolean abandoned) {
        String fixedCode = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));

        Session supersede = null;
        PairingSession supersedePairing = null;
        PairingSession pairing;
        synchronized (pairingLock) {
            if (!pairings.isEmpty()) {
                String candidatePeer = session.peerDeviceId();
                Map.Entry<Session, PairingSession> existing =
                        pairings.entrySet().iterator().next();
                if (pendingCode != null && candidatePeer != null
                        && candidatePeer.equals(pendingPeer)) {
                    // Same phone reconnected: hand the pairing over and keep the code.
                    supersede = existing.getKey();
                    supersedePairing = existing.getValue();
                    pairings.remove(supersede);
                    fixedCode = pendingCode;
                } else {
                    Log.i(TAG, "pairing already in progress for another phone; refusing");
                    return false;
                }
            }
            if (supersede == null) {
                pendingCode = fixedCode;
                pendingPeer = session.peerDeviceId();
                showPairingCode(session, fixedCode, peerName);
            }
            pairing = PairingSession.respond(session, trust, fixedCode,
                    TrustLevel.PAIRED);
            pairings.put(session, pairing);
            pendingCode = fixedCode;
            pendingPeer = session.peerDeviceId();
        }
        if (supersede != null) {
            Log.i(TAG, "PAIR_HANDOVER same phone, same code peer="
                    + pendingPeer);
            final String displayCode = fixedCode;
            main.postDelayed(() -> {
                if (overlay == null) showPairingCode(session, displayCode, peerName);
            }, 400);
            try { supersedePairing.close(); } catch (RuntimeException ignored) {}
            try { supersede.close(); } catch (RuntimeException ignored) {}
            try {
                return awaitPairing(session, pairing);
            } finally {
                pairing.close();
                pairings.remove(session, pairing);
            }
        }
        Log.i(TAG, "PAIR_CODE shown phone=" + peerName);
        if (abandoned.get()) {
            Log.i(TAG, "PAIR_ABANDONED_EARLY");
            endPairingWithRed(session);
            pairing.close();
            pairings.remove(session, pairing);
            return false;
        }
        try {
            return awaitPairing(session, pairing);
        } finally {
            pairing.close();
            pairings.remove(session, pairing);
        }
    }

    private boolean awaitPairing(Session session, PairingSession pairing) {
        try {
            long deadline = SystemClock.elapsedRealtime() + 95_000;
            while (!pairCancelledOnTv.remove(session)) {
                PairingResult result;
                try {
                    result = pairing.result().get(500, TimeUnit.MILLISECONDS);
                } catch (TimeoutException ignored) {
                    if (SystemClock.elapsedRealtime() > deadline) throw new TimeoutException("pairing timed out");
                    continue;
                }
                Log.i(TAG, "PAIR_DONE " + result.trustLevel().wire());
                endPairing(session);
                return true;
            }
            return false;
        } catch (Exception failure) {
            // A session that was handed over to another one is no failure.
            synchronized (pairingLock) {
                if (!pairings.containsKey(session) && !pairings.isEmpty()) {
                    return false;
                }
            }
            Log.w(TAG, "pairing failed", failure);
            String reason = String.valueOf(failure.getCause() == null
                    ? failure.getMessage() : failure.getCause().getMessage());
            if (!reason.contains("timed out")) {
                synchronized (pairingLock) {
                    pairings.remove(session);
                    if (pairings.isEmpty()) { pendingCode = null; pendingPeer = null; }
                }
                NearboPairingOverlay.wrongCode();
                return false;
            }
            endPairing(session);
            return false;
        }
    }

    /** The user cancelled pairing on the TV: every waiting phone is told and its pairing ends. */
    public void cancelPairingFromTv() {
        List<Session> waiting;
        synchronized (pairingLock) {
            waiting = new ArrayList<>(pairings.keySet());
            pairCancelledOnTv.addAll(waiting);
            pairings.clear();
            pendingCode = null;
            pendingPeer = null;
        }
        Log.i(TAG, "PAIR_CANCELLED_ON_TV phones=" + waiting.size());
        hideOverlay();
        io.execute(() -> {
            for (Session candidate : waiting) {
                send(candidate, map("op", "error", "code", "pair_cancelled",
                        "key", "error.pair_cancelled"));
            }
        });
    }

    private void endPairing(Session session) {
        synchronized (pairingLock) {
            pairings.remove(session);
            if (!pairings.isEmpty()) return;
            pendingCode = null;
            pendingPeer = null;
        }
        hideOverlay();
    }

    /** Only sessions that declare the remote capability become remote sessions. */
    private void onTrusted(Session session, SessionInfo info) {
        if (!info.remoteCaps().containsKey("remote")) {
            Log.i(TAG, "trusted " + info.remoteCaps().keySet() + " session from "
                    + info.peerDeviceId());
            return;
        }
        remoteSessions.add(session);
        activeSession = session;
        Log.i(TAG, "remote allowed for " + info.peerDeviceId());
        sendCapabilities(session);
        sendState(session);
        sendImeState(session);
    }

    private void installControlListeners(Session session) {
        NearboTvFiles currentFiles = files;
        if (currentFiles != null) currentFiles.install(session);
        NearboTvClip currentClips = clips;
        if (currentClips != null) currentClips.install(session);
        session.addControlListener("screen.start", (s, m) -> {
            Object cFps = m.get("fps");
            Log.i(TAG, "SCREEN_CONFIG codec=" + m.get("codec") + " fmt=" + m.get("fmt")
                    + " " + m.get("w") + "x" + m.get("h") + "@" + cFps
                    + " bitrate=" + m.get("bitrate")
                    + " scope=" + ScreenProtocol.normalizeScope(m.get("scope")));
            onScreenTargetFps(clamp(cFps, 30, 1, 120));
            if (beginScreen(s) && admitsScreenStartAck(s)) {
                send(s, map("op", "screen.admitted"));
            }
        });
        session.addControlListener("screen.fill", (s, m) -> {
            if (screenSession != s) return;
            NearboScreenActivity.setFill(Boolean.TRUE.equals(m.get("fill")));
        });
        session.addControlListener("screen.stop", (s, m) -> {
            if (screenSession == s) stopScreen("sender_stop");
        });
        session.addControlListener("audio.start", (s, m) ->
                Log.i(TAG, "AUDIO_CONFIG codec=" + m.get("codec") + " rate=" + m.get("rate")
                        + " ch=" + m.get("ch") + " frame=" + m.get("frame") + " bitrate=" + m.get("bitrate")
                        + " title=" + m.get("title")));
        session.addControlListener("audio.stop", (s, m) -> {
            if (audioSession == s) stopAudio("sender_stop");
        });
        // Phone volume keys drive the TV volume; the local sink stays at full level.
        session.addControlListener("audio.volume", (s, m) -> {
            Object lv = m.get("level");
            if (lv instanceof Number) {
                float level = ((Number) lv).floatValue();
                audioPlayer.setVolume(1f);
                RemoteExecutor.get(this).setVolume(Math.max(0f, Math.min(1f, level)), false);
                Log.i(TAG, "AUDIO_VOLUME tv=" + level);
                audioVolume = Math.max(0f, Math.min(1f, level));
                audioVolumeAt = SystemClock.elapsedRealtime();
            }
        });
        session.addControlListener("audio.lyrics", (s, m) -> {
            if (audioSession != s) return;
            boolean shown = Boolean.TRUE.equals(m.get("show"));
            Object body = m.get("lrc");
            audioLyricsShown = shown;
            audioLyricsSearching = Boolean.TRUE.equals(m.get("searching"));
            audioLyrics = shown && body instanceof String ? (String) body : "";
            Object delay = m.get("delayMs");
            audioLyricsDelayMs = delay instanceof Number ? ((Number) delay).longValue() : 0;
            Log.i(TAG, "AUDIO_LYRICS show=" + shown + " chars=" + audioLyrics.length());
            publishStateSoon();
        });
        session.addControlListener("audio.meta", (s, m) -> {
            if (audioSession == s) applyAudioMeta(m);
        });
        session.addControlListener("media.link", (s, m) -> showLinkCard(s));
        session.addControlListener("media.unlink", (s, m) -> {
            if (linkCardSession == s || mediaSession == null) endLinkCard();
        });
        session.addControlListener("media.open", (s, m) -> {
            Log.i(TAG, "MEDIA_OPEN url=" + m.get("url") + " title=" + m.get("title")
                    + " tls=" + m.get("tls") + " headers=" + (m.get("headers") instanceof Map ? ((Map<?, ?>) m.get("headers")).keySet() : m.get("headers")));
            beginMedia(s, m);
        });
        session.addControlListener("media.attach", (s, m) -> {
            boolean ok = reclaimMedia(s) || (mediaSession == s && mediaPlayer != null);
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("op", "media.attached");
            reply.put("ok", ok);
            if (ok) {
                reply.put("title", mediaTitle);
                MediaRequest rq = mediaRequest;
                if (rq != null) reply.put("url", rq.getUrl());
            }
            send(s, reply);
            if (ok) sendMediaState(s);
        });
        session.addControlListener("media.play", (s, m) -> {
            reclaimMedia(s);
            if (!canControl(s)) { sendBusy(s, "another device"); return; }
            main.post(() -> {
                NearboMediaPlayer player = mediaPlayer;
                if (player != null && mediaSession == s) { player.play(); sendMediaState(s); }
            });
        });
        session.addControlListener("media.pause", (s, m) -> {
            reclaimMedia(s);
            if (!canControl(s)) { sendBusy(s, "another device"); return; }
            main.post(() -> {
                NearboMediaPlayer player = mediaPlayer;
                if (player != null && mediaSession == s) { player.pause(); sendMediaState(s); }
            });
        });
        session.addControlListener("media.seek", (s, m) -> {
            reclaimMedia(s);
            if (!canControl(s)) { sendBusy(s, "another device"); return; }
            Object pos = m.get("pos");
            if (!(pos instanceof Number)) return;
            main.post(() -> {
                NearboMediaPlayer player = mediaPlayer;
                if (player != null && mediaSession == s) {
                    player.seek(((Number) pos).doubleValue());
                    sendMediaState(s);
                }
            });
        });
        session.addControlListener("media.stop", (s, m) -> {
            reclaimMedia(s);
            if (mediaSession == s) stopMedia("sender_stop");
        });
        session.addControlListener("media.volume", (s, m) -> {
            reclaimMedia(s);
            if (!canControl(s)) { sendBusy(s, "another device"); return; }
            Object level = m.get("level");
            if (!(level instanceof Number)) return;
            main.post(() -> {
                NearboMediaPlayer player = mediaPlayer;
                if (player != null && mediaSession == s) {
                    player.setVolume(((Number) level).doubleValue());
                    sendMediaState(s);
                }
            });
        });
        session.addControlListener("media.track", (s, m) -> {
            reclaimMedia(s);
            if (!canControl(s)) { sendBusy(s, "another device"); return; }
            String audioId = m.get("audio") instanceof String ? (String) m.get("audio") : null;
            String subtitleId = m.get("subtitle") instanceof String
                    ? (String) m.get("subtitle") : null;
            String kind = m.get("kind") instanceof String ? (String) m.get("kind") : null;
            String id = m.get("id") instanceof String ? (String) m.get("id") : null;
            if (id != null) {
                if ("audio".equals(kind)) audioId = id;
                else if ("subtitle".equals(kind)) subtitleId = id;
            }
            final String finalAudioId = audioId, finalSubtitleId = subtitleId,
                    finalKind = kind, finalId = id;
            main.post(() -> {
                NearboMediaPlayer player = mediaPlayer;
                if (player == null || mediaSession != s) return;
                boolean ok;
                if (finalAudioId != null) ok = player.selectTrack("audio", finalAudioId);
                else if (finalSubtitleId != null) ok = player.selectTrack("subtitle", finalSubtitleId);
                else ok = false;
                Log.i(TAG, "MEDIA_TRACK kind=" + finalKind + " id=" + finalId
                        + " audio=" + finalAudioId + " subtitle=" + finalSubtitleId + " ok=" + ok);
                if (!ok) {
                    Log.w(TAG, "MEDIA_TRACK not found audio=" + finalAudioId
                            + " subtitle=" + finalSubtitleId);
                }
                // Re-sending state lets the phone correct its selection.
                sendMediaState(s);
            });
        });
        session.addControlListener("remote.apps.list", (s, m) -> sendApps(s));
        session.addControlListener("remote.apps.launch", (s, m) -> {
            if (!canControl(s)) { sendBusy(s, "a casting device"); return; }
            String pkg = m.get("pkg") instanceof String ? (String) m.get("pkg") : "";
            String act = m.get("activity") instanceof String ? (String) m.get("activity") : "";
            boolean ok = RemoteExecutor.get(this).launch(pkg, act);
            send(s, map("op", "remote.apps.launched", "pkg", pkg, "ok", ok));
        });

        // ---- Browser bridge ----
        session.addControlListener("browser.sync", (s, m) -> {
            if (!canControl(s)) return;
            if (m.get("j") instanceof String) BrowserLink.sync((String) m.get("j"));
        });
        session.addControlListener("browser.open", (s, m) -> {
            if (!canControl(s)) { sendBusy(s, "a casting device"); return; }
            String url = m.get("url") instanceof String ? (String) m.get("url") : "";
            // Web links open in the companion browser; anything else just launches it.
            Intent intent = url.startsWith("http://") || url.startsWith("https://")
                    ? new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .setPackage("com.selbevia.browser")
                    : getPackageManager().getLaunchIntentForPackage("com.selbevia.browser");
            boolean ok = false;
            if (intent != null) {
                try { startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); ok = true; }
                catch (RuntimeException refused) {
                    Log.w(TAG, "browser.open failed", refused);
                }
            }
            Log.i(TAG, "BROWSER_OPEN ok=" + ok);
            send(s, map("op", "browser.opened", "ok", ok));
        });
        session.addControlListener("remote.pointer", (s, m) -> {
            if (!canControl(s)) { sendBusy(s, "a casting device"); return; }
            String action = m.get("action") instanceof String ? (String) m.get("action") : "";
            float dx = m.get("dx") instanceof Number ? ((Number) m.get("dx")).floatValue() : 0f;
            float dy = m.get("dy") instanceof Number ? ((Number) m.get("dy")).floatValue() : 0f;
            if (!RemoteExecutor.get(this).pointer(action, dx, dy))
                send(s, map("op", "remote.pointer.unavailable"));
        });
        session.addControlListener("remote.ime.prepare", (s, m) -> {
            if (!canControl(s)) { sendBusy(s, "a casting device"); return; }
            RemoteExecutor.get(this).prepareText(hasField -> {
                send(s, map("op", "remote.ime.ready", "hasField", hasField));
                Log.i(TAG, "IME_READY hasField=" + hasField);
            });
        });
        session.addControlListener("remote.ime.key", (s, m) -> {
            if (!canControl(s)) { sendBusy(s, "a casting device"); return; }
            String key = m.get("key") instanceof String ? (String) m.get("key") : "";
            RemoteExecutor.get(this).imeKey(key, ok ->
                    Log.i(TAG, "IME_KEY " + key + " ok=" + ok));
        });
        session.addControlListener("remote.ime.edit", (s, m) -> {
            if (!canControl(s)) { sendBusy(s, "a casting device"); return; }
            String text = m.get("text") instanceof String ? (String) m.get("text") : "";
            RemoteExecutor.get(this).setText(text, r -> {
                Map<String, Object> reply = new LinkedHashMap<>();
                reply.put("op", "remote.ime.result");
                reply.put("ok", r.ok);
                reply.put("reason", r.reason);
                reply.put("method", r.method);
                send(s, reply);
                Log.i(TAG, "IME_TEXT ok=" + r.ok + " reason=" + r.reason
                        + " method=" + r.method);
            });
        });
        session.addControlListener("remote.seek", (s, m) -> {
            if (!canControl(s)) { sendBusy(s, "a casting device"); return; }
            Object pos = m.get("pos");
            if (!(pos instanceof Number)) return;
            NearboMediaPlayer player = mediaPlayer;
            if (player != null) {
                double value = ((Number) pos).doubleValue();
                main.post(() -> player.seek(value));
            } else {
                MediaController ctl = activeController();
                if (ctl != null) ctl.getTransportControls()
                        .seekTo((long) (((Number) pos).doubleValue() * 1000));
            }
            broadcastState();
        });
        session.addControlListener("remote.next", (s, m) -> {
            if (!canControl(s)) { sendBusy(s, "a casting device"); return; }
            MediaController ctl = activeController();
            if (ctl == null) return;
            Log.i(TAG, "REMOTE_NEXT -> " + ctl.getPackageName()
                    + (ctl.getSessionToken().equals(ownSession) ? " (app cast)" : ""));
            ctl.getTransportControls().skipToNext();
            broadcastState();
        });
        session.addControlListener("remote.audio.outputs", (s, m) -> {
            if (!canControl(s)) { sendBusy(s, "a casting device"); return; }
            io.execute(() -> sendAudioOutputs(s));
        });
        // Typing progress from the phone; only a session that is pairing may feed the overlay.
        session.addControlListener("pair.progress", (s, m) -> {
            Object code = m.get("typed");
            if (code instanceof String && pairings.containsKey(s)) {
                // Digits only, at most six.
                String digits = ((String) code).replaceAll("[^0-9]", "");
                NearboPairingOverlay.setProgress(digits.length() > 6 ? digits.substring(0, 6) : digits);
            }
        });
        session.addControlListener("remote.sync.calibrate", (s, m) -> {
            if (!canControl(s)) { sendBusy(s, "a casting device"); return; }
            // Calibration blocks, so it runs on its own thread.
            new Thread(() -> {
                String err = SyncCalibrator.INSTANCE.run(this);
                send(s, map("op", "remote.sync.calibrated", "ok", err == null,
                        "error", err == null ? "" : err,
                        "lagMs", SpeakerAudioSink.tvLagMs(this),
                        "beeps", 6, "tvHz", 1000, "speakerHz", 3000));
            }, "SyncCalibrator").start();
        });
        session.addControlListener("remote.sync.set", (s, m) -> {
            if (!canControl(s)) { sendBusy(s, "a casting device"); return; }
            Object lag = m.get("lagMs");
            if (!(lag instanceof Number)) return;
            SyncSettings.INSTANCE.save(this, ((Number) lag).longValue());
            PlayerSpeakers.INSTANCE.reloadPlayers();
            send(s, map("op", "remote.sync.saved",
                    "lagMs", SpeakerAudioSink.tvLagMs(this)));
        });
        session.addControlListener("remote.audio.volume", (s, m) -> {
            if (!canControl(s)) { sendBusy(s, "a casting device"); return; }
            Object id = m.get("id");
            Object level = m.get("level");
            if (!(id instanceof String) || !(level instanceof Number)) return;
            double value = Math.max(0.0, Math.min(1.0, ((Number) level).doubleValue()));
            if ("tv".equals(id)) {
                try {
                    int max = audioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    audioManager().setStreamVolume(AudioManager.STREAM_MUSIC,
                            (int) Math.round(value * max), 0);
                } catch (RuntimeException failure) {
                    Log.w(TAG, "tv volume failed", failure);
                }
            } else {
                TvAudioRoute.INSTANCE.setDeviceVolume((String) id, value);
            }
        });
        session.addControlListener("remote.audio.select", (s, m) -> {
            if (!canControl(s)) { sendBusy(s, "a casting device"); return; }
            Object id = m.get("id");
            TvAudioRoute route = TvAudioRoute.INSTANCE;
            Object list = m.get("ids");
            if (list instanceof List) {
                // Multi-select: play on every picked speaker, optionally with the TV.
                List<Receiver> picked = new ArrayList<>();
                for (Receiver receiver : lastSpeakers) {
                    if (((List<?>) list).contains(receiver.deviceId())) picked.add(receiver);
                }
                boolean tv = ((List<?>) list).contains("tv");
                Log.i(TAG, "REMOTE_AUDIO_OUT " + picked.size() + " speakers tv=" + tv);
                if (picked.isEmpty()) {
                    main.post(() -> route.selectTv(this));
                } else {
                    List<Receiver> copy = picked;
                    main.post(() -> route.selectSpeakers(this, copy, tv));
                }
                main.postDelayed(this::broadcastState, 1500);
                return;
            }
            if (!(id instanceof String) || "tv".equals(id)) {
                Log.i(TAG, "REMOTE_AUDIO_OUT tv");
                main.post(() -> route.selectTv(this));
            } else {
                for (Receiver receiver : lastSpeakers) {
                    if (id.equals(receiver.deviceId())) {
                        Log.i(TAG, "REMOTE_AUDIO_OUT " + receiver.name);
                        main.post(() -> route.selectSpeakers(this, Collections.singletonList(receiver)));
                        break;
                    }
                }
            }
            main.postDelayed(this::broadcastState, 1500);
        });
        session.addControlListener("remote.rotate", (s, m) -> {
            if (!canControl(s)) { sendBusy(s, "a casting device"); return; }
            if (LauncherActivity.getResumedNow()) {
                main.post(() -> LauncherActivity.toggleDesktopOrientation(this));
                Log.i(TAG, "REMOTE_ROTATE desktop");
                return;
            }
            if (NowPlayingActivity.getResumedNow()) {
                main.post(() -> NowPlayingActivity.toggleOrientation(this));
                Log.i(TAG, "REMOTE_ROTATE now playing");
                return;
            }
            // Otherwise flip the desktop orientation preference.
            boolean portrait = !AppPrefs.INSTANCE.desktopPortrait(this);
            AppPrefs.INSTANCE.setDesktopPortrait(this, portrait);
            StreamStats.INSTANCE.setDisplayRotationDegrees(0);
            remoteRotated = portrait;
            Log.i(TAG, "REMOTE_ROTATE cast portrait=" + portrait);
            broadcastState();
        });
        session.addControlListener("remote.danmaku", (s, m) -> {
            if (!canControl(s)) { sendBusy(s, "a casting device"); return; }
            boolean on = Boolean.TRUE.equals(m.get("on"));
            Danmaku.setEnabled(this, on);
            Log.i(TAG, "REMOTE_DANMAKU " + on);
            broadcastState();
        });
        session.addControlListener("remote.subtitles", (s, m) -> {
            if (!canControl(s)) { sendBusy(s, "a casting device"); return; }
            boolean on = Boolean.TRUE.equals(m.get("on"));
            Subtitles.INSTANCE.setEnabled(this, on);
            Log.i(TAG, "REMOTE_SUBTITLES " + on);
            broadcastState();
        });
        session.addControlListener("remote.speed", (s, m) -> {
            if (!canControl(s)) { sendBusy(s, "a casting device"); return; }
            Object value = m.get("speed");
            if (!(value instanceof Number)) return;
            PlaybackSpeed.INSTANCE.set(((Number) value).floatValue());
            Log.i(TAG, "REMOTE_SPEED "
                    + PlaybackSpeed.INSTANCE.getValue());
            CastPlaybackBar.INSTANCE.poke();
            broadcastState();
        });
        session.addControlListener("remote.stop", (s, m) -> {
            if (!canControl(s)) { sendBusy(s, "a casting device"); return; }
            // Nearbo Media playback is stopped directly; otherwise the active media session is told to stop.
            if (mediaPlayer != null) {
                stopMedia("remote_stop");
                broadcastState();
                return;
            }
            MediaController controller = activeController();
            if (controller != null) controller.getTransportControls().stop();
            broadcastState();
        });
        session.addControlListener("remote.volume", (s, m) -> {
            if (!canControl(s)) { sendBusy(s, "a casting device"); return; }
            Object level = m.get("level");
            if (level instanceof Number) {
                RemoteExecutor.get(this).setVolume(((Number) level).doubleValue());
                broadcastState();
            }
        });
        // The sender is about to cast: show the prepare overlay.
        session.addControlListener("cast.prepare", (s, m) -> {
            if (!NearboPrefs.allows(this, trust.level(s.peerDeviceId()))) return;
            Object raw = m.get("name");
            String name = raw instanceof String && !((String) raw).trim().isEmpty()
                    ? ((String) raw).trim() : nameOf(s);
            if (name.length() > 40) name = name.substring(0, 40);
            Log.i(TAG, "CAST_PREPARE from " + s.peerDeviceId()
                    + " name=" + name);
            showCastPrepare(name);
        });
        listenForRevoke(session);
    }

    /** A phone's pair.revoke: it is forgotten and let go. A pairing takes the op while it runs. */
    private void listenForRevoke(Session session) {
        session.addControlListener("pair.revoke", (s, m) -> {
            Log.i(TAG, "peer revoked pairing");
            trust.remove(s.peerDeviceId());
            s.close();
        });
    }

    // ---- Remote state ----
    private void stopState() {
        synchronized (stateLock) {
            lastState = "";
            lastIme = "";
            lastImeMessage = null;
        }
    }

    private void startState() {}

    private void pollState() {
        if (remoteSessions.isEmpty()) return;
        broadcastState();
    }

    /** Re-reads and fans out the TV state on the io pool instead of waiting for the next poll. */
    void publishStateSoon() {
        if (remoteSessions.isEmpty()) return;
        io.execute(this::broadcastState);
    }

    private static String cachedMac;
    private static String wifiMac() {
        String known = cachedMac;
        if (known != null) return known;
        try {
            NetworkInterface nic = NetworkInterface.getByName("wlan0");
            byte[] bytes = nic == null ? null : nic.getHardwareAddress();
            if (bytes == null || bytes.length != 6) return null;
            StringBuilder mac = new StringBuilder();
            for (byte b : bytes) {
                mac.append(mac.length() == 0 ? "" : ":").append(String.format("%02x", b & 0xFF));
            }
            // Only a successful result is cached.
            cachedMac = mac.toString();
        } catch (Exception ignored) {}
        return cachedMac;
    }

    /** Re-read TV state and fan it out now. */
    public void refreshState() { broadcastState(); }

    private void broadcastState() {
        // Only changed state is sent.
        synchronized (stateLock) {
            Map<String, Object> state = buildState();
            String snapshot = state.toString();
            if (snapshot.equals(lastState)) return;
            lastState = snapshot;
            for (Session session : remoteSessions) {
                if (!session.isClosed()) send(session, state);
            }
        }
    }

    private Map<String, Object> buildState() {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("op", "remote.state");
        state.put("rotation", StreamStats.INSTANCE.getDisplayRotationDegrees());
        state.put("danmaku", Danmaku.enabled(this));
        state.put("subtitlesHere", CastPlaybackBar.INSTANCE.getSubtitlesShown());
        state.put("subtitles", Subtitles.INSTANCE.enabled(this));
        state.put("speedHere", PlaybackSpeed.INSTANCE.getAvailable());
        state.put("speed", (double) PlaybackSpeed.INSTANCE.getValue());
        String mac = wifiMac();
        if (mac != null) state.put("mac", mac);
        List<Receiver> speakerRoute = TvAudioRoute.INSTANCE.getTargets();
        if (!speakerRoute.isEmpty()) {
            state.put("audioOut", speakerRoute.get(0).name);
        }
        SessionGate gate = sessionGate;
        String appCastFrom = gate == null ? "" : gate.appCastAddress();
        // Without an app cast, a playing Nearbo Media sender counts as the cast source.
        if ((appCastFrom == null || appCastFrom.isEmpty())
                && mediaSession != null && mediaPlayer != null) appCastFrom = mediaAddress;
        if (appCastFrom != null && !appCastFrom.isEmpty()) {
            state.put("appCastFrom", appCastFrom);
        }
        double remoteTvVolume = RemoteExecutor.get(this).volume();
        if (Double.isFinite(remoteTvVolume)) {
            Map<String, Object> tv = new LinkedHashMap<>();
            tv.put("level", remoteTvVolume);
            tv.put("muted", RemoteExecutor.get(this).muted());
            tv.put("settable", true);
            state.put("volume", tv);
        }
        if (!focusedPackage.isEmpty()) {
            Map<String, Object> appNow = new LinkedHashMap<>();
            appNow.put("pkg", focusedPackage);
            String appLabel = label(focusedPackage);
            if (!appLabel.isEmpty()) appNow.put("label", appLabel);
            state.put("app", appNow);
        }
        // Nearbo Audio first, then Nearbo Media, then any other media session.
        Map<String, Object> playingMap = audioPlaying();
        if (playingMap == null) playingMap = mediaPlaying();
        if (playingMap == null) playingMap = playing();
        if (playingMap != null) {
            state.put("playing", playingMap);
        }
        state.put("launcher", isLauncherMode());
        if (RemoteExecutor.get(this).pointerScreen())
            state.put("pointerHere", true);
        return state;
    }

    private void sendState(Session session) {
        if (session == null || session.isClosed()) return;
        synchronized (stateLock) {
            send(session, buildState());
        }
    }

    /** True when the launcher alias is enabled and this app (or nothing known) is in front. */
    private boolean isLauncherMode() {
        try {
            if (getPackageManager().getComponentEnabledSetting(
                    new ComponentName(this, "com.lorrorix.receiver.LauncherAlias"))
                    != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                return false;
            }
            return focusedPackage.isEmpty() || focusedPackage.equals(getPackageName());
        } catch (RuntimeException failure) {
            return false;
        }
    }

    private String label(String pkg) {
        try {
            PackageManager pm = getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (Exception failure) {
            return "";
        }
    }

    /** Guesses the app behind a cast media URI from its host; empty when unknown. */
    static String castingApp(String uri) {
        if (uri == null || uri.isEmpty()) return "";
        String host;
        try {
            host = new URI(uri).getHost();
        } catch (Exception invalid) {
            return "";
        }
        if (host == null) return "";
        String h = host.toLowerCase(Locale.ROOT);
        if (h.contains("douyin") || h.contains("amemv") || h.contains("snssdk") || h.contains("bytecdn")
                || h.contains("byteimg")) return "com.ss.android.ugc.aweme";
        if (h.contains("bilivideo") || h.contains("hdslb") || h.contains("bilibili")) return "tv.danmaku.bili";
        if (h.contains("youku") || h.contains("cibntv") || h.contains("ykimg")) return "com.youku.phone";
        if (h.contains("qq.com") || h.contains("gtimg") || h.contains("qqvideo")) return "com.tencent.qqlive";
        if (h.contains("iqiyi") || h.contains("qiyi")) return "com.qiyi.video";
        if (h.contains("mgtv") || h.contains("hunantv")) return "com.hunantv.imgo.activity";
        return "";
    }

    private AudioManager audioManager() {
        return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    private void sendAudioOutputs(Session session) {
        TvAudioRoute route = TvAudioRoute.INSTANCE;
        List<Map<String, Object>> outputs = new ArrayList<>();
        List<Receiver> speakers = lastSpeakers = route.discover(this, 2500);
        Set<String> selected = new HashSet<>();
        for (Receiver receiver : route.getTargets()) {
            selected.add(receiver.deviceId());
        }
        for (Receiver receiver : speakers) {
            String id = receiver.deviceId();
            outputs.add(map("id", id, "name", receiver.name, "selected", selected.contains(id),
                    "model", receiver.model(), "pair", route.membersOf(id).size() > 1,
                    "volume", route.volumeOf(id)));
        }
        double tvVolume = Double.NaN;
        try {
            int max = audioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (max > 0) {
                tvVolume = (double) audioManager().getStreamVolume(AudioManager.STREAM_MUSIC) / max;
            }
        } catch (RuntimeException ignored) {}
        send(session, map("op", "remote.audio.outputs", "supported", true,
                "playerOnly", route.getPlayerOnly(),
                "tvVolume", Double.isNaN(tvVolume) ? 0.5 : tvVolume,
                "tvSelected", !route.getActive() || route.getTvIncluded(),
                "outputs", outputs));
    }

    public static MediaSession.Token ownSessionToken() {
        return ownSession;
    }

    public static void setOwnMediaSession(MediaSession.Token token) {
        ownSession = token;
        NearboTvService service = live();
        if (service != null) service.publishStateSoon();
    }

    public static void clearOwnMediaSession(MediaSession.Token token) {
        if (token != null && token.equals(ownSession)) {
            ownSession = null;
        }
        if (remoteRotated) {
            remoteRotated = false;
            NearboTvService service = live();
            if (service != null) AppPrefs.INSTANCE.setDesktopPortrait(service, false);
            StreamStats.INSTANCE.setDisplayRotationDegrees(0);
        }
    }

    /** Our own media session while it is active, else the playing (or first) system media session. */
    private MediaController activeController() {
        MediaSession.Token own = ownSession;
        if (own != null) {
            try {
                MediaController controller = new MediaController(this, own);
                PlaybackState playbackState = controller.getPlaybackState();
                if (playbackState != null && playbackState.getState() != PlaybackState.STATE_NONE
                        && playbackState.getState() != PlaybackState.STATE_STOPPED) {
                    return controller;
                }
            } catch (RuntimeException ignored) {}
        }
        try {
            MediaSessionManager manager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            if (manager == null) return null;
            List<MediaController> active = manager.getActiveSessions(
                    new ComponentName(this, NearboNotificationListenerService.class));
            if (active != null && !active.isEmpty()) {
                for (MediaController controller : active) {
                    PlaybackState playbackState = controller.getPlaybackState();
                    if (playbackState != null && playbackState.getState() == PlaybackState.STATE_PLAYING) {
                        return controller;
                    }
                }
                return active.get(0);
            }
        } catch (RuntimeException ignored) {}
        return null;
    }

    private Map<String, Object> mediaPlaying() {
        MediaState last = lastMediaState;
        if (mediaSession == null || mediaPlayer == null || last == null) return null;
        Map<String, Object> state = new LinkedHashMap<>();
        if (!mediaTitle.isEmpty()) state.put("title", mediaTitle);
        if (last.duration > 0.0) state.put("dur", last.duration);
        state.put("pos", last.position);
        String status;
        if ("playing".equals(last.state) || "buffering".equals(last.state)) status = "playing";
        else if ("paused".equals(last.state)) status = "paused";
        else status = "stopped";
        state.put("state", status);
        return state;
    }

    private Map<String, Object> playing() {
        try {
            MediaController controller = activeController();
            if (controller == null) return null;
            PlaybackState playbackState = controller.getPlaybackState();
            if (playbackState == null || playbackState.getState() == PlaybackState.STATE_NONE) return null;
            MediaMetadata metadata = controller.getMetadata();
            Map<String, Object> state = new LinkedHashMap<>();
            if (metadata != null) {
                CharSequence title = metadata.getText(MediaMetadata.METADATA_KEY_TITLE);
                CharSequence artist = metadata.getText(MediaMetadata.METADATA_KEY_ARTIST);
                long duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
                if (title != null && title.length() > 0) state.put("title", title.toString());
                if (artist != null && artist.length() > 0) state.put("artist", artist.toString());
                String pkg = castingApp(metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_URI));
                if (!pkg.isEmpty()) state.put("pkg", pkg);
                if (duration > 0) state.put("dur", duration / 1000.0);
            }
            if (playbackState.getPosition() >= 0) {
                state.put("pos", playbackState.getPosition() / 1000.0);
            }
            state.put("state", playbackState.getState() == PlaybackState.STATE_PLAYING ? "playing"
                    : playbackState.getState() == PlaybackState.STATE_PAUSED ? "paused" : "stopped");
            return state;
        } catch (SecurityException ignored) {
        } catch (RuntimeException failure) {
            Log.w(TAG, "media state unavailable", failure);
        }
        return null;
    }

    private void sendCapabilities(Session session) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("op", "remote.capabilities");
        RemoteExecutor executor = RemoteExecutor.get(this);
        message.put("input", executor.method());
        message.put("dpad", executor.dpadAvailable());
        message.put("ime", executor.imeAvailable());
        message.put("mode", executor.mode());
        message.put("adbSetting", executor.adbSetting());
        message.put("a11y", NearboAccessibilityService.isConnected());
        message.put("off", new ArrayList<>(executor.unavailable()));
        message.put("touch", false);
        message.put("apps", true);
        send(session, message);
    }

    private void sendApps(Session session) {
        io.execute(() -> {
            List<RemoteExecutor.AppInfo> list = RemoteExecutor.get(this).apps();
            for (RemoteExecutor.AppInfo app : list) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("op", "remote.apps.entry");
                entry.put("pkg", app.packageName);
                entry.put("activity", app.activityName);
                entry.put("label", app.label);
                if (app.iconPng != null) entry.put("icon",
                        Base64.encodeToString(app.iconPng, Base64.NO_WRAP));
                send(session, entry);
            }
            Log.i(TAG, "APPS_LIST count=" + list.size());
            Map<String, Object> done = new LinkedHashMap<>();
            done.put("op", "remote.apps.done");
            done.put("count", list.size());
            send(session, done);
        });
    }

    // ---- IME bridge ----
    // The last begin, resent to a session that authenticates later.
    private volatile Map<String, Object> lastImeMessage;

    private void onImeChanged(NearboAccessibilityService.Field field) {
        if (remoteSessions.isEmpty()) return;
        if (field == null) {
            if (!lastIme.isEmpty()) {
                lastIme = "";
                lastImeMessage = null;
                for (Session s : remoteSessions) {
                    if (!s.isClosed()) send(s, map("op", "remote.ime.end"));
                }
            }
            return;
        }
        String signature = field.signature();
        if (signature.equals(lastIme)) return;
        lastIme = signature;
        Map<String, Object> begin = new LinkedHashMap<>();
        begin.put("op", "remote.ime.begin");
        begin.put("field", field.id);
        begin.put("text", field.text);
        begin.put("hint", field.hint);
        begin.put("type", field.type);
        lastImeMessage = begin;
        for (Session session : remoteSessions) {
            if (!session.isClosed()) send(session, begin);
        }
    }

    /** Delivers the current field to a freshly authenticated control session. */
    private void sendImeState(Session session) {
        Map<String, Object> begin = lastImeMessage;
        if (session == null || session.isClosed()) return;
        if (begin != null) send(session, begin);
    }

    private static Map<String, Object> audioCaps() {
        Map<String, Object> caps = new LinkedHashMap<>();
        caps.put("v", 1);
        caps.put("role", "sink");
        caps.put("meta", 1);
        caps.put("control", 1);
        List<String> codecs = new ArrayList<>();
        codecs.add("aac-lc");
        caps.put("codecs", codecs);
        return caps;
    }

    public boolean beginAudio(Session session, Map<String, Object> message) {
        if (session == null || session.isClosed()) return false;
        if (!NearboPrefs.allows(this, trust.level(session.peerDeviceId()))) {
            Log.w(TAG, "audio refused for untrusted peer");
            return false;
        }
        boolean otherAudio;
        synchronized (audioLock) {
            otherAudio = audioSession != null && audioSession != session;
            if (audioSession == session && audioPlayer.isRunning()) return true;
        }
        if (otherAudio) {
            String busyOwner = admit("nearbo-audio", session, nameOf(session));
            if (busyOwner != null) {
                sendBusy(session, busyOwner);
                return false;
            }
            stopAudio("superseded");
        } else {
            String busyOwner = admit("nearbo-audio", session, nameOf(session));
            if (busyOwner != null) {
                sendBusy(session, busyOwner);
                return false;
            }
        }
        hideCastPrepare();
        String codec = string(message, "codec", "opus");
        int sampleRate = clamp(message.get("rate"), 48_000, 8_000, 96_000);
        int channelCount = clamp(message.get("ch"), 2, 1, 2);
        int frame = AudioProtocol.clampFrameMs(message.get("frame"));
        byte[] config = decodeBase64(string(message, "csd", ""));
        synchronized (audioLock) {
            audioSession = session;
            audioControl.clear();
            audioPeer = nameOf(session);
            audioTitle = string(message, "title", "");
            audioArtist = string(message, "artist", "");
            audioAlbum = string(message, "album", "");
            audioDurationMs = number(message.get("durationMs"));
            audioPositionMs = number(message.get("positionMs"));
            audioPositionAt = System.currentTimeMillis();
            audioPaused = false;
            audioArtwork = decodeArtwork(string(message, "artwork", ""));
            audioSource = string(message, "source", "nearbo");
            audioStartedAt = System.currentTimeMillis();
            audioLastRtt = 0;
        }
        if (!audioPlayer.configure(codec, sampleRate, channelCount, frame, config)) {
            synchronized (audioLock) { audioSession = null; }
            releaseGate("nearbo-audio", session);
            return false;
        }
        // A screen cast from another phone is stopped; one from the same phone keeps running.
        Session activeScreen = screenSession;
        if (activeScreen != null && !activeScreen.peerDeviceId()
                .equals(session.peerDeviceId())) {
            stopScreen("audio_takeover");
        } else if (activeScreen != null) {
            Log.i(TAG, "AUDIO_KEEP_SCREEN peer=" + session.peerDeviceId());
        }
        session.synchronizeTime().thenAccept(sync -> {
            if (audioSession == session) {
                audioPlayer.setClockOffsetMs(sync.offsetMillis());
                Log.i(TAG, "AUDIO_TIME offset=" + sync.offsetMillis()
                        + " rtt=" + sync.roundTripMillis());
            }
        });
        startAudioReporter(session);
        Log.i(TAG, "AUDIO_BEGIN peer=" + audioPeer + " codec=" + codec
                + " rate=" + sampleRate + " ch=" + channelCount + " frame=" + frame
                + " title=" + audioTitle);
        String bannerPeer = audioPeer, bannerTitle = audioTitle, bannerArtist = audioArtist;
        if (!"screen".equals(audioSource)) main.post(() -> {
            audioOverlay = NearboAudioOverlay.show(this);
            if (audioOverlay != null) audioOverlay.update(bannerTitle, bannerArtist, bannerPeer);
        });
        AudioListener listener = audioListener;
        if (listener != null) listener.onAudioStarted(audioPeer, audioTitle, audioArtist);
        publishStateSoon();
        return true;
    }

    public void stopAudio(String reason) {
        Session oldSession;
        synchronized (audioLock) {
            oldSession = audioSession;
            if (oldSession == null && !audioPlayer.isRunning()) return;
            audioSession = null;
            audioControl.clear();
            audioPeer = "";
            audioTitle = "";
            audioArtist = "";
            audioAlbum = "";
            audioDurationMs = 0;
            audioPositionMs = 0;
            audioPositionAt = 0;
            audioPaused = false;
            audioArtwork = null;
            audioLyrics = "";
            audioLyricsShown = false;
            audioLyricsSearching = false;
            audioLyricsDelayMs = 0;
            audioVolume = -1f;
            audioSource = "nearbo";
            audioStartedAt = 0;
        }
        Log.i(TAG, "AUDIO_STOP reason=" + reason);
        releaseGate("nearbo-audio", oldSession);
        main.post(() -> {
            NearboAudioOverlay.Handle view = audioOverlay;
            audioOverlay = null;
            if (view != null) view.dismiss();
        });
        cancelAudioReporter();
        audioPlayer.stop(reason);
        if (oldSession != null && !oldSession.isClosed() && !"sender_stop".equals(reason)) {
            send(oldSession, map("op", "audio.stop", "reason", reason));
        }
        AudioListener listener = audioListener;
        if (listener != null) listener.onAudioStopped();
        publishStateSoon();
    }

    private void applyAudioMeta(Map<String, Object> message) {
        if (message == null) return;
        synchronized (audioLock) {
            audioControl.updateFromMeta(message);
            audioTitle = string(message, "title", audioTitle);
            audioArtist = string(message, "artist", audioArtist);
            audioAlbum = string(message, "album", audioAlbum);
            if (message.containsKey("durationMs")) {
                audioDurationMs = number(message.get("durationMs"));
            }
            if (message.containsKey("positionMs")) {
                audioPositionMs = number(message.get("positionMs"));
                audioPositionAt = System.currentTimeMillis();
            }
            String state = string(message, "state", "");
            if (!state.isEmpty()) {
                boolean paused = "paused".equalsIgnoreCase(state);
                // On a play/pause change, re-anchor the position at the current estimate.
                if (paused != audioPaused) {
                    audioPositionMs = audioPositionMs();
                    audioPositionAt = System.currentTimeMillis();
                    audioPaused = paused;
                }
            }
            audioSource = string(message, "source", audioSource);
            if (message.containsKey("artwork")) {
                Object value = message.get("artwork");
                if (value instanceof String) {
                    String encoded = (String) value;
                    if (encoded.isEmpty()) audioArtwork = null;
                    else {
                        byte[] decoded = decodeArtwork(encoded);
                        // A rejected cover keeps the previous one.
                        if (decoded != null) audioArtwork = decoded;
                    }
                }
            }
        }
        publishStateSoon();
    }

    /**
     * Rejects by the encoded length first so an oversized cover is never decoded. Null when empty or rejected.
     */
    private static byte[] decodeArtwork(String encoded) {
        if (encoded == null || encoded.isEmpty()) return null;
        if (encoded.length() > 273080) {
            Log.w(TAG, "audio artwork rejected: base64 too large (" + encoded.length() + " chars)");
            return null;
        }
        byte[] bytes = decodeBase64(encoded);
        if (bytes == null) return null;
        if (bytes.length > MAX_ARTWORK_BYTES) {
            Log.w(TAG, "audio artwork rejected: " + bytes.length + " bytes");
            return null;
        }
        return bytes;
    }

    public void hideAudioOverlay() {
        main.post(() -> {
            NearboAudioOverlay.Handle view = audioOverlay;
            audioOverlay = null;
            if (view != null) view.dismiss();
            NearboAudioOverlay.hide();
        });
    }

    /** Re-shows the audio banner while an audio stream is still up. */
    public void showAudioOverlayIfPlaying() {
        String bannerTitle = audioTitle;
        String bannerArtist = audioArtist;
        String bannerPeer = audioPeer;
        if (audioSession == null || "screen".equals(audioSource)) return;
        main.post(() -> {
            if (audioSession == null) return;
            if (audioOverlay == null) {
                audioOverlay = NearboAudioOverlay.show(this);
            }
            if (audioOverlay != null) {
                audioOverlay.update(bannerTitle, bannerArtist, bannerPeer);
            }
        });
    }

    private static long number(Object value) {
        return value instanceof Number ? Math.max(0, ((Number) value).longValue()) : 0;
    }

    public boolean audioControlAvailable() {
        return audioSession != null && !audioControl.marker().isEmpty();
    }

    /** Sends a playback control to the audio sender, stamped with its session marker. */
    public boolean sendAudioControl(String action) {
        Session session = audioSession;
        if (session == null || session.isClosed() || action == null || action.isEmpty()) return false;
        try {
            Map<String, Object> msg = audioControl.buildControl(action);
            if (msg == null) {
                Log.w(TAG, "AUDIO_CONTROL refused: no session marker " + action);
                return false;
            }
            session.sendControlMessage(msg);
            Log.i(TAG, "AUDIO_CONTROL " + action + " session=" + audioControl.marker());
            return true;
        } catch (Exception failure) {
            Log.w(TAG, "AUDIO_CONTROL failed " + action, failure);
            return false;
        }
    }

    public long audioDurationMs() { return audioDurationMs; }

    /** The last reported position, advanced by the time since while playing and capped at the duration. */
    public long audioPositionMs() {
        long position = audioPositionMs;
        if (!audioPaused && audioPositionAt > 0) {
            position += System.currentTimeMillis() - audioPositionAt;
        }
        return Math.max(0, audioDurationMs > 0 ? Math.min(position, audioDurationMs) : position);
    }

    public boolean audioPaused() { return audioPaused; }

    public byte[] audioArtwork() { return audioArtwork; }

    public String audioLyrics() { return audioLyrics; }

    public boolean audioLyricsShown() { return audioLyricsShown; }

    public boolean audioLyricsSearching() { return audioLyricsSearching; }

    public long audioLyricsDelayMs() { return audioLyricsDelayMs; }

    public String audioSource() { return audioSource; }

    public String audioAlbum() { return audioAlbum; }

    public float audioVolume() { return audioVolume; }

    public long audioVolumeAt() { return audioVolumeAt; }

    private Map<String, Object> audioPlaying() {
        Session audioSession = this.audioSession;
        if (audioSession == null) return null;
        Map<String, Object> state = new LinkedHashMap<>();
        if (!audioTitle.isEmpty()) state.put("title", audioTitle);
        if (!audioArtist.isEmpty()) state.put("artist", audioArtist);
        if (!audioAlbum.isEmpty()) state.put("album", audioAlbum);
        state.put("pos", audioPositionMs() / 1000.0);
        if (audioDurationMs > 0) state.put("dur", audioDurationMs / 1000.0);
        state.put("state", audioPaused ? "paused" : "playing");
        state.put("source", audioSource);
        return state;
    }

    /** Pings the sender and reports audio stats once a second. */
    private void startAudioReporter(Session session) {
        cancelAudioReporter();
        audioReporter = io.scheduleAtFixedRate(() -> {
            if (audioSession != session) return;
            session.ping().thenAccept(rtt -> audioLastRtt = rtt);
            Map<String, Object> stats = new LinkedHashMap<>();
            stats.put("op", "audio.report");
            stats.put("rtt", audioLastRtt);
            stats.put("recv", audioPlayer.received());
            stats.put("lost", audioPlayer.lost());
            stats.put("recovered", audioPlayer.recovered());
            stats.put("target", audioPlayer.targetMs());
            stats.put("concealed", audioPlayer.concealedPackets());
            stats.put("decoded", audioPlayer.decodedPackets());
            send(session, stats);
            Log.i(TAG, "AUDIO_STATS " + audioPlayer.statsLine() + " rtt=" + audioLastRtt);
        }, 1, 1, TimeUnit.SECONDS);
    }

    private void cancelAudioReporter() {
        ScheduledFuture<?> old = audioReporter;
        audioReporter = null;
        if (old != null) old.cancel(false);
    }

    private static String string(Map<String, Object> message, String key, String fallback) {
        Object value = message == null ? null : message.get(key);
        return value instanceof String ? (String) value : fallback;
    }

    private static int clamp(Object value, int fallback, int min, int max) {
        return Math.max(min, Math.min(max, value instanceof Number ? ((Number) value).intValue() : fallback));
    }

    private static byte[] decodeBase64(String value) {
        if (value == null || value.isEmpty()) return null;
        try {
            return Base64.decode(value, Base64.DEFAULT);
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    private synchronized Map<String, Object> mediaCaps() {
        MediaCapabilities.Caps caps = mediaCaps;
        if (caps == null) {
            caps = MediaCapabilities.inspect(this);
            mediaCaps = caps;
        }
        return caps.getMap();
    }

    // ---- Nearbo Media sink ----

    public NearboMediaPlayer mediaPlayer() { return mediaPlayer; }
    public boolean mediaActive() { return mediaSession != null; }
    public boolean isMediaSession(Session session) {
        return session != null && mediaSession == session;
    }
    public String mediaSenderName() { return mediaPeer; }
    public String mediaTitle() { return mediaTitle; }

    private volatile Session mediaSession;
    private volatile NearboMediaPlayer mediaPlayer;
    private volatile String mediaPeer = "", mediaTitle = "";
    private volatile String mediaAddress = "", mediaPeerId = "";
    private volatile MediaRequest mediaRequest;
    private volatile ScheduledFuture<?> mediaReporter;
    private final Object mediaLock = new Object();

    public boolean beginMedia(Session session, Map<String, Object> message) {
        if (session == null || session.isClosed()) return false;
        dropLinkCard();
        if (!NearboPrefs.allows(this, trust.level(session.peerDeviceId()))) {
            Log.w(TAG, "media refused for untrusted peer");
            send(session, map("op", "error", "code", "media_denied",
                    "key", "media.err.not_allowed"));
            return false;
        }
        MediaRequest request = MediaRequest.from(message);
        if (request == null) {
            send(session, map("op", "error", "code", "bad_request",
                    "key", "media.err.bad_url"));
            return false;
        }
        MediaRequest prepared = BccSubtitles.prepare(this, request);
        if (mediaSession != null && mediaSession != session) {
            String busyOwner = admit("nearbo-media", session, nameOf(session));
            if (busyOwner != null) {
                sendBusy(session, busyOwner);
                return false;
            }
        }
        if (mediaSession != null) stopMedia("superseded");
        String busyOwner = admit("nearbo-media", session, nameOf(session));
        if (busyOwner != null) { sendBusy(session, busyOwner); return false; }
        hideCastPrepare();
        synchronized (mediaLock) {
            mediaSession = session;
            mediaAddress = session.peerAddress();
            mediaPeer = nameOf(session);
            mediaPeerId = session.peerDeviceId();
            mediaTitle = prepared.getTitle();
            mediaRequest = prepared;
        }
        stopScreen("media_takeover");
        stopAudio("media_takeover");
        String bannerPeer = mediaPeer;
        Log.i(TAG, "MEDIA_BEGIN peer=" + bannerPeer + " title=" + mediaTitle
                + " url=" + prepared.getUrl() + " pinned=" + prepared.getTlsPinned()
                + " subs=" + prepared.getSubtitles().size());
        main.post(() -> {
            if (mediaSession != session) return;
            // The player is built on main.
            List<String> hdrCaps = new ArrayList<>();
            Object hdr = mediaCaps().get("hdr");
            if (hdr instanceof List) for (Object o : (List<?>) hdr)
                if (o instanceof String) hdrCaps.add((String) o);
            mediaPlayer = new NearboMediaPlayer(this, identity, session.peerDeviceId(),
                    prepared, hdrCaps, new NearboMediaPlayer.Listener() {
                @Override public void onReady() {
                    Log.i(TAG, "MEDIA_READY peer=" + bannerPeer);
                    sendMediaState(session);
                }
                @Override public void onEnded() {
                    Log.i(TAG, "MEDIA_ENDED peer=" + bannerPeer);
                    sendMediaState(session);
                }
                @Override public void onError(String detail) {
                    Log.e(TAG, "MEDIA_ERROR peer=" + bannerPeer + " " + detail);
                    sendMediaState(session);
                }
                @Override public void onTooLarge(int w, int h) {
                    Log.w(TAG, "MEDIA_TOO_LARGE " + w + "x" + h);
                    send(session, map("op", "error", "code", "media_too_large",
                            "key", "media.err.too_large"));
                    stopMedia("resolution_too_large");
                }
            });
            startMediaReporter(session);
            sendMediaState(session);
            MediaListener listener = mediaListener;
            if (listener != null) listener.onMediaStarted(bannerPeer, mediaTitle);
            NearboMediaActivity.show(this, bannerPeer, mediaTitle);
        });
        return true;
    }

    // ---- Link card ----
    private volatile Session linkCardSession;

    /** Removes the link card after 60 s if the sender never opened media or unlinked. */
    private final Runnable linkCardTimeout = () -> {
        if (linkCardSession == null) return;
        linkCardSession = null;
        CastStatusScreen.INSTANCE.dismiss(LINK_CARD);
    };

    private void showLinkCard(Session session) {
        if (mediaSession != null) return;
        linkCardSession = session;
        String peerName = peerNames.get(session);
        main.post(() -> {
            if (linkCardSession != session) return;
            CastStatusScreen.INSTANCE.show(this, LINK_CARD,
                    getString(R.string.cast_home_eyebrow_connected),
                    peerName != null && !peerName.isEmpty()
                            ? getString(R.string.cast_link_title, peerName)
                            : getString(R.string.cast_link_title_unknown),
                    getString(R.string.cast_link_waiting), false);
            main.removeCallbacks(linkCardTimeout);
            main.postDelayed(linkCardTimeout, 60_000);
        });
        Log.i(TAG, "MEDIA_LINK peer=" + peerName);
    }

    /** Dismisses the link card and its timer without the end card. */
    private void dropLinkCard() {
        if (linkCardSession == null) return;
        linkCardSession = null;
        main.post(() -> {
            main.removeCallbacks(linkCardTimeout);
            CastStatusScreen.INSTANCE.dismiss(LINK_CARD);
        });
    }

    private void endLinkCard() {
        linkCardSession = null;
        Log.i(TAG, "MEDIA_UNLINK");
        main.post(() -> {
            main.removeCallbacks(linkCardTimeout);
            CastStatusScreen.INSTANCE.dismiss(LINK_CARD);
            CastStatusScreen.INSTANCE.show(this, MEDIA_END_CARD,
                    getString(R.string.cast_ended_eyebrow),
                    getString(R.string.cast_ended_title), "", true);
            main.postDelayed(() -> CastStatusScreen.INSTANCE.dismiss(MEDIA_END_CARD), 3000);
        });
    }

    /** Moves the running media to a new connection from the same phone. */
    private boolean reclaimMedia(Session accepted) {
        synchronized (mediaLock) {
            if (accepted == null || mediaPlayer == null
                    || mediaSession == accepted) return false;
            String stablePeer = accepted.peerDeviceId();
            if (stablePeer == null || stablePeer.isEmpty()
                    || !stablePeer.equals(mediaPeerId)) return false;
            mediaSession = accepted;
            mediaAddress = accepted.peerAddress();
        }
        Log.i(TAG, "MEDIA_RECLAIM same phone on a new connection "
                + accepted.peerDeviceId());
        startMediaReporter(accepted);
        sendMediaState(accepted);
        return true;
    }

    public void stopMedia(String reason) {
        Session oldSession;
        NearboMediaPlayer player;
        synchronized (mediaLock) {
            oldSession = mediaSession;
            player = mediaPlayer;
            if (oldSession == null && player == null) return;
            mediaSession = null;
            mediaPlayer = null;
            mediaPeer = "";
            mediaPeerId = "";
            mediaTitle = "";
            mediaRequest = null;
        }
        Log.i(TAG, "MEDIA_STOP reason=" + reason);
        lastMediaState = null;
        mediaMinimized = false;
        cancelMediaReporter();
        broadcastState();
        if (oldSession != null) releaseGate("nearbo-media", oldSession);
        if (oldSession != null && !oldSession.isClosed() && !"sender_stop".equals(reason)) {
            send(oldSession, map("op", "media.stop", "reason", reason));
        }
        if (player != null) main.post(player::release);
        if (!"superseded".equals(reason) && !"service_destroy".equals(reason)
                && !"arbiter".equals(reason)) main.post(() -> {
            CastStatusScreen.INSTANCE.dismiss("nearbo-media-start");
            CastStatusScreen.INSTANCE.show(this, MEDIA_END_CARD,
                    getString(R.string.cast_ended_eyebrow),
                    getString(R.string.cast_ended_title), "", true);
            main.postDelayed(() -> CastStatusScreen.INSTANCE.dismiss(MEDIA_END_CARD), 3000);
        });
        NearboMediaActivity.finishIfLive();
        MediaListener listener = mediaListener;
        if (listener != null) listener.onMediaStopped();
    }

    /** Handles a remote key while the media player is up; false lets the key pass on. */
    public boolean handleMediaKey(String key) {
        if (mediaPlayer == null || key == null) return false;
        if (mediaMinimized) return false;
        if ("back".equals(key)) {
            minimizeMedia();
            NearboMediaActivity.putAwayIfLive();
            return true;
        }
        if ("media_stop".equals(key)) { stopMedia("remote"); return true; }
        if (!key.equals("play_pause") && !key.equals("dpad_left")
                && !key.equals("dpad_right") && !key.equals("dpad_up")
                && !key.equals("dpad_down")) return false;
        main.post(() -> {
            NearboMediaPlayer player = mediaPlayer;
            if (player == null) return;
            switch (key) {
                case "play_pause" ->
                        { if (player.state().isPlaying()) player.pause(); else player.play(); }
                case "dpad_left" -> player.seekBy(-10_000);
                case "dpad_right" -> player.seekBy(10_000);
                case "dpad_up" -> player.setVolume(player.state().volume + 0.05);
                case "dpad_down" -> player.setVolume(player.state().volume - 0.05);
                default -> { }
            }
            Session session = mediaSession;
            if (session != null) sendMediaState(session);
            Log.i(TAG, "MEDIA_KEY key=" + key);
        });
        return true;
    }

    /** Player access stays on main; calls from other threads are re-posted. */
    private void sendMediaState(Session session) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> sendMediaState(session));
            return;
        }
        NearboMediaPlayer player = mediaPlayer;
        if (player == null) return;
        MediaState state = player.state();
        MediaState previous = lastMediaState;
        lastMediaState = state;
        if (previous == null || !previous.state.equals(state.state)) broadcastState();
        if (session == null || session.isClosed()) return;
        try {
            session.sendControlMessage(state.toMap());
            Log.i(TAG, "MEDIA_STATE pos=" + state.position
                    + " dur=" + state.duration + " state=" + state.state
                    + " video=" + (state.video == null ? "none"
                            : state.video.codec + "/" + state.video.width + "x" + state.video.height
                                    + "/" + state.video.hdr + "/out=" + state.video.outputHdr)
                    + " audio=" + (state.audio == null ? "none" : state.audio.codec
                            + "/" + state.audio.channels + "ch/passthrough=" + state.audio.passthrough)
                    + " dropped=" + (state.video == null ? 0L : state.video.droppedFrames)
                    + " tracks=" + state.tracks.size());
        } catch (Exception failure) {
            Log.w(TAG, "media state send failed", failure);
        }
    }

    private void startMediaReporter(Session session) {
        cancelMediaReporter();
        mediaReporter = io.scheduleAtFixedRate(() -> {
            if (mediaSession == session) sendMediaState(session);
        }, 1, 1, TimeUnit.SECONDS);
    }

    private void cancelMediaReporter() {
        ScheduledFuture<?> old = mediaReporter;
        mediaReporter = null;
        if (old != null) old.cancel(false);
    }

    private void showCastPrepare(String senderName) {
        IncomingCast.note(senderName);
        String text = NearboText.t(this,
                "\u201c" + senderName + "\u201d is getting ready to connect\u2026",
                "\u300c" + senderName + "\u300d\u6b63\u5728\u51c6\u5907\u8fde\u63a5\u2026",
                "\u300c" + senderName + "\u300d\u6b63\u5728\u6e96\u5099\u9023\u63a5\u2026");
        String subtext = NearboText.t(this,
                "Casting starts once the phone confirms",
                "\u624b\u673a\u786e\u8ba4\u540e\u5373\u5f00\u59cb\u6295\u5c4f",
                "\u624b\u6a5f\u78ba\u8a8d\u5f8c\u5373\u958b\u59cb\u6295\u5c4f");
        main.post(() -> {
            main.removeCallbacks(castPrepareTimeout);
            NearboPrepareOverlay.show(this, text, subtext);
            main.postDelayed(castPrepareTimeout, 10_000);
        });
    }

    private void hideCastPrepare() {
        main.post(() -> {
            main.removeCallbacks(castPrepareTimeout);
            NearboPrepareOverlay.hide(this);
        });
    }

    private String nameOf(Session session) {
        SessionInfo info = session.info();
        String name = info == null ? "" : info.peerName();
        return name == null || name.isEmpty() ? "Nearbo" : name;
    }

    // ---- Nearbo Screen receiver ----

    public NearboScreenPlayer screenPlayer() { return screenPlayer; }
    public boolean screenActive() { return screenSession != null; }
    public String screenSenderName() { return screenPeer; }
    public long screenFrames() { return screenFrames; }

    public boolean beginScreen(Session session) {
        if (session == null || session.isClosed()) return false;
        if (!NearboPrefs.allows(this, trust.level(session.peerDeviceId()))) {
            Log.w(TAG, "screen refused for untrusted peer");
            return false;
        }
        Session currentForPeer;
        synchronized (screenLock) {
            if (screenSession == session) return true;
            currentForPeer = screenSession;
        }
        if (currentForPeer != null) {
            String busyOwner = admit("nearbo-screen", session, nameOf(session));
            if (busyOwner != null) {
                sendBusy(session, busyOwner);
                return false;
            }
            stopScreen("superseded");
        } else {
            String busyOwner = admit("nearbo-screen", session, nameOf(session));
            if (busyOwner != null) {
                sendBusy(session, busyOwner);
                return false;
            }
        }
        stopAudio("screen_takeover");
        hideCastPrepare();
        synchronized (screenLock) {
            screenSession = session;
            screenPeer = nameOf(session);
            screenFrames = 0;
            screenKeyframes = 0;
            screenBytes = 0;
            screenLastSeq = -1;
            screenLostFrames = 0;
            screenCodec = "";
            screenStartedAt = System.currentTimeMillis();
            screenStatsLastFrames = 0;
            screenStatsLastAt = screenStartedAt;
            screenLastRtt = 0;
        }
        screenPlayer.setForcedFailureCodec(ScreenHardwareCodecs.forcedFailureCodec(this));
        screenPlayer.resetSessionStats();
        startScreenReporter(session);
        String peer = screenPeer;
        Log.i(TAG, "SCREEN_START peer=" + peer + " device=" + session.peerDeviceId());
        ScreenListener listener = screenListener;
        if (listener != null) listener.onScreenStarted(peer);
        CastFlow.rememberReturnTarget(this);
        main.post(() -> NearboScreenActivity.show(this, peer));
        return true;
    }

    /** True when the session gate lets this session control the TV (or there is no gate). */
    public boolean canControl(Session session) {
        SessionGate current = sessionGate;
        return current == null || session == null
                || current.canControl("nearbo:" + session.peerDeviceId(),
                        session.peerAddress());
    }

    private String admit(String kind, Session session, String ownerName) {
        SessionGate current = sessionGate;
        return current == null
                ? null
                : current.onSessionStart(kind, "nearbo:" + session.peerDeviceId(), ownerName,
                        session.peerAddress());
    }

    private void releaseGate(String kind, Session session) {
        SessionGate current = sessionGate;
        if (current != null && session != null) {
            current.onSessionEnd(kind, "nearbo:" + session.peerDeviceId());
        }
    }

    /** Only senders that declare screen "admit" >= 1 get a screen.admitted reply. */
    private boolean admitsScreenStartAck(Session session) {
        SessionInfo info = session == null ? null : session.info();
        if (info == null) return false;
        Object screen = info.remoteCaps().get("screen");
        if (!(screen instanceof Map)) return false;
        Object admit = ((Map<?, ?>) screen).get("admit");
        return admit instanceof Number && ((Number) admit).intValue() >= 1;
    }

    private void sendBusy(Session session, String ownerName) {
        if (session == null || session.isClosed()) return;
        if (APP_CAST_ACTIVE.equals(ownerName)) {
            send(session, map("op", "error", "code", "app_cast_active",
                    "key", "cast.err.app_cast_active"));
            Log.i(TAG, "APP_CAST_ACTIVE refused peer=" + session.peerDeviceId());
            return;
        }
        send(session, map("op", "error", "code", "busy",
                "key", "cast.err.busy", "device", ownerName));
        Log.i(TAG, "BUSY refused peer=" + session.peerDeviceId() + " owner=" + ownerName);
    }

    public void stopScreen(String reason) {
        Session oldSession;
        synchronized (screenLock) {
            oldSession = screenSession;
            if (oldSession == null) return;
            screenSession = null;
            screenPeer = "";
        }
        Log.i(TAG, "SCREEN_STOP reason=" + reason);
        releaseGate("nearbo-screen", oldSession);
        cancelScreenReporter();
        if (oldSession != null && !oldSession.isClosed() && !"sender_stop".equals(reason)) {
            send(oldSession, map("op", "screen.stop", "reason", reason));
        }
        screenPlayer.stop(reason);
        NearboScreenActivity.finishIfLive("app_cast".equals(reason));
        ScreenListener listener = screenListener;
        if (listener != null) listener.onScreenStopped();
    }

    private Map<String, Object> screenCaps() {
        Map<String, Object> caps = new LinkedHashMap<>();
        List<String> decoders = ScreenHardwareCodecs.decoderCodecs(this);
        Log.i(TAG, "SCREEN_CAPS codecs=" + decoders + " maxFps=60 maxLongEdge=1920");
        caps.put("v", 1);
        caps.put("role", "sink");
        caps.put("meta", 1);
        caps.put("control", 1);
        caps.put("codecs", decoders);
        caps.put("maxFps", 60);
        caps.put("maxLongEdge", 1920);
        return caps;
    }

    public void onScreenCodec(String codec) { screenCodec = codec == null ? "" : codec; }
    public void onScreenTargetFps(int fps) { screenTargetFps = Math.max(1, fps); }

    /**
     * Called per received frame. Counts frames, bytes and sequence gaps, and logs stats periodically.
     */
    public void onScreenFrameStats(long seq, boolean keyframe, int size) {
        screenFrames++;
        screenBytes += size;
        if (keyframe) screenKeyframes++;
        if (seq + 1 < screenLastSeq) {
            Log.w(TAG, "screen sequence went backwards " + screenLastSeq + " -> " + seq);
        } else if (screenLastSeq >= 0 && seq > screenLastSeq + 1) {
            screenLostFrames += seq - screenLastSeq - 1;
        }
        screenLastSeq = Math.max(screenLastSeq, seq);
        long now = System.currentTimeMillis();
        if (screenStartedAt > 0 && now - screenStartedAt >= 5_000 && screenFrames % 150 == 0) {
            long decoded = screenPlayer.decodedFrames();
            double seconds = Math.max(1, now - screenStatsLastAt);
            double decodeFps = (decoded - screenStatsLastFrames) * 1000.0 / seconds;
            screenStatsLastFrames = decoded;
            screenStatsLastAt = now;
            Log.i(TAG, "SCREEN_STATS frames=" + screenFrames
                    + " key=" + screenKeyframes
                    + " bytes=" + screenBytes
                    + " queue=" + screenPlayer.queueDepth()
                    + " behindMs=" + screenPlayer.behindMs()
                    + " decoded=" + decoded
                    + " decodeFps=" + String.format(Locale.ROOT, "%.1f", decodeFps)
                    + " targetFps=" + screenTargetFps
                    + " dropped=" + screenPlayer.droppedFrames()
                    + " lost=" + screenLostFrames
                    + " codec=" + screenCodec
                    + " size=" + screenPlayer.videoWidth() + "x" + screenPlayer.videoHeight()
                    + " rtt=" + screenLastRtt);
        }
    }

    public void onScreenActivityDestroyed() {
        if (screenSession != null) stopScreen("activity_destroyed");
    }

    private void startScreenReporter(Session session) {
        cancelScreenReporter();
        screenReporter = io.scheduleAtFixedRate(() -> {
            Session active = screenSession;
            if (active == null || active.isClosed()) return;
            active.ping().thenAccept(rtt -> screenLastRtt = rtt);
            Map<String, Object> report = new LinkedHashMap<>();
            report.put("op", "screen.report");
            long frames = screenFrames;
            long lost = screenLostFrames;
            long expected = frames + lost;
            // Loss in per mille.
            int loss = expected == 0 ? 0
                    : (int) Math.min(1000, lost * 1000 / expected);
            report.put("rtt", screenLastRtt);
            report.put("loss", loss);
            report.put("behind", screenPlayer.behindMs());
            report.put("recv", screenFrames);
            report.put("decoded", screenPlayer.decodedFrames());
            report.put("dropped", screenPlayer.droppedFrames());
            report.put("queue", screenPlayer.queueDepth());
            send(active, report);
        }, 1, 1, TimeUnit.SECONDS);
    }

    private void cancelScreenReporter() {
        ScheduledFuture<?> old = screenReporter;
        screenReporter = null;
        if (old != null) old.cancel(false);
    }

    public void onScreenCodecFailed(String codec, String reason, int total) {
        Session active = screenSession;
        Log.w(TAG, "SCREEN_CODEC_FAIL codec=" + codec + " reason=" + reason
                + " errors=" + total + " peer=" + screenPeer);
        if (active == null || active.isClosed()) return;
        Map<String, Object> failure = new LinkedHashMap<>();
        failure.put("op", "screen.codec_fail");
        failure.put("codec", codec);
        failure.put("reason", reason);
        failure.put("errors", total);
        send(active, failure);
    }

    // ---- Channel bridge hooks ----

    /** Called by {@link RemoteTargetChannel} when a remote channel opens. */
    public void onRemoteChannelOpen(ChannelContext context) {
        remoteSessions.add(context.session());
        activeSession = context.session();
        sendCapabilities(context.session());
        sendState(context.session());
        sendImeState(context.session());
    }

    public List<TrustEntry> trustedDevices() {
        FileTrustStore store = trust;
        return store == null ? new ArrayList<>() : store.list();
    }

    /** Removes the device's trust, notifies its open sessions and closes them. */
    public void revoke(String peerId) {
        if (peerId == null) return;
        FileTrustStore store = trust;
        if (store == null) return;
        store.remove(peerId);
        List<Session> revoked = new ArrayList<>();
        for (Session candidate : new ArrayList<>(sessions)) {
            if (peerId.equals(candidate.peerDeviceId())) revoked.add(candidate);
        }
        if (revoked.isEmpty()) return;
        ScheduledExecutorService pool = io;
        if (pool == null || pool.isShutdown()) {
            for (Session candidate : revoked) candidate.close();
            return;
        }
        pool.execute(() -> {
            for (Session candidate : revoked) {
                try { PairingSession.revoke(candidate, trust, peerId); }
                catch (Exception failure) {
                    Log.w(TAG, "could not notify peer about revoke", failure);
                }
                candidate.flush(LAST_MESSAGE_FLUSH_MS);
                candidate.close();
            }
        });
    }

    public String identityId() {
        Identity current = identity;
        return current == null ? "" : current.deviceId();
    }

    /** Hides the pairing overlay unless it is showing the wrong-code state. */
    private void hideOverlay() {
        main.post(() -> {
            if (NearboPairingOverlay.showingWrong()) return;
            NearboPairingOverlay.Handle old = overlay;
            overlay = null;
            if (old != null) old.dismiss();
        });
    }

    private void send(Session session, Map<String, Object> message) {
        if (session == null || session.isClosed()) return;
        try {
            session.sendControlMessage(message);
        } catch (IOException failure) {
            Log.w(TAG, "control send failed", failure);
        } catch (RuntimeException failure) {
            // A disconnect race must not terminate the service.
            Log.w(TAG, "control send failed", failure);
        }
    }

    private static Map<String, Object> map(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int index = 0; index + 1 < values.length; index += 2) {
            result.put(String.valueOf(values[index]), values[index + 1]);
        }
        return result;
    }

    private void startForegroundNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(
                    "nearbo_remote", "Nearbo remote", NotificationManager.IMPORTANCE_MIN));
        }
        Intent tap = new Intent()
                .setClassName(this, "com.lorrorix.receiver.MainActivity");
        PendingIntent open = PendingIntent.getActivity(this, 0, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, "nearbo_remote") : new Notification.Builder(this);
        Notification notification = builder
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(NearboText.t(this, "Nearbo TV remote",
                        "\u8fd1\u8fde TV \u9065\u63a7", "\u8fd1\u9023 TV \u9059\u63a7"))
                .setContentText(NearboText.t(this, "Ready for a paired phone",
                        "\u7b49\u5f85\u5df2\u914d\u5bf9\u624b\u673a", "\u7b49\u5f85\u5df2\u914d\u5c0d\u624b\u6a5f"))
                .setContentIntent(open)
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(42, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(42, notification);
        }
    }
}
