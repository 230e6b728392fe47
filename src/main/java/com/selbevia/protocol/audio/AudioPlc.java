package com.selbevia.protocol.audio;

import java.util.Arrays;

/**
 * Packet-loss concealment: when a frame does not arrive, synthesize a
 * continuation by decaying the last good PCM frame toward silence.
 * Codec-agnostic. The first concealed frame repeats the last good pattern
 * at full level, the second at half level, then silence.
 */
public final class AudioPlc {

    private final int channels;
    private short[] last;
    private int concealedFrames;

    public AudioPlc(int channels) {
        if (channels <= 0) {
            throw new IllegalArgumentException("channels must be positive");
        }
        this.channels = channels;
    }

    /** Store a decoded frame as the concealment source. */
    public synchronized void remember(short[] pcm) {
        if (pcm == null || pcm.length == 0) {
            return;
        }
        // Copied so the caller may reuse its decode buffer.
        last = Arrays.copyOf(pcm, pcm.length);
        concealedFrames = 0;
    }

    /**
     * Synthesize {@code frames} frames (interleaved, same layout as
     * {@link #remember}). Consecutive calls keep decaying; a later
     * {@link #remember} resets the streak. With no reference captured yet
     * this still advances the streak but returns silence.
     */
    public synchronized short[] conceal(int frames) {
        if (frames <= 0) {
            return new short[0];
        }
        short[] out = new short[frames * channels];
        // A reference shorter than one interleaved frame counts as none.
        if (last == null || last.length < channels) {
            concealedFrames++;
            return out; // nothing heard yet: silence
        }
        concealedFrames++;
        // Streak 1 is full level, 2 is half level and 3 onward is silence. Silent calls also
        // advance the streak.
        float base = concealedFrames == 1 ? 1.0f
                : concealedFrames == 2 ? 0.5f
                : 0.0f;
        int lastFrames = last.length / channels;
        for (int frame = 0; frame < frames; frame++) {
            // Linear fade inside the run too, so a long mute does not step.
            float fade = base * Math.max(0f, 1f - (float) frame / frames);
            // A run longer than the reference holds its last frame.
            int srcFrame = Math.min(lastFrames - 1, frame);
            for (int ch = 0; ch < channels; ch++) {
                out[frame * channels + ch] = (short) (last[srcFrame * channels + ch] * fade);
            }
        }
        return out;
    }

    public synchronized int concealedFrames() {
        return concealedFrames;
    }

    /** Forget the reference and the streak. */
    public synchronized void reset() {
        last = null;
        concealedFrames = 0;
    }
}
