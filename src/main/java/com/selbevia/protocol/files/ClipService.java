/*
 * Exchanges clipboard items over a session. Text and URLs travel as one clip.push control message
 * and go straight to the listener. An image is announced both in the channel-open parameters and
 * by a clip.push naming its stream id, then its bytes stream over the clip channel. Either
 * announcement registers a pending Incoming keyed by stream id; onClipData fills its buffer and
 * onClipClose delivers it after checking length and hash. close() detaches the control listener
 * and drops pending images.
 */
package com.selbevia.protocol.files;

import com.selbevia.protocol.cbor.Cbor;
import com.selbevia.protocol.cbor.CborException;
import com.selbevia.protocol.channel.ChannelContext;
import com.selbevia.protocol.session.Session;

import java.util.concurrent.ConcurrentHashMap;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Text and image clipboard exchange over a session.
 *
 * <p>Text travels inline in the control stream. Images use the `clip` byte channel, one image per
 * stream, and the receiver verifies byte length and SHA-256 before delivering a value object.
 */
public final class ClipService implements Closeable, ClipChannel.Endpoint {
    /**
     * 65,536 bytes, counted on the UTF-8 encoding both when sending and when accepting a push.
     */
    public static final int MAX_TEXT_BYTES = 64 * 1024;
    /**
     * 16 MiB (16,777,216 bytes) bounds the announced size and the buffered bytes of each incoming
     * image, and the size of an outgoing one.
     */
    public static final int MAX_IMAGE_BYTES = 16 * 1024 * 1024;

    /** One clipboard item received from a peer. */
    public static final class Clip {
        /** `text`, `url`, or `image`. */
        public final String kind;
        /** Present for text and URLs. */
        public final String text;
        /** Present only after byte-length and SHA-256 verification. */
        public final byte[] image;
        /**
         * The announced MIME type for images, or text/plain for text and URLs.
         */
        public final String mime;
        /**
         * For images, the digest computed over the received bytes; null for text.
         */
        public final String sha256;

        Clip(String kind, String text, byte[] image, String mime, String sha256) {
            this.kind = kind;
            this.text = text;
            this.image = image;
            this.mime = mime;
            this.sha256 = sha256;
        }
    }

    public interface Listener {
        void onClip(Clip clip);
    }

    /**
     * Per-stream receive state: the announced size and hash, plus the bytes buffered so far.
     */
    private static final class Incoming {
        final long size;
        final String sha256;
        final String mime;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * Set once the buffered bytes would pass the announced size; the entry is removed at the
         * same moment.
         */
        boolean failed;
        Incoming(long size, String sha256, String mime) {
            this.size = size;
            this.sha256 = sha256;
            this.mime = mime;
        }
    }

    private final Session session;
    private final Listener listener;
    /**
     * Keyed by channel stream id. handlePush and onClipOpen add entries, and the data and close
     * callbacks read and remove them.
     */
    private final Map<Integer, Incoming> incoming = new ConcurrentHashMap<>();
    private final AtomicBoolean closed = new AtomicBoolean();

    public ClipService(Session session, Listener listener) {
        this.session = session;
        this.listener = listener;
        // The session and listener fields are assigned before install, so a push handled straight
        // away finds them set.
        install();
    }

    private void install() {
        session.addControlListener("clip.push", (ignored, data) -> handlePush(data));
    }

    @Override public void close() {
        // compareAndSet lets only the first call detach, so repeated close() calls do nothing.
        if (!closed.compareAndSet(false, true)) return;
        session.removeControlListener("clip.push");
        incoming.clear();
    }

    public void sendText(String kind, String text) throws IOException {
        // Any kind other than "url", including null, is sent as "text".
        String wireKind = "url".equals(kind) ? "url" : "text";
        // A null text is sent as an empty string, so the size check sees 0 bytes.
        byte[] encoded = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        if (encoded.length > MAX_TEXT_BYTES) throw new IOException("clipboard text is too large");
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("op", FilesProtocol.OP_CLIP_PUSH);
        message.put("kind", wireKind);
        message.put("data", text == null ? "" : text);
        session.sendControlMessage(message);
    }

    public void sendImage(byte[] bytes, String mime) throws IOException {
        // A null array is rejected with the same message as an oversized one.
        if (bytes == null || bytes.length > MAX_IMAGE_BYTES) throw new IOException("clipboard image is too large");
        String hash = FilesProtocol.sha256Hex(bytes);
        Map<String, Object> open = new LinkedHashMap<>();
        open.put("kind", "image");
        open.put("size", bytes.length);
        open.put("sha256", hash);
        open.put("mime", FilesProtocol.safeMime(mime));
        open.put("sender", session.localDeviceId());
        // The open parameters carry the local device id, so an endpoint whose own id matches the
        // sender skips the stream in onClipOpen.
        ChannelContext ctx = session.openChannel(FilesProtocol.CLIP_CHANNEL, open);
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("op", FilesProtocol.OP_CLIP_PUSH);
        control.put("kind", "image");
        control.put("size", bytes.length);
        control.put("sha256", hash);
        control.put("mime", FilesProtocol.safeMime(mime));
        // The stream id lets the receiver's handlePush register the expected size and hash under
        // the same key that onClipData and onClipClose look up; data for an unregistered stream is
        // dropped.
        control.put("sid", ctx.streamId());
        try {
            session.sendControlMessage(control);
            ctx.send(bytes);
            // The close ends the image; the receiver verifies it and delivers it in onClipClose.
            session.sendClose(ctx.streamId(), "done");
        } finally {
            // The channel is released whether the control message, the bytes or the close fails.
            session.releaseChannel(ctx);
        }
    }

