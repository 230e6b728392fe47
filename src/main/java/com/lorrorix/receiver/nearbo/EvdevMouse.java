package com.lorrorix.receiver.nearbo;

import android.util.Log;
import android.view.KeyEvent;

import dadb.AdbStream;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okio.Buffer;

/**
 * A mouse made by writing input events straight into one of the TV's
 * /dev/input/eventN nodes over adb.
 */
final class EvdevMouse implements VirtualMouse.Sink {
    private static final String TAG = "EvdevMouse";

    private static final int EV_SYN = 0x00;
    private static final int EV_KEY = 0x01;
    private static final int EV_REL = 0x02;
    private static final int REL_X = 0x00;
    private static final int REL_Y = 0x01;
    private static final int REL_WHEEL = 0x08;
    private static final int REL_HWHEEL = 0x06;

    /**
     * Captures the node path from a getevent header line.
     */
    private static final Pattern DEVICE = Pattern.compile("add device \\d+: (/dev/input/event\\d+)");
    /** Left, right and middle, by report bit. */
    private static final int[] BUTTONS = { 0x110, 0x111, 0x112 };

    private final LocalAdb adb;
    private AdbStream stream;
    /** Buttons held down as of the last report, one bit each. */
    private int buttons;
    private boolean wheel;
    private boolean hwheel;
    /**
     * Size of one input_event: an 8- or 16-byte timeval followed by 8 bytes of type, code and
     * value. Set per ABI in open.
     */
    private int eventSize = 16;

    EvdevMouse(LocalAdb adb) {
        this.adb = adb;
    }

    /**
     * The mouse among the TV's input nodes in a {@code getevent -lp} listing: one that
     * has both axes and a left button.
     */
    static String pickMouse(String nodes) {
        if (nodes == null) return null;
        String node = null;
        boolean relX = false, relY = false, left = false;
        boolean looksMouse = false;
        String picked = null;
        boolean pickedLooksMouse = false;
        // A sentinel header, so the last real node is scored like the rest.
        for (String line : (nodes + "\nadd device 0: end").split("\n")) {
            String t = line.trim();
            if (t.startsWith("add device")) {
                // The first fitting node wins, unless a later one is also named as a mouse
                // and the one picked so far is not.
                if (node != null && relX && relY && left
                        && (picked == null || (looksMouse && !pickedLooksMouse))) {
                    picked = node;
                    pickedLooksMouse = looksMouse;
                }
                Matcher m = DEVICE.matcher(t);
                node = m.find() ? m.group(1) : null;
                relX = relY = left = looksMouse = false;
            } else {
                if (t.startsWith("name:") && t.toLowerCase(Locale.ROOT).contains("mouse")) {
                    looksMouse = true;
                }
                // Matched anywhere in the line, the way getevent -lp lists axes and keys by name.
                if (line.contains("REL_X")) relX = true;
                if (line.contains("REL_Y")) relY = true;
                if (line.contains("BTN_LEFT")) left = true;
            }
        }
        return picked;
    }

    @Override public boolean isOpen() { return stream != null; }

    @Override
    public void open() throws Exception {
        if (stream != null) return;
        String listing = adb.runCapture("getevent -lp").get(6, TimeUnit.SECONDS);
        String node = pickMouse(listing);
        if (node == null) throw new IllegalStateException("no mouse node to write");

        // Read the wheels from this node's own section of the listing.
        String section = listing.substring(listing.indexOf(node));
        // The section starts at the node path, so searching from offset 10 skips past it and finds
        // the next device's header.
        int next = section.indexOf("add device", 10);
        if (next > 0) section = section.substring(0, next);
        wheel = section.contains("REL_WHEEL");
        hwheel = section.contains("REL_HWHEEL");

        String abi = adb.runCapture("getprop ro.product.cpu.abi").get(4, TimeUnit.SECONDS);
        // 64-bit ABIs use a 16-byte timeval, so each event is 24 bytes instead of 16.
        eventSize = abi != null && abi.contains("64") ? 24 : 16;

        // Raw bytes written to this stream land directly in the chosen input node.
        stream = adb.openRaw("cat > " + node);
        buttons = 0;
        Log.i(TAG, "mouse on " + node + " (" + eventSize + "-byte events, wheel " + wheel + ")");
    }

    @Override
    public void report(int... ev) throws Exception {
        AdbStream s = stream;
        if (s == null) throw new IllegalStateException("mouse is not open");
        int down = ev[0];
        // Each delta is cut to a signed byte. For example, 200 becomes -56, so callers must keep
        // deltas within -128..127.
        int dx = (byte) ev[1], dy = (byte) ev[2];
        int dWheel = (byte) ev[3], dHWheel = (byte) ev[4];

        Buffer b = new Buffer();
        for (int i = 0; i < BUTTONS.length; i++) {
            int bit = 1 << i;
            // Only buttons whose state changed since the last report produce key events.
            if ((down & bit) != (buttons & bit)) event(b, EV_KEY, BUTTONS[i], (down & bit) != 0 ? 1 : 0);
        }
        buttons = down;
        if (dx != 0) event(b, EV_REL, REL_X, dx);
        if (dy != 0) event(b, EV_REL, REL_Y, dy);
        if (dWheel != 0 && wheel) event(b, EV_REL, REL_WHEEL, dWheel);
        if (dHWheel != 0 && hwheel) event(b, EV_REL, REL_HWHEEL, dHWheel);
        // Nothing is written for an empty report. The SYN event closes the batch so the TV applies
        // it at once.
        if (b.size() > 0) {
            event(b, EV_SYN, 0, 0);
            s.getSink().write(b, b.size());
            s.getSink().flush();
        }

        // A wheel the node does not carry is sent as arrow keys, one per notch.
        if (dWheel != 0 && !wheel) arrows(dWheel > 0 ? KeyEvent.KEYCODE_DPAD_UP
                : KeyEvent.KEYCODE_DPAD_DOWN, Math.abs(dWheel));
        if (dHWheel != 0 && !hwheel) arrows(dHWheel > 0 ? KeyEvent.KEYCODE_DPAD_RIGHT
                : KeyEvent.KEYCODE_DPAD_LEFT, Math.abs(dHWheel));
    }

    private void arrows(int code, int notches) {
        // At most four arrow presses per report, however large the wheel delta.
        for (int i = 0; i < Math.min(notches, 4); i++) adb.key(code);
    }

    private void event(Buffer b, int type, int code, int value) {
        // With 24-byte events this is 16 zero bytes, followed by 2+2+4 little-endian bytes.
        for (int i = 0; i < eventSize - 8; i++) b.writeByte(0);  // timeval, left zero
        b.writeShortLe(type);
        b.writeShortLe(code);
        b.writeIntLe(value);
    }

    @Override
    public void close() {
        AdbStream s = stream;
        // Cleared first, so report fails from here on even if the shutdown below throws.
        stream = null;
        if (s == null) return;
        try {
            if (buttons != 0) {
                // Never leave a button latched down in the TV's input queue.
                Buffer b = new Buffer();
                for (int i = 0; i < BUTTONS.length; i++) {
                    if ((buttons & (1 << i)) != 0) event(b, EV_KEY, BUTTONS[i], 0);
                }
                event(b, EV_SYN, 0, 0);
                s.getSink().write(b, b.size());
                s.getSink().flush();
            }
            s.close();
        } catch (Exception e) {
            Log.w(TAG, "close", e);
        }
        buttons = 0;
        Log.i(TAG, "mouse off");
    }
}
