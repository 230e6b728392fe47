// Stand-in for androidx.media3.common.Player: the playback states, transition reasons and the Listener
// whose callbacks the app overrides (all default no-ops, as in media3).
package androidx.media3.common;

import androidx.media3.common.text.CueGroup;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int MEDIA_ITEM_TRANSITION_REASON_REPEAT = 0;
    int MEDIA_ITEM_TRANSITION_REASON_AUTO = 1;
    int MEDIA_ITEM_TRANSITION_REASON_SEEK = 2;
    int MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3;

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}

        default void onIsPlayingChanged(boolean isPlaying) {}

        default void onMediaItemTransition(MediaItem mediaItem, int reason) {}

        default void onPlayerError(PlaybackException error) {}

        default void onTracksChanged(Tracks tracks) {}

        default void onCues(CueGroup cueGroup) {}

        default void onVideoSizeChanged(VideoSize videoSize) {}

        default void onRenderedFirstFrame() {}
    }
}
