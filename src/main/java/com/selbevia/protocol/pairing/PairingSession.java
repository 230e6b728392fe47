/*
 * Runs a three-message pairing exchange on a ready Session, where both sides derive their messages
 * from a state object built from the shared pairing code and both device IDs. The constructor
 * registers handlers for pair.request, pair.done and pair.revoke and starts a shared 90-second
 * timeout. After that, incoming messages drive the ceremony through handleRequest and handleDone,
 * each of which ends in exactly one of finish or fail. The finished flag, set under the object's
 * lock, makes the first outcome final. The timeout, a peer error or a revocation can also end the
 * ceremony.
 */
package com.selbevia.protocol.pairing;

import com.selbevia.protocol.cbor.Cbor;
import com.selbevia.protocol.cbor.CborException;
import com.selbevia.protocol.discovery.DeviceType;
import com.selbevia.protocol.session.ErrorListener;
import com.selbevia.protocol.session.Session;
import com.selbevia.protocol.trust.TrustLevel;
import com.selbevia.protocol.trust.TrustStore;
import com.selbevia.protocol.util.Promise;

import java.util.Base64;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs the pairing ceremony over an already-established {@link Session} that completed {@code
 * hello}.
 *
 * <p>Handshake: the initiator sends {@code pair.request}; the responder replies with
 * {@code pair.done{final:false}}; the initiator verifies the responder's confirmation and replies
 * {@code pair.done{final:true}}, and the responder verifies in turn. Each side stores the peer's
 * long-term key with {@link TrustLevel#OWN} only if both sides chose it, otherwise with
 * {@link TrustLevel#PAIRED}. Pass {@code null} as the store to finish a ceremony without
 * persisting anything.
 *
 * <p>Use {@link #revoke(Session, TrustStore, String)} to tell a peer to drop the stored trust;
 * {@link RevocationListener}s are notified when the peer revokes.
 */
public final class PairingSession {
    /** Both sides must finish the ceremony within this window. */
    private static final long PAIRING_TIMEOUT_MILLIS = 90_000L;

    /**
     * A single daemon thread serves the timeouts of every ceremony, so pending timeouts never keep
     * the JVM alive.
     */
    private static final ScheduledExecutorService TIMEOUT =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable task) {
                    Thread thread = new Thread(task, "nearbo-pairing-timeout");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private final Session session;
    private final TrustStore trustStore;
    private final boolean initiator;
    private final TrustLevel requestedTrust;
    private final TrustLevel responderChoice;
    /**
     * Each role builds the state with the initiator's ID first and the responder's ID second, so
     * both sides supply the same values in the same order.
     */
    private final Spake2P256.State state;
    private final Promise<PairingResult> result = new Promise<>();
    private final List<RevocationListener> revocationListeners = new CopyOnWriteArrayList<>();
    private final ErrorListener errorListener;
    /**
     * Cancelled by finish, fail and close; if it fires, fail reports a timeout and notifies the
     * peer.
     */
    private final ScheduledFuture<?> timeout;

    /**
     * Set under the lock in finish and fail, and volatile so the unsynchronized checks in the
     * handlers and error listener see it.
     */
    private volatile boolean finished;
    /**
     * Used only by the responder, to reject a second pair.request.
     */
    private volatile boolean requestSeen;
    /**
     * The meaning depends on the role. For the responder it means its non-final pair.done was
     * sent; for the initiator it means the responder's pair.done was already verified.
     */
    private volatile boolean doneSeen;

    // Learned from the peer's messages.
    private volatile String peerName = "";
    /**
     * Stays PC unless the peer's message carries a type; the initiator only learns it from a
     * pair.done that includes t.
     */
    private volatile DeviceType peerType = DeviceType.PC;

    private PairingSession(Session session, TrustStore trustStore, String pairingCode, boolean initiator,
            TrustLevel requestedTrust, TrustLevel responderChoice) {
        this.session = session;
        this.trustStore = trustStore;
        this.initiator = initiator;
        this.requestedTrust = requestedTrust;
        this.responderChoice = responderChoice;
        if (initiator) {
            this.state = Spake2P256.startA(pairingCode, session.localDeviceId(), session.peerDeviceId());
        } else {
            this.state = Spake2P256.startB(pairingCode, session.peerDeviceId(), session.localDeviceId());
        }

        // Handlers are registered before initiate sends the request, so the responder's reply
        // cannot arrive with no listener in place.
        session.addControlListener("pair.request", (source, msg) -> handleRequest(msg));
        session.addControlListener("pair.done", (source, msg) -> handleDone(msg));
        session.addControlListener("pair.revoke", (source, msg) -> handleRevoke(msg));
        // Only the peer's pair_failed and bad_message errors end the ceremony here, and without
        // notifying the peer. Because fail always sends pair_failed, a failure on one side reaches
        // the other through this listener as remote_error, and no error is sent back.
        this.errorListener = (code, detail) -> {
            if (!finished && ("pair_failed".equals(code) || "bad_message".equals(code))) {
                fail("remote_error", "peer rejected pairing", false);
            }
        };
        session.addErrorListener(errorListener);
        this.timeout = TIMEOUT.schedule(() -> fail("timeout", "pairing timed out", true),
                PAIRING_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * Start pairing as the initiator. Sends {@code pair.request} and returns immediately;
     * completion is delivered by {@link #result()}.
     *
     * @param requestedTrust the trust level to propose; the two sides store the weaker of
     *        the two choices.
     * @throws IllegalStateException if {@code session} has not completed {@code hello}.
     * @throws IOException if the request cannot be sent.
     */
    public static PairingSession initiate(Session session, TrustStore trustStore, String pairingCode,
            TrustLevel requestedTrust) throws IOException {
        requireReady(session);
        if (pairingCode == null || pairingCode.isEmpty()) {
            throw new IllegalArgumentException("pairing code is empty");
        }
        // A null level defaults to PAIRED, while NONE is rejected rather than silently raised.
        TrustLevel trust = requestedTrust == null ? TrustLevel.PAIRED : requestedTrust;
        if (trust == TrustLevel.NONE) {
            throw new IllegalArgumentException("requested trust must be paired or own");
        }
        // For the initiator, responderChoice is a placeholder; only requestedTrust affects the
        // agreed level.
        PairingSession pairing = new PairingSession(
                session, trustStore, pairingCode, true, trust, TrustLevel.PAIRED);
        pairing.sendRequest();
        return pairing;
    }

    /** Start pairing as the initiator with {@link TrustLevel#PAIRED} as the requested level. */
    public static PairingSession initiate(Session session, TrustStore trustStore, String pairingCode)
            throws IOException {
        return initiate(session, trustStore, pairingCode, TrustLevel.PAIRED);
    }

    /**
     * Prepare the responder to handle an incoming {@code pair.request}. The {@code trust} is the
     * strongest level this side will accept.
     *
     * @throws IllegalStateException if {@code session} has not completed {@code hello}.
     */
    public static PairingSession respond(Session session, TrustStore trustStore, String pairingCode,
            TrustLevel trust) {
        requireReady(session);
        if (pairingCode == null || pairingCode.isEmpty()) {
            throw new IllegalArgumentException("pairing code is empty");
        }
        TrustLevel trustChoice = trust == null ? TrustLevel.PAIRED : trust;
        if (trustChoice == TrustLevel.NONE) {
            throw new IllegalArgumentException("responder trust must be paired or own");
        }
        // For the responder, requestedTrust is a placeholder; the agreed level comes from
        // responderChoice and the initiator's messages.
        return new PairingSession(session, trustStore, pairingCode, false, TrustLevel.PAIRED, trustChoice);
    }

    /** Prepare the responder with {@link TrustLevel#PAIRED} as the maximum acceptable level. */
    public static PairingSession respond(Session session, TrustStore trustStore, String pairingCode) {
        return respond(session, trustStore, pairingCode, TrustLevel.PAIRED);
    }

    private static void requireReady(Session session) {
        if (session == null || !session.isReady()) {
            throw new IllegalStateException("session must complete hello before pairing");
        }
    }

    /** Completes with the result, or exceptionally with a {@link PairingException}. */
    public Promise<PairingResult> result() {
        return result;
    }

    /** Whether this side sent {@code pair.request}. */
    public boolean isInitiator() {
        return initiator;
    }

    public void addRevocationListener(RevocationListener listener) {
        if (listener != null) {
            revocationListeners.add(listener);
        }
    }

    /** Revoke this session's peer: send {@code pair.revoke} and remove the peer from the trust store. */
    public void revoke() throws IOException {
        // Passes the session's own peer ID, so the ID check in the static revoke always passes.
        revoke(session, trustStore, session.peerDeviceId());
    }

    /**
     * Revoke a peer by sending the {@code pair.revoke} control message over a ready session, then
     * remove the peer from {@code trustStore} if one is given.
     */
    public static void revoke(Session session, TrustStore trustStore, String peerDeviceId)
            throws IOException {
        if (session == null || !session.isReady()) {
            throw new IllegalStateException("session is not ready");
        }
        // Any peer ID other than the session's, including null, is refused before anything is
        // sent.
        if (!session.peerDeviceId().equals(peerDeviceId)) {
            throw new IllegalArgumentException("peer ID does not match the session");
        }
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("op", "pair.revoke");
        msg.put("id", session.localDeviceId());
        // The message is sent before the store is changed, so if sending throws an IOException the
        // peer stays trusted.
        session.sendControlMessage(msg);
        if (trustStore != null) {
            trustStore.remove(peerDeviceId);
        }
    }

    /** Detach this ceremony's listeners and cancel its timeout. */
    public void close() {
        // Unlike finish and fail, close also removes the pair.revoke handler. It does not complete
        // result(), which stays pending if the ceremony was still running.
        session.removeControlListener("pair.request");
        session.removeControlListener("pair.done");
        session.removeControlListener("pair.revoke");
        session.removeErrorListener(errorListener);
        timeout.cancel(false);
    }

    // ---- ceremony -----------------------------------------------------------------------------

    private void sendRequest() throws IOException {
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("op", "pair.request");
        msg.put("id", session.localDeviceId());
        msg.put("name", session.localName());
        msg.put("t", session.localType().wire());
        // The share is carried as standard Base64 text.
        msg.put("spake", base64(state.share()));
        msg.put("trust", requestedTrust.wire());
        send(msg);
    }

    private void handleRequest(Map<String, Object> msg) {
        // The responder accepts a single request and only while the ceremony is still running.
        // Calling fail after the ceremony has finished does nothing.
        if (initiator || requestSeen || finished) {
            fail("protocol", "unexpected pair.request", true);
            return;
        }
        requestSeen = true;
        try {
            String id = Cbor.asString(msg.get("id"));
            // The request must come from the same device the session identified during hello.
            if (!session.peerDeviceId().equals(id)) {
                throw new CborException("pair.request identity mismatch");
            }
            // The name is optional, and a missing or non-string value becomes an empty string.
            peerName = msg.get("name") instanceof String ? (String) msg.get("name") : "";
            peerType = DeviceType.fromWire(Cbor.asString(msg.get("t")));
            byte[] peerShare = unbase64(Cbor.asString(msg.get("spake")));
            // The trust value is required, and a missing or unknown value becomes a CborException
            // that is reported as bad_message.
            TrustLevel proposed = parseTrust(msg.get("trust"));
            if (proposed == TrustLevel.NONE) {
                // A proposal of no trust is treated as the normal paired level.
                proposed = TrustLevel.PAIRED;
            }

            // The peer's share must be applied before confirmationB is computed for the reply.
            state.finish(peerShare);

            // OWN only when both sides want it. Responder OWN with a proposal of OWN gives OWN; if
            // either side is PAIRED, the result is PAIRED.
            TrustLevel agreed = responderChoice == TrustLevel.OWN && proposed == TrustLevel.OWN
                    ? TrustLevel.OWN : TrustLevel.PAIRED;
            Map<String, Object> done = new LinkedHashMap<>();
            done.put("op", "pair.done");
            done.put("final", false);
            done.put("id", session.localDeviceId());
            done.put("name", session.localName());
            done.put("t", session.localType().wire());
            done.put("spake", base64(state.share()));
            done.put("trust", agreed.wire());
            done.put("confirm", base64(state.confirmationB()));
            send(done);
            // Marks that the non-final reply is out, which the responder requires before it
            // accepts the initiator's final pair.done.
            doneSeen = true;
        } catch (CborException | IllegalArgumentException | Spake2Exception | IOException e) {
            // Any parse, exchange or send error is reported locally as bad_message, and the peer
            // receives pair_failed.
            fail("bad_message", "invalid pair.request: " + e.getMessage(), true);
        }
    }

    private void handleDone(Map<String, Object> msg) {
        // A late pair.done after the ceremony has finished is dropped without reply.
        if (finished) {
            return;
        }
        // A missing or non-boolean final flag counts as false.
        boolean isFinal = Boolean.TRUE.equals(msg.get("final"));
        try {
            String id = Cbor.asString(msg.get("id"));
            if (!session.peerDeviceId().equals(id)) {
                throw new CborException("pair.done identity mismatch");
            }
            if (initiator) {
                // The initiator accepts exactly one non-final pair.done; a final one or a repeat
                // fails the ceremony.
                if (isFinal || doneSeen) {
                    throw new CborException("unexpected final pair.done");
                }
                byte[] peerShare = unbase64(Cbor.asString(msg.get("spake")));
                state.finish(peerShare);
                byte[] confirm = unbase64(Cbor.asString(msg.get("confirm")));
                // The responder's confirmation is checked against role B before anything from this
                // message is trusted or stored.
                if (!state.verify(Spake2P256.Role.B, confirm)) {
                    throw new PairingException("confirm", "pairing confirmation mismatch");
                }
                doneSeen = true;
                // The name and type are optional here, so absent values keep what is already
                // known.
                peerName = msg.get("name") instanceof String ? (String) msg.get("name") : peerName;
                if (msg.get("t") instanceof String) {
                    peerType = DeviceType.fromWire((String) msg.get("t"));
                }
                // The responder's trust value is its own agreed level, and the initiator applies
                // the same both-must-be-OWN rule. For example, a request for OWN answered with
                // PAIRED gives PAIRED.
                TrustLevel peerTrust = parseTrust(msg.get("trust"));
                TrustLevel agreed = requestedTrust == TrustLevel.OWN && peerTrust == TrustLevel.OWN
                        ? TrustLevel.OWN : TrustLevel.PAIRED;
                Map<String, Object> finalMsg = new LinkedHashMap<>();
                finalMsg.put("op", "pair.done");
                finalMsg.put("final", true);
                finalMsg.put("id", session.localDeviceId());
                finalMsg.put("trust", agreed.wire());
                finalMsg.put("confirm", base64(state.confirmationA()));
                // The final message goes out before anything is stored, so if sending fails the
                // catch calls fail and the store is left untouched.
                send(finalMsg);
                // Holding the lock that fail also takes makes the check, store and finish one
                // step, so a timeout or error that failed the ceremony first prevents the key from
                // being stored.
                synchronized (this) {
                    if (!finished) {
                        store(agreed);
                        finish(agreed);
                    }
                }
            } else {
                // The responder accepts only the final message, and only after its own non-final
                // reply was sent.
                if (!isFinal || !doneSeen) {
                    throw new CborException("unexpected pair.done response");
                }
                byte[] confirm = unbase64(Cbor.asString(msg.get("confirm")));
                // The initiator's confirmation is checked against role A before the responder
                // stores any trust.
                if (!state.verify(Spake2P256.Role.A, confirm)) {
                    throw new PairingException("confirm", "pairing confirmation mismatch");
                }
                TrustLevel peerTrust = parseTrust(msg.get("trust"));
                // The responder combines its own choice with the initiator's final trust value, so
                // both sides reach the same level.
                TrustLevel agreed = responderChoice == TrustLevel.OWN && peerTrust == TrustLevel.OWN
                        ? TrustLevel.OWN : TrustLevel.PAIRED;
                store(agreed);
                finish(agreed);
            }
        } catch (CborException | IllegalArgumentException | Spake2Exception | PairingException | IOException e) {
            // Confirmation mismatches and malformed messages are both reported as pair_failed.
            fail("pair_failed", "pairing failed: " + e.getMessage(), true);
        }
    }

    /**
     * finish and fail leave this handler registered, so a revocation that arrives after a
     * successful pairing is still processed until close.
     */
    private void handleRevoke(Map<String, Object> msg) {
        try {
            String id = Cbor.asString(msg.get("id"));
            // A revocation naming any device other than the session's peer is ignored.
            if (!session.peerDeviceId().equals(id)) {
                return;
            }
            if (trustStore != null) {
                trustStore.remove(id);
            }
            // Listeners run in registration order, on the thread that delivers the control
            // message.
            for (RevocationListener listener : revocationListeners) {
                try {
                    listener.onRevoked(id);
                } catch (RuntimeException ignored) {
                    // One consumer must not suppress the other callbacks.
                }
            }
            // A revocation during the ceremony fails it without sending an error back.
            if (!finished) {
                fail("revoked", "peer revoked the pairing", false);
            }
        } catch (CborException ignored) {
            // A malformed revocation is ignored.
        }
    }

    private void store(TrustLevel agreed) {
        if (trustStore != null) {
            // The key and ID come from the session's hello, not from the pairing messages; only
            // the name comes from the ceremony.
            trustStore.put(session.peerDeviceId(), session.peerPublicKey(), agreed, peerName);
        }
    }

    /**
     * Whichever of finish or fail runs first wins, and the other then returns without effect.
     */
    private synchronized void finish(TrustLevel agreed) {
        if (finished) {
            return;
        }
        finished = true;
        timeout.cancel(false);
        session.removeControlListener("pair.request");
        session.removeControlListener("pair.done");
        session.removeErrorListener(errorListener);
        result.complete(new PairingResult(session.peerDeviceId(), peerName, peerType,
                session.peerPublicKey(), agreed, initiator));
    }

    /**
     * notifyPeer is false when the peer caused the failure, so no error is sent back to it.
     */
    private synchronized void fail(String code, String message, boolean notifyPeer) {
        if (finished) {
            return;
        }
        finished = true;
        timeout.cancel(false);
        session.removeControlListener("pair.request");
        session.removeControlListener("pair.done");
        session.removeErrorListener(errorListener);
        if (notifyPeer) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("op", "error");
            // The peer always receives pair_failed, whatever the local code was.
            error.put("code", "pair_failed");
            error.put("key", "error.pair_failed");
            try {
                session.sendControlMessage(error);
            } catch (IOException ignored) {
                // best effort; the pairing fails either way
            }
        }
        result.completeExceptionally(new PairingException(code, message));
    }

    // ---- helpers ------------------------------------------------------------------------------

    private void send(Map<String, Object> msg) throws IOException {
        session.sendControlMessage(msg);
    }

    /**
     * Every trust error is raised as a CborException, so the handlers' existing catch clauses
     * cover it.
     */
    private static TrustLevel parseTrust(Object value) throws CborException {
        if (!(value instanceof String)) {
            throw new CborException("trust must be a string");
        }
        try {
            return TrustLevel.fromWire((String) value);
        } catch (IllegalArgumentException e) {
            throw new CborException("unknown trust level", e);
        }
    }

    private static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Bad Base64 is turned into a CborException and reported like any other malformed field.
     */
    private static byte[] unbase64(String text) throws CborException {
        try {
            return Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new CborException("invalid base64", e);
        }
    }
}
