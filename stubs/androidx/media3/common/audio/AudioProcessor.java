// Stand-in for androidx.media3.common.audio.AudioProcessor: a step that PCM passes through in
// DefaultAudioSink on its way out. Told the PCM format, then handed each buffer.
package androidx.media3.common.audio;

import java.nio.ByteBuffer;

public interface AudioProcessor {
    void configure(int sampleRateHz, int channelCount, int encoding);

    void queueInput(ByteBuffer buffer);
}
