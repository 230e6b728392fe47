// Stand-in for androidx.media3.exoplayer.DecoderCounters: frame counts of a video decoder.
package androidx.media3.exoplayer;

public final class DecoderCounters {
    public int renderedOutputBufferCount;
    public int droppedBufferCount;
}
