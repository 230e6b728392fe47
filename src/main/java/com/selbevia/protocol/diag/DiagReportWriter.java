package com.selbevia.protocol.diag;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Schreibt einen Diag-Report (ZIP), dessen Entries zeilenweise durch
 * {@link DiagRedactor} redigiert werden.
 */
public final class DiagReportWriter implements Closeable {
    private final ZipOutputStream zip;
    private final DiagRedactor redactor;

    /** @param out Ziel (wird mit close() geschlossen) @param redactor Zeilen-Filter */
    public DiagReportWriter(OutputStream out, DiagRedactor redactor) {
        this.zip = new ZipOutputStream(out);
        this.redactor = redactor;
    }

    /** Fuegt einen bereits fertigen Text-Entry ein (wird redigiert). */
    public void addText(String name, String text) throws IOException {
        addStream(name, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Fuegt die letzten maximal `maxBytes` einer Datei ein (ab erster vollstaendiger Zeile, redigiert).
     * Liefert die Zahl der gelesenen Bytes.
     */
    public long addFileTail(String name, File source, long maxBytes) throws IOException {
        // Missing, empty or non-regular files and a non-positive maxBytes add no entry and return
        // 0.
        if (!source.isFile() || source.length() == 0 || maxBytes <= 0) return 0;
        long size;
        int keepFrom;
        byte[] data;
        try (RandomAccessFile raf = new RandomAccessFile(source, "r")) {
            long len = raf.length();
            // Example: len 1000, maxBytes 300 gives start 700 and 300 bytes read. A file shorter
            // than maxBytes gives start 0 and is read whole.
            long start = Math.max(0, len - maxBytes);
            int toRead = (int) (len - start);
            data = new byte[toRead];
            raf.seek(start);
            raf.readFully(data);
            // Bei mittendrin beginnendem Fenster bis zur ersten komplette Zeile vorruecken
            keepFrom = 0;
            // Only a window starting mid-file drops its leading partial line, up to and including
            // the first '\n'. With no '\n' in the window the entry is empty.
            if (start > 0) {
                while (keepFrom < data.length && data[keepFrom] != '\n') keepFrom++;
                if (keepFrom < data.length) keepFrom++;
            }
            addStream(name, new ByteArrayInputStream(data, keepFrom, data.length - keepFrom));
        }
        // The count includes the skipped partial line.
        size = data.length;
        return size;
    }

    /** Fuegt einen Entry aus einem Stream ein. */
    public void addStream(String name, InputStream in) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        // Closing the reader also closes the passed stream.
        try (BufferedReader reader =
                     new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            // readLine strips "\n", "\r\n" and "\r", so every line, the last included, is written
            // with a single '\n'. The redactor sees one line at a time.
            while ((line = reader.readLine()) != null) {
                zip.write(redactor.redact(line).getBytes(StandardCharsets.UTF_8));
                zip.write('\n');
            }
        }
        zip.closeEntry();
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }
}
