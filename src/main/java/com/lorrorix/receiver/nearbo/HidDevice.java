package com.lorrorix.receiver.nearbo;

import android.util.Log;

import dadb.AdbShellStream;

import java.util.Arrays;

/**
 * A virtual HID device, registered through the shell's {@code hid -} command over the
 * local adb connection. Every line written after the register line is a report.
 */
final class HidDevice implements VirtualMouse.Sink {
    private static final String TAG = "HidDevice";

    final LocalAdb adb;
    private final String name;
    private final int[] descriptor;
    private AdbShellStream stream;

    HidDevice(LocalAdb adb, String name, int[] descriptor) {
        this.adb = adb;
        this.name = name;
        this.descriptor = descriptor;
    }

    @Override public boolean isOpen() { return stream != null; }

    @Override public void open() throws Exception { open(300); }

    void open(long settleMs) throws Exception {
        if (stream != null) return;
        // The "-" makes hid read JSON commands from stdin, one per line.
        stream = adb.openShell("hid -");
        write("{\"id\":1,\"command\":\"register\",\"name\":\"" + name + "\","
                + "\"vid\":6353,\"pid\":40961,"
                + "\"descriptor\":" + Arrays.toString(descriptor) + "}");
        // Gives the device time to register before the first report, 300 ms by default.
        Thread.sleep(settleMs);
        Log.i(TAG, name + " on");
    }

    @Override public void report(int... bytes) throws Exception {
        StringBuilder s = new StringBuilder("{\"id\":1,\"command\":\"report\",\"report\":[");
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) s.append(',');
            // Masking with 255 turns negative values into unsigned bytes, so -1 is sent as 255.
            s.append(bytes[i] & 255);
        }
        write(s.append("]}").toString());
    }

    private void write(String line) throws Exception {
        AdbShellStream s = stream;
        if (s == null) throw new IllegalStateException(name + " is not open");
        s.write(line + "\n");
    }

    @Override public void close() {
        AdbShellStream s = stream;
        // Cleared before closing, so a failed close still leaves the device marked closed.
        stream = null;
        if (s == null) return;
        try { s.close(); } catch (Exception e) { Log.w(TAG, name + " close", e); }
        Log.i(TAG, name + " off");
    }
}
