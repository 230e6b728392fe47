/*
 * Read-only snapshot of an offer a peer sent: transfer id, peer identity and trust level, the file
 * list with its total, and per-file resume offsets. The verification code is derived from the peer
 * device id at construction. The package-private constructor keeps creation inside this package.
 */
package com.selbevia.protocol.files;

import com.selbevia.protocol.trust.TrustLevel;

import java.util.Collections;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Immutable view of an incoming offer. */
public final class IncomingOffer {
    private final String xfer;
    private final String peerDeviceId;
    private final String peerName;
    private final TrustLevel trust;
    private final String verificationCode;
    private final List<FileItem> items;
    private final long total;
    private final Map<Integer, Long> offsets;

    IncomingOffer(String xfer, String peerDeviceId, String peerName, TrustLevel trust,
                  List<FileItem> items, long total, Map<Integer, Long> offsets) {
        this.xfer = xfer;
        this.peerDeviceId = peerDeviceId;
        // A missing name reads as an empty string.
        this.peerName = peerName == null ? "" : peerName;
        this.trust = trust;
        this.verificationCode = FilesProtocol.verificationCode(peerDeviceId);
        // The list is wrapped, not copied, while the offsets below are copied into a new map.
        this.items = Collections.unmodifiableList(items);
        // Stored as passed, not recomputed from the item sizes.
        this.total = total;
        this.offsets = Collections.unmodifiableMap(new LinkedHashMap<>(offsets));
    }

    public String xfer() { return xfer; }
    public String peerDeviceId() { return peerDeviceId; }
    public String peerName() { return peerName; }
    public TrustLevel trust() { return trust; }
    public String verificationCode() { return verificationCode; }
    public List<FileItem> items() { return items; }
    public long total() { return total; }
    /** Offsets keyed by fid. */
    public Map<Integer, Long> offsets() { return offsets; }
}
