/*
 * Ends a session left over on a receiver: it opens a new connection with a 3.5 s timeout, and for
 * v2 records it pairs (pair-verify with the stored credential or a transient pairing) and derives
 * control keys with HKDF. It then sends a volume mute and a TEARDOWN carrying the remembered
 * session identifiers. Every failure returns false, and the socket is closed in all cases.
 */
package com.tallano.appleconnect.ap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Out-of-session cleanup: reconnects to a receiver remembered from an earlier
 * session and tears that session down.
 */
final class StaleTeardown {
    private StaleTeardown() {
    }

    /**
     * Reconnect and tear the remembered session down.
     *
     * @param record active-sessions entry (host/port/streamId/session/identity)
     * @param cred   pairing credential for pair-verify, or null to pair transiently
     * @return true when TEARDOWN was answered with 200 or 454; false otherwise
     */
    static boolean teardown(AudioSessionRegistry.Record record, HapPairing.Credentials cred,
                            AirPlaySession.Log log) {
        // A missing host returns false without opening any connection.
        if (record == null || record.host == null || record.host.isEmpty()) return false;
        Rtsp control = null;
        try {
            control = new Rtsp(record.host, record.port, 3500);
            if (record.v2) {
                byte[] shared;
                if (cred != null) {
                    // Pairing runs over the still unencrypted connection; encryption is switched
                    // on only after the shared secret exists.
                    shared = HapPairing.verify(control, cred);
                    log.d(record.host + " stale session verified");
                } else {
                    shared = AirPlaySession.pairTransient(control, "Nearbo", log);
                    log.d(record.host + " stale session paired transiently");
                }
                // The write key comes from the write-key label and the read key from the read-key
                // label, matching Rtsp.enableEncryption's argument order.
                control.enableEncryption(
                        Crypto.hkdf("Control-Salt", "Control-Write-Encryption-Key", shared),
                        Crypto.hkdf("Control-Salt", "Control-Read-Encryption-Key", shared));
            }
            Map<String, String> headers = new LinkedHashMap<>();
            // Fresh connection, so CSeq starts again at 1.
            headers.put("CSeq", "1");
            // Falls back to 16 uppercase hex digits of a random long, e.g. 255 becomes
            // 00000000000000FF.
            headers.put("DACP-ID", (record.dacp != null && !record.dacp.isEmpty())
                    ? record.dacp : String.format(Locale.ROOT, "%016X", Crypto.RANDOM.nextLong()));
            // The mask makes the random int unsigned, e.g. -1 becomes "4294967295".
            headers.put("Active-Remote", (record.activeRemote != null && !record.activeRemote.isEmpty())
                    ? record.activeRemote : Long.toString(Crypto.RANDOM.nextInt() & 0xffffffffL));
            headers.put("User-Agent", "AirPlay/550.10");
            headers.put("Connection", "keep-alive");
            headers.put("X-Apple-HKP", "4");
            if (record.session != null && !record.session.isEmpty()) {
                headers.put("Session", record.session);
            }
            String uri = "rtsp://" + record.host + ":" + record.port + "/" + record.streamId;
            // Mute first; a failure here is ignored.
            try {
                control.request("SET_PARAMETER", uri, "RTSP/1.0", headers, "text/parameters",
                        "volume: -144.000000\r\n".getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
            Rtsp.Response r = control.request("TEARDOWN", uri, "RTSP/1.0", headers, null, null);
            // 454 (RTSP Session Not Found) counts as success, since the session is then already
            // gone.
            boolean ok = r.code == 200 || r.code == 454;
            log.d(record.host + " stale TEARDOWN session=" + record.session
                    + " -> " + r.code + " " + r.startLine);
            return ok;
        } catch (IOException | RuntimeException e) {
            log.d(record.host + " stale TEARDOWN failed: " + e.getMessage());
            return false;
        } finally {
            if (control != null) control.close();
        }
    }
}
