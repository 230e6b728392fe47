package com.dd.plist;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers that write a plist as UTF-8 XML to a file, path or stream.
 */
public class XMLPropertyListWriter {

    /**
     * Saves a plist object to an XML file.
     *
     * @param root The plist to write to the file
     * @param out  The file to write to
     * @throws NullPointerException if root == null
     * @throws IOException          If some files could not be created or written to.
     */
    public static void write(NSObject root, File out) throws IOException {
        // Checked first so a null root fails before any directory is created.
        Objects.requireNonNull(root, "The root object is null.");
        // getParentFile() is null for a bare file name, so nothing is created and the file goes in
        // the working directory.
        File outputDirectory = out.getParentFile();
        if (outputDirectory != null && !outputDirectory.exists()) {
            if (!outputDirectory.mkdirs()) {
                throw new IOException("The output directory does not exist and could not be created.");
            }
        }
        write(root, out.toPath());
    }

    /**
     * Saves a plist object to an XML file.
     *
     * @param root     The plist to write to the file
     * @param filePath The file to write to
     * @throws NullPointerException if root == null
     * @throws IOException          If couldn't write to the file.
     */
    public static void write(NSObject root, Path filePath) throws IOException {
        try (OutputStream outStream = Files.newOutputStream(filePath)) {
            write(root, outStream);
        }
    }

    /**
     * Writes a plist object to an output stream.
     *
     * @param root The plist to write to the file.
     * @param out  The OutputStream to write to.
     * @throws NullPointerException if root == null
     * @throws IOException          If some files could not be created or written to.
     */
    public static void write(NSObject root, OutputStream out) throws IOException {
        Objects.requireNonNull(root, "The root object is null.");
        // The writer is never closed, so the caller's stream stays open and remains the caller's
        // to close.
        final OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        writer.write(root.toXMLPropertyList());
        // OutputStreamWriter buffers its encoded bytes, so without this flush part of the XML
        // could stay unwritten.
        writer.flush();
    }
}
