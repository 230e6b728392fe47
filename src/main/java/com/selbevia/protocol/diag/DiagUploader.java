package com.selbevia.protocol.diag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Laedt einen Diag-Report per POST hoch und liefert die Kurz-ID aus der Antwort zurueck:
 * das ZIP als Body, Header-Metadaten (X-Nearbo-App/-Version/-Reason).
 */
public final class DiagUploader {
    /** Standard-Empfangs-Endpunkt. */
    public static final String DEFAULT_ENDPOINT = "https://reports.example/api/diag/v1/report";
    /** Maximale Upload-Groesse in Bytes. */
    public static final long MAX_BYTES = 9_437_184L;

    /**
     * Takes the first "id" string value of 4 to 32 letters, digits or hyphens. Other values give
     * no match.
     */
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"([A-Za-z0-9-]{4,32})\"");

    private DiagUploader() {
    }

    /** Ergebnis eines Uploads: bei Erfolg die Kurz-ID, sonst HTTP-Status und Fehlertext. */
    public static final class Result {
        /** Kurz-ID aus der Antwort, oder null. */
        public final String id;
        /** HTTP-Status (200 = ok, 413 = zu gross, 0 = kein HTTP). */
        public final int status;
        /** Fehlertext bei Misserfolg, sonst null. */
        public final String error;

        Result(String id, int status, String error) {
            this.id = id;
            this.status = status;
            this.error = error;
        }

        public boolean ok() {
            return id != null;
        }
    }

    /**
     * Laedt `zip` hoch. LAEUFT SYNCHRON — nie vom UI-Thread rufen.
     *
     * @param endpoint Ziel-URL (z. B. {@link #DEFAULT_ENDPOINT})
     * @param zip      fertiger Diag-ZIP
     * @param reason   Anlass des Uploads
     */
    public static Result upload(String endpoint, File zip, String app, String version, String reason) {
        HttpURLConnection conn = null;
        try {
            // Checked before connecting, so a report above 9 MiB (9 × 1024 × 1024 bytes) causes no
            // network traffic. This 413 is produced locally.
            if (zip.length() > MAX_BYTES) {
                return new Result(null, 413, "report too large");
            }
            conn = (HttpURLConnection) new URL(endpoint).openConnection();
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(60_000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // The body length is announced from zip.length(), so the file must keep that size
            // while it is sent.
            conn.setFixedLengthStreamingMode(zip.length());
            conn.setRequestProperty("Content-Type", "application/zip");
            conn.setRequestProperty("X-Nearbo-App", header(app));
            conn.setRequestProperty("X-Nearbo-Version", header(version));
            conn.setRequestProperty("X-Nearbo-Reason", header(reason));

            try (OutputStream out = conn.getOutputStream();
                 FileInputStream in = new FileInputStream(zip)) {
                byte[] buf = new byte[65536];
                int n;
                // read returns -1 at end of file. The buffer is non-empty, so 0 does not occur.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            int status = conn.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream, which can be null.
            // In that case text is "".
            InputStream stream = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = stream == null ? "" : readSmall(stream);
            // Only 200 yields an id. Other statuses below 400 are failures with the body as error
            // text.
            if (status == 200) {
                Matcher m = ID.matcher(text);
                if (m.find()) {
                    return new Result(m.group(1), status, null);
                }
                return new Result(null, status, "no report id in answer");
            }
            // Error text is cut to 200 characters.
            return new Result(null, status, text.length() > 200 ? text.substring(0, 200) : text);
        } catch (IOException | RuntimeException e) {
            // Status 0 marks failures without an HTTP status, including a malformed endpoint URL.
            return new Result(null, 0, e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            // conn is still null after the early size return.
            if (conn != null) conn.disconnect();
        }
    }

    /** Ersetzt im Header-Wert alle Zeichen ausser [A-Za-z0-9._+-] durch '_' und kuerzt auf 40 Zeichen. */
    static String header(String value) {
        if (value == null) return "";
        // Only the listed characters survive, so CR and LF never reach a header. Example: "1.2
        // beta" becomes "1.2_beta". Null gives "".
        String v = value.replaceAll("[^A-Za-z0-9._+-]", "_");
        return v.length() > 40 ? v.substring(0, 40) : v;
    }

    /** Liest den Antwort-Strom gedeckelt (ab 16 KiB wird nicht mehr angehaengt) und schliesst ihn. */
    private static String readSmall(InputStream in) throws IOException {
        try (InputStream src = in) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // The cap is checked before each write, so up to 16384 + 4095 = 20479 bytes are kept.
            // The rest of the stream is left unread.
            while ((n = src.read(buf)) > 0 && bos.size() < 16384) {
                bos.write(buf, 0, n);
            }
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
