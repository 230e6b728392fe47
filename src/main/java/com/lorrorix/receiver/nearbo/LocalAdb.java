package com.lorrorix.receiver.nearbo;

import android.content.Context;
import android.util.Log;

import com.lorrorix.receiver.LauncherAdb;

import dadb.AdbShellStream;
import dadb.AdbStream;
import dadb.Dadb;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The remote's link to the TV's own adbd on 127.0.0.1:5555. Unlike LauncherAdb, which opens a
 * connection per command, the link stays open, because keys and mouse reports come many times a
 * second. It signs with LauncherAdb's key pair (and its import), so one "allow" on the TV covers
 * both.
 */
final class LocalAdb {
    private static final String TAG = "LocalAdb";
    private static final String HOST = "127.0.0.1";
    private static final int PORT = 5555;

    private final Context app;
    /** One daemon thread, so keys run in the order they were pressed. */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "LocalAdb");
        t.setDaemon(true);
        return t;
    });
    private Dadb dadb;

    LocalAdb(Context app) {
        this.app = app.getApplicationContext();
    }

    private synchronized Dadb link() {
        if (dadb == null) dadb = Dadb.create(HOST, PORT, LauncherAdb.INSTANCE.keys(app));
        return dadb;
    }

    /** Drops the link after a failure, so the next command connects afresh. */
    synchronized void close() {
        Dadb d = dadb;
        dadb = null;
        if (d != null) {
            try { d.close(); } catch (Exception ignored) { }
        }
    }

    /** The shell command's output; throws when adbd cannot be reached or refuses the key. */
    String shell(String cmd) throws Exception {
        try {
            return link().shell(cmd).getAllOutput();
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    AdbShellStream openShell(String cmd) throws Exception {
        try {
            return link().openShell(cmd);
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    AdbStream openRaw(String cmd) throws Exception {
        try {
            return link().open("shell:" + cmd);
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    Future<String> runCapture(String cmd) {
        return io.submit(() -> shell(cmd));
    }

    /** A key press through {@code input keyevent}, queued behind the earlier ones. */
    void key(int keyCode) {
        io.execute(() -> {
            try {
                shell("input keyevent " + keyCode);
            } catch (Exception e) {
                Log.w(TAG, "key " + keyCode + " failed: " + e);
            }
        });
    }
}
