// Stand-in for androidx.media3.exoplayer.DefaultRenderersFactory. There are no decoders here (devices), so
// decoder settings have nothing to act on; what the player takes from it is its audio sink.
package androidx.media3.exoplayer;

import android.content.Context;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

public class DefaultRenderersFactory {
    final Context context;

    public DefaultRenderersFactory(Context context) { this.context = context; }

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enable) { return this; }

    public DefaultRenderersFactory setMediaCodecSelector(MediaCodecSelector selector) { return this; }

    /** Called by the player when it is built, with float output and playback params off. */
    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
        return new DefaultAudioSink.Builder(context)
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .build();
    }
}
