// Stand-in for androidx.media3.common.TrackGroup: the formats of one group of tracks of a given type.
package androidx.media3.common;

public final class TrackGroup {
    public final int type;
    public final int length;
    private final Format[] formats;

    public TrackGroup(int type, Format... formats) {
        this.type = type;
        this.formats = formats.clone();
        length = formats.length;
    }

    public Format getFormat(int index) { return formats[index]; }
}
