package com.selbevia.protocol;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selbevia.protocol.channel.Channel;
import com.selbevia.protocol.channel.ChannelContext;
import com.selbevia.protocol.channel.ChannelRegistry;
import com.selbevia.protocol.discovery.DeviceType;
import com.selbevia.protocol.files.AcceptDecision;
import com.selbevia.protocol.files.ClipChannel;
import com.selbevia.protocol.files.ClipService;
import com.selbevia.protocol.files.FileItem;
import com.selbevia.protocol.files.FilesChannel;
import com.selbevia.protocol.files.FilesReceiver;
import com.selbevia.protocol.files.FilesSender;
import com.selbevia.protocol.identity.Identity;
import com.selbevia.protocol.identity.MemoryKeyStoreAdapter;
import com.selbevia.protocol.media.MediaSender;
import com.selbevia.protocol.pairing.PairingSession;
import com.selbevia.protocol.screen.ScreenProtocol;
import com.selbevia.protocol.screen.ScreenSender;
import com.selbevia.protocol.session.PeerVerifiers;
import com.selbevia.protocol.session.Session;
import com.selbevia.protocol.session.SessionConfig;
import com.selbevia.protocol.session.TlsServer;
import com.selbevia.protocol.session.TlsSupport;
import com.selbevia.protocol.trust.FileTrustStore;
import com.selbevia.protocol.trust.TrustLevel;
import com.selbevia.protocol.util.Promise;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/** Library to library over TLS on 127.0.0.1: a phone's sender side against a TV's receiving side. */
public class NearboLinkTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Rule public Timeout timeout = Timeout.seconds(60);

    private final List<AutoCloseable> open = new ArrayList<>();

    /** One device: its identity, its trust file, and the channels it takes. */
    private final class Device {
        final Identity identity;
        final Path trustFile;
        final FileTrustStore trust;
        final FilesChannel.Router files = new FilesChannel.Router();
        final ClipChannel.Router clip = new ClipChannel.Router();
        /** Each screen frame as it arrived: open parameters and the reassembled stream. */
        final BlockingQueue<Map.Entry<Map<String, Object>, byte[]>> frames = new LinkedBlockingQueue<>();
        final SessionConfig config;

        Device(String name, DeviceType type) throws Exception {
            identity = Identity.loadOrCreate(new MemoryKeyStoreAdapter(), name);
            trustFile = tmp.getRoot().toPath().resolve(name + "-trust.json");
            trust = new FileTrustStore(trustFile);
            ChannelRegistry channels = new ChannelRegistry();
            channels.register("files", () -> new FilesChannel(files));
            channels.register("clip", () -> new ClipChannel(clip));
            channels.register("screen", () -> new Channel() {
                final ByteArrayOutputStream frame = new ByteArrayOutputStream();
                @Override public String name() { return "screen"; }
                @Override public void onOpen(ChannelContext ctx) { }
                @Override public void onData(ChannelContext ctx, byte[] bytes) { frame.write(bytes, 0, bytes.length); }
                @Override public void onClose(ChannelContext ctx) {
                    if (frame.size() > 0) frames.add(new SimpleEntry<>(ctx.parameters(), frame.toByteArray()));
                }
            });
            // The TV takes unknown phones (to pair them) but holds a known one to its stored key.
            config = SessionConfig.builder(identity, name, type).trustStore(trust)
                    .peerVerifier(type == DeviceType.TV ? PeerVerifiers.trustStore(trust, TrustLevel.PAIRED, true)
                            : PeerVerifiers.any())
                    .channelRegistry(channels).build();
        }

        String id() { return identity.deviceId(); }
    }

    /** Connects the phone to the TV; returns {TV side, phone side}, both past hello. */
    private Session[] link(Device tv, Device phone) throws Exception {
        try (TlsServer server = new TlsServer(tv.config, 0)) {
            FutureTask<Session> accepted = new FutureTask<>(server::accept);
            new Thread(accepted).start();
            Session phoneSide = Session.connect(phone.config, new InetSocketAddress("127.0.0.1", server.port()));
            Session tvSide = accepted.get(10, SECONDS);
            open.add(phoneSide);
            open.add(tvSide);
            tvSide.ready().get(10, SECONDS);
            phoneSide.ready().get(10, SECONDS);
            return new Session[]{tvSide, phoneSide};
        }
    }

    @After
    public void closeAll() throws Exception {
        for (AutoCloseable c : open) c.close();
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private static void assertFails(Promise<?> promise) throws Exception {
        try {
            promise.get(30, SECONDS);
            fail("expected a failure");
        } catch (ExecutionException expected) {
            // failed as it should
        }
    }

    @Test
    public void pairingByCodeTrustsBothSidesAtPairedAndAWrongCodeFailsBoth() throws Exception {
        Device tv = new Device("TV", DeviceType.TV);
        Device phone = new Device("Phone", DeviceType.PHONE);
        Session[] s = link(tv, phone);
        PairingSession tvWrong = PairingSession.respond(s[0], tv.trust, "123456", TrustLevel.PAIRED);
        assertFails(PairingSession.initiate(s[1], phone.trust, "654321", TrustLevel.PAIRED).result());
        assertFails(tvWrong.result());
        assertEquals(TrustLevel.NONE, tv.trust.level(phone.id()));
        assertEquals(TrustLevel.NONE, phone.trust.level(tv.id()));

        s = link(tv, phone);
        PairingSession tvSide = PairingSession.respond(s[0], tv.trust, "123456", TrustLevel.PAIRED);
        assertEquals(TrustLevel.PAIRED,
                PairingSession.initiate(s[1], phone.trust, "123456", TrustLevel.PAIRED).result().get(30, SECONDS).trustLevel());
        assertEquals(TrustLevel.PAIRED, tvSide.result().get(30, SECONDS).trustLevel());
        assertEquals(TrustLevel.PAIRED, phone.trust.level(tv.id()));
        // The TV keeps the phone across a restart, with the key it paired with.
        FileTrustStore reloaded = new FileTrustStore(tv.trustFile);
        assertEquals(TrustLevel.PAIRED, reloaded.level(phone.id()));
        assertArrayEquals(phone.identity.publicKey().getEncoded(), reloaded.get(phone.id()).publicKey().getEncoded());
        assertEquals("Phone", reloaded.get(phone.id()).name());
    }

    @Test
    public void aFileSentWithFilesSenderArrivesWholeAndARefusedOfferDoesNot() throws Exception {
        Device tv = new Device("TV", DeviceType.TV);
        Device phone = new Device("Phone", DeviceType.PHONE);
        Session[] s = link(tv, phone);
        Path inbox = tmp.newFolder("inbox").toPath();
        // Decides as the TV does: only a paired phone's offer is taken.
        FilesReceiver receiver = new FilesReceiver(s[0], inbox, tmp.newFolder("partial").toPath(), tv.trust,
                offer -> Promise.completedFuture(offer.trust().atLeast(TrustLevel.PAIRED)
                        ? AcceptDecision.acceptAll(offer.items(), offer.offsets())
                        : AcceptDecision.decline("error.not_paired")),
                null, FilesReceiver.Config.defaults());
        open.add(receiver);
        tv.files.setEndpoint(receiver);
        byte[] content = random(1_300_000); // more than two 512 KiB chunks
        File file = tmp.newFile("movie.bin");
        Files.write(file.toPath(), content);
        List<FileItem> items = List.of(FileItem.fromFile(0, "movie.bin", file));

        assertFails(new FilesSender(s[1], items, null).send("x1"));
        assertFalse(Files.exists(inbox.resolve("movie.bin")));

        tv.trust.put(phone.id(), phone.identity.publicKey(), TrustLevel.PAIRED, "Phone");
        FilesSender.Result result = new FilesSender(s[1], items, null).send("x2").get(30, SECONDS);
        assertEquals(content.length, result.totalBytes);
        assertArrayEquals(content, Files.readAllBytes(inbox.resolve("movie.bin")));
    }

    @Test
    public void aFileStillStreamingWhenTheOfferTimeoutEndsArrivesWhole() throws Exception {
        Device tv = new Device("TV", DeviceType.TV);
        Session[] s = link(tv, new Device("Phone", DeviceType.PHONE));
        Path inbox = tmp.newFolder("inbox").toPath();
        FilesReceiver receiver = new FilesReceiver(s[0], inbox, tmp.newFolder("partial").toPath(), null,
                offer -> Promise.completedFuture(AcceptDecision.acceptAll(offer.items(), offer.offsets())),
                null, new FilesReceiver.Config(512, 1 << 22, 1 << 22, true, 1, 2, 6));
        open.add(receiver);
        tv.files.setEndpoint(receiver);
        byte[] content = random(2_000_000); // four 512 KiB chunks, 0.5 s apart: about 2 s in all
        File file = tmp.newFile("clip.bin");
        Files.write(file.toPath(), content);
        FilesSender slow = new FilesSender(s[1], List.of(FileItem.fromFile(0, "clip.bin", file)), progress -> {
            try { Thread.sleep(500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        });
        slow.send("x1").get(30, SECONDS);
        assertArrayEquals(content, Files.readAllBytes(inbox.resolve("clip.bin")));
    }

    @Test
    public void screenSenderFramesReachTheOtherSidesScreenChannel() throws Exception {
        Device tv = new Device("TV", DeviceType.TV);
        Device phone = new Device("Phone", DeviceType.PHONE);
        Session[] s = link(tv, phone);
        ScreenSender sender = new ScreenSender(s[1], "h264", "avcc", 1280, 720, 30, 4_000_000, 400_000, 8_000_000, 6, null);
        sender.start();
        byte[] csd = {1, 0x64, 0, 0x1f};
        byte[] key = random(70_000);
        byte[] delta = random(900);
        sender.sendFrame(key, true, 1_000, csd);
        sender.sendFrame(delta, false, 34_333, null);

        Map.Entry<Map<String, Object>, byte[]> first = tv.frames.poll(10, SECONDS);
        Map.Entry<Map<String, Object>, byte[]> second = tv.frames.poll(10, SECONDS);
        assertNotNull(second);
        assertEquals("h264", first.getKey().get("codec"));
        assertArrayEquals(csd, ScreenProtocol.decodeConfig((String) first.getKey().get("csd")));
        ScreenProtocol.Header h1 = ScreenProtocol.parseHeader(first.getValue());
        ScreenProtocol.Header h2 = ScreenProtocol.parseHeader(second.getValue());
        assertTrue(h1.keyframe());
        assertFalse(h2.keyframe());
        assertEquals(h1.sequence + 1, h2.sequence);
        assertEquals(34_333, h2.presentationTimeUs);
        assertArrayEquals(key, java.util.Arrays.copyOfRange(first.getValue(), h1.payloadOffset, first.getValue().length));
        assertArrayEquals(delta, java.util.Arrays.copyOfRange(second.getValue(), h2.payloadOffset, second.getValue().length));
        sender.stop();
    }

    @Test
    public void mediaSendersOpenWithItsFileServerReachesTheOtherSide() throws Exception {
        Device tv = new Device("TV", DeviceType.TV);
        Device phone = new Device("Phone", DeviceType.PHONE);
        Session[] s = link(tv, phone);
        BlockingQueue<Map<String, Object>> opens = new LinkedBlockingQueue<>();
        s[0].addControlListener("media.open", (session, msg) -> opens.add(msg));
        BlockingQueue<String> errors = new LinkedBlockingQueue<>();
        MediaSender sender = new MediaSender(s[1], phone.identity, "127.0.0.1", new MediaSender.Listener() {
            @Override public void onError(String code, String key) { errors.add(code); }
        });
        open.add(sender);
        byte[] movie = random(300_000);
        File file = tmp.newFile("clip.mp4");
        Files.write(file.toPath(), movie);
        sender.openFile(file, "Clip", null, null);

        Map<String, Object> request = opens.poll(10, SECONDS);
        assertEquals("Clip", request.get("title"));
        assertEquals("pinned", request.get("tls"));
        String url = (String) request.get("url");
        // The TV fetches with its own certificate, which the phone's file server pins.
        assertArrayEquals(movie, fetch(url, tv.identity));
        try {
            fetch(url, new Device("Stranger", DeviceType.TV).identity);
            fail("a device other than the TV read the file");
        } catch (IOException expected) {
            // refused by the pin
        }
        // The TV's refusal reaches the sender's listener.
        Map<String, Object> busy = new LinkedHashMap<>();
        busy.put("op", "error");
        busy.put("code", "busy");
        busy.put("key", "error.busy");
        s[0].sendControlMessage(busy);
        assertEquals("busy", errors.poll(10, SECONDS));
    }

    private byte[] fetch(String url, Identity as) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setSSLSocketFactory(TlsSupport.context(as, PeerVerifiers.any()).getSocketFactory());
        c.setHostnameVerifier((host, session) -> true);
        c.setConnectTimeout(5_000);
        c.setReadTimeout(5_000);
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void clipboardTextAndImagePushesArrive() throws Exception {
        Device tv = new Device("TV", DeviceType.TV);
        Device phone = new Device("Phone", DeviceType.PHONE);
        Session[] s = link(tv, phone);
        BlockingQueue<ClipService.Clip> clips = new LinkedBlockingQueue<>();
        ClipService tvClip = new ClipService(s[0], clips::add);
        tv.clip.setEndpoint(tvClip);
        ClipService phoneClip = new ClipService(s[1], clip -> { });
        open.add(tvClip);
        open.add(phoneClip);

        phoneClip.sendText("url", "https://example.org/watch?v=1");
        ClipService.Clip text = clips.poll(10, SECONDS);
        assertEquals("url", text.kind);
        assertEquals("https://example.org/watch?v=1", text.text);
        byte[] png = random(40_000);
        phoneClip.sendImage(png, "image/png");
        ClipService.Clip image = clips.poll(10, SECONDS);
        assertEquals("image/png", image.mime);
        assertArrayEquals(png, image.image);
    }
}
