package com.lorrorix.receiver.nearbo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.selbevia.protocol.channel.ChannelContext;
import com.selbevia.protocol.files.ClipChannel;
import com.selbevia.protocol.files.ClipService;
import com.selbevia.protocol.session.Session;
import com.selbevia.protocol.trust.TrustStore;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receiving half of the Nearbo clipboard on the TV: what a phone pushes ({@code clip.push}, and
 * images on the {@code clip} channel) becomes the TV's clipboard. One {@link ClipService} per live
 * session; the service routes the raw channel traffic here, as it does the files channel's.
 */
final class NearboTvClip implements ClipChannel.Endpoint {

    private static final String TAG = "NearboTvClip";

    private final Context context;
    private final TrustStore trust;
    private final Map<Session, ClipService> services = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    NearboTvClip(Context context, TrustStore trust) {
        this.context = context.getApplicationContext();
        this.trust = trust;
    }

    /** Start taking clipboard pushes on this session. */
    void install(Session session) {
        services.put(session, new ClipService(session, clip -> onClip(session, clip)));
    }

    void remove(Session session) {
        ClipService service = services.remove(session);
        if (service != null) service.close();
    }

    private void onClip(Session session, ClipService.Clip clip) {
        // Only a phone paired with the TV may change what it holds, as for its files and casts.
        if (!NearboPrefs.allows(context, trust.level(session.peerDeviceId()))) {
            Log.w(TAG, "clipboard push refused for untrusted peer");
            return;
        }
        main.post(() -> {
            try {
                ClipData data;
                if ("image".equals(clip.kind)) {
                    // The clipboard holds images as content URIs; the last one pushed is kept.
                    File file = new File(context.getFilesDir(), "clip/nearbo-clip");
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), clip.image);
                    Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".files", file);
                    data = new ClipData("Nearbo", new String[]{clip.mime}, new ClipData.Item(uri));
                } else {
                    data = ClipData.newPlainText("Nearbo", clip.text);
                }
                ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(data);
                Log.i(TAG, "clipboard from phone: " + clip.kind);
            } catch (Exception e) {
                Log.w(TAG, "clipboard push not taken", e);
            }
        });
    }

    // --- Raw channel fan-in -----------------------------------------------

    @Override
    public void onClipOpen(ChannelContext ctx) {
        ClipService service = services.get(ctx.session());
        if (service != null) service.onClipOpen(ctx);
    }

    @Override
    public void onClipData(ChannelContext ctx, byte[] data) {
        ClipService service = services.get(ctx.session());
        if (service != null) service.onClipData(ctx, data);
    }

    @Override
    public void onClipClose(ChannelContext ctx) {
        ClipService service = services.get(ctx.session());
        if (service != null) service.onClipClose(ctx);
    }
}