    private void handlePush(Map<String, Object> data) {
        try {
            String kind = data.get("kind") instanceof String k ? k : "";
            if ("text".equals(kind) || "url".equals(kind)) {
                String text = data.get("data") instanceof String s ? s : "";
                // Oversized text is dropped without notice rather than truncated.
                if (text.getBytes(StandardCharsets.UTF_8).length <= MAX_TEXT_BYTES)
                    deliver(new Clip(kind, text, null, "text/plain", null));
                return;
            }
            if (!"image".equals(kind)) return;
            long streamId = data.get("sid") instanceof Number n ? n.longValue() : -1L;
            long size = data.get("size") instanceof Number n ? n.longValue() : -1L;
            String sha256 = data.get("sha256") instanceof String s ? s : null;
            String mime = data.get("mime") instanceof String s ? s : "image/png";
            // Bounds the id to the int range before the cast, and never replaces an entry already
            // registered for that stream, such as one created by onClipOpen.
            if (streamId < 0 || streamId > Integer.MAX_VALUE || incoming.get((int) streamId) != null) return;
            // A missing or non-numeric size becomes -1 and is rejected here.
            if (size < 0 || size > MAX_IMAGE_BYTES) return;
            incoming.put((int) streamId, new Incoming(size, sha256, mime));
        } catch (RuntimeException ignored) {
            // Malformed clipboard metadata is ignored.
        }
    }

    @Override public void onClipOpen(ChannelContext ctx) {
        Object sender = ctx.parameters().get("sender");
        // Skips streams whose announced sender is this device's own id.
        if (sender instanceof String s && s.equals(ctx.session().localDeviceId())) return;
        long size = number(ctx.parameters().get("size"), -1L);
        String sha256 = ctx.parameters().get("sha256") instanceof String s ? s : null;
        String mime = ctx.parameters().get("mime") instanceof String s ? s : "image/png";
        // Unlike handlePush, this replaces any entry already registered for the stream id.
        if (size >= 0 && size <= MAX_IMAGE_BYTES)
            incoming.put(ctx.streamId(), new Incoming(size, sha256, mime));
    }

    @Override public void onClipData(ChannelContext ctx, byte[] data) {
        Incoming pending = incoming.get(ctx.streamId());
        if (pending == null || pending.failed) return;
        // Both checks use the running total. For example, an announced size of 1000 with chunks of
        // 600 and 600 gives 1200 > 1000, so the image is dropped and its later chunks and its
        // close find no entry.
        if (pending.bytes.size() + data.length > pending.size ||
                pending.bytes.size() + data.length > MAX_IMAGE_BYTES) {
            pending.failed = true;
            incoming.remove(ctx.streamId());
            return;
        }
        pending.bytes.write(data, 0, data.length);
    }

    @Override public void onClipClose(ChannelContext ctx) {
        // Removing first clears the entry whatever the outcome of the checks below.
        Incoming pending = incoming.remove(ctx.streamId());
        if (pending == null || pending.failed) return;
        byte[] bytes = pending.bytes.toByteArray();
        // A stream that closes early, such as 800 of 1000 bytes, is discarded.
        if (bytes.length != pending.size) return;
        String actual = FilesProtocol.sha256Hex(bytes);
        // The announced hash is compared case-insensitively; when none was announced, only the
        // length is checked.
        if (pending.sha256 != null && !pending.sha256.equalsIgnoreCase(actual)) return;
        deliver(new Clip("image", null, bytes, pending.mime, actual));
    }

    private void deliver(Clip clip) {
        // Clips are dropped when no listener was supplied.
        Listener value = listener;
        if (value != null) value.onClip(clip);
    }

    private static long number(Object value, long fallback) {
        return value instanceof Number n ? n.longValue() : fallback;
    }

    /** Decodes a text/url CBOR payload. */
    public static Clip parseText(byte[] payload) throws CborException {
        // Decodes under fixed decoding limits and reads the result as a map. Kind is not checked
        // against text or url, and the MIME type is always text/plain.
        Map<String, Object> map = Cbor.asMap(Cbor.decode(payload,
                new Cbor.Limits(16, 1024 * 1024, 4096, 1024 * 1024)));
        String kind = Cbor.asString(map.get("kind"));
        return new Clip(kind, Cbor.asString(map.get("data")), null, "text/plain", null);
    }
}
