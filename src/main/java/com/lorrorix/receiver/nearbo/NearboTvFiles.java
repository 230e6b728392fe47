/*
 * Receives files from peers, keeping one FilesReceiver for each session in a concurrent map.
 * install builds and stores the receiver, and the three onChannel methods look it up by
 * ctx.session() to forward open, data and close events to it. Each offer is either declined or
 * accepted in full at the offsets it carries, depending on the peer's trust. When a transfer
 * completes, the file list goes to ReceivedActivity, and user notices are toasts posted to the
 * main thread. remove must run when a session ends so that its receiver is closed and dropped from
 * the map.
 */
package com.lorrorix.receiver.nearbo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.selbevia.protocol.channel.ChannelContext;
import com.selbevia.protocol.files.AcceptDecision;
import com.selbevia.protocol.files.FilesChannel;
import com.selbevia.protocol.files.FilesReceiver;
import com.selbevia.protocol.session.Session;
import com.selbevia.protocol.trust.TrustLevel;
import com.selbevia.protocol.trust.TrustStore;
import com.selbevia.protocol.util.Promise;
import com.lorrorix.receiver.files.ReceivedActivity;
import com.lorrorix.receiver.files.TvFiles;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Receiving half of the Nearbo file channel on the TV.
 *
 * <p>One {@link FilesReceiver} per live session holds the assembly state;
 * the service routes the raw channel traffic here. Files are written under
 * a {@code Nearbo} folder in the TV's receive base, with partial data kept
 * in {@code .nearbo-partial} until complete. Only paired peers may send.
 */
final class NearboTvFiles implements FilesChannel.Endpoint {

    private static final String TAG = "NearboTvFiles";

    private final Context context;
    private final TrustStore trust;
    private final File receiveRoot;
    private final File partialRoot;
    /**
     * Concurrent because install and remove may run on different threads from the channel
     * callbacks that read this map.
     */
    private final Map<Session, FilesReceiver> receivers = new ConcurrentHashMap<>();
    /**
     * Bound to the main looper so that show can raise toasts from whichever thread a receiver
     * callback arrives on.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    NearboTvFiles(Context context, TrustStore trust) {
        // The application context is kept instead of the caller's, so this object does not hold on
        // to an activity or service context.
        this.context = context.getApplicationContext();
        this.trust = trust;
        // Finished files go under the Nearbo folder and partial data under .nearbo-partial, both
        // siblings inside the same receive base.
        File base = TvFiles.receiveBase(this.context);
        this.receiveRoot = new File(base, "Nearbo");
        this.partialRoot = new File(base, ".nearbo-partial");
    }

    /** Start receiving files on this session. */
    void install(Session session) {
        // Any failure while building the receiver is only logged, so the session gets no map entry
        // and its file traffic is ignored.
        try {
            FilesReceiver receiver = new FilesReceiver(session,
                    receiveRoot.toPath(), partialRoot.toPath(), trust,
                    offer -> {
                        // A null trust counts as unpaired; otherwise the level must be PAIRED or
                        // higher.
                        boolean paired = offer.trust() != null && offer.trust().atLeast(TrustLevel.PAIRED);
                        Log.i(TAG, "offer from " + offer.peerName() + " files=" + offer.items().size()
                                + " bytes=" + offer.total() + " trust=" + offer.trust());
                        // Unpaired offers are declined with the error.not_paired key, and no toast
                        // is shown for them.
                        if (!paired) {
                            return Promise.completedFuture(AcceptDecision.decline("error.not_paired"));
                        }
                        // NearboText.t picks one of the three message variants; the peer name is
                        // inserted into each.
                        show(NearboText.t(context, "Receiving from " + offer.peerName() + "…", "正在接收「" + offer.peerName() + "」的文件…", "正在接收「" + offer.peerName() + "」的檔案…"));
                        return Promise.completedFuture(
                                AcceptDecision.acceptAll(offer.items(), offer.offsets()));
                    },
                    new FilesReceiver.Listener() {
                        // Progress is dropped on purpose, and onFile only logs, so the user first
                        // hears of the files when the whole transfer completes.
                        @Override
                        public void onProgress(FilesReceiver.Progress progress) {
                            // Batch progress needs no UI on TV.
                        }

                        @Override
                        public void onFile(FilesReceiver.ReceivedFile file) {
                            Log.i(TAG, "received " + file.path + " " + file.size);
                        }

                        @Override
                        public void onComplete(String transferId, List<FilesReceiver.ReceivedFile> files) {
                            // done runs only on completion; a failure shows the stopped-transfer
                            // toast instead.
                            done(session, files);
                        }

                        @Override
                        public void onFailed(String transferId, String reason) {
                            Log.w(TAG, "transfer failed " + reason);
                            show(NearboText.t(context, "File transfer stopped", "文件没有收完", "檔案沒有收完"));
                        }
                    },
                    new FilesReceiver.Config(512, 8L * 1024 * 1024 * 1024,
                            8L * 1024 * 1024 * 1024, true, 180, 180, 6));
            // The receiver is stored only after construction succeeds, and a second install for
            // the same session replaces the old entry without closing it.
            receivers.put(session, receiver);
        } catch (Exception e) {
            Log.w(TAG, "cannot receive files on this session", e);
        }
    }

    void remove(Session session) {
        // Removing the entry before closing means later channel events for this session find no
        // receiver and are dropped.
        FilesReceiver receiver = receivers.remove(session);
        if (receiver != null) {
            try {
                // Errors from close are swallowed, so remove never throws.
                receiver.close();
            } catch (Exception ignored) {
            }
        }
    }

    private void done(Session session, List<FilesReceiver.ReceivedFile> files) {
        // A session with no info yields an empty peer name, not null.
        String peer = session.info() == null ? "" : session.info().peerName();
        List<File> paths = new ArrayList<>();
        for (FilesReceiver.ReceivedFile file : files) {
            paths.add(file.path.toFile());
        }
        ReceivedActivity.show(context, paths, peer);
    }

    private void show(String message) {
        // Toast.makeText runs inside the posted Runnable, so it always executes on the main
        // thread.
        main.post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }

    // --- Raw channel fan-in -----------------------------------------------

    @Override
    public void onChannelOpen(ChannelContext ctx) {
        // Events for a session with no receiver, whether never installed, failed or already
        // removed, are silently ignored.
        FilesReceiver receiver = receivers.get(ctx.session());
        if (receiver != null) {
            receiver.onChannelOpen(ctx);
        }
    }

    @Override
    public void onChannelData(ChannelContext ctx, byte[] data) {
        FilesReceiver receiver = receivers.get(ctx.session());
        if (receiver != null) {
            receiver.onChannelData(ctx, data);
        }
    }

    @Override
    public void onChannelClose(ChannelContext ctx) {
        FilesReceiver receiver = receivers.get(ctx.session());
        if (receiver != null) {
            receiver.onChannelClose(ctx);
        }
    }
}
