// Stand-in for androidx.media3.exoplayer.audio.DefaultAudioTrackBufferSizeProvider: the PCM buffer
// bounds an AudioTrack would be sized by.
package androidx.media3.exoplayer.audio;

public final class DefaultAudioTrackBufferSizeProvider {
    public final int minPcmBufferDurationUs;
    public final int maxPcmBufferDurationUs;
    public final int pcmBufferMultiplicationFactor;

    private DefaultAudioTrackBufferSizeProvider(Builder b) {
        minPcmBufferDurationUs = b.min;
        maxPcmBufferDurationUs = b.max;
        pcmBufferMultiplicationFactor = b.factor;
    }

    public static final class Builder {
        private int min = 250_000;
        private int max = 750_000;
        private int factor = 4;

        public Builder setMinPcmBufferDurationUs(int us) { min = us; return this; }

        public Builder setMaxPcmBufferDurationUs(int us) { max = us; return this; }

        public Builder setPcmBufferMultiplicationFactor(int factor) { this.factor = factor; return this; }

        public DefaultAudioTrackBufferSizeProvider build() { return new DefaultAudioTrackBufferSizeProvider(this); }
    }
}
