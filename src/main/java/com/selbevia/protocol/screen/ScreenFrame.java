package com.selbevia.protocol.screen;

/**
 * Cross-platform handoff unit for encoded screen video.
 *
 * <p>This carries one encoded frame plus the optional codec configuration bytes.
 */
public final class ScreenFrame {
    public final long sequence;
    public final long presentationTimeUs;
    public final boolean keyframe;
    public final byte[] payload;
    public final byte[] config;
    public final int width;
    public final int height;

    public ScreenFrame(long sequence, long presentationTimeUs, boolean keyframe,
                       byte[] payload, byte[] config, int width, int height) {
        // Config may be null. Both arrays are stored as given, not copied.
        if (payload == null || payload.length == 0) {
            throw new IllegalArgumentException("payload is required");
        }
        this.sequence = sequence;
        this.presentationTimeUs = presentationTimeUs;
        this.keyframe = keyframe;
        this.payload = payload;
        this.config = config;
        this.width = width;
        this.height = height;
    }

    /** Bounded estimate of the wire frame size: payload plus the maximum header size. */
    public int wireSize() {
        // For example, a 1,000-byte payload reports 1,032 bytes.
        return payload.length + ScreenProtocol.MAX_HEADER_BYTES;
    }
}
