// Stand-in for androidx.media3.exoplayer.source.ProgressiveMediaSource: a single media file read through
// a DataSource from its factory. Loading opens it and reads its first bytes; an empty file fails.
package androidx.media3.exoplayer.source;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import java.io.EOFException;
import java.io.IOException;

public final class ProgressiveMediaSource implements MediaSource {
    private final DataSource.Factory dataSourceFactory;
    private final MediaItem mediaItem;

    ProgressiveMediaSource(DataSource.Factory dataSourceFactory, MediaItem mediaItem) {
        this.dataSourceFactory = dataSourceFactory;
        this.mediaItem = mediaItem;
    }

    @Override
    public MediaItem getMediaItem() { return mediaItem; }

    @Override
    public void load() throws IOException {
        if (mediaItem.uri == null) throw new IOException("Media item has no URI");
        DataSource source = dataSourceFactory.createDataSource();
        try {
            source.open(new DataSpec(mediaItem.uri));
            byte[] probe = new byte[4096];
            int read;
            do {
                read = source.read(probe, 0, probe.length);
            } while (read == 0);
            if (read == C.RESULT_END_OF_INPUT) throw new EOFException("No media data at " + mediaItem.uri);
        } finally {
            source.close();
        }
    }

    public static class Factory implements MediaSource.Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) { this.dataSourceFactory = dataSourceFactory; }

        @Override
        public MediaSource createMediaSource(MediaItem mediaItem) { return new ProgressiveMediaSource(dataSourceFactory, mediaItem); }
    }
}
