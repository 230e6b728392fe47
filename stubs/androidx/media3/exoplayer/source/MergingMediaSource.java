// Stand-in for androidx.media3.exoplayer.source.MergingMediaSource: plays several sources together (say
// video and a separate audio track); it loads only when all of them load. Its item is the first one's.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import java.io.IOException;

public final class MergingMediaSource implements MediaSource {
    private final MediaSource[] sources;

    public MergingMediaSource(MediaSource... sources) { this.sources = sources.clone(); }

    @Override
    public MediaItem getMediaItem() { return sources[0].getMediaItem(); }

    @Override
    public void load() throws IOException {
        for (MediaSource s : sources) s.load();
    }
}
