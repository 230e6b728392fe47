// Stand-in for androidx.media3.exoplayer.audio.AudioSink: where a player's decoded PCM goes.
package androidx.media3.exoplayer.audio;

import androidx.media3.common.Format;
import java.nio.ByteBuffer;

public interface AudioSink {
    /** Returned by getCurrentPositionUs while no position is known. */
    long CURRENT_POSITION_NOT_SET = Long.MIN_VALUE;

    void configure(Format inputFormat, int specifiedBufferSize, int[] outputChannels);

    /** Takes PCM stamped with its presentation time; false when it can't take it yet. */
    boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount);

    long getCurrentPositionUs(boolean sourceEnded);

    boolean hasPendingData();

    boolean isEnded();

    void setVolume(float volume);

    void play();

    void pause();

    void flush();

    void reset();
}
