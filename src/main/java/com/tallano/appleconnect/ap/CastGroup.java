/*
 * Fans one stream of little-endian 16-bit PCM out to a set of AirPlaySession objects that all
 * share one Timeline for RTP timestamps. open starts every session in parallel and keeps only
 * those that come up, while add and remove change membership at runtime. writeLittleEndian
 * byte-swaps input into 1408-byte packets, stamps each with the timeline position and enqueues it
 * to every session. It then either recovers a dropped session in the background or drops it and
 * notifies the Listener. The sessions list, the fresh and recovering sets and the closed flag are
 * shared across caller, worker and recovery threads, and membership swaps that must not race
 * closure run under this object's lock, which close also holds.
 */
package com.tallano.appleconnect.ap;

import java.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 多接收机广播组 — 一份本地 PCM 帧同时推给多台 AirPlay 接收机,全组共用一条
 * {@link Timeline}。掉线的接收机按 recoverDropped 原地重连,或从组里剔除并回调
 * {@link Listener}。
 */
public final class CastGroup {

    /**
     * 352 frames at 4 bytes per frame, the same frame size nextHeardFrame assumes when it divides
     * by 4.
     */
    private static final int PACKET_BYTES = 1408;

    private final Timeline timeline = new Timeline();
    /**
     * Copy-on-write, so the audio loop and the other methods iterate a snapshot while other
     * threads change membership.
     */
    private final List<AirPlaySession> sessions = new CopyOnWriteArrayList<>();
    /**
     * A session in this set gets true as the enqueueAudio start flag on its next packet;
     * fresh.remove both reads and clears the mark, so the flag is passed once.
     */
    private final Set<AirPlaySession> fresh = ConcurrentHashMap.newKeySet();

    /** 某台接收机的音频输出丢失并被剔除时的回调。 */
    public interface Listener {
        void outputLost(Receiver receiver, String reason);
    }

    private final boolean recoverDropped;
    private final String senderName;
    private final Listener listener;

    public CastGroup(List<Receiver> receivers, String senderName, boolean recoverDropped,
            Listener listener) {
        this.senderName = senderName;
        this.recoverDropped = recoverDropped;
        this.listener = listener;
        for (Receiver receiver : receivers) {
            sessions.add(new AirPlaySession(receiver, timeline, senderName));
        }
    }

    /** @see #CastGroup(List, String, boolean, Listener) */
    public CastGroup(List<Receiver> receivers, String senderName) {
        this(receivers, senderName, true, null);
    }

    /**
     * 并行打开全组,每台最多等待 20s。失败者不加入组,某台失败不打断其余接收机;
     * 全部失败时抛出最后一个错误。
     */
    public void open() throws IOException {
        timeline.reset();
        List<AirPlaySession> attempts = sessions();
        IOException[] failures = new IOException[attempts.size()];
        boolean[] opened = new boolean[attempts.size()];
        // opened and abandoned are guarded by the abandoned array's monitor, so a session that
        // finishes opening after the wait has given up is closed by whichever side sees both
        // flags.
        boolean[] abandoned = new boolean[attempts.size()];
        List<Thread> workers = new ArrayList<>();
        for (int i = 0; i < attempts.size(); i++) {
            AirPlaySession session = attempts.get(i);
            int slot = i;
            Thread worker = new Thread(() -> {
                try {
                    session.open();
                    synchronized (abandoned) {
                        opened[slot] = true;
                        if (abandoned[slot]) {
                            session.close();
                        }
                    }
                } catch (IOException | RuntimeException exc) {
                    failures[slot] = exc instanceof IOException ? (IOException) exc
                            : new IOException(exc);
                    AirPlaySession.log.d(session.receiver.name + " failed: " + exc);
                    session.close();
                }
            }, "AirPlay-open");
            workers.add(worker);
            worker.start();
        }
        for (Thread worker : workers) {
            try {
                // Each join waits up to 20 s on its own; workers that have already finished return
                // at once.
                worker.join(20_000L);
            } catch (InterruptedException exc) {
                throw new IOException("interrupted");
            }
        }
        List<AirPlaySession> working = new ArrayList<>();
        IOException firstFailure = null;
        // A session counts only if it reported no failure and is running; one with neither is
        // treated as timed out and abandoned.
        for (int i = 0; i < attempts.size(); i++) {
            if (failures[i] == null && attempts.get(i).isRunning()) {
                working.add(attempts.get(i));
            } else if (failures[i] != null) {
                // Overwritten on each failure, so the last failure in slot order is what gets
                // thrown when no session survives.
                firstFailure = failures[i];
            } else {
                synchronized (abandoned) {
                    abandoned[i] = true;
                    if (opened[i]) {
                        attempts.get(i).close();
                    }
                }
            }
        }
        // Failed and abandoned sessions leave the group; survivors are marked fresh so their first
        // packet starts a new stream.
        sessions.retainAll(working);
        fresh.addAll(working);
        if (sessions.isEmpty()) {
            throw firstFailure != null ? firstFailure : new IOException("no receivers");
        }
    }

