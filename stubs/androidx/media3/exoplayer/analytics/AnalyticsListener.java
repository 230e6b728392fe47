// Stand-in for androidx.media3.exoplayer.analytics.AnalyticsListener: decoder-level events (all default
// no-ops). This player decodes nothing, so it never raises them.
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderReuseEvaluation;

public interface AnalyticsListener {
    default void onVideoInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {}

    default void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {}

    /** When an event happened, on the elapsed-realtime clock. */
    final class EventTime {
        public final long realtimeMs;

        public EventTime(long realtimeMs) { this.realtimeMs = realtimeMs; }
    }
}
