/*
 * Drives playback on a peer device over a Session. Open calls and transport commands become
 * control messages sent through the session. Incoming "media.state" messages and session errors
 * flow back to an optional Listener. Local files are exposed by a MediaFileServer that starts on
 * first use, and the peer is told to open the URLs that server builds with the local host. The
 * closed flag is shared by the command path and both inbound handlers: after close, commands throw
 * IllegalStateException and inbound callbacks are dropped.
 */
package com.selbevia.protocol.media;

import com.selbevia.protocol.identity.Identity;
import com.selbevia.protocol.session.ErrorListener;
import com.selbevia.protocol.session.Session;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class MediaSender implements AutoCloseable {
    /**
     * Both callbacks default to doing nothing, so an implementation can override just one. Neither
     * is called once the sender is closed.
     */
    public interface Listener {
        default void onState(MediaState state) {
        }

        default void onError(String code, String key) {
        }
    }

    private final Session session;
    private final Identity identity;
    private final String localHost;
    private final Listener listener;
    /**
     * Null until the first "media.state" message arrives. The AtomicReference makes a write from
     * the session handler visible to callers of lastState() on other threads.
     */
    private final AtomicReference<MediaState> lastState = new AtomicReference<>();
    private final ErrorListener errorListener;

    /**
     * Created by the first openFile and reused for later files. It is null before that and again
     * after close.
     */
    private MediaFileServer server;
    /**
     * Volatile because the session's handlers read it as well as the caller's thread.
     */
    private volatile boolean closed;
    /**
     * Never null, because both open methods store an empty string in place of a null title.
     */
    private String currentTitle = "";

    public MediaSender(Session session, Identity identity, String localHost, Listener listener) {
        if (session == null) {
            throw new IllegalArgumentException("session is required");
        }
        if (identity == null) {
            throw new IllegalArgumentException("identity is required");
        }
        if (localHost == null || localHost.isEmpty()) {
            throw new IllegalArgumentException("local host is required");
        }
        this.session = session;
        this.identity = identity;
        this.localHost = localHost;
        this.listener = listener;
        // Messages that arrive after close are ignored here. The state is stored before the
        // listener is told, so a call to lastState() from inside onState already returns the new
        // value.
        session.addControlListener("media.state", (source, message) -> {
            if (closed) {
                return;
            }
            MediaState state = MediaState.fromMap(message);
            lastState.set(state);
            Listener current = this.listener;
            if (current != null) {
                current.onState(state);
            }
        });
        // "error" is a built-in op the session hands to its error listeners, never to a control
        // listener.
        errorListener = (code, key) -> {
            if (closed) {
                return;
            }
            Listener current = this.listener;
            if (current != null) {
                current.onError(code, key);
            }
        };
        // The lambda is kept in a field so that close can pass this same instance to
        // removeErrorListener.
        session.addErrorListener(errorListener);
    }

    /**
     * Returns null if no state has been received yet.
     */
    public MediaState lastState() {
        return lastState.get();
    }

    public MediaFileServer server() {
        return server;
    }

    /**
     * Registers the media file and then each subtitle with the shared server, and sends one open
     * message carrying the served URL and the subtitle tracks. Track ids come from list position,
     * so the first subtitle uses MediaProtocol.trackId("subtitle", 0). A null subtitles list sends
     * an empty track list. The returned URL is the one placed in the message.
     */
    public String openFile(File file, String title, String displayName, List<SubtitleFile> subtitles) throws IOException {
        ensureOpen();
        // The server is built from the identity and the session's peer device id at the time of
        // the first call. Later files are added to that same server.
        if (server == null) {
            server = new MediaFileServer(identity, session.peerDeviceId());
            server.start();
        }
        currentTitle = title == null ? "" : title;
        MediaFileServer.ServedFile media = server.addFile(file, displayName);
        List<Map<String, Object>> tracks = new ArrayList<>();
        if (subtitles != null) {
            for (int index = 0; index < subtitles.size(); index++) {
                SubtitleFile subtitle = subtitles.get(index);
                MediaFileServer.ServedFile sidecar = server.addFile(subtitle.file, null);
                tracks.add(MediaProtocol.subtitle(MediaProtocol.trackId("subtitle", index), subtitle.label,
                        subtitle.language, server.url(sidecar, localHost), subtitle.format));
            }
        }
        // Every served URL uses the localHost given at construction.
        send(MediaProtocol.open(server.url(media, localHost), currentTitle, null, null, tracks, true));
        return server.url(media, localHost);
    }

    /**
     * Sends an open message for a URL that the peer fetches itself, with optional headers and
     * track maps built by the caller. No local file server is started.
     */
    public void openUrl(String url, String title, Map<String, String> headers, List<Map<String, Object>> externalTracks)
            throws IOException {
        ensureOpen();
        currentTitle = title == null ? "" : title;
        send(MediaProtocol.open(url, title, headers, null, externalTracks, false));
    }

    public void play() throws IOException {
        send(MediaProtocol.play());
    }

    public void pause() throws IOException {
        send(MediaProtocol.pause());
    }

    public void seek(double position) throws IOException {
        send(MediaProtocol.seek(position));
    }

    public void stop() throws IOException {
        send(MediaProtocol.stop());
    }

    public void volume(double value) throws IOException {
        send(MediaProtocol.volume(value));
    }

    public void track(String kind, String id) throws IOException {
        send(MediaProtocol.track(kind, id));
    }

    public String title() {
        return currentTitle;
    }

    /**
     * All commands pass through here, so each one checks for a closed sender or session before
     * sending. An IOException from the session goes straight to the caller.
     */
    private void send(Map<String, Object> message) throws IOException {
        ensureOpen();
        session.sendControlMessage(message);
    }

    /**
     * Both failures throw the unchecked IllegalStateException, which callers see separately from
     * the IOException of a failed send.
     */
    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("media sender is closed");
        }
        if (session.isClosed()) {
            throw new IllegalStateException("session is closed");
        }
    }

    @Override
    public void close() {
        // A second call to close returns at once. The field is cleared before the old server is
        // closed, so server() returns null from then on.
        if (closed) {
            return;
        }
        closed = true;
        session.removeErrorListener(errorListener);
        MediaFileServer current = server;
        server = null;
        if (current != null) {
            current.close();
        }
    }

    /**
     * Only the file is required. Label, language and format may be null and are passed to
     * MediaProtocol.subtitle as they are.
     */
    public static final class SubtitleFile {
        public final File file;
        public final String label;
        public final String language;
        public final String format;

        public SubtitleFile(File file, String label, String language, String format) {
            if (file == null) {
                throw new IllegalArgumentException("subtitle file is required");
            }
            this.file = file;
            this.label = label;
            this.language = language;
            this.format = format;
        }
    }
}
