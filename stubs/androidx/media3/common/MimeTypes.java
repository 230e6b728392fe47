// Stand-in for androidx.media3.common.MimeTypes: the MIME type strings the app compares and hands over.
package androidx.media3.common;

public final class MimeTypes {
    private MimeTypes() {}

    public static final String VIDEO_HEVC = "video/hevc";
    public static final String AUDIO_AC3 = "audio/ac3";
    public static final String AUDIO_E_AC3 = "audio/eac3";
    public static final String AUDIO_E_AC3_JOC = "audio/eac3-joc";
    public static final String TEXT_VTT = "text/vtt";
    public static final String TEXT_SSA = "text/x-ssa";
    public static final String APPLICATION_TTML = "application/ttml+xml";
    public static final String APPLICATION_SUBRIP = "application/x-subrip";
}
