// Stand-in for androidx.media3.common.MediaItem: a URI to play with its id, metadata and side-loaded
// subtitles. The URI is a plain field here; the player's media sources open it.
package androidx.media3.common;

import android.net.Uri;
import java.util.Collections;
import java.util.List;

public final class MediaItem {
    public final String mediaId;
    public final Uri uri;
    public final MediaMetadata mediaMetadata;
    public final List<SubtitleConfiguration> subtitleConfigurations;

    private MediaItem(Builder b) {
        mediaId = b.mediaId;
        uri = b.uri;
        mediaMetadata = b.mediaMetadata;
        subtitleConfigurations = b.subtitles;
    }

    public static MediaItem fromUri(String uri) { return new Builder().setUri(uri).build(); }

    public static final class Builder {
        private String mediaId = "";
        private Uri uri;
        private MediaMetadata mediaMetadata = new MediaMetadata.Builder().build();
        private List<SubtitleConfiguration> subtitles = Collections.emptyList();

        public Builder setUri(Uri uri) { this.uri = uri; return this; }

        public Builder setUri(String uri) { return setUri(uri == null ? null : Uri.parse(uri)); }

        public Builder setMediaId(String mediaId) { this.mediaId = mediaId; return this; }

        public Builder setMediaMetadata(MediaMetadata mediaMetadata) { this.mediaMetadata = mediaMetadata; return this; }

        public Builder setSubtitleConfigurations(List<SubtitleConfiguration> subtitles) {
            this.subtitles = List.copyOf(subtitles);
            return this;
        }

        public MediaItem build() { return new MediaItem(this); }
    }

    public static final class SubtitleConfiguration {
        public final Uri uri;
        public final String mimeType;
        public final String language;
        public final String label;
        public final int selectionFlags;

        private SubtitleConfiguration(Builder b) {
            uri = b.uri;
            mimeType = b.mimeType;
            language = b.language;
            label = b.label;
            selectionFlags = b.selectionFlags;
        }

        public static final class Builder {
            private final Uri uri;
            private String mimeType;
            private String language;
            private String label;
            private int selectionFlags;

            public Builder(Uri uri) { this.uri = uri; }

            public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }

            public Builder setLanguage(String language) { this.language = language; return this; }

            public Builder setLabel(String label) { this.label = label; return this; }

            public Builder setSelectionFlags(int selectionFlags) { this.selectionFlags = selectionFlags; return this; }

            public SubtitleConfiguration build() { return new SubtitleConfiguration(this); }
        }
    }
}
