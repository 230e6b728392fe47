// Stand-in for androidx.media3.common.Tracks: the track groups of the current media, with which tracks
// are supported and selected. This player decodes nothing, so it reports Tracks.EMPTY.
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(Collections.emptyList());

    public final List<Group> groups;

    public Tracks(List<Group> groups) { this.groups = List.copyOf(groups); }

    public boolean isTypeSelected(int type) {
        for (Group g : groups) {
            if (g.type != type) continue;
            for (int i = 0; i < g.length; i++) if (g.isTrackSelected(i)) return true;
        }
        return false;
    }

    public static final class Group {
        public final TrackGroup mediaTrackGroup;
        public final int type;
        public final int length;
        private final boolean[] supported;
        private final boolean[] selected;

        public Group(TrackGroup mediaTrackGroup, boolean[] supported, boolean[] selected) {
            this.mediaTrackGroup = mediaTrackGroup;
            type = mediaTrackGroup.type;
            length = mediaTrackGroup.length;
            this.supported = supported.clone();
            this.selected = selected.clone();
        }

        public boolean isTrackSupported(int index) { return supported[index]; }

        public boolean isTrackSelected(int index) { return selected[index]; }

        public Format getTrackFormat(int index) { return mediaTrackGroup.getFormat(index); }
    }
}
