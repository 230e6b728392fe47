// Stand-in for androidx.media3.exoplayer.audio.DefaultAudioSink. There is no AudioTrack here (a device):
// PCM handed in runs through the audio processors and is taken as played, so output settings (volume,
// capabilities, float output, buffer sizes) have nothing to act on. Its clock is the end of the last
// buffer taken.
package androidx.media3.exoplayer.audio;

import android.content.Context;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.audio.AudioProcessor;
import java.nio.ByteBuffer;

public final class DefaultAudioSink implements AudioSink {
    private final AudioProcessor[] processors;
    private int frameBytes;
    private int sampleRate;
    private long positionUs = CURRENT_POSITION_NOT_SET;

    private DefaultAudioSink(AudioProcessor[] processors) { this.processors = processors; }

    @Override
    public void configure(Format inputFormat, int specifiedBufferSize, int[] outputChannels) {
        int encoding = inputFormat.pcmEncoding == Format.NO_VALUE ? C.ENCODING_PCM_16BIT : inputFormat.pcmEncoding;
        sampleRate = inputFormat.sampleRate;
        frameBytes = inputFormat.channelCount * (encoding == C.ENCODING_PCM_16BIT ? 2 : 4);
        for (AudioProcessor p : processors) p.configure(inputFormat.sampleRate, inputFormat.channelCount, encoding);
    }

    @Override
    public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount) {
        for (AudioProcessor p : processors) p.queueInput(buffer);
        long frames = frameBytes > 0 ? buffer.remaining() / frameBytes : 0;
        positionUs = presentationTimeUs + (sampleRate > 0 ? frames * 1_000_000L / sampleRate : 0);
        buffer.position(buffer.limit());
        return true;
    }

    @Override
    public long getCurrentPositionUs(boolean sourceEnded) { return positionUs; }

    @Override
    public boolean hasPendingData() { return false; }

    @Override
    public boolean isEnded() { return !hasPendingData(); }

    @Override
    public void setVolume(float volume) {}

    @Override
    public void play() {}

    @Override
    public void pause() {}

    @Override
    public void flush() { positionUs = CURRENT_POSITION_NOT_SET; }

    @Override
    public void reset() { flush(); }

    public static final class Builder {
        private AudioProcessor[] processors = new AudioProcessor[0];

        public Builder(Context context) {}

        public Builder setAudioCapabilities(AudioCapabilities capabilities) { return this; }

        public Builder setEnableFloatOutput(boolean enable) { return this; }

        public Builder setEnableAudioTrackPlaybackParams(boolean enable) { return this; }

        public Builder setAudioTrackBufferSizeProvider(DefaultAudioTrackBufferSizeProvider provider) { return this; }

        public Builder setAudioProcessors(AudioProcessor[] processors) {
            this.processors = processors.clone();
            return this;
        }

        public DefaultAudioSink build() { return new DefaultAudioSink(processors); }
    }
}
