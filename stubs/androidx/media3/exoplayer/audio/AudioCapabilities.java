// Stand-in for androidx.media3.exoplayer.audio.AudioCapabilities: the encodings and channel count the
// audio output takes.
package androidx.media3.exoplayer.audio;

public final class AudioCapabilities {
    public final int[] supportedEncodings;
    public final int maxChannelCount;

    public AudioCapabilities(int[] supportedEncodings, int maxChannelCount) {
        this.supportedEncodings = supportedEncodings.clone();
        this.maxChannelCount = maxChannelCount;
    }
}
