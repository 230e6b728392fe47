// Stand-in for androidx.media3.common.MediaMetadata: title and artwork of a media item.
package androidx.media3.common;

import android.net.Uri;

public final class MediaMetadata {
    public final CharSequence title;
    public final Uri artworkUri;

    private MediaMetadata(Builder b) {
        title = b.title;
        artworkUri = b.artworkUri;
    }

    public static final class Builder {
        private CharSequence title;
        private Uri artworkUri;

        public Builder setTitle(CharSequence title) { this.title = title; return this; }

        public Builder setArtworkUri(Uri artworkUri) { this.artworkUri = artworkUri; return this; }

        public MediaMetadata build() { return new MediaMetadata(this); }
    }
}
