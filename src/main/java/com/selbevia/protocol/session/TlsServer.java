package com.selbevia.protocol.session;

import java.util.concurrent.ConcurrentHashMap;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/** Nearbo TLS server listener that requires and verifies client certificates. */
public final class TlsServer implements Closeable {
    public interface Handler {
        void onError(IOException error);

        void onSession(Session session);
    }

    private final SessionConfig config;
    private final SSLServerSocket server;
    /**
     * Sockets handed to the executor and not yet finished there, so close() can shut them.
     */
    private final Set<SSLSocket> accepted = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    /** Bind a TLS listener on the given port (0=ephemeral). */
    public TlsServer(final SessionConfig config, final int port) throws IOException {
        this.config = config;
        try {
            final SSLContext ctx = TlsSupport.context(config.identity(), config.peerVerifier());
            SSLServerSocket s = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket();
            try {
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress(port));
                s.setNeedClientAuth(true);
                s.setEnabledProtocols(TlsSupport.protocols(s.getSupportedProtocols()));
            } catch (Throwable t) {
                try { s.close(); } catch (IOException closeError) { t.addSuppressed(closeError); }
                throw t;
            }
            this.server = s;
        } catch (GeneralSecurityException e) {
            throw new IOException("TLS server setup failed", e);
        }
    }

    public int port() { return server.getLocalPort(); }

    /** Block until one peer connects and return its Session. */
    public Session accept() throws IOException {
        // This path does not track the socket, so close() will not shut it.
        SSLSocket sock = (SSLSocket) server.accept();
        return Session.accept(sock, config);
    }

    /** Block until one peer connects and return its Session, passing it to {@code onSession}. */
    public Session accept(final Consumer<Session> onSession) throws IOException {
        // This path does not track the socket, so close() will not shut it.
        return Session.accept((SSLSocket) server.accept(), config, onSession);
    }

    /**
     * Block until one peer connects, then set up its session on {@code executor} and report it
     * through {@code handler}.
     */
    public void acceptAsync(final Executor executor, final Handler handler) throws IOException {
        acceptAsync(executor, null, handler);
    }

    /**
     * As {@link #acceptAsync(Executor, Handler)}, running {@code configure} on the session before
     * its threads start, as {@link #accept(Consumer)} does, so listeners are in place before the
     * peer's first message.
     */
    public void acceptAsync(final Executor executor, final Consumer<Session> configure,
            final Handler handler) throws IOException {
        // close() makes a blocked accept() throw, which surfaces here as an IOException.
        final SSLSocket accepted = (SSLSocket) server.accept();
        if (closed) {
            closeQuietly(accepted);
            throw new IOException("TLS server is closed");
        }
        this.accepted.add(accepted);
        // close() may have run between the check above and the add.
        if (closed) {
            this.accepted.remove(accepted);
            closeQuietly(accepted);
            throw new IOException("TLS server is closed");
        }
        try {
            executor.execute(() -> {
                Session started;
                try {
                    // Session setup runs on the executor thread, not on the caller's.
                    started = Session.accept(accepted, config, configure);
                } catch (IOException e) {
                    this.accepted.remove(accepted);
                    closeQuietly(accepted);
                    handler.onError(e);
                    return;
                } catch (RuntimeException e) {
                    this.accepted.remove(accepted);
                    closeQuietly(accepted);
                    handler.onError(new IOException("TLS handshake failed", e));
                    return;
                }
                try {
                    handler.onSession(started);
                } catch (RuntimeException e) {
                    // A session the handler failed on is closed before the error is reported.
                    try { started.close(); } catch (RuntimeException ignored) {}
                    handler.onError(new IOException("TLS session handler failed", e));
                } finally {
                    // Once the handler returns, the socket is untracked and a later close() no
                    // longer shuts this session. If close() already ran, the socket is shut here.
                    this.accepted.remove(accepted);
                    if (closed) closeQuietly(accepted);
                }
            });
        } catch (RuntimeException e) {
            // Executor rejection lands here, and the socket is closed before the caller sees the
            // failure.
            this.accepted.remove(accepted);
            closeQuietly(accepted);
            throw new IOException("could not dispatch accepted TLS connection", e);
        }
    }

    private static void closeQuietly(final SSLSocket socket) {
        try { socket.close(); } catch (IOException ignored) {}
    }

    @Override
    public void close() throws IOException {
        // Set before closing, so an acceptAsync that wakes afterwards sees it and discards its
        // socket.
        closed = true;
        try {
            server.close();
        } finally {
            for (SSLSocket socket : accepted) closeQuietly(socket);
            accepted.clear();
        }
    }
}
