/*
 * Receives a multi-file transfer from the peer over a session. Control messages "files.offer",
 * "files.done" and "files.fail" drive it, while file data arrives on one "files" channel per file.
 * An offer is validated, matched against .part checkpoints under the partial folder, then either
 * auto-accepted for an own device or passed to the OfferHandler, and the answer tells the sender
 * where each file resumes. Each channel writes into its .part file, which is size- and
 * hash-checked on close; once the sender's done message has also arrived, every file is moved into
 * the receive folder. All state lives in the single current Transfer, and handlers and the timeout
 * task synchronize on the receiver.
 */
package com.selbevia.protocol.files;

import com.selbevia.protocol.cbor.Cbor;
import com.selbevia.protocol.cbor.CborException;
import com.selbevia.protocol.channel.ChannelContext;
import com.selbevia.protocol.session.Session;
import com.selbevia.protocol.session.SessionInfo;
import com.selbevia.protocol.trust.TrustLevel;
import com.selbevia.protocol.trust.TrustStore;
import com.selbevia.protocol.util.Promise;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ConcurrentHashMap;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.AtomicMoveNotSupportedException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * File receiver.  It owns control handling, per-stream hash/path validation,
 * resume, progress and atomic finalization.
 */
public final class FilesReceiver implements Closeable, FilesChannel.Endpoint {
    private final Session session;
    private final Path receiveRoot;
    private final Path partialRoot;
    private final TrustStore trustStore;
    private final OfferHandler offerHandler;
    private final Listener listener;
    private final Config config;
    /**
     * Per-peer timestamps of allowed offers, used by allowOffer; the map is concurrent and each
     * deque is guarded by its own monitor.
     */
    private final Map<String, ArrayDeque<Long>> offerHistory = new ConcurrentHashMap<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * One daemon thread runs every offer and idle timeout, so timeout checks never overlap and the
     * thread does not keep the JVM alive; close shuts it down.
     */
    private final ScheduledExecutorService timeoutScheduler =
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "nearbo-files-timeout");
            thread.setDaemon(true);
            return thread;
        });
    /**
     * The one transfer in progress, or null. While it runs, an offer for a different xfer is
     * refused as busy. It is set to null on completion, failure, decline and session teardown.
     */
    private volatile Transfer transfer;
    /**
     * xfer of the most recent transfer that failTransfer ended; starts empty and is never cleared.
     */
    private volatile String lastFailedXfer = "";

    public FilesReceiver(Session session, Path receiveFolder, Path partialChunkFolder,
                         TrustStore trustStore, OfferHandler offerHandler, Listener listener,
                         Config config) throws IOException {
        this.session = session;
        // Both roots are absolute and normalized so the startsWith checks in destinationFor and
        // deletePartialDirectory compare paths of the same form.
        this.receiveRoot = receiveFolder.toAbsolutePath().normalize();
        this.partialRoot = partialChunkFolder.toAbsolutePath().normalize();
        this.trustStore = trustStore;
        this.offerHandler = offerHandler;
        this.listener = listener;
        this.config = config == null ? Config.defaults() : config;
        // Both folders exist before the control listeners are installed, so no offer can arrive
        // while a folder is missing; a failure here throws out of the constructor with no listener
        // registered.
        ensureDirectory(receiveRoot);
        ensureDirectory(partialRoot);
        install();
    }

    static void ensureDirectory(Path path) throws IOException {
        File file = path.toFile();
        if (file.isDirectory()) return;
        // mkdirs also returns false when someone else created the folder first, so the folder is
        // checked again before failing.
        if (!file.mkdirs() && !file.isDirectory()) {
            throw new IOException("cannot create folder " + path);
        }
    }

    private void install() {
        session.addControlListener("files.offer",
            (channel, message) -> handleOffer(message));
        session.addControlListener("files.done",
            (channel, message) -> handleSenderDone(message));
        session.addControlListener("files.fail",
            (channel, message) -> handleSenderFail(message));
    }

    @Override public void close() {
        // compareAndSet makes close run once; a second call returns at once.
        if (!closed.compareAndSet(false, true)) return;
        session.removeControlListener("files.offer");
        session.removeControlListener("files.done");
        session.removeControlListener("files.fail");
        // shutdownNow drops pending timeouts, so a transfer still open after close is never timed
        // out; its handles are closed but its .part files and the transfer field are left as they
        // are.
        timeoutScheduler.shutdownNow();
        Transfer current = transfer;
        if (current != null) closeHandles(current);
    }

    /** Closes local descriptors on session teardown while preserving .part checkpoints. */
    public void onSessionClosed() {
        // Unlike failTransfer, this sends nothing and keeps the .part files, so a later offer with
        // the same xfer finds them and resumes from their sizes.
        Transfer current = transfer;
        if (current != null) {
            closeHandles(current);
            this.transfer = null;
        }
    }

    private synchronized void handleOffer(Map<String, Object> message) {
        if (closed.get()) return;
        // xfer stays null if parsing fails before it is read; the failure reply is then sent
        // without an xfer.
        String xfer = null;
        List<FileItem> items;
        long total;
        try {
            xfer = Cbor.asString(message.get("xfer"));
            Object rawItems = message.get("items");
            if (!(rawItems instanceof List<?>)) throw new CborException("items must be an array");
            List<?> rawItemList = (List<?>) rawItems;
            // An empty item list is rejected as well as one longer than maxFiles.
            if (rawItemList.isEmpty() || rawItemList.size() > config.maxFiles) {
                throw new CborException("file count is outside the limit");
            }
            items = new ArrayList<>();
            Set<Integer> fids = new LinkedHashSet<>();
            Set<String> paths = new LinkedHashSet<>();
            long declaredTotal = 0L;
            for (Object rawItem : rawItemList) {
                Map<String, Object> item = Cbor.asMap(rawItem);
                int fid = toInt(item.get("fid"));
                String wirePath = Cbor.asString(item.get("path"));
                long size = Cbor.asLong(item.get("size"));
                // Optional fields: a missing or mistyped mime becomes "", mtime becomes 0 and
                // sha256 becomes null, in which case the hash must come from the sender's done
                // message.
                String mime = item.get("mime") instanceof String ? (String) item.get("mime") : "";
                long mtime = item.get("mtime") instanceof Number
                    ? ((Number) item.get("mtime")).longValue() : 0L;
                String sha = item.get("sha256") instanceof String
                    ? (String) item.get("sha256") : null;
                if (size < 0L || size > config.maxFileBytes) {
                    throw new CborException("file size is outside the limit");
                }
                FileItem fileItem = FileItem.received(fid, wirePath, size, mime, mtime, sha);
                // Duplicates are checked on the path as FileItem holds it, so two wire paths that
                // FileItem turns into the same path count as duplicates.
                if (!fids.add(fid) || !paths.add(fileItem.path())) {
                    throw new CborException("duplicate fid or path");
                }
                // addExact throws ArithmeticException on overflow, caught below as a bad offer;
                // the limit is checked after every item, so the offer fails at the first item that
                // pushes the sum past maxTotal.
                declaredTotal = Math.addExact(declaredTotal, size);
                if (declaredTotal > config.maxTotal) {
                    throw new CborException("total size is outside the limit");
                }
                items.add(fileItem);
            }
            total = declaredTotal;
            // total is optional; when present it must equal the sum of item sizes, e.g. sizes 3
            // and 5 allow only a total of 8, and 9 is rejected.
            if (message.get("total") instanceof Number) {
                total = ((Number) message.get("total")).longValue();
            }
            if (total < 0L || total != declaredTotal) {
                throw new CborException("total does not match the item sizes");
            }
        } catch (CborException | IllegalArgumentException | ArithmeticException e) {
            sendFail(xfer, "error.bad_offer", Collections.emptyList());
            return;
        }
        // The xfer id is checked before it is used as a folder name under partialRoot; an id that
        // fails the check is not echoed back.
        if (!FilesProtocol.isSafeXferId(xfer)) {
            sendFail(null, "error.bad_offer", Collections.emptyList());
            return;
        }
        SessionInfo info = session.info();
        String peerId = session.peerDeviceId();
        String peerName = info == null ? "" : info.peerName();
        // Without a trust store every peer counts as NONE; only an OWN peer bypasses the rate
        // limit.
        TrustLevel trust = trustStore == null ? TrustLevel.NONE : trustStore.level(peerId);
        if (trust != TrustLevel.OWN && !allowOffer(peerId)) {
            sendFail(xfer, "error.rate_limited", Collections.emptyList());
            return;
        }
        Transfer current = transfer;
        // A finished or failed transfer never blocks a new offer.
        if (current != null && !current.completedFlag && !current.failed) {
            // A repeated offer for the same xfer replaces the current transfer after closing its
            // files, letting the sender restart it from the checkpoints; once the session is
            // closed, any offer replaces it.
            if (!session.isClosed() && current.xfer.equals(xfer)) {
                closeHandles(current);
            } else if (!session.isClosed()) {
                sendFail(xfer, "error.busy", Collections.emptyList());
                return;
            }
        }
        Map<Integer, Long> resumeOffsets = new HashMap<>();
        List<Incoming> incomings = new ArrayList<>();
        try {
            for (FileItem item : items) {
                // Each file's checkpoint is partialRoot/xfer/fid.part, and its current size is the
                // offset offered for resuming.
                Path partial = partialRoot.resolve(xfer)
                    .resolve(item.fid() + ".part");
                ensureDirectory(partial.getParent());
                long offset = Files.exists(partial) ? Files.size(partial) : 0L;
                // A checkpoint longer than the declared size cannot be a prefix of this file, so
                // it is deleted and the file starts over; e.g. for a 500-byte item a 300-byte
                // .part resumes at 300, while a 700-byte .part restarts at 0.
                if (offset > item.size()) {
                    Files.deleteIfExists(partial);
                    offset = 0L;
                }
                Incoming incoming = new Incoming(item, partial);
                incoming.offset = offset;
                incoming.received = offset;
                resumeOffsets.put(item.fid(), offset);
                incomings.add(incoming);
            }
        } catch (IOException e) {
            sendFail(xfer, "error.storage", Collections.emptyList());
            return;
        }
        IncomingOffer incomingOffer = new IncomingOffer(xfer, peerId, peerName,
            trust, items, total, resumeOffsets);
        Transfer newTransfer = new Transfer(xfer, total);
        for (Incoming incoming : incomings) {
            newTransfer.items.put(incoming.item.fid(), incoming);
            // completed starts as the bytes already on disk across all items, so progress includes
            // resumed data.
            newTransfer.completed += incoming.offset;
        }
        // The transfer becomes current before the decision, so the offer timeout and a repeated
        // offer can act on it while the handler is still deciding.
        this.transfer = newTransfer;
        scheduleTimeout(newTransfer, config.offerTimeoutSeconds, "error.timeout");
        Promise<AcceptDecision> decisionPromise;
        // Own devices are auto-accepted with every file at its checkpoint offset when the config
        // allows it; every other offer goes to the handler.
        if (trust == TrustLevel.OWN && config.autoAcceptOwn) {
            decisionPromise = Promise.completedFuture(AcceptDecision.acceptAll(items, resumeOffsets));
        } else {
            OfferHandler handler = offerHandler;
            try {
                // With no handler, or when it throws or returns null, the offer is declined with
                // "error.declined".
                decisionPromise = handler != null
                    ? handler.decide(incomingOffer)
                    : Promise.completedFuture(AcceptDecision.decline("error.declined"));
            } catch (RuntimeException e) {
                decisionPromise = Promise.completedFuture(
                    AcceptDecision.decline("error.declined"));
            }
        }
        if (decisionPromise == null) {
            decisionPromise = Promise.completedFuture(
                AcceptDecision.decline("error.declined"));
        }
        // The decision may complete later on another thread; handleDecision checks that this
        // transfer is still the current one.
        decisionPromise.whenComplete((d, throwable) -> handleDecision(newTransfer, d, throwable));
    }

    /**
     * Applies the decision only if the offered transfer is still current and neither finished nor
     * failed, so a decision that arrives after a timeout or a replacing offer is dropped.
     */
    private synchronized void handleDecision(Transfer offered, AcceptDecision decision, Throwable error) {
        if (this.transfer != offered || offered.failed || offered.completedFlag) return;
        String reason = "error.declined";
        if (error != null || decision == null || !decision.accepted()) {
            // A decline keeps the decision's reason when it gives one; a failed promise or a null
            // decision uses "error.declined". Checkpoints are kept.
            if (decision != null && decision.reason() != null) reason = decision.reason();
            this.transfer = null;
            sendFail(offered.xfer, reason, Collections.emptyList());
            Listener l = listener;
            if (l != null) l.onFailed(offered.xfer, reason);
            return;
        }
        Map<Integer, Long> accepted = new LinkedHashMap<>();
        // Only fids from the offer are kept. A null offset means 0, and an offset outside 0..size
        // falls back to the checkpoint offset, e.g. -1 or 600 for a 500-byte file with a 300-byte
        // .part both become 300.
        for (Map.Entry<Integer, Long> entry : decision.offsets().entrySet()) {
            Incoming incoming = offered.items.get(entry.getKey());
            if (incoming == null) continue;
            long offset = entry.getValue() == null ? 0L : entry.getValue();
            if (offset < 0L || offset > incoming.item.size()) offset = incoming.offset;
            accepted.put(entry.getKey(), offset);
        }
        // An acceptance naming no known fid counts as a decline.
        if (accepted.isEmpty()) {
            this.transfer = null;
            sendFail(offered.xfer, "error.declined", Collections.emptyList());
            Listener l = listener; if (l != null) l.onFailed(offered.xfer, "error.declined");
            return;
        }
        // Files left out of the decision are dropped from the transfer, so completion waits only
        // for accepted ones; their .part files stay on disk.
        for (Integer fid : new ArrayList<>(offered.items.keySet())) {
            if (!accepted.containsKey(fid)) offered.items.remove(fid);
        }
        // completed is rebuilt from the accepted offsets, replacing the sum taken from the
        // checkpoints.
        offered.completed = 0L;
        for (Incoming incoming : offered.items.values()) {
            long offset = accepted.get(incoming.item.fid());
            incoming.offset = offset;
            incoming.received = offset;
            offered.completed += offset;
        }
        offered.lastActivity = System.currentTimeMillis();
        sendAnswer(offered, accepted);
        // The earlier offer timeout keeps running alongside this one; since lastActivity was just
        // stamped, it reschedules rather than failing the transfer.
        scheduleTimeout(offered, config.idleTimeoutSeconds, "error.timeout");
    }

    /**
     * Sliding one-minute window per peer: timestamps older than 60 s are dropped, then the offer
     * is allowed only if fewer than maxOffersPerMinute remain. With a limit of 3 and offers at 0
     * s, 10 s and 20 s, one at 30 s is refused, while one at 61 s drops the 0 s entry and is
     * allowed. Refused offers are not recorded.
     */
    private boolean allowOffer(String peerDeviceId) {
        long now = System.currentTimeMillis();
        ArrayDeque<Long> window = offerHistory.computeIfAbsent(peerDeviceId,
            unused -> new ArrayDeque<>());
        synchronized (window) {
            while (!window.isEmpty() && now - window.peekFirst() > 60_000L) window.removeFirst();
            if (window.size() >= config.maxOffersPerMinute) return false;
            window.addLast(now);
            return true;
        }
    }

    /**
     * The answer lists each accepted fid with the offset its stream must start from, in decision
     * order.
     */
    private void sendAnswer(Transfer offered, Map<Integer, Long> offsets) {
        List<Map<String, Object>> answerItems = new ArrayList<>();
        for (Map.Entry<Integer, Long> entry : offsets.entrySet()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("fid", entry.getKey()); item.put("offset", entry.getValue());
            answerItems.add(item);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("op", "files.answer"); answer.put("xfer", offered.xfer);
        answer.put("accept", true); answer.put("items", answerItems);
        try {
            session.sendControlMessage(answer);
        } catch (IOException e) {
            // A failed send fails the transfer but keeps the checkpoints for a later resume.
            failTransfer(offered, "error.network", false);
        }
    }

    /**
     * The first check runs after one full window.
     */
    private void scheduleTimeout(Transfer offered, long seconds, String reason) {
        scheduleTimeout(offered, TimeUnit.SECONDS.toMillis(seconds), TimeUnit.SECONDS.toMillis(seconds), reason);
    }

    /**
     * windowMs is the allowed inactivity and delayMs the wait before checking; when the task
     * fires, it subtracts the time since lastActivity from the window and reschedules for the
     * remainder. With a 180 s window and activity 100 s before the check, it checks again 80 s
     * later; with no activity for 180 s it fails the transfer and keeps the checkpoints.
     */
    private void scheduleTimeout(Transfer offered, long windowMs, long delayMs, String reason) {
        timeoutScheduler.schedule(() -> {
                // A timeout acts only if its transfer is still current and unfinished. A timeout
                // from a replaced transfer does nothing. Recent activity postpones it.
                synchronized (FilesReceiver.this) {
                    if (transfer == offered && !offered.completedFlag && !offered.failed) {
                        long remainingMs = windowMs - (System.currentTimeMillis() - offered.lastActivity);
                        if (remainingMs > 0L) {
                            scheduleTimeout(offered, windowMs, remainingMs, reason);
                        } else {
                            failTransfer(offered, reason, false);
                        }
                    }
                }
            },
            delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Binds a newly opened "files" channel to one accepted item. Its xfer, fid and offset
     * parameters must name the current transfer and an accepted fid, otherwise the channel is
     * ignored; a missing fid reads as -1, which matches no item because offered fids are never
     * negative.
     */
    @Override public void onChannelOpen(ChannelContext context) {
        synchronized (this) {
            if (!"files".equals(context.channelName())) return;
            Transfer current = transfer;
            if (current == null || context.session() != session) return;
            String xfer = stringParam(context, "xfer");
            int fid = intParam(context, "fid");
            long offset = longParam(context, "offset");
            if (!current.xfer.equals(xfer)) return;
            Incoming incoming = current.items.get(fid);
            if (incoming == null) return;
            synchronized (this) {
                // A second stream for the same file fails the whole transfer and deletes its
                // checkpoints.
                if (incoming.context != null) {
                    failTransfer(current, "error.duplicate_stream", true);
                    return;
                }
                try {
                    long actual = Files.exists(incoming.part) ? Files.size(incoming.part) : 0L;
                    // The stream must resume exactly at the bytes already on disk; e.g. a 300-byte
                    // .part requires offset 300, and a missing offset of -1 is rejected.
                    if (offset < 0L || offset != actual) {
                        failTransfer(current, "error.offset", true);
                        return;
                    }
                    // Mode "rw" keeps the existing bytes, and seeking to the offset makes new
                    // blocks continue after the checkpoint.
                    RandomAccessFile handle = new RandomAccessFile(incoming.part.toFile(), "rw");
                    handle.seek(offset);
                    incoming.handle = handle;
                    incoming.context = context;
                    incoming.offset = offset;
                    incoming.received = offset;
                    incoming.lastEmit = 0L;
                    current.streams++;
                    current.lastActivity = System.currentTimeMillis();
                } catch (IOException e) {
                    failTransfer(current, "error.storage", true);
                }
            }
        }
    }

    /**
     * Each message is one block: a varint fid, a varint offset, then the payload. The fid must be
     * this channel's file and the offset the next expected position, so blocks must arrive in
     * order, with no gaps or repeats.
     */
    @Override public synchronized void onChannelData(ChannelContext context, byte[] data) {
        Transfer current = transfer;
        if (current == null) return;
        Incoming incoming = itemFor(current, context);
        if (incoming == null || incoming.finished) return;
        int[] offsetPosition = new int[]{0};
        long fid = FilesProtocol.readVarint(data, offsetPosition, data.length);
        long offset = FilesProtocol.readVarint(data, offsetPosition, data.length);
        if (fid != incoming.item.fid() || offset != incoming.offset) {
            failTransfer(current, "error.offset", true); return;
        }
        int bytesOffset = offsetPosition[0];
        int payload = data.length - bytesOffset;
        // Empty blocks and blocks larger than 525312 bytes fail the transfer.
        if (payload <= 0 || payload > 525312) {
            failTransfer(current, "error.bad_block", true); return;
        }
        // e.g. a 1000-byte file with 900 bytes received rejects a 200-byte block, since the file
        // would grow past its declared size.
        if (incoming.received + payload > incoming.item.size()) {
            failTransfer(current, "error.size", true); return;
        }
        try {
            // The counters advance only after the write succeeds, so offset keeps matching the
            // .part size.
            incoming.handle.write(data, bytesOffset, payload);
            incoming.offset += payload; incoming.received += payload;
            current.completed += payload; current.lastActivity = System.currentTimeMillis();
            long nowMs = System.currentTimeMillis();
            // Progress is limited to one event per file every 180 ms; lastEmit is reset to 0 on
            // open, so the first block always emits.
            if (nowMs - incoming.lastEmit >= 180L) {
                incoming.lastEmit = nowMs;
                emitProgress(current, incoming);
            }
        } catch (IOException e) {
            failTransfer(current, "error.storage", true);
        }
    }

    /**
     * A closing stream ends one file. If the whole session is closing, the file is only detached
     * and its .part kept for resume. Otherwise the .part must hold exactly the declared size; a
     * missing file reads as -1, so even a zero-byte item needs its .part present.
     */
    @Override public synchronized void onChannelClose(ChannelContext context) {
        Transfer current = transfer;
        if (current == null) return;
        Incoming incoming = itemFor(current, context);
        if (incoming == null || incoming.finished) return;
        if (session.isClosed()) {
            closeHandle(incoming);
            incoming.context = null;
            return;
        }
        closeHandle(incoming);
        incoming.context = null;
        try {
            long actual = Files.exists(incoming.part) ? Files.size(incoming.part) : -1L;
            if (actual != incoming.item.size()) {
                failTransfer(current, "error.size", true); return;
            }
            // The hash is taken from the file on disk; an offer hash is checked now, otherwise the
            // check waits for the sender's done hash.
            incoming.actualHash = FilesProtocol.sha256Hex(incoming.part);
            if (incoming.item.sha256() != null
                    && !incoming.item.sha256().equalsIgnoreCase(incoming.actualHash)) {
                failTransfer(current, "error.checksum", true); return;
            }
            incoming.finished = true;
            // verified is set here only when the offer carried a hash; files checked against the
            // done hash are marked in verifyAndComplete.
            incoming.verified = incoming.item.sha256() != null;
            emitProgress(current, incoming);
            maybeCompleteFromStreams(current);
            // Completion needs every stream closed and the sender's done message, in either order,
            // so both this method and handleSenderDone try it.
            verifyAndComplete(current);
        } catch (IOException e) {
            failTransfer(current, "error.storage", true);
        }
    }

    /**
     * Matches the channel by identity; a channel that onChannelOpen did not bind matches nothing
     * and its events are ignored.
     */
    private Incoming itemFor(Transfer offered, ChannelContext context) {
        for (Incoming incoming : offered.items.values()) if (incoming.context == context) return incoming;
        return null;
    }

    private void maybeCompleteFromStreams(Transfer offered) {
        boolean all = true;
        for (Incoming incoming : offered.items.values()) {
            if (!incoming.finished || !incoming.verified) { all = false; break; }
        }
        if (!all) return;
    }

    /**
     * Records the sender's done flag and per-file hashes for the current xfer; a message for
     * another xfer is ignored. Hashes for fids outside the transfer are stored but never read. A
     * malformed item fails the transfer and keeps the checkpoints.
     */
    private synchronized void handleSenderDone(Map<String, Object> message) {
        Transfer current = transfer;
        try {
            String xfer = Cbor.asString(message.get("xfer"));
            if (current == null || !current.xfer.equals(xfer)) return;
            current.senderDone = true;
            if (message.get("items") instanceof List<?>) {
                for (Object raw : (List<?>) message.get("items")) {
                    Map<String, Object> item = Cbor.asMap(raw);
                    int fid = toInt(item.get("fid"));
                    if (item.get("sha256") instanceof String) {
                        current.senderHashes.put(fid, (String) item.get("sha256"));
                    }
                }
            }
            verifyAndComplete(current);
        } catch (CborException | IllegalArgumentException e) {
            if (current != null) failTransfer(current, "error.bad_message", false);
        }
    }

    /**
     * Does nothing until the sender is done and every accepted file is finished. For each file, a
     * sender hash that is not 64 hex digits fails the transfer even when the offer carried its own
     * hash. The offer's hash takes precedence over the sender's, and a file with neither fails as
     * "error.missing_hash" with its checkpoint kept. Files are moved only after every file passes.
     */
    private void verifyAndComplete(Transfer offered) {
        if (!offered.senderDone) return;
        for (Incoming incoming : offered.items.values()) if (!incoming.finished) return;
        for (Incoming incoming : offered.items.values()) {
            String expected = offered.senderHashes.get(incoming.item.fid());
            if (expected != null && !expected.matches("[0-9a-fA-F]{64}")) {
                failTransfer(offered, "error.bad_message", false); return;
            }
            if (incoming.actualHash == null) {
                failTransfer(offered, "error.incomplete", true); return;
            }
            String required = incoming.item.sha256() != null ? incoming.item.sha256() : expected;
            if (required == null) {
                failTransfer(offered, "error.missing_hash", false); return;
            }
            if (!required.equalsIgnoreCase(incoming.actualHash)) {
                failTransfer(offered, "error.checksum", true); return;
            }
            incoming.verified = true;
        }
        completeTransfer(offered);
    }

    /**
     * A sender's fail for the current xfer ends the transfer with the sender's reason, or
     * "error.cancelled" without one; checkpoints are kept so a later offer can resume.
     */
    private synchronized void handleSenderFail(Map<String, Object> message) {
        Transfer current = transfer;
        if (current == null) return;
        try {
            String xfer = Cbor.asString(message.get("xfer"));
            if (!current.xfer.equals(xfer)) return;
            String reason = message.get("reason") instanceof String
                ? (String) message.get("reason") : "error.cancelled";
            failTransfer(current, reason, false);
        } catch (CborException e) {
            failTransfer(current, "error.bad_message", false);
        }
    }

    /**
     * Moves each .part to its destination in offer order and reports each file to the listener as
     * it lands, then sends an ok done message, clears the transfer and removes the checkpoint
     * folder. If a move fails, files already moved stay in the receive folder and have been
     * reported, and the transfer fails with its checkpoints deleted.
     */
    private void completeTransfer(Transfer offered) {
        List<ReceivedFile> files = new ArrayList<>();
        try {
            for (Incoming incoming : offered.items.values()) {
                Path target = destinationFor(incoming.item.path());
                Path parent = target.getParent();
                ensureDirectory(parent);
                try {
                    // The plain move used when atomic rename is unsupported still refuses to
                    // overwrite, and destinationFor picks a name that does not exist yet.
                    Files.move(incoming.part, target, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(incoming.part, target); // non-atomic fallback
                }
                ReceivedFile received = new ReceivedFile(incoming.item.path(), target,
                    incoming.item.size(), incoming.actualHash);
                files.add(received);
                Listener l = listener;
                if (l != null) l.onFile(received);
            }
            offered.completedFlag = true;
            offered.completed = offered.total;
            Map<String, Object> done = new LinkedHashMap<>();
            done.put("op", "files.done"); done.put("xfer", offered.xfer);
            done.put("ok", true);
            // A lost done message does not undo completion; the files are already in place.
            try { session.sendControlMessage(done); } catch (IOException ignored) {}
            this.transfer = null;
            deletePartialDirectory(offered.xfer);
            Listener l = listener; if (l != null) l.onComplete(offered.xfer, files);
        } catch (IOException e) {
            failTransfer(offered, "error.storage", true);
        }
    }

    /**
     * Maps a wire path to a new file in the receive folder. The normalized target must stay under
     * receiveRoot, and the parent's real path, with symbolic links resolved, must stay under the
     * receive folder's real path. A taken name gets a numbered suffix before its last dot:
     * "photo.jpg" becomes "photo (1).jpg", then "photo (2).jpg"; a name whose only dot leads, such
     * as ".profile", becomes ".profile (1)". After 9,999 taken candidates it gives up.
     */
    private Path destinationFor(String wirePath) throws IOException {
        String relative = FilesProtocol.safeRelativePath(wirePath);
        Path target = receiveRoot.resolve(relative).normalize();
        if (!target.startsWith(receiveRoot)) throw new IOException("path escapes the receive folder");
        Path parent = target.getParent();
        if (parent != null) {
            ensureDirectory(parent);
            if (!parent.toRealPath().startsWith(receiveRoot.toRealPath())) {
                throw new IOException("path escapes the receive folder");
            }
        }
        if (!Files.exists(target)) return target;
        String fileName = target.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        for (int i = 1; i < 10_000; i++) {
            Path candidate = parent.resolve(base + " (" + i + ")" + extension);
            if (!Files.exists(candidate)) return candidate;
        }
        throw new IOException("too many files with the same name");
    }

    /**
     * Ends a transfer at most once, since the failed flag turns later calls into no-ops. It closes
     * the handles, deletes the checkpoint folder only when deleteCheckpoint is set, sends a fail
     * listing every accepted fid and tells the listener. Data errors delete checkpoints, while
     * network, timeout and sender-side failures keep them for resume.
     */
    private void failTransfer(Transfer offered, String reason, boolean deleteCheckpoint) {
        if (offered == null || offered.failed) return;
        offered.failed = true;
        closeHandles(offered);
        if (deleteCheckpoint) deletePartialDirectory(offered.xfer);
        sendFail(offered.xfer, reason, new ArrayList<>(offered.items.keySet()));
        this.transfer = null;
        lastFailedXfer = offered.xfer;
        Listener l = listener; if (l != null) l.onFailed(offered.xfer, reason);
    }

    /**
     * xfer is left out when null and the per-file items only when fids is empty; send errors are
     * ignored.
     */
    private void sendFail(String xfer, String reason, List<Integer> fids) {
        Map<String, Object> fail = new LinkedHashMap<>();
        fail.put("op", "files.fail"); fail.put("reason", reason);
        if (xfer != null) fail.put("xfer", xfer);
        List<Map<String, Object>> items = new ArrayList<>();
        for (Integer fid : fids) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("fid", fid); item.put("reason", reason); items.add(item);
        }
        if (!items.isEmpty()) fail.put("items", items);
        try { session.sendControlMessage(fail); } catch (IOException ignored) {}
    }

    /**
     * completed and total cover the whole transfer, received covers the current file, and
     * fileCount counts accepted files.
     */
    private void emitProgress(Transfer offered, Incoming incoming) {
        Listener l = listener; if (l == null) return;
        l.onProgress(new Progress(offered.xfer, offered.completed, offered.total,
            incoming.item.path(), incoming.received, offered.items.size()));
    }

    private void closeHandles(Transfer offered) {
        for (Incoming incoming : offered.items.values()) closeHandle(incoming);
    }

    /**
     * The field is cleared before closing, so repeated calls close each handle only once.
     */
    private void closeHandle(Incoming incoming) {
        RandomAccessFile handle = incoming.handle;
        incoming.handle = null;
        if (handle != null) {
            try { handle.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Deletion runs in reverse path order so children go before their folders; the startsWith
     * check keeps deletion under partialRoot, and errors are ignored.
     */
    private void deletePartialDirectory(String xfer) {
        Path directory = partialRoot.resolve(xfer);
        if (!directory.startsWith(partialRoot) || !Files.exists(directory)) return;
        try {
            Files.walk(directory).sorted(Comparator.reverseOrder())
                .forEach(FilesReceiver::deleteQuietly);
        } catch (IOException ignored) {}
    }

    static void deleteQuietly(Path path) {
        try { Files.deleteIfExists(path); } catch (IOException ignored) {}
    }

    /**
     * Accepts 0..Integer.MAX_VALUE; anything else throws CborException, so a negative fid makes
     * the offer bad.
     */
    private static int toInt(Object value) throws CborException {
        long longValue = Cbor.asLong(value);
        if (longValue < 0 || longValue > Integer.MAX_VALUE) {
            throw new CborException("integer is out of range");
        }
        return (int) longValue;
    }

    private static String stringParam(ChannelContext c, String name) {
        Object value = c.parameters().get(name);
        return value instanceof String ? (String) value : "";
    }
    private static int intParam(ChannelContext c, String name) {
        Object value = c.parameters().get(name);
        return value instanceof Number ? ((Number) value).intValue() : -1;
    }
    private static long longParam(ChannelContext c, String name) {
        Object value = c.parameters().get(name);
        return value instanceof Number ? ((Number) value).longValue() : -1L;
    }

    public String lastFailedXfer() { return lastFailedXfer; }

    /** Decides whether an incoming offer is accepted. */
    public interface OfferHandler { Promise<AcceptDecision> decide(IncomingOffer offer); }

    /** Receives progress, finished files and the outcome of a transfer. */
    public interface Listener {
        void onProgress(Progress progress);
        void onFile(ReceivedFile file);
        void onComplete(String xfer, List<ReceivedFile> files);
        void onFailed(String xfer, String reason);
    }

    /** Security/resource policy for incoming offers. */
    public static final class Config {
        public final int maxFiles; public final long maxTotal; public final long maxFileBytes;
        public final boolean autoAcceptOwn; public final long offerTimeoutSeconds;
        public final long idleTimeoutSeconds; public final int maxOffersPerMinute;
        public Config(int maxFiles, long maxTotal, long maxFileBytes, boolean autoAcceptOwn,
                      long offerTimeoutSeconds, long idleTimeoutSeconds,
                      int maxOffersPerMinute) {
            // Every limit must be positive except maxTotal and maxFileBytes, which may be 0 so
            // that only empty files are accepted.
            if (maxFiles < 1 || maxTotal < 0L || maxFileBytes < 0L
                    || offerTimeoutSeconds < 1L || idleTimeoutSeconds < 1L
                    || maxOffersPerMinute < 1) {
                throw new IllegalArgumentException("invalid files receiver limits");
            }
            this.maxFiles = maxFiles; this.maxTotal = maxTotal;
            this.maxFileBytes = maxFileBytes; this.autoAcceptOwn = autoAcceptOwn;
            this.offerTimeoutSeconds = offerTimeoutSeconds;
            this.idleTimeoutSeconds = idleTimeoutSeconds;
            this.maxOffersPerMinute = maxOffersPerMinute;
        }
        /**
         * 512 files, 8 GiB in total and 4 GiB per file, auto-accepting own devices, 180-second
         * offer and idle timeouts, and three offers per peer per minute.
         */
        public static Config defaults() {
            return new Config(512, 8589934592L,
                4294967296L, true, 180L, 180L, 3);
        }
    }

    public static final class Progress {
        public final String xfer; public final long completedBytes; public final long totalBytes;
        public final String currentPath; public final long currentBytes; public final int fileCount;
        Progress(String xfer, long completedBytes, long totalBytes, String currentPath,
                 long currentBytes, int fileCount) {
            this.xfer = xfer; this.completedBytes = completedBytes; this.totalBytes = totalBytes;
            this.currentPath = currentPath; this.currentBytes = currentBytes; this.fileCount = fileCount;
        }
    }

    public static final class ReceivedFile {
        public final String wirePath; public final Path path; public final long size; public final String sha256;
        ReceivedFile(String wirePath, Path path, long size, String sha256) {
            this.wirePath = wirePath; this.path = path; this.size = size; this.sha256 = sha256;
        }
    }

    static final class Transfer {
        /**
         * items keeps offer order, which sets the move order in completeTransfer.
         */
        final String xfer; final long total; final Map<Integer, Incoming> items = new LinkedHashMap<>();
        final long startedAt = System.currentTimeMillis(); long lastActivity = System.currentTimeMillis();
        final Map<Integer, String> senderHashes = new LinkedHashMap<>();
        /**
         * completed counts the bytes on disk across all files; completedFlag and failed each make
         * late callbacks and timeouts ignore the transfer, and senderDone records the done
         * message.
         */
        long completed; boolean completedFlag; boolean senderDone; boolean failed; int streams;
        Transfer(String xfer, long total) { this.xfer = xfer; this.total = total; }
    }

    private static final class Incoming {
        /**
         * offset is the next write position and matches the .part size while a stream is open;
         * received is the same count as shown in progress, and lastEmit is the time of the last
         * progress event.
         */
        final FileItem item; final Path part; long offset; long received; long lastEmit;
        /**
         * context is the channel bound by onChannelOpen and handle its open .part file; actualHash
         * is set when the stream closes.
         */
        ChannelContext context; RandomAccessFile handle; String actualHash;
        boolean finished; boolean verified;
        Incoming(FileItem item, Path part) { this.item = item; this.part = part; }
    }
}
