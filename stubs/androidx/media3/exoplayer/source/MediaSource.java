// Stand-in for androidx.media3.exoplayer.source.MediaSource: the media of one playlist item. load() is the
// stand-in's own: it opens the media through its data source and reads its first bytes, failing when
// they can't be read.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import java.io.IOException;

public interface MediaSource {
    MediaItem getMediaItem();

    void load() throws IOException;

    interface Factory {
        MediaSource createMediaSource(MediaItem mediaItem);
    }
}
