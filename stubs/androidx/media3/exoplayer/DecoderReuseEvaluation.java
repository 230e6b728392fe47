// Stand-in for androidx.media3.exoplayer.DecoderReuseEvaluation: how a decoder was kept across a format
// change. Only named by AnalyticsListener.onVideoInputFormatChanged; there are no decoders here.
package androidx.media3.exoplayer;

public final class DecoderReuseEvaluation {}
