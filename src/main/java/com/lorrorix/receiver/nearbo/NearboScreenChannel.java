/*
 * Receives a phone's screen stream as one encoded frame per channel open. onOpen reads the codec,
 * format, size and codec config from the open parameters, claims the display through the service
 * and configures its player. onData appends each chunk to a buffer, and onClose parses the frame
 * header, cuts out the payload, submits a ScreenFrame and reports stats. A refused open closes the
 * context, and its later data and close do nothing because accepted stays false. onClose resets
 * every per-open field so a later open starts clean.
 */
package com.lorrorix.receiver.nearbo;

import android.util.Log;

import com.selbevia.protocol.channel.Channel;
import com.selbevia.protocol.channel.ChannelContext;
import com.selbevia.protocol.screen.ScreenFrame;
import com.selbevia.protocol.screen.ScreenProtocol;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * {@code screen} channel: a phone streams its display. Each inbound frame is
 * reassembled and handed to the service's {@link NearboScreenPlayer}.
 */
public final class NearboScreenChannel implements Channel {

    private static final String TAG = "NearboScreen";

    private final NearboTvService service;
    /** Accumulates the current in-flight frame across onData calls. */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private ChannelContext context;
    /** Per-open params. */
    private Map<String, Object> params;
    /** True only when this channel is the one that claimed the display slot. */
    private boolean accepted;
    /** True once the current frame has exceeded the size cap; its remaining chunks are dropped. */
    private boolean dropping;

    NearboScreenChannel(NearboTvService service) { this.service = service; }

    @Override public String name() { return "screen"; }

    @Override
    public void onOpen(ChannelContext context) {
        this.context = context;
        Map<String, Object> open = context.parameters();
        this.params = open;
        String codec = str(open, "codec", "h264");
        String fmt = str(open, "fmt", "avcc");
        // The same clampInt bounds are used again in onClose, so the submitted frame carries the
        // size this open declared.
        int w = ScreenProtocol.clampInt(open.get("w"), 1920, 16, 7680);
        int h = ScreenProtocol.clampInt(open.get("h"), 1080, 16, 4320);
        byte[] csd = ScreenProtocol.decodeConfig(str(open, "csd", ""));

        // Each open claims the display for this context's session. If another sender owns it, the
        // channel is closed without configuring the player.
        accepted = service.beginScreen(context.session());
        if (!accepted) {
            Log.w(TAG, "screen refused: another sender owns the display");
            context.close();
            return;
        }
        service.onScreenCodec(codec);
        NearboScreenPlayer player = service.screenPlayer();
        player.configure(codec, fmt, w, h, csd);
        // Clears any leftover bytes and drop state so nothing from an earlier open is prepended.
        buffer.reset();
        dropping = false;
    }

    @Override
    public void onData(ChannelContext context, byte[] data) {
        // After an oversized drop the buffer is empty, so the remaining chunks are skipped and
        // onClose finds nothing to submit.
        if (!accepted || dropping || data == null || data.length == 0) return;
        // Cap the frame size at 8 MB; larger frames are dropped.
        if (buffer.size() + data.length > 8L * 1024 * 1024) {
            Log.w(TAG, "frame too large, dropping");
            buffer.reset();
            dropping = true;
            return;
        }
        buffer.write(data, 0, data.length);
    }

    @Override
    public void onClose(ChannelContext context) {
        if (accepted && buffer.size() > 0) {
            byte[] all = buffer.toByteArray();
            buffer.reset();
            ScreenProtocol.Header h = ScreenProtocol.parseHeader(all);
            // An offset at or past the end rejects a frame that has a header but no payload.
            if (h == null || h.payloadOffset >= all.length) {
                Log.w(TAG, "malformed screen frame header");
            } else {
                // A frame counts as a keyframe if the header says so or the open parameter "key"
                // is Boolean true.
                boolean keyframe = h.keyframe()
                        || Boolean.TRUE.equals(params.get("key"));
                byte[] payload = new byte[all.length - h.payloadOffset];
                System.arraycopy(all, h.payloadOffset, payload, 0, payload.length);
                // The codec config is decoded again from the open parameters because onOpen does
                // not keep the decoded bytes.
                byte[] csdNow = ScreenProtocol.decodeConfig(str(params, "csd", ""));
                ScreenFrame f = new ScreenFrame(h.sequence, h.presentationTimeUs, keyframe, payload,
                        csdNow,
                        ScreenProtocol.clampInt(params.get("w"), 1920, 16, 7680),
                        ScreenProtocol.clampInt(params.get("h"), 1080, 16, 4320));
                NearboScreenPlayer player = service.screenPlayer();
                player.submit(f);
                service.onScreenFrameStats(h.sequence, keyframe, payload.length);
            }
        }
        this.context = null;
        this.params = null;
        this.accepted = false;
        this.dropping = false;
    }

    /**
     * Returns the default for a null map, a missing key, or a value that is not a String, such as
     * a number.
     */
    private static String str(Map<String, Object> m, String k, String def) {
        Object v = m == null ? null : m.get(k);
        return v instanceof String ? (String) v : def;
    }
}
