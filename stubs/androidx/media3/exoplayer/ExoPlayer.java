// Stand-in for androidx.media3.exoplayer.ExoPlayer: a plain player that decodes nothing. prepare() opens
// the current item through its MediaSource on a loader thread, so the app's data sources really run; a
// failure reaches the listeners as a PlaybackException, otherwise the player is READY. The position is a
// clock that runs while playing, at the playback speed. Listeners are called on the application looper:
// the one given to the builder, else the building thread's, else the main looper. The duration stays
// unknown (C.TIME_UNSET), so playback never ends on its own.
package androidx.media3.exoplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class ExoPlayer implements Player {
    private final Context context;
    private final Handler handler;
    private final MediaSource.Factory mediaSourceFactory;
    private final AudioSink audioSink;
    private final long seekBackIncrementMs;
    private final long seekForwardIncrementMs;
    private final BroadcastReceiver noisyReceiver;
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();

    private List<MediaSource> playlist = List.of();
    private int index;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private float speed = 1f;
    private float volume = 1f;
    /** The position at clockStartMs (elapsed realtime); the clock runs from there while playing. */
    private long positionMs;
    private long clockStartMs;
    /** Bumped whenever a running load no longer applies, so its result is dropped. */
    private int generation;
    private boolean released;
    private TrackSelectionParameters trackSelectionParameters = TrackSelectionParameters.DEFAULT;

    private ExoPlayer(Builder b) {
        context = b.context.getApplicationContext();
        Looper looper = b.looper != null ? b.looper : Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        handler = new Handler(looper);
        mediaSourceFactory = b.mediaSourceFactory != null ? b.mediaSourceFactory
                : new DefaultMediaSourceFactory(new DefaultDataSource.Factory(context));
        audioSink = b.renderersFactory.buildAudioSink(b.renderersFactory.context, false, false);
        seekBackIncrementMs = b.seekBackIncrementMs;
        seekForwardIncrementMs = b.seekForwardIncrementMs;
        if (b.handleAudioBecomingNoisy) {
            // Unplugged headphones or a lost audio route pause playback.
            noisyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) { setPlayWhenReady(false); }
            };
            context.registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                    null, handler, Context.RECEIVER_NOT_EXPORTED);
        } else {
            noisyReceiver = null;
        }
    }

    public void addListener(Player.Listener listener) { listeners.add(listener); }

    /** Decoder events never come: nothing is decoded. */
    public void addAnalyticsListener(AnalyticsListener listener) {}

    /** Nothing is decoded, so nothing is drawn on the surface. */
    public void setVideoSurface(Surface surface) {}

    public void setMediaItem(MediaItem item) { setMediaItems(List.of(item), 0, 0); }

    public void setMediaItems(List<MediaItem> items, int startIndex, long startPositionMs) {
        List<MediaSource> sources = new ArrayList<>();
        for (MediaItem item : items) sources.add(mediaSourceFactory.createMediaSource(item));
        playlist = sources;
        moveTo(startIndex, startPositionMs, MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED);
    }

    public void setMediaSource(MediaSource source) {
        playlist = List.of(source);
        moveTo(0, 0, MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED);
    }

    public void prepare() {
        if (!released && state == STATE_IDLE) load();
    }

    public void play() { setPlayWhenReady(true); }

    public void pause() { setPlayWhenReady(false); }

    public void setPlayWhenReady(boolean playWhenReady) { change(() -> this.playWhenReady = playWhenReady); }

    public boolean getPlayWhenReady() { return playWhenReady; }

    public boolean isPlaying() { return playWhenReady && state == STATE_READY; }

    public int getPlaybackState() { return state; }

    public void seekTo(long positionMs) {
        this.positionMs = Math.max(0, positionMs);
        clockStartMs = SystemClock.elapsedRealtime();
        audioSink.flush();
    }

    public void seekBack() { seekTo(getCurrentPosition() - seekBackIncrementMs); }

    public void seekForward() { seekTo(getCurrentPosition() + seekForwardIncrementMs); }

    public boolean hasNextMediaItem() { return index + 1 < playlist.size(); }

    public boolean hasPreviousMediaItem() { return index > 0; }

    public void seekToNextMediaItem() {
        if (hasNextMediaItem()) moveTo(index + 1, 0, MEDIA_ITEM_TRANSITION_REASON_SEEK);
    }

    public void seekToPreviousMediaItem() {
        if (hasPreviousMediaItem()) moveTo(index - 1, 0, MEDIA_ITEM_TRANSITION_REASON_SEEK);
    }

    public void setPlaybackSpeed(float speed) { change(() -> this.speed = speed); }

    public float getVolume() { return volume; }

    public void setVolume(float volume) {
        this.volume = volume;
        audioSink.setVolume(volume);
    }

    public long getCurrentPosition() {
        return isPlaying() ? positionMs + (long) ((SystemClock.elapsedRealtime() - clockStartMs) * speed) : positionMs;
    }

    /** Nothing is buffered ahead of the position. */
    public long getBufferedPosition() { return getCurrentPosition(); }

    /** Unknown: no container is parsed. */
    public long getDuration() { return C.TIME_UNSET; }

    public MediaItem getCurrentMediaItem() { return playlist.isEmpty() ? null : playlist.get(index).getMediaItem(); }

    public int getCurrentMediaItemIndex() { return index; }

    public int getMediaItemCount() { return playlist.size(); }

    /** No track is decoded, so there are no formats, counters or tracks to report. */
    public Format getVideoFormat() { return null; }

    public Format getAudioFormat() { return null; }

    public DecoderCounters getVideoDecoderCounters() { return null; }

    public Tracks getCurrentTracks() { return Tracks.EMPTY; }

    public TrackSelectionParameters getTrackSelectionParameters() { return trackSelectionParameters; }

    public void setTrackSelectionParameters(TrackSelectionParameters parameters) { trackSelectionParameters = parameters; }

    public void stop() {
        generation++;
        audioSink.flush();
        setState(STATE_IDLE);
    }

    public void release() {
        if (released) return;
        released = true;
        generation++;
        change(() -> state = STATE_IDLE);
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        if (noisyReceiver != null) context.unregisterReceiver(noisyReceiver);
        audioSink.reset();
    }

    private void moveTo(int newIndex, long startPositionMs, int reason) {
        index = newIndex;
        seekTo(startPositionMs);
        MediaItem item = getCurrentMediaItem();
        dispatch(l -> l.onMediaItemTransition(item, reason));
        if (state != STATE_IDLE) load();
    }

    /** Opens the current item on a loader thread; the result is applied on the application looper. */
    private void load() {
        int load = ++generation;
        if (playlist.isEmpty()) {
            setState(STATE_ENDED);
            return;
        }
        MediaSource source = playlist.get(index);
        setState(STATE_BUFFERING);
        Thread loader = new Thread(() -> {
            Exception failure = null;
            try {
                source.load();
            } catch (Exception e) {
                failure = e;
            }
            Exception result = failure;
            handler.post(() -> {
                if (load == generation) loaded(result);
            });
        }, "ExoPlayer:Loader");
        loader.setDaemon(true);
        loader.start();
    }

    private void loaded(Exception failure) {
        if (failure == null) {
            setState(STATE_READY);
            return;
        }
        int code = failure instanceof HttpDataSource.HttpDataSourceException http ? http.reason
                : failure instanceof FileNotFoundException ? PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
                : failure instanceof IOException ? PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                : PlaybackException.ERROR_CODE_UNSPECIFIED;
        PlaybackException error = new PlaybackException(Objects.toString(failure.getMessage(), failure.getClass().getSimpleName()), failure, code);
        dispatch(l -> l.onPlayerError(error));
        setState(STATE_IDLE);
    }

    private void setState(int newState) {
        if (newState == state) return;
        change(() -> {
            state = newState;
            dispatch(l -> l.onPlaybackStateChanged(newState));
        });
    }

    /** Applies a change to what drives the clock, keeping the position where it was and telling whether playing changed. */
    private void change(Runnable r) {
        long position = getCurrentPosition();
        boolean wasPlaying = isPlaying();
        r.run();
        positionMs = position;
        clockStartMs = SystemClock.elapsedRealtime();
        boolean playing = isPlaying();
        if (playing == wasPlaying) return;
        if (playing) audioSink.play(); else audioSink.pause();
        dispatch(l -> l.onIsPlayingChanged(playing));
    }

    private void dispatch(Consumer<Player.Listener> event) {
        handler.post(() -> {
            for (Player.Listener l : listeners) event.accept(l);
        });
    }

    public static final class Builder {
        private final Context context;
        private final DefaultRenderersFactory renderersFactory;
        private Looper looper;
        private MediaSource.Factory mediaSourceFactory;
        private boolean handleAudioBecomingNoisy;
        private long seekBackIncrementMs = 5_000;
        private long seekForwardIncrementMs = 15_000;

        public Builder(Context context) { this(context, new DefaultRenderersFactory(context)); }

        public Builder(Context context, DefaultRenderersFactory renderersFactory) {
            this.context = context;
            this.renderersFactory = renderersFactory;
        }

        /** Nothing is buffered ahead, so the LoadControl is not consulted. */
        public Builder setLoadControl(LoadControl loadControl) { return this; }

        /** Nothing is decoded, so there is no track to select. */
        public Builder setTrackSelector(DefaultTrackSelector trackSelector) { return this; }

        /** No audio reaches an output, so there is no audio focus to hold. */
        public Builder setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) { return this; }

        public Builder setLooper(Looper looper) { this.looper = looper; return this; }

        public Builder setMediaSourceFactory(MediaSource.Factory factory) { mediaSourceFactory = factory; return this; }

        public Builder setHandleAudioBecomingNoisy(boolean handle) { handleAudioBecomingNoisy = handle; return this; }

        public Builder setSeekBackIncrementMs(long ms) { seekBackIncrementMs = ms; return this; }

        public Builder setSeekForwardIncrementMs(long ms) { seekForwardIncrementMs = ms; return this; }

        public ExoPlayer build() { return new ExoPlayer(this); }
    }
}
