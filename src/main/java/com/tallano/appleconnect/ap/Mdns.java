/*
 * Discovers receivers on the local network by sending mDNS PTR queries for four service types and
 * parsing the DNS responses into partial service records and a hostname-to-address table. browse
 * creates one Mdns instance that two threads fill: an optional listener bound to port 5353 takes
 * multicast responses, and the calling thread sends queries from an ephemeral port and reads
 * replies sent straight to it. Both threads hold the instance's monitor while parsing. After
 * collection, receivers joins services to addresses through each SRV target hostname and builds
 * Receiver objects.
 */
package com.tallano.appleconnect.ap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

// Minimal mDNS browsing for AirPlay, RAOP, TV-cast and Nearbo receivers.
public final class Mdns {

    /**
     * These strings are compared with lowercased owner names and used as name suffixes, so they
     * must stay lowercase.
     */
    private static final String AIRPLAY = "_airplay._tcp.local";
    private static final String RAOP = "_raop._tcp.local";
    private static final String TVCAST = "_tvcast._tcp.local";
    private static final String NEARBO = "_nearbo._tcp.local";

    /**
     * Collects one instance from records that may arrive in separate packets: PTR sets type and
     * instance, SRV sets port and target, TXT sets txt; each field stays null or zero until its
     * record is seen.
     */
    private static final class Service {
        String type, instance, target;
        int port;
        Map<String, String> txt;
    }

    private final Map<String, Service> services = new LinkedHashMap<>();   // key: lowercased service name
    /**
     * Keys are lowercased hostnames; values come from A records or, failing that, the sender
     * address of the packet that carried the SRV record.
     */
    private final Map<String, String> hosts = new HashMap<>();             // hostname -> ip

    /**
     * Without a stop condition the scan always runs the full duration.
     */
    public static List<Receiver> browse(NetworkInterface ni, int millis) throws IOException {
        return browse(ni, millis, () -> false);
    }

    public static List<Receiver> browse(NetworkInterface ni, int millis, BooleanSupplier stop) throws IOException {
        return browse(ni, millis, stop, Collections.emptyList());
    }