    /**
     * Returns a copy, so callers and open can index it while the live list changes.
     */
    public List<AirPlaySession> sessions() {
        return new ArrayList<>(sessions);
    }

    /**
     * 运行时加入一台接收机;已有同一设备的活动或恢复中会话时不做任何事。
     * 失败时关闭新会话并抛出异常。
     */
    public void add(Receiver receiver, HapPairing.Credentials credentials,
            double volumeDb) throws IOException {
        // This early duplicate check avoids a slow open for a device that already has a running or
        // recovering session; a stopped session that is not recovering does not block the add.
        if (closed) {
            throw new IOException("Sharing has stopped");
        }
        for (AirPlaySession existing : sessions) {
            if (existing.receiver.deviceId().equals(receiver.deviceId())
                    && (existing.isRunning() || recovering.contains(existing))) {
                return;
            }
        }
        AirPlaySession session = new AirPlaySession(receiver, timeline, senderName);
        session.credentials = credentials;
        // open runs outside the lock, so the closed and duplicate checks are repeated under the
        // lock before the session is published.
        try {
            session.open();
            session.setVolume(volumeDb);
            if (!session.isRunning()) {
                throw new IOException(session.error());
            }
            // Locking on this serializes with close, which sets closed and clears the list under
            // the same lock.
            synchronized (this) {
                if (closed) {
                    throw new IOException("Sharing has stopped");
                }
                for (AirPlaySession existing : sessions) {
                    if (existing.receiver.deviceId().equals(receiver.deviceId())
                            && (existing.isRunning() || recovering.contains(existing))) {
                        session.close();
                        return;
                    }
                }
                fresh.add(session);
                sessions.add(session);
            }
        } catch (IOException | RuntimeException exc) {
            // Any exception closes the new session before it propagates.
            session.close();
            throw exc;
        }
    }

    /**
     * 运行时踢除一台接收机:从组里同步剔除,在后台线程 close,不阻塞调用方。
     */
    public void remove(String deviceId) {
        // Removing inside the loop is allowed because the loop walks a copy-on-write snapshot;
        // every session with this device id is removed, and each close runs on its own thread.
        for (AirPlaySession session : sessions) {
            if (session.receiver.deviceId().equals(deviceId)) {
                sessions.remove(session);
                fresh.remove(session);
                new Thread(session::close, "AirPlay-remove").start();
            }
        }
    }

    /** 组内是否已无会话。 */
    public boolean isEmpty() {
        return sessions.isEmpty();
    }

    public void setVolume(String deviceId, double volumeDb) {
        for (AirPlaySession session : sessions) {
            if (session.receiver.deviceId().equals(deviceId)) {
                session.setVolume(volumeDb);
            }
        }
    }

    /**
     * A session under recovery keeps the group alive even when none is running; hasOpenOutput
     * ignores recovery.
     */
    public boolean alive() {
        for (AirPlaySession session : sessions) {
            if (session.isRunning()) {
                return true;
            }
        }
        return !recovering.isEmpty();
    }

    public String error() {
        // Only the first session in list order that has an error is reported, prefixed with its
        // receiver name.
        for (AirPlaySession session : sessions) {
            if (session.error() != null) {
                return session.receiver.name + ": " + session.error();
            }
        }
        return null;
    }

    public void setVolume(double volumeDb) {
        for (AirPlaySession session : sessions) {
            session.setVolume(volumeDb);
        }
    }

    // ---- PCM 分包/推进 ----

    private final byte[] pending = new byte[PACKET_BYTES];
    /**
     * Bytes of the current partial packet in pending; always even, because only whole samples are
     * copied.
     */
    private int pendingLen;
    /**
     * True until the first full packet is sent, and that packet starts the timeline; flush does
     * not reset it.
     */
    private boolean first = true;

