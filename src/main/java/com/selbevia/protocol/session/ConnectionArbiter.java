package com.selbevia.protocol.session;

/**
 * Decides which of two simultaneous connections between the same pair of devices wins.
 *
 * <p>When two devices dial each other at the same time you end up with two connections.
 * The rule below needs nothing exchanged: it compares the two devices' IDs, the one that sorts
 * lower versus the one that sorts higher.
 *
 * <ul>
 *   <li>The lower device keeps the connection it opened;</li>
 *   <li>The higher one keeps the connection it accepted.</li>
 * </ul>
 *
 * <p>Both sides evaluate this on the same inputs and reach complementary conclusions, so they
 * converge on a single connection without asking anyone.
 */
public final class ConnectionArbiter {
    /**
     * Static rules only; there is nothing to construct.
     */
    private ConnectionArbiter() {}

    /**
     * Raw form for callers that have not built a {@link Session} yet.
     *
     * @return true if the connection opened by the local device is the one to keep
     */
    public static boolean keepOutbound(String localDeviceId, String peerDeviceId) {
        // Plain case-sensitive String order. Equal IDs give false, so both sides would then keep
        // their inbound connection.
        return localDeviceId.compareTo(peerDeviceId) < 0;
    }

    /**
     * Whether to keep this session's connection, decided by the device ID order and by whether
     * this side dialled it.
     *
     * @throws IllegalStateException if the session is not ready yet
     */
    public static boolean keep(Session session) {
        // info() is null until the session is ready, and the IDs come from it.
        if (session.info() == null) throw new IllegalStateException("session is not ready");
        // True when the ID verdict and this session's direction agree: the lower side keeps the
        // connection it dialled, the higher side the one it accepted.
        return keepOutbound(session.info().localDeviceId(), session.info().peerDeviceId())
                == session.isOutbound();
    }
}