    public static List<Receiver> browse(
            NetworkInterface ni,
            int millis,
            BooleanSupplier stop,
            Collection<String> extraTargets
    ) throws IOException {
        Mdns m = new Mdns();
        InetAddress group = InetAddress.getByName("224.0.0.251");
        MulticastSocket listenSocket = null;
        Thread listener = null;

        // 1) Listener on 5353 for multicast answers.
        try {
            // The socket is created unbound so SO_REUSEADDR can be set before binding, which lets
            // it share port 5353 with another mDNS socket on the host.
            listenSocket = new MulticastSocket(null);
            listenSocket.setReuseAddress(true);
            listenSocket.bind(new InetSocketAddress(5353));
            if (ni != null) listenSocket.joinGroup(new InetSocketAddress(group, 5353), ni);
            else listenSocket.joinGroup(group);
            // The short timeout lets the loop recheck the deadline and stop flag at least every
            // 200 ms.
            listenSocket.setSoTimeout(200);
            long deadline = System.currentTimeMillis() + millis;
            MulticastSocket finalSocket = listenSocket;
            listener = new Thread(() -> {
                byte[] buf = new byte[9000];
                while (System.currentTimeMillis() < deadline && !stop.getAsBoolean()) {
                    try {
                        DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                        finalSocket.receive(pkt);
                        // The high bit of header byte 2 is the DNS QR flag, so queries from other
                        // hosts are skipped.
                        if ((buf[2] & 0x80) == 0) continue;   // response only
                        // The lock is needed because the calling thread parses into the same maps
                        // at the same time.
                        synchronized (m) { m.parse(buf, pkt.getLength(), pkt.getAddress().getHostAddress()); }
                    } catch (SocketTimeoutException ignored) {
                    } catch (IOException | RuntimeException e) {
                        // Closing the socket in the finally block makes receive throw, and this
                        // ends the thread; other errors just continue the loop.
                        if (finalSocket.isClosed()) return;
                    }
                }
            }, "mdns-listen");
            listener.start();
        } catch (IOException bindBusy) {
            // 5353 unavailable: still query, skip the listener.
            if (listenSocket != null) listenSocket.close();
            listenSocket = null;
        }

        try (MulticastSocket s = new MulticastSocket(0)) {
            if (ni != null) s.setNetworkInterface(ni);
            s.setTimeToLive(255);
            // The multicast query covers all four types without the unicast-response bit, so
            // answers go to the group, where the listener receives them.
            byte[] qAll = query(false, AIRPLAY, RAOP, TVCAST, NEARBO);
            // The query sent to extra targets covers only AirPlay and RAOP and sets the
            // unicast-response bit; replies reach socket s.
            byte[] qPtrs = query(true, AIRPLAY, RAOP);

            // 2) Collect. Re-send the query up to three times, with short receive ticks.
            long deadline = System.currentTimeMillis() + millis;
            // Zero makes the first pass send at once.
            long nextSend = 0;
            int sends = 0;
            byte[] buf = new byte[9000];
            while (System.currentTimeMillis() < deadline && !stop.getAsBoolean()) {
                long now = System.currentTimeMillis();
                if (now >= nextSend && sends < 3) {
                    s.send(new DatagramPacket(qAll, qAll.length, group, 5353));
                    for (String target : extraTargets) {
                        try {
                                // A target that fails to resolve or send is skipped so the others
                                // still get the query.
                                s.send(new DatagramPacket(qPtrs, qPtrs.length, InetAddress.getByName(target), 5353));
                        } catch (IOException ignored) {
                        }
                    }
                    sends++;
                    // The gaps between sends grow: the sends go out at about 0, 700 and 2100 ms,
                    // and after the third one sends < 3 stops any more.
                    nextSend = now + sends * 700L;
                }
                // The wait aims at the sooner of deadline and next send, clamped to 50–200 ms. For
                // example, 500 ms to the next send gives 200; once the last send time has passed,
                // the difference is negative and the wait becomes 50.
                int wait = (int) Math.max(50, Math.min(200, Math.min(deadline, nextSend) - now));
                s.setSoTimeout(wait);
                try {
                    DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                    s.receive(pkt);
                    try {
                        synchronized (m) { m.parse(buf, pkt.getLength(), pkt.getAddress().getHostAddress()); }
                    } catch (RuntimeException e) {
                        // A malformed mDNS datagram must not kill scanning; continue with other replies.
                    }
                } catch (SocketTimeoutException e) {
                    // ignore
                }
            }
        } finally {
            // Closing before join unblocks the listener's receive, so the bounded join normally
            // returns quickly.
            if (listenSocket != null) listenSocket.close();
            if (listener != null) try { listener.join(500); } catch (InterruptedException ignored) {}
        }
        // Locked because the listener may still be running if the join timed out.
        synchronized (m) { return m.receivers(); }
    }

    /**
     * AirPlay and RAOP share the bare-host key, so a host advertising both yields only its AirPlay
     * entry, while TV-cast and Nearbo keys are prefixed, so one host can appear up to three times.
     * Services with no port, no target or no resolved address are dropped.
     */
    private List<Receiver> receivers() {
        // Service types in priority order; the first receiver per host (and transport) wins.
        Map<String, Receiver> found = new LinkedHashMap<>();
        for (String type : new String[]{AIRPLAY, RAOP, TVCAST, NEARBO}) {
            for (Service sv : services.values()) {
                if (!type.equals(sv.type) || sv.port == 0 || sv.target == null) continue;
                String host = hosts.get(sv.target.toLowerCase());
                String key = TVCAST.equals(type) ? "tvcast:" + host
                        : NEARBO.equals(type) ? "nearbo:" + host : host;
                if (host == null || found.containsKey(key)) continue;
                String name = sv.instance;
                // For example, the RAOP instance "ABCDEF@Kitchen" becomes "Kitchen".
                if (sv.type.equals(RAOP) && name.contains("@")) name = name.substring(name.indexOf('@') + 1);
                // Copied so the keys added below do not change the stored Service.
                Map<String, String> txt = sv.txt == null ? new LinkedHashMap<>() : new LinkedHashMap<>(sv.txt);
                if (TVCAST.equals(type)) {
                    // TV-cast is accepted only with pv=1; the transport marker is what
                    // Receiver.isTvCast checks.
                    if (!"1".equals(txt.get("pv"))) continue;
                    txt.put("transport", "tvcast-v1");
                }
                if (NEARBO.equals(type)) {
                    String id = txt.get("id");
                    // Nearbo needs a TXT id of exactly 26 characters.
                    if (id == null || id.length() != 26) continue;
                    txt.put("nearbo", "1");
                }
                Receiver receiver = new Receiver(name, host, sv.port, txt);
                if (NEARBO.equals(type)) {
                    String label = txt.get("name");
                    receiver.markNearbo(txt.get("id"), sv.port, label == null ? null : label.trim(),
                            txt.get("t"), txt.get("c"));
                }
                found.put(key, receiver);
            }
        }
        // A Nearbo receiver on the same host as a TV-cast receiver is marked as a Nearbo TV.
        for (Receiver nearboTv : found.values()) {
            // Every non-TV-cast Nearbo receiver on the same host as a TV-cast one is changed.
            // markNearboTV also replaces the id and port set earlier with null and 47100, so
            // nearboId() then falls back to the TXT id.
            if (!nearboTv.isTvCast()) continue;
            for (Receiver controller : found.values()) {
                if (!controller.isTvCast() && controller.host.equals(nearboTv.host)
                        && "1".equals(controller.txt.get("nearbo"))) {
                    controller.txt.put("software-volume", "1");
                    controller.markNearboTV();
                }
            }
        }
        return new ArrayList<>(found.values());
    }