    /**
     * 接入小端 S16 PCM(内部转网络字节序),凑满 352 帧一包后逐台发送。
     * 已掉线的接收机按 recoverDropped 重连或剔除,其余继续。
     */
    public synchronized void writeLittleEndian(byte[] data, int offset, int length) {
        // Example: 5 bytes into an empty buffer give copy 5, swap bytes 0-1 and 2-3, add 4 to
        // pendingLen and skip byte 4. Because the space left is always even, copy is odd only at
        // the end of a call, so a sample split across calls is lost.
        int end = offset + length;
        while (offset < end) {
            int copy = Math.min(PACKET_BYTES - pendingLen, end - offset);
            for (int i = 0; i + 1 < copy; i += 2) { // 每个 2 字节样本翻转字节序(小端→网络序)
                pending[pendingLen + i] = data[offset + i + 1];
                pending[pendingLen + i + 1] = data[offset + i];
            }
            pendingLen += copy & ~1;
            offset += copy & ~1;
            if ((copy & 1) != 0) {
                offset++; // 奇数尾字节丢弃
            }
            if (pendingLen == PACKET_BYTES) {
                if (first) {
                    timeline.start();
                }
                timeline.catchUp();
                // RTP timestamps are 32-bit, so the timeline value is kept modulo 2^32 as an
                // unsigned long.
                long rtp = timeline.rtpTime() & 0xffffffffL;
                // Cloned so sessions get an array that later writes into pending do not change.
                byte[] packet = pending.clone();
                for (AirPlaySession session : sessions) {
                    // Iterating a snapshot lets recover or lost change membership during this
                    // loop; the packet is offered before the running check.
                    session.enqueueAudio(packet, fresh.remove(session), rtp);
                    if (!session.isRunning()) {
                        if (recoverDropped) {
                            recover(session);
                        } else {
                            lost(session);
                        }
                    }
                }
                // Every session received the same rtp for this packet; only then does the timeline
                // advance by one packet.
                first = false;
                timeline.advance(Timeline.FRAMES);
                pendingLen = 0;
            }
        }
    }

    /** 单台音频输出丢失:从组里摘除并在后台 close,再回调拥有方。 */
    private void lost(AirPlaySession session) {
        // sessions.remove returns true only once, so repeated calls for one session close it and
        // notify the listener a single time; nothing happens after the group is closed.
        if (!closed && sessions.remove(session)) {
            fresh.remove(session);
            AirPlaySession.log.d(session.receiver.name + " audio output lost; removed ("
                    + session.error() + ")");
            // A session without an error is reported as "connection lost".
            String reason = session.error() == null ? "connection lost" : session.error();
            new Thread(() -> {
                try {
                    session.close();
                } catch (RuntimeException ignored) {
                    // already torn down
                }
            }, "AirPlay-lost-close").start();
            // Listener exceptions are logged and swallowed, so the audio loop keeps sending to the
            // other sessions.
            Listener callback = listener;
            if (callback != null) {
                try {
                    callback.outputLost(session.receiver, reason);
                } catch (RuntimeException exc) {
                    AirPlaySession.log.d("output loss callback failed: " + exc);
                }
            }
        }
    }

    /** recoverDropped 模式:close 后用同一凭据重新 open,最多三次,间隔递增;
     *  成功后新会话替换旧会话。 */
    private void recover(AirPlaySession session) {
        // Called on every packet while the session stays dropped; the recovering set lets only the
        // first call start a thread.
        if (closed || !sessions.contains(session)) {
            return;
        }
        if (!recovering.add(session)) {
            return; // 已在恢复中
        }
        new Thread(() -> {
            try {
                session.close();
                // At most three attempts, waiting 0, 1 and 2 seconds before them, stopping early
                // if the group closes or the old session is removed meanwhile.
                for (int attempt = 0; attempt < 3 && !closed && sessions.contains(session); attempt++) {
                    AirPlaySession next = new AirPlaySession(session.receiver, timeline, senderName);
                    next.credentials = session.credentials; // 沿用原会话的配对凭据
                    try {
                        if (attempt > 0) {
                            Thread.sleep(attempt * 1000L);
                        }
                        next.open();
                        next.setVolume(session.volumeDb());
                        if (!next.isRunning()) {
                            throw new java.io.IOException(next.error());
                        }
                        // Inside the lambda this is the CastGroup, so the swap shares the lock
                        // with add and close; the replacement is marked fresh so its first packet
                        // starts a new stream.
                        synchronized (this) {
                            if (closed || !sessions.contains(session)) {
                                next.close();
                                return;
                            }
                            sessions.remove(session);
                            fresh.remove(session);
                            fresh.add(next);
                            sessions.add(next);
                        }
                        AirPlaySession.log.d(session.receiver.name + " audio sender recovered");
                        return;
                    } catch (Exception exc) {
                        next.close();
                        AirPlaySession.log.d(session.receiver.name + " recovery " + (attempt + 1)
                                + ": " + exc.getMessage());
                    }
                }
            } finally {
                // The mark is cleared after success or after every attempt has failed; a failed
                // session still in the group and not running triggers a new recovery round on the
                // next packet.
                recovering.remove(session);
            }
        }, "AirPlay-recover").start();
    }

