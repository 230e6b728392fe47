/*
 * Holds a receiver's answer to an offer: a decline carries a reason and no offsets, while an
 * acceptance maps each file id to the byte offset to resume from. The three factories are the only
 * way to build one, and each passes its offsets through the constructor, which copies them into an
 * insertion-ordered read-only map.
 */
package com.selbevia.protocol.files;


import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A receiver's accept or decline decision for an offer. */
public final class AcceptDecision {
    private final boolean accepted;
    private final Map<Integer, Long> offsets;
    private final String reason;

    private AcceptDecision(boolean accepted, Map<Integer, Long> offsets, String reason) {
        this.accepted = accepted;
        // Copying into a LinkedHashMap keeps the caller's iteration order and stops later changes
        // to the passed map from showing through.
        this.offsets = Collections.unmodifiableMap(new LinkedHashMap<>(offsets));
        this.reason = reason;
    }

    public static AcceptDecision decline(String reason) {
        return new AcceptDecision(false, Collections.emptyMap(), reason);
    }

    public static AcceptDecision acceptAll(List<FileItem> items, Map<Integer, Long> existingOffsets) {
        Map<Integer, Long> offsets = new LinkedHashMap<>();
        for (FileItem item : items) {
            // Items with no recorded offset, or a null map, start at 0. For example, items 1 and 2
            // with existing {2=4096} yield {1=0, 2=4096}, and keys for unlisted fids are dropped.
            Long existing = existingOffsets == null ? null : existingOffsets.get(item.fid());
            offsets.put(item.fid(), existing == null ? 0L : existing);
        }
        return new AcceptDecision(true, offsets, null);
    }

    public static AcceptDecision accept(Map<Integer, Long> offsets) {
        return new AcceptDecision(true, offsets, null);
    }

    public boolean accepted() { return accepted; }
    public Map<Integer, Long> offsets() { return offsets; }
    public String reason() { return reason; }
}