    /**
     * Builds a DNS query: a 12-byte header with id and flags zero and QDCOUNT in its low byte
     * only, then one PTR/IN question per name. For example, "_raop._tcp.local" is encoded as 5
     * "_raop" 4 "_tcp" 5 "local" 0.
     */
    private static byte[] query(boolean all, String... names) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0); b.write(0);                 // id
        b.write(0); b.write(0);                 // flags
        b.write(0); b.write(names.length);      // QDCOUNT
        // ANCOUNT, NSCOUNT and ARCOUNT are all zero.
        for (int i = 0; i < 6; i++) b.write(0);
        for (String name : names) {
            for (String label : name.split("\\.")) {
                byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
                b.write(bytes.length);
                b.write(bytes, 0, bytes.length);
            }
            b.write(0); b.write(0); b.write(12);    // root label, QTYPE PTR
            b.write(all ? 0x80 : 0); b.write(1);    // QCLASS IN; top bit asks for a unicast reply
        }
        return b.toByteArray();
    }

    /**
     * Reads the header counts, skips each question (its name plus 4 bytes of type and class), then
     * walks the answer, authority and additional records as one run. The one-element array p is a
     * cursor that name() advances. Unhandled record types are skipped by their rdlength.
     * Afterwards, SRV targets that still have no address are mapped to the sender IP.
     */
    private void parse(byte[] d, int len, String fromIp) {
        int qd = u16(d, 4), an = u16(d, 6), ns = u16(d, 8), ar = u16(d, 10);
        int[] p = {12};
        for (int i = 0; i < qd; i++) { name(d, len, p); p[0] += 4; }

        int count = an + ns + ar;
        List<Service> withTarget = new ArrayList<>();
        for (int i = 0; i < count && p[0] < len; i++) {
            String owner = name(d, len, p);
            // Type is at offset 0, class at 2, TTL at 4 and rdlength at 8; rdata follows the
            // 10-byte fixed part.
            int type = u16(d, p[0]);
            int rdlen = u16(d, p[0] + 8);
            int rdata = p[0] + 10;
            p[0] = rdata + rdlen;
            // Stops at the first record that overruns the datagram; records before it are already
            // stored.
            if (p[0] > len) return; // truncated
            switch (type) {
                case 12: { // PTR: instance <- type
                    // A fresh cursor is used because p has already moved past the record and the
                    // rdata may use compression pointers.
                    String inst = name(d, len, new int[]{rdata});
                    String st = owner.toLowerCase();
                    if (st.equals(AIRPLAY) || st.equals(RAOP) || st.equals(TVCAST) || st.equals(NEARBO)) {
                        Service sv = service(inst);
                        sv.type = st;
                        // For example, "Kitchen._airplay._tcp.local" minus the type and its dot
                        // gives "Kitchen"; Math.max guards names shorter than the type.
                        sv.instance = inst.substring(0, Math.max(0, inst.length() - st.length() - 1));
                    }
                    break;
                }
                case 33: { // SRV: port + target
                    Service sv = service(owner);
                    withTarget.add(sv);
                    // SRV rdata holds priority (2 bytes), weight (2), port (2) and then the target
                    // name; priority and weight are ignored.
                    sv.port = u16(d, rdata + 4);
                    sv.target = name(d, len, new int[]{rdata + 6});
                    break;
                }
                case 16: { // TXT key=value pairs
                    Map<String, String> txt = new LinkedHashMap<>();
                    int end = rdata + rdlen;
                    // Each TXT string is a length byte followed by the bytes; Math.min clamps the
                    // last string to the record end. Strings with no '=' or a leading '=' become
                    // whole keys with an empty value, and a repeated key keeps its last value.
                    for (int q = rdata; q < end; ) {
                        int l = d[q] & 0xFF;
                        String kv = new String(d, q + 1, Math.min(l, end - q - 1), StandardCharsets.UTF_8);
                        int eq = kv.indexOf('=');
                        if (eq > 0) txt.put(kv.substring(0, eq), kv.substring(eq + 1));
                        else if (!kv.isEmpty()) txt.put(kv, "");
                        q += 1 + l;
                    }
                    // Replaces any earlier TXT map for this instance as a whole.
                    service(owner).txt = txt;
                    break;
                }
                case 1: { // A: fallback target -> ip
                    // Only 4-byte IPv4 addresses are stored, as dotted decimal, and they overwrite
                    // any earlier entry, including the sender-IP fallback.
                    if (rdlen == 4) {
                        this.hosts.put(owner.toLowerCase(),
                                (d[rdata] & 0xFF) + "." + (d[rdata + 1] & 0xFF) + "."
                                + (d[rdata + 2] & 0xFF) + "." + (d[rdata + 3] & 0xFF));
                    }
                    break;
                }
            }
        }
        // The fallback fills only hosts with no entry yet, whether from this packet or an earlier
        // one.
        for (Service service : withTarget) {
            if (service.target != null && !hosts.containsKey(service.target.toLowerCase()))
                hosts.put(service.target.toLowerCase(), fromIp);
        }
    }

    /**
     * Gets or creates the record for a lowercased name. On creation the type and instance come
     * from the suffix, so SRV or TXT records that arrive before the PTR are still typed. Names
     * that match no suffix keep a null type and never reach receivers().
     */
    private Service service(String instance) {
        String key = instance.toLowerCase();
        Service sv = services.get(key);
        if (sv == null) {
            sv = new Service();
            if (key.endsWith("._airplay._tcp.local")) sv.type = AIRPLAY;
            else if (key.endsWith("._raop._tcp.local")) sv.type = RAOP;
            else if (key.endsWith("._tvcast._tcp.local")) sv.type = TVCAST;
            else if (key.endsWith("._nearbo._tcp.local")) sv.type = NEARBO;
            if (sv.type != null)
                sv.instance = instance.substring(0, instance.length() - sv.type.length() - 1);
            services.put(key, sv);
        }
        return sv;
    }

    /**
     * Decodes a DNS name, following compression pointers, and joins its labels with dots without a
     * trailing dot. p is moved past the name where it began: two bytes after the first pointer, or
     * one byte after the zero terminator. The 128-step guard bounds pointer loops.
     */
    private static String name(byte[] d, int len, int[] p) {
        StringBuilder sb = new StringBuilder();
        int i = p[0], jumped = 0;
        for (int guard = 0; guard < 128 && i < len; guard++) {
            int l = d[i] & 0xFF;
            if (l == 0) { i++; break; }
            if ((l & 0xC0) == 0xC0) {          // pointer
                // The top two bits 11 mark a 14-bit offset; for example, C0 0C points to offset
                // 12, just after the header.
                int off = ((l & 0x3F) << 8) | (d[i + 1] & 0xFF);
                if (jumped == 0) p[0] = i + 2;
                jumped = 1;
                i = off;
                continue;
            }
            if (sb.length() > 0) sb.append('.');
            sb.append(new String(d, i + 1, Math.min(l, len - i - 1), StandardCharsets.UTF_8));
            i += 1 + l;
        }
        if (jumped == 0) p[0] = i;
        return sb.toString();
    }

    /**
     * Reads a big-endian unsigned 16-bit value.
     */
    private static int u16(byte[] d, int i) { return ((d[i] & 0xFF) << 8) | (d[i + 1] & 0xFF); }
}
