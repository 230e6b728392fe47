// Stand-in for androidx.media3.exoplayer.audio.ForwardingAudioSink: an AudioSink that passes every call
// to the sink it wraps, for subclasses to override a few.
package androidx.media3.exoplayer.audio;

import androidx.media3.common.Format;
import java.nio.ByteBuffer;

public class ForwardingAudioSink implements AudioSink {
    private final AudioSink sink;

    public ForwardingAudioSink(AudioSink sink) { this.sink = sink; }

    @Override
    public void configure(Format inputFormat, int specifiedBufferSize, int[] outputChannels) {
        sink.configure(inputFormat, specifiedBufferSize, outputChannels);
    }

    @Override
    public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount) {
        return sink.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount);
    }

    @Override
    public long getCurrentPositionUs(boolean sourceEnded) { return sink.getCurrentPositionUs(sourceEnded); }

    @Override
    public boolean hasPendingData() { return sink.hasPendingData(); }

    @Override
    public boolean isEnded() { return sink.isEnded(); }

    @Override
    public void setVolume(float volume) { sink.setVolume(volume); }

    @Override
    public void play() { sink.play(); }

    @Override
    public void pause() { sink.pause(); }

    @Override
    public void flush() { sink.flush(); }

    @Override
    public void reset() { sink.reset(); }
}
