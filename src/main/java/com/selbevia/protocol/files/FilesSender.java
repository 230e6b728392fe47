/*
 * Sends a set of local files to a peer over a session: a control-message offer, then one data
 * channel per accepted file, then a completion handshake. send starts a background thread that
 * runs run, which sends the offer, waits for the answer, and streams each accepted file on a
 * four-worker pool through sendFile. It then sends the done list and waits for the peer's reply.
 * The answer, done and fail listeners, the shared cancelled flag and the openChannels map tie the
 * steps together, so that cancel or a peer fail can stop work on any thread.
 */
package com.selbevia.protocol.files;

import com.selbevia.protocol.cbor.Cbor;
import com.selbevia.protocol.cbor.CborException;
import com.selbevia.protocol.channel.ChannelContext;
import com.selbevia.protocol.session.Session;
import com.selbevia.protocol.util.Promise;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class FilesSender {
    public interface Listener { void onProgress(Progress progress); }
    private final Session session; private final List<FileItem> items; private final Listener listener;
    private final long answerTimeoutSeconds; private final long completionTimeoutSeconds;
    /**
     * Once set, cancelled is never cleared, so any later send on this instance fails at its first
     * chunk; openChannels is keyed by fid so cancel can close channels still in flight on worker
     * threads.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(); private final Map<Integer, ChannelContext> openChannels = new ConcurrentHashMap<>();

    /**
     * Defaults both the answer wait and the completion wait to 180 seconds.
     */
    public FilesSender(Session session, List<FileItem> items, Listener listener) { this(session, items, listener, 180, 180); }
    public FilesSender(Session session, List<FileItem> items, Listener listener, long answerTimeoutSeconds, long completionTimeoutSeconds) {
        // The items are copied, so later changes to the caller's list do not affect the offer or
        // the sends.
        this.session = session; this.items = Collections.unmodifiableList(new ArrayList<>(items)); this.listener = listener;
        this.answerTimeoutSeconds = answerTimeoutSeconds; this.completionTimeoutSeconds = completionTimeoutSeconds;
    }

    public Promise<Result> send(String xfer) {
        Promise<Result> result = new Promise<>();
        // A bad transfer id fails the promise at once, before any thread starts or any message is
        // sent.
        if (!FilesProtocol.isSafeXferId(xfer)) { result.completeExceptionally(new FilesException("error.bad_xfer")); return result; }
        Thread thread = new Thread(() -> run(xfer, result), "nearbo-files-send"); thread.setDaemon(true); thread.start();
        return result;
    }

    /**
     * Close failures are ignored so that one bad channel does not stop the others from being
     * closed.
     */
    public void cancel() { cancelled.set(true); for (ChannelContext context : openChannels.values()) try { context.close(); } catch (RuntimeException ignored) {} openChannels.clear(); }

    private void run(String xfer, Promise<Result> result) {
        long startedAt = System.currentTimeMillis();
        Promise<Map<String, Object>> answer = new Promise<>(); Promise<Map<String, Object>> done = new Promise<>(); Promise<Map<String, Object>> fail = new Promise<>();
        // The listeners are registered before the offer goes out, so a fast answer cannot be
        // missed; each one filters on the transfer id.
        session.addControlListener("files.answer", (sender, message) -> { if (xfer.equals(message.get("xfer"))) answer.complete(message); });
        session.addControlListener("files.done", (sender, message) -> { if (xfer.equals(message.get("xfer"))) done.complete(message); });
        // A peer fail also fails the answer and done promises with the peer's reason, so whichever
        // await is blocked wakes at once with that reason instead of timing out.
        session.addControlListener("files.fail", (sender, message) -> { if (xfer.equals(message.get("xfer"))) { FilesException error = new FilesException(reason(message, "error.failed")); fail.complete(message); answer.completeExceptionally(error); done.completeExceptionally(error); } });
        // At most four files stream at the same time; shutdownNow in the finally block interrupts
        // workers that are still running.
        ExecutorService pool = Executors.newFixedThreadPool(4, runnable -> { Thread thread = new Thread(runnable, "nearbo-files-worker"); thread.setDaemon(true); return thread; });
        try {
            sendOffer(xfer); Map<String, Object> answerMessage = await(answer, answerTimeoutSeconds, "error.timeout");
            if (!boolValue(answerMessage.get("accept"))) throw new FilesException(reason(answerMessage, "error.declined"));
            // Answer items that are missing or not a list give an empty map, which counts as
            // declined.
            Map<Integer, Long> offsets = acceptedOffsets(answerMessage); if (offsets.isEmpty()) throw new FilesException("error.declined");
            List<SentFile> sent = Collections.synchronizedList(new ArrayList<>()); AtomicLong sentBytes = new AtomicLong();
            List<Promise<Void>> sends = new ArrayList<>();
            for (FileItem item : items) {
                // Files the peer did not list are skipped, so the Result holds only accepted
                // files.
                Long offset = offsets.get(item.fid()); if (offset == null) continue;
                // The worker wraps its FilesException in Promise.Failure; the catch below peels
                // those wrappers off to recover the original reason.
                sends.add(Promise.runAsync(() -> { try { sent.add(sendFile(xfer, item, offset, sentBytes)); } catch (FilesException e) { throw new Promise.Failure(e); } }, pool));
            }
            // This wait and the later done wait each get the full completionTimeoutSeconds, so the
            // worst case is about twice that value.
            try { Promise.allOf(sends.toArray(new Promise[0])).get(completionTimeoutSeconds, TimeUnit.SECONDS); }
            catch (ExecutionException failed) { Throwable cause = failed.getCause(); while (cause instanceof Promise.Failure && cause.getCause() != null) cause = cause.getCause(); if (cause instanceof FilesException) throw (FilesException) cause; throw new FilesException("error.network", cause == null ? "send failed" : cause.getMessage()); }
            catch (TimeoutException timeout) { throw new FilesException("error.timeout"); }
            // This check catches a cancel that lands after the last chunk, so no done message is
            // sent for a cancelled transfer.
            if (cancelled.get()) throw new FilesException("error.cancelled");
            // sent fills in the order workers finish, so the done items follow completion order
            // rather than the offer order.
            List<Map<String, Object>> doneItems = new ArrayList<>(); for (SentFile file : sent) { Map<String, Object> item = new LinkedHashMap<>(); item.put("fid", file.fid); item.put("size", file.size); item.put("sha256", file.sha256); doneItems.add(item); }
            Map<String, Object> doneMessage = new LinkedHashMap<>(); doneMessage.put("op", "files.done"); doneMessage.put("xfer", xfer); doneMessage.put("items", doneItems); session.sendControlMessage(doneMessage);
            Map<String, Object> doneAnswer = await(done, completionTimeoutSeconds, "error.timeout"); if (!boolValue(doneAnswer.get("ok"))) throw new FilesException(reason(doneAnswer, "error.failed"));
            // total adds full file sizes, resumed bytes included, and resumed sums the start
            // offsets; elapsed is at least 1 ms, which keeps the rate finite.
            long elapsed = Math.max(1, System.currentTimeMillis() - startedAt); long total = 0; long resumed = 0; for (SentFile file : sent) { total += file.size; resumed += file.resumedFrom; }
            result.complete(new Result(xfer, new ArrayList<>(sent), total, elapsed, resumed));
        } catch (FilesException error) { sendFail(xfer, error.reason()); cancel(); result.completeExceptionally(error); }
        catch (Exception error) { sendFail(xfer, "error.network"); cancel(); result.completeExceptionally(new FilesException("error.network", error.getMessage())); }
        finally { session.removeControlListener("files.answer"); session.removeControlListener("files.done"); session.removeControlListener("files.fail"); pool.shutdownNow(); openChannels.clear(); }
    }

    /**
     * Math.addExact throws ArithmeticException if the sizes overflow a long; run turns that into
     * error.network.
     */
    private void sendOffer(String xfer) throws IOException {
        List<Map<String, Object>> values = new ArrayList<>(); long total = 0;
        for (FileItem item : items) {
            Map<String, Object> value = new LinkedHashMap<>(); value.put("fid", item.fid()); value.put("path", item.path()); value.put("size", item.size()); value.put("mime", item.mime()); value.put("mtime", item.mtime()); if (item.sha256() != null) value.put("sha256", item.sha256()); values.add(value); total = Math.addExact(total, item.size());
        }
        Map<String, Object> offer = new LinkedHashMap<>(); offer.put("op", "files.offer"); offer.put("xfer", xfer); offer.put("items", values); offer.put("total", total); session.sendControlMessage(offer);
    }

    private SentFile sendFile(String xfer, FileItem item, long offset, AtomicLong sentBytes) throws FilesException {
        Path path = item.source(); if (path == null || !Files.isRegularFile(path)) throw new FilesException("error.unavailable");
        // Without a given hash, the whole file is read to hash it before the channel opens.
        String hash; if (item.sha256() != null) hash = item.sha256(); else { try { hash = FilesProtocol.sha256Hex(path); } catch (IOException error) { throw new FilesException("error.unavailable"); } }
        // released marks a clean hand-back of the channel, so the finally block closes the context
        // only on failure.
        ChannelContext context = null; boolean released = false;
        try {
            // The channel's opening metadata carries the resume offset, and the first chunk starts
            // there.
            Map<String, Object> file = new LinkedHashMap<>(); file.put("xfer", xfer); file.put("fid", item.fid()); file.put("offset", offset); file.put("size", item.size()); context = session.openChannel("files", file); openChannels.put(item.fid(), context);
            // Chunks are at most 512 KiB; a 1,200,000-byte file sent from offset 0 goes out as
            // 524288, 524288 and 151424 bytes.
            byte[] buffer = new byte[524288]; long lastProgress = 0; long startedAt = System.currentTimeMillis();
            try (RandomAccessFile input = new RandomAccessFile(path.toFile(), "r")) {
                input.seek(offset); long sent = offset;
                while (sent < item.size()) {
                    if (cancelled.get() || session.isClosed()) throw new FilesException("error.cancelled");
                    // The cast cannot overflow because the length is capped at the buffer size; a
                    // read of zero or less before size is reached means the file is shorter than
                    // its declared size.
                    int read = input.read(buffer, 0, (int) Math.min(buffer.length, item.size() - sent)); if (read <= 0) throw new FilesException("error.size");
                    // Each chunk is prefixed with a header carrying the file id and its offset.
                    byte[] header = FilesProtocol.header(item.fid(), sent); byte[] out = new byte[header.length + read];
                    System.arraycopy(header, 0, out, 0, header.length); System.arraycopy(buffer, 0, out, header.length, read);
                    context.send(out); sent += read; long total = sentBytes.addAndGet(read); long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always reports, and after that
                    // at most every 180 ms per file. completedBytes counts only bytes sent in this
                    // run across all workers, while totalBytes sums every item's size. The rate is
                    // this file's own bytes since its offset in MiB per second: 10,485,760 bytes
                    // in 2.0 s gives 5.0.
                    if (listener != null && now - lastProgress >= 180) { double elapsed = Math.max(.001, (now - startedAt) / 1000.0); listener.onProgress(new Progress(xfer, total, totalBytes(), item.path(), (sent - offset) / 1048576.0 / elapsed, items.size())); lastProgress = now; }
                }
            }
            // The close is sent with reason done before the channel is released, and the SentFile
            // records the offset as resumedFrom.
            session.sendClose(context.streamId(), "done"); session.releaseChannel(context); released = true; return new SentFile(item.fid(), item.path(), item.size(), hash, offset);
        } catch (FilesException error) { throw error; }
        catch (IOException error) { throw new FilesException("error.network", error.getMessage()); }
        finally { if (context != null) { openChannels.remove(item.fid()); if (!released) try { context.close(); } catch (RuntimeException ignored) {} } }
    }

    /**
     * Sums every item, including those the peer did not accept.
     */
    private long totalBytes() { long total = 0; for (FileItem item : items) total += item.size(); return total; }
    /**
     * An interrupt restores the thread's interrupt flag and reports error.cancelled; other
     * failures are unwrapped so a FilesException from the fail listener keeps its own reason.
     */
    private Map<String, Object> await(Promise<Map<String, Object>> promise, long timeout, String timeoutReason) throws FilesException {
        try { return promise.get(timeout, TimeUnit.SECONDS); }
        catch (TimeoutException e) { throw new FilesException(timeoutReason); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new FilesException("error.cancelled"); }
        catch (ExecutionException e) { Throwable cause = e.getCause(); while (cause instanceof Promise.Failure && cause.getCause() != null) cause = cause.getCause(); if (cause instanceof FilesException) throw (FilesException) cause; throw new FilesException("error.network", e.getMessage()); }
    }
    /**
     * A fid must fit in 0 through Integer.MAX_VALUE and an offset must not be negative; a bad
     * entry rejects the whole answer, and a repeated fid keeps its last offset.
     */
    private static Map<Integer, Long> acceptedOffsets(Map<String, Object> message) throws FilesException {
        Map<Integer, Long> result = new LinkedHashMap<>(); Object raw = message.get("items"); if (!(raw instanceof List)) return result;
        try { for (Object value : (List<?>) raw) { Map<String, Object> item = Cbor.asMap(value); long fid = Cbor.asLong(item.get("fid")), offset = Cbor.asLong(item.get("offset")); if (fid < 0 || fid > Integer.MAX_VALUE || offset < 0) throw new FilesException("error.bad_answer"); result.put((int) fid, offset); } }
        catch (CborException | IllegalArgumentException e) { throw new FilesException("error.bad_answer"); } return result;
    }
    /**
     * Only a real Boolean true counts, so a string "true" or the number 1 reads as false.
     */
    private static boolean boolValue(Object value) { return value instanceof Boolean && (Boolean) value; }
    private static String reason(Map<String, Object> message, String fallback) { Object value = message.get("reason"); return value instanceof String ? (String) value : fallback; }
    /**
     * The send is best-effort and a failed send is ignored, so reporting a failure never hides the
     * error that caused it.
     */
    private void sendFail(String xfer, String reason) { Map<String, Object> fail = new LinkedHashMap<>(); fail.put("op", "files.fail"); fail.put("xfer", xfer); fail.put("reason", reason); try { session.sendControlMessage(fail); } catch (IOException ignored) {} }

    /**
     * megabytesPerSecond divides by 1,048,576 and by seconds: 20,971,520 bytes in 4000 ms gives
     * 5.0.
     */
    public static final class Result { public final String xfer; public final List<SentFile> files; public final long totalBytes, elapsedMillis, resumedBytes; Result(String xfer, List<SentFile> files, long totalBytes, long elapsedMillis, long resumedBytes) { this.xfer = xfer; this.files = Collections.unmodifiableList(files); this.totalBytes = totalBytes; this.elapsedMillis = elapsedMillis; this.resumedBytes = resumedBytes; } public double megabytesPerSecond() { return elapsedMillis <= 0 ? 0 : totalBytes / 1048576.0 / (elapsedMillis / 1000.0); } }
    public static final class SentFile { public final int fid; public final String path; public final long size; public final String sha256; public final long resumedFrom; SentFile(int fid, String path, long size, String sha256, long resumedFrom) { this.fid = fid; this.path = path; this.size = size; this.sha256 = sha256; this.resumedFrom = resumedFrom; } }
    /**
     * bytesPerSecond holds the MiB-per-second figure computed in sendFile, and fileCount is the
     * number of offered items.
     */
    public static final class Progress { public final String xfer, currentPath; public final long completedBytes, totalBytes; public final double bytesPerSecond; public final int fileCount; Progress(String xfer, long completedBytes, long totalBytes, String currentPath, double bytesPerSecond, int fileCount) { this.xfer = xfer; this.completedBytes = completedBytes; this.totalBytes = totalBytes; this.currentPath = currentPath; this.bytesPerSecond = bytesPerSecond; this.fileCount = fileCount; } }
}
