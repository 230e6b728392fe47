// Stand-in for androidx.media3.common.Format: what is known of a track's format. Unknown values stay
// NO_VALUE or null; this player decodes nothing, so only a renderer or extractor would fill them.
package androidx.media3.common;

public final class Format {
    public static final int NO_VALUE = -1;

    public String sampleMimeType;
    public String codecs;
    public String label;
    public String language;
    public int width = NO_VALUE;
    public int height = NO_VALUE;
    public float frameRate = NO_VALUE;
    public ColorInfo colorInfo;
    public int channelCount = NO_VALUE;
    public int sampleRate = NO_VALUE;
    public int pcmEncoding = NO_VALUE;
}
