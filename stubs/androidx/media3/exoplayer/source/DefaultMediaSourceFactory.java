// Stand-in for androidx.media3.exoplayer.source.DefaultMediaSourceFactory: every item is read as a
// progressive file through the given DataSource.Factory (no DASH/HLS manifests are parsed here).
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DataSource;

public final class DefaultMediaSourceFactory extends ProgressiveMediaSource.Factory {
    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) { super(dataSourceFactory); }
}
