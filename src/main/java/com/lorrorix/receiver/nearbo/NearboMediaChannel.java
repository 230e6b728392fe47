package com.lorrorix.receiver.nearbo;

import com.selbevia.protocol.channel.Channel;
import com.selbevia.protocol.channel.ChannelContext;

/**
 * {@code media} channel: the channel form of {@code media.open}. Its open parameters are the
 * request, and closing it ends the media it started, as {@code media.stop} does.
 */
final class NearboMediaChannel implements Channel {

    private final NearboTvService service;
    private volatile boolean accepted;

    NearboMediaChannel(NearboTvService service) { this.service = service; }

    @Override public String name() { return "media"; }

    @Override
    public void onOpen(ChannelContext context) {
        // beginMedia tells the phone why it refused; the channel has nothing more to carry.
        accepted = service.beginMedia(context.session(), context.parameters());
        if (!accepted) context.close();
    }

    /** Playback is driven by control messages; no bytes travel here. */
    @Override public void onData(ChannelContext context, byte[] bytes) { }

    @Override
    public void onClose(ChannelContext context) {
        if (accepted && service.isMediaSession(context.session())) service.stopMedia("sender_stop");
        accepted = false;
    }
}
