package com.selbevia.protocol.screen;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * Keyframe aware backpressure queue.
 *
 * <p>When the queue is full, a new frame evicts the oldest non-keyframe. If every queued item is a
 * keyframe it evicts the oldest keyframe and increments {@link #droppedKeyframes()}. A capacity
 * below 2 is rejected.
 */
public final class ScreenFrameQueue {
    private final int capacity;
    private final Deque<ScreenFrame> frames = new ArrayDeque<>();
    private long dropped;
    private long droppedKeyframes;

    public ScreenFrameQueue(int capacity) {
        if (capacity < 2) throw new IllegalArgumentException("capacity must be at least 2");
        this.capacity = capacity;
    }

    public synchronized int capacity() { return capacity; }
    public synchronized int size() { return frames.size(); }
    public synchronized long droppedCount() { return dropped; }
    public synchronized long droppedKeyframes() { return droppedKeyframes; }

    public synchronized int offer(ScreenFrame frame) {
        if (frame == null) throw new IllegalArgumentException("frame is required");
        int evictions = 0;
        // The scan runs from the oldest frame, so the oldest delta frame goes first. Keyframes
        // survive as long as any delta frame is queued.
        if (frames.size() >= capacity) {
            ScreenFrame victim = null;
            Iterator<ScreenFrame> it = frames.iterator();
            while (it.hasNext()) {
                ScreenFrame candidate = it.next();
                if (!candidate.keyframe) { victim = candidate; break; }
            }
            // When only keyframes are queued, the oldest one goes and is counted in both totals.
            if (victim == null) {
                victim = frames.peekFirst();
                droppedKeyframes++;
            }
            if (victim != null) {
                frames.remove(victim);
                dropped++;
                evictions++;
            }
        }
        // Returns 0 or 1. The new frame is always accepted.
        frames.addLast(frame);
        return evictions;
    }

    /**
     * Frames come out oldest first, and the result is null when the queue is empty.
     */
    public synchronized ScreenFrame poll() { return frames.pollFirst(); }
    /**
     * Cleared frames are not counted as dropped.
     */
    public synchronized int clear() {
        int n = frames.size();
        frames.clear();
        return n;
    }

    /** Newest frame, or null when the queue is empty. */
    public synchronized ScreenFrame peekNewest() { return frames.peekLast(); }
}
