package com.selbevia.protocol.audio;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reorders sequence-numbered audio frames and schedules each one
 * {@code targetMs} after its clock-corrected presentation time. The caller
 * supplies the local time to {@link #offer} and {@link #poll}; the buffer
 * reads no clock and performs no IO.
 *
 * <p>Frames behind the playout position, or more than 120 ms past their
 * deadline, are dropped. Late arrivals raise the target, and a quiet
 * stretch lowers it again. A missing frame is reported as a gap slot one
 * frame after the previous slot. A packet carrying a redundant copy of the
 * previous frame fills that frame in while it is still missing.
 */
public final class AudioJitterBuffer {

    /** One scheduled playout slot returned by {@link #poll}. */
    public static final class Slot {
        /** Packet sequence number, or the sequence a missing packet was expected at. */
        public final long sequence;
        /** Frame payload; {@code null} when {@code gap} is true. */
        public final byte[] payload;
        /** The buffer's presentation clock: when this slot should be audible. */
        public final long playAtMs;
        /**
         * The slot's presentation time in the stream's own microsecond clock
         * (not shifted by the clock offset or target); 0 for gap slots.
         */
        public final long presentationTimeUs;
        /** True when the packet never arrived: decode nothing, conceal instead. */
        public final boolean gap;

        Slot(long sequence, byte[] payload, long playAtMs, long presentationTimeUs, boolean gap) {
            this.sequence = sequence;
            this.payload = payload;
            this.playAtMs = playAtMs;
            this.presentationTimeUs = presentationTimeUs;
            this.gap = gap;
        }
    }

    /**
     * Observability snapshot. {@code received} counts packets offered,
     * {@code delivered} the payload slots released by {@link #poll},
     * {@code lost} the gap slots, {@code recovered} the frames rebuilt from
     * in-band redundancy, {@code late} the arrivals past their deadline or
     * behind the playout position, {@code dropped} the packets discarded
     * (stale arrivals and overflow), {@code overflow} the frames evicted by
     * the queue bound, and {@code targetMs} / {@code depth} the current
     * target and number of buffered frames.
     */
    public static final class Stats {
        public final long received;
        public final long delivered;
        public final long lost;
        public final long recovered;
        public final long late;
        public final long dropped;
        public final long overflow;
        public final int targetMs;
        public final int depth;

        Stats(long received, long delivered, long lost, long recovered, long late,
              long dropped, long overflow, int targetMs, int depth) {
            this.received = received;
            this.delivered = delivered;
            this.lost = lost;
            this.recovered = recovered;
            this.late = late;
            this.dropped = dropped;
            this.overflow = overflow;
            this.targetMs = targetMs;
            this.depth = depth;
        }
    }

    /** Hard queue bound. Overflow drops the oldest. */
    public static final int MAX_PENDING = 512;

    private final int minTargetMs;
    private final int maxTargetMs;

    private final TreeMap<Long, Entry> pending = new TreeMap<>();
    private int frameMs = AudioProtocol.DEFAULT_FRAME_MS;
    private int targetMs;

    /** Next sequence number to hand to the player; -1 before the first offer. */
    private long nextSequence = -1;
    private long lastPlayAtMs;
    private long lastPtsUs;

    private double offsetMs;
    private long firstArrivalMs;
    private long lateWindowStart;
    private long lateInWindow;
    private long lastLateMs;

    private long received;
    private long delivered;
    private long lost;
    private long recovered;
    private long late;
    private long dropped;
    private long overflow;

    /** Default bounds (40-400 ms), adaptive target starting at the default. */
    public AudioJitterBuffer() {
        this(AudioProtocol.DEFAULT_BUFFER_MS, AudioProtocol.MIN_BUFFER_MS, AudioProtocol.MAX_BUFFER_MS);
    }

    public AudioJitterBuffer(int initialTargetMs, int minTargetMs, int maxTargetMs) {
        if (minTargetMs < 0 || maxTargetMs < minTargetMs) {
            throw new IllegalArgumentException("invalid buffer bounds");
        }
        this.minTargetMs = minTargetMs;
        this.maxTargetMs = maxTargetMs;
        this.targetMs = Math.max(minTargetMs, Math.min(maxTargetMs, initialTargetMs));
    }

    /** Current latency target, milliseconds. */
    public synchronized int targetMs() {
        return targetMs;
    }

    public synchronized int depth() {
        return pending.size();
    }

    /**
     * Set the stream-clock-minus-local offset (same convention as
     * {@link AudioTimeBase#offsetMillis}). Changing it shifts every buffered
     * deadline so the already-buffered audio follows the clock correction.
     */
    public synchronized void setClockOffsetMs(double offsetMs) {
        if (!Double.isFinite(offsetMs) || offsetMs == this.offsetMs) {
            return;
        }
        // playAt subtracts the offset, so a larger offset moves deadlines earlier: going from 10
        // to 15 ms gives delta -5 and every deadline moves 5 ms sooner.
        double delta = this.offsetMs - offsetMs;
        this.offsetMs = offsetMs;
        // With nothing buffered only the offset changes, and lastPlayAtMs keeps its old value.
        if (pending.isEmpty()) {
            return;
        }
        long shift = Math.round(delta);
        for (Entry entry : pending.values()) {
            entry.playAtMs += shift;
        }
        if (lastPlayAtMs > 0) {
            lastPlayAtMs += shift;
        }
    }

    /**
     * Expected frame duration, ms; values outside 5-60 are ignored. Spaces
     * gap deadlines and schedules frames recovered from redundancy.
     */
    public synchronized void setFrameMs(int frameMs) {
        if (frameMs >= 5 && frameMs <= 60) {
            this.frameMs = frameMs;
        }
    }

    /**
     * Adopt a new latency target, clamped to the configured bounds. Every
     * buffered deadline and the last released slot's deadline shift by the
     * change.
     */
    public synchronized void setTargetMs(int requested) {
        int clamped = Math.max(minTargetMs, Math.min(maxTargetMs, requested));
        if (clamped == targetMs) {
            return;
        }
        int delta = clamped - targetMs;
        targetMs = clamped;
        for (Entry entry : pending.values()) {
            entry.playAtMs += delta;
        }
        // 0 means no slot has been released yet, and expectedGapDeadline relies on that, so the
        // sentinel is never shifted.
        if (lastPlayAtMs > 0) {
            lastPlayAtMs += delta;
        }
    }

    /**
     * Offer a packet. {@code nowMs} is the local time of reception. Returns
     * true when queued, false when dropped as stale or duplicate.
     */
    public synchronized boolean offer(AudioPacket packet, long nowMs) {
        if (packet == null) {
            return false;
        }
        received++;
        if (firstArrivalMs == 0) {
            firstArrivalMs = nowMs;
        }

        // In-band FEC: this packet carries the previous frame redundantly.
        // Queue that frame under its own sequence number if it has not been
        // played yet and is not already here, scheduled one frame before
        // this packet.
        if (packet.hasRedundant() && packet.sequence > 0) {
            long prev = packet.sequence - 1;
            // The recovered frame is queued only if playout has not passed it and the real packet
            // has not already arrived.
            if ((nextSequence < 0 || prev >= nextSequence) && !pending.containsKey(prev)) {
                long prevPts = Math.max(0, packet.presentationTimeUs - frameMs * 1000L);
                // One frame before this packet's deadline: with pts 100000 us, offset 0, target 80
                // and 20 ms frames, the packet is due at 180 and the recovered frame at 160.
                long prevPlayAt = playAt(packet.presentationTimeUs) - frameMs;
                pending.put(prev, new Entry(prev, prevPts, packet.redundant, prevPlayAt));
                // Before the first offer, playout starts at the recovered frame.
                if (nextSequence < 0 || prev < nextSequence) {
                    nextSequence = prev;
                }
                recovered++;
            }
        }

        long playAtMs = playAt(packet.presentationTimeUs);
        // This sequence was already released or reported as a gap, so queuing it would break the
        // strict order of poll.
        if (nextSequence >= 0 && packet.sequence < nextSequence) {
            late++;
            dropped++;
            noteLate(nowMs);
            return false;
        }
        // A duplicate counts as received but not as late or dropped.
        if (pending.containsKey((long) packet.sequence)) {
            return false; // duplicate
        }
        // More than 120 ms overdue: playing it would only add delay.
        if (playAtMs < nowMs - 120) {
            late++;
            dropped++;
            noteLate(nowMs);
            return false;
        }
        if (playAtMs < nowMs) {
            // Past its deadline but within 120 ms: still queued, counted as late.
            late++;
            noteLate(nowMs);
        }

        pending.put((long) packet.sequence,
                new Entry(packet.sequence, packet.presentationTimeUs, packet.payload, playAtMs));
        if (nextSequence < 0) {
            nextSequence = packet.sequence;
        }

        // TreeMap order means the lowest sequence is evicted. If that was nextSequence, poll later
        // reports it as a gap.
        while (pending.size() > MAX_PENDING) {
            if (pending.pollFirstEntry() == null) {
                break;
            }
            overflow++;
            dropped++;
        }

        // The target can only be lowered on an accepted packet. There is no timer.
        relax(nowMs);
        return true;
    }

    /**
     * Release every slot due by {@code nowMs}, in sequence order. A missing
     * frame becomes a gap slot once its deadline
     * ({@link #expectedGapDeadline}) has passed, as long as later frames are
     * buffered.
     */
    public synchronized List<Slot> poll(long nowMs) {
        List<Slot> out = new ArrayList<>();
        if (nextSequence < 0) {
            if (pending.isEmpty()) {
                return out;
            }
            // With no start position yet, playout starts at the lowest buffered sequence.
            nextSequence = pending.firstKey();
        }

        while (true) {
            Entry entry = pending.get(nextSequence);
            if (entry != null) {
                // Release is strictly in sequence order, so frames later in sequence wait behind
                // one that is not yet due.
                if (entry.playAtMs > nowMs) {
                    break;
                }
                pending.remove(nextSequence);
                out.add(new Slot(entry.sequence, entry.payload, entry.playAtMs, entry.ptsUs, false));
                delivered++;
                lastPlayAtMs = entry.playAtMs;
                lastPtsUs = entry.ptsUs;
                nextSequence++;
            } else if (!pending.isEmpty()) {
                // Missing frame with later frames waiting: report a gap once due.
                final long expectedAt = expectedGapDeadline();
                if (nowMs >= expectedAt) {
                    out.add(new Slot(nextSequence, null, expectedAt, 0, true));
                    lost++;
                    // Consecutive gaps are spaced one frame apart: last slot at 1000 ms with 20 ms
                    // frames gives gaps at 1020 and 1040.
                    lastPlayAtMs = expectedAt;
                    nextSequence++;
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        return out;
    }

    /**
     * Deadline for reporting the frame at {@code nextSequence} as missing:
     * one frame after the last released slot, or, with none released yet,
     * the first buffered frame's deadline moved back one frame per missing
     * sequence number.
     */
    private long expectedGapDeadline() {
        // Nothing released yet: with the first buffered sequence 10 due at 500 ms, nextSequence 8
        // and 20 ms frames, the gap is due at 460.
        if (lastPlayAtMs <= 0) {
            Map.Entry<Long, Entry> first = pending.firstEntry();
            if (first == null) {
                return Long.MAX_VALUE;
            }
            long missing = Math.max(1, first.getKey() - nextSequence);
            return first.getValue().playAtMs - missing * (long) frameMs;
        }
        return lastPlayAtMs + frameMs;
    }

    private long playAt(long presentationTimeUs) {
        // Example: pts 2,000,000 us, offset 1500.0 ms and target 80 ms give 2000 - 1500 + 80 = 580
        // ms local time.
        return Math.round(presentationTimeUs / 1000.0 - offsetMs) + targetMs;
    }

    /**
     * Late arrivals raise the target: at most one +20 ms step per second,
     * and only when the previous window held at least two late packets.
     * Every late arrival restarts the quiet period used by {@link #relax}.
     */
    private void noteLate(long nowMs) {
        // The raise is decided on the first late arrival after a window ends, from the count of
        // the window that ended. Two late packets in one second followed by a third 1.2 s after
        // the first take the target from 80 to 100.
        if (lateWindowStart == 0 || nowMs - lateWindowStart >= 1000) {
            if (lateWindowStart != 0 && lateInWindow >= 2 && targetMs < maxTargetMs) {
                setTargetMs(Math.min(maxTargetMs, targetMs + 20));
            }
            lateWindowStart = nowMs;
            lateInWindow = 0;
        }
        lateInWindow++;
        lastLateMs = nowMs;
    }

    /** After 5 s without a late packet, lower the target by 10 ms. */
    private void relax(long nowMs) {
        // Nothing relaxes until at least one late arrival has been seen.
        if (lastLateMs > 0 && nowMs - lastLateMs >= 5000 && targetMs > minTargetMs) {
            setTargetMs(Math.max(minTargetMs, targetMs - 10));
            lastLateMs = nowMs; // the next step needs another quiet 5 s
        }
    }

    public synchronized Stats stats() {
        return new Stats(received, delivered, lost, recovered, late, dropped, overflow,
                targetMs, pending.size());
    }

    /** Drop all state. The offset and bounds are kept. */
    public synchronized void reset() {
        pending.clear();
        nextSequence = -1;
        lastPlayAtMs = 0;
        lastPtsUs = 0;
        firstArrivalMs = 0;
        lateWindowStart = 0;
        lateInWindow = 0;
        lastLateMs = 0;
        received = 0;
        delivered = 0;
        lost = 0;
        recovered = 0;
        late = 0;
        dropped = 0;
        overflow = 0;
        // Restores the protocol default clamped to the bounds, not the constructor's initial
        // target. offsetMs and frameMs are kept.
        targetMs = Math.max(minTargetMs, Math.min(maxTargetMs, AudioProtocol.DEFAULT_BUFFER_MS));
    }

    private static final class Entry {
        final long sequence;
        final long ptsUs;
        final byte[] payload;
        long playAtMs;

        Entry(long sequence, long ptsUs, byte[] payload, long playAtMs) {
            this.sequence = sequence;
            this.ptsUs = ptsUs;
            this.payload = payload;
            this.playAtMs = playAtMs;
        }
    }
}