    /**
     * Old sessions whose background recovery is under way; they stay in sessions until replaced.
     */
    private final Set<AirPlaySession> recovering = ConcurrentHashMap.newKeySet();

    public String diagnostics() {
        StringBuilder out = new StringBuilder(timeline.diagnostics());
        out.append(" first=").append(first);
        out.append(" recovering=").append(recovering.size());
        for (AirPlaySession session : sessions) {
            out.append(" ").append(session.diagnostics());
        }
        return out.toString();
    }

    /**
     * Volatile because recovery threads read it without the lock; once it is set, add throws, and
     * lost and recover do nothing.
     */
    private volatile boolean closed;

    /** 拆组:并发 close 所有会话,共用 2.5s 的等待截止时间。 */
    public synchronized void close() {
        // Being synchronized, this waits for an in-progress writeLittleEndian or recovery swap;
        // the list is cleared so no later packet reaches a closing session.
        closed = true;
        List<AirPlaySession> closing = sessions();
        sessions.clear();
        fresh.clear();
        List<Thread> closers = new ArrayList<>();
        for (AirPlaySession session : closing) {
            Thread closer = new Thread(() -> {
                try {
                    session.close();
                } catch (RuntimeException ignored) {
                    // already torn down
                }
            }, "AirPlay-group-close");
            // Daemon closers do not keep the JVM running if a close outlasts the deadline.
            closer.setDaemon(true);
            closer.start();
            closers.add(closer);
        }
        // One 2.5 s deadline is shared by all joins, so the total wait is bounded however many
        // sessions there are; closers still running are left behind.
        long deadlineNanos = System.nanoTime() + 2_500_000_000L;
        for (Thread closer : closers) {
            long remaining = deadlineNanos - System.nanoTime();
            if (remaining <= 0) {
                break;
            }
            try {
                closer.join(Math.max(1, remaining / 1_000_000L));
            } catch (InterruptedException exc) {
                // Restores the interrupt flag and skips the remaining joins.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /** 立即强制关闭所有会话,不等待 teardown。 */
    public void forceClose(String reason) {
        // Not synchronized, so it does not wait for the lock; setting closed first makes later
        // closed checks in add, lost and recover refuse work.
        closed = true;
        for (AirPlaySession session : sessions()) {
            try {
                session.forceClose(reason);
            } catch (RuntimeException ignored) {
                // best effort
            }
        }
        sessions.clear();
        fresh.clear();
    }

    /** 下一帧被听到时的帧位置:时间线位置 + 未满包帧数 + 固定 66150 帧偏移。 */
    public long nextHeardFrame() {
        synchronized (this) {
            // Frames already on the timeline, plus the partial packet at 4 bytes per frame, plus a
            // fixed 66150 frames; e.g. 704 pending bytes add 176 frames.
            return timeline.nextFrameAt() + pendingLen / 4 + 66150L;
        }
    }

    /** 清本地半包并刷新各会话。 */
    public void flush() {
        synchronized (this) {
            // The partial packet is dropped under the lock so it cannot race writeLittleEndian;
            // the session flushes below run without the lock.
            pendingLen = 0;
        }
        for (AirPlaySession session : sessions) {
            session.flush();
            fresh.add(session); // 刷新后的首包按新起点发送
        }
    }

    public boolean hasOpenOutput() {
        // Unlike alive, sessions under recovery do not count here.
        for (AirPlaySession session : sessions) {
            if (session.isRunning()) {
                return true;
            }
        }
        return false;
    }

}
