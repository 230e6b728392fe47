package com.lorrorix.receiver.nearbo;

import android.util.Log;

import com.selbevia.protocol.audio.AudioPacket;
import com.selbevia.protocol.channel.Channel;
import com.selbevia.protocol.channel.ChannelContext;

/**
 * {@code audio} channel: a phone streams its sound. The open parameters describe the stream and
 * start the service's {@link NearboAudioPlayer}; each encoded frame arrives as one
 * {@link AudioPacket} datagram and goes into its jitter buffer.
 */
final class NearboAudioChannel implements Channel {

    private static final String TAG = "NearboAudio";

    /**
     * The channel the playing stream came on. A phone that lost the stream to another one closes
     * its channel afterwards, and that close must not stop the new stream.
     */
    private static volatile NearboAudioChannel current;

    private final NearboTvService service;
    private volatile boolean accepted;

    NearboAudioChannel(NearboTvService service) { this.service = service; }

    @Override public String name() { return "audio"; }

    @Override
    public void onOpen(ChannelContext context) {
        accepted = service.beginAudio(context.session(), context.parameters());
        if (accepted) {
            current = this;
        } else {
            Log.w(TAG, "audio refused");
            context.close();
        }
    }

    @Override
    public void onDatagram(ChannelContext context, byte[] bytes) {
        if (!accepted) return;
        AudioPacket packet = AudioPacket.decode(bytes);
        if (packet == null) {
            Log.w(TAG, "malformed audio packet");
            return;
        }
        service.audioPlayer().offer(packet);
    }

    /** A sender that puts the packets on the stream itself is heard the same way. */
    @Override
    public void onData(ChannelContext context, byte[] bytes) {
        onDatagram(context, bytes);
    }

    @Override
    public void onClose(ChannelContext context) {
        if (accepted && current == this) {
            current = null;
            service.stopAudio("sender_stop");
        }
        accepted = false;
    }
}
