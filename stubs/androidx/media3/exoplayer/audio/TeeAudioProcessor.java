// Stand-in for androidx.media3.exoplayer.audio.TeeAudioProcessor: hands the PCM passing through to an
// AudioBufferSink, leaving the audio itself unchanged.
package androidx.media3.exoplayer.audio;

import androidx.media3.common.audio.AudioProcessor;
import java.nio.ByteBuffer;

public final class TeeAudioProcessor implements AudioProcessor {
    public interface AudioBufferSink {
        /** The PCM format changed or playback restarted. */
        void flush(int sampleRateHz, int channelCount, int encoding);

        void handleBuffer(ByteBuffer buffer);
    }

    private final AudioBufferSink sink;

    public TeeAudioProcessor(AudioBufferSink sink) { this.sink = sink; }

    @Override
    public void configure(int sampleRateHz, int channelCount, int encoding) { sink.flush(sampleRateHz, channelCount, encoding); }

    @Override
    public void queueInput(ByteBuffer buffer) { sink.handleBuffer(buffer); }
}
