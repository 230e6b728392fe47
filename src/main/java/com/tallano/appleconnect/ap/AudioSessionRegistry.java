/*
 * Tracks live AirPlay audio sessions in memory and keeps a persisted list of sessions whose
 * teardown may still be owed. opened stores a tab-separated record in a SharedPreferences string
 * set, closed removes it only after a real teardown, and reapStale retries leftover records on a
 * background thread. install must run first for opened and closed to persist anything; without a
 * context they only update the in-memory set. LOCK serialises the read-modify-write steps on the
 * stored set in opened, closed and the reapStale merge.
 */
package com.tallano.appleconnect.ap;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AudioSessionRegistry {
  private static final Set<AirPlaySession> ACTIVE = ConcurrentHashMap.newKeySet();
  private static final Object LOCK = new Object();
  private static final String PREFS = "aircast", KEY = "pending_audio_teardown", TAG = "AppleConnect";
  /**
   * Seven days, or 604,800,000 ms. Records older than this are dropped instead of retried.
   */
  private static final long MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;
  /**
   * Holds the application context, never an activity's. It is volatile so session threads see a
   * context installed from another thread.
   */
  private static volatile Context app;

  private AudioSessionRegistry() {}

  public static void install(Context context) {
    if (context != null) app = context.getApplicationContext();
  }

  static void opened(AirPlaySession session) {
    ACTIVE.add(session);
    Context context = app;
    if (context == null) return;
    String line = record(session, System.currentTimeMillis());
    synchronized (LOCK) {
      SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      // Copies the stored set because the set returned by getStringSet must not be modified in
      // place; a new set is written back.
      Set<String> lines = new HashSet<>(preferences.getStringSet(KEY, new HashSet<String>()));
      // Drops any older line for the same host, port and stream id first, so reopening leaves a
      // single record with a fresh time.
      removeMatching(lines, session);
      lines.add(line);
      // commit writes synchronously, so the record is on disk before this method returns.
      preferences.edit().putStringSet(KEY, lines).commit();
    }
    Log.i(TAG, "audio output registered "
        + session.receiver.name + " " + session.host() + ":" + session.port());
  }

  static void closed(AirPlaySession session, boolean teardown) {
    ACTIVE.remove(session);
    Context context = app;
    if (context == null) return;
    synchronized (LOCK) {
      SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      Set<String> lines = new HashSet<>(preferences.getStringSet(KEY, new HashSet<String>()));
      // Without a teardown, the line stays for reapStale to retry. A write happens only when a
      // line was actually removed.
      if (teardown && removeMatching(lines, session)) {
        preferences.edit().putStringSet(KEY, lines).commit();
      }
    }
    Log.i(TAG, "audio output closed " + session.receiver.name
        + " " + session.host() + ":" + session.port()
        + " teardown=" + teardown + (teardown ? "" : " (kept for retry)"));
  }

  public static int activeCount() {
    return ACTIVE.size();
  }

  public static List<AirPlaySession> active() {
    return new ArrayList<>(ACTIVE);
  }

  public static void forceCloseAll(String reason) {
    // The concurrent set tolerates sessions leaving during the loop. A runtime failure in one
    // session is logged and does not stop the rest.
    for (AirPlaySession session : ACTIVE) {
      try {
        session.forceClose(reason);
      } catch (RuntimeException failure) {
        Log.w(TAG, "force close failed", failure);
      }
    }
  }

  /**
   * Also prunes lines that fail to parse, so malformed entries vanish on the next open or close.
   */
  private static boolean removeMatching(Set<String> lines, AirPlaySession session) {
    boolean changed = false;
    for (String line : new ArrayList<>(lines)) {
      Record record = Record.parse(line);
      if (record == null) {
        lines.remove(line);
        changed = true;
      } else if (record.host.equals(session.host())
          && record.port == session.port()
          && record.streamId == session.streamId()) {
        lines.remove(line);
        changed = true;
      }
    }
    return changed;
  }

  /**
   * Writes nine fields in the order Record.parse expects. Null text becomes empty, and tabs inside
   * values become spaces, so field positions stay fixed.
   */
  private static String record(AirPlaySession session, long now) {
    return session.host()
        + "\t" + session.port() + "\t" + (session.airPlay2() ? 1 : 0)
        + "\t" + safe(session.sessionToken())
        + "\t" + session.streamId()
        + "\t" + safe(session.dacpId())
        + "\t" + safe(session.activeRemote())
        + "\t" + safe(session.receiver.deviceId())
        + "\t" + now;
  }

  private static String safe(String value) {
    return value == null ? "" : value.replace('\t', ' ');
  }

  static final class Record {
    final String host, session, dacp, activeRemote, deviceId;
    final int port;
    final boolean v2;
    final long streamId, created;

    private Record(String host, int port, boolean v2,
        String session, long streamId, String dacp, String activeRemote,
        String deviceId, long created) {
      this.host = host;
      this.port = port;
      this.v2 = v2;
      this.session = session;
      this.streamId = streamId;
      this.dacp = dacp;
      this.activeRemote = activeRemote;
      this.deviceId = deviceId;
      this.created = created;
    }

    static Record parse(String line) {
      try {
        // The limit of -1 keeps trailing empty fields, so a record with empty ids still splits
        // into nine parts. Bad numbers return null through the catch.
        String[] parts = line.split("\t", -1);
        if (parts.length < 9) return null;
        return new Record(parts[0], Integer.parseInt(parts[1]),
            "1".equals(parts[2]), parts[3], Long.parseLong(parts[4]),
            parts[5], parts[6], parts[7], Long.parseLong(parts[8]));
      } catch (RuntimeException ex) {
        return null;
      }
    }
  }

  /**
   * Retries teardown of recorded audio sessions on a background thread;
   * entries older than MAX_AGE_MS or unreadable are dropped.
   */
  public static void reapStale(Context context) {
    if (context == null) return;
    install(context);
    Context application = context.getApplicationContext();
    SharedPreferences preferences = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // The snapshot is taken on the calling thread, and the worker uses only this copy.
    Set<String> pending = new HashSet<>(preferences.getStringSet(KEY, new HashSet<String>()));
    if (pending.isEmpty()) return;
    Thread worker = new Thread(() -> {
      Set<String> remaining = new HashSet<>();
      long cutoff = System.currentTimeMillis() - MAX_AGE_MS;
      int done = 0, failed = 0;
      for (String line : pending) {
        Record record = Record.parse(line);
        // Expired and unreadable lines never enter remaining, so the final merge deletes them.
        if (record == null || record.created < cutoff) continue;
        boolean busy = false;
        for (AirPlaySession session : ACTIVE) {
          // A live session on the same host and port defers the record. Unlike removeMatching,
          // this match ignores the stream id.
          if (session.host().equals(record.host) && session.port() == record.port) {
            busy = true;
            break;
          }
        }
        if (busy) {
          remaining.add(line);
          continue;
        }
        // Pairing credentials are looked up under "pair_" plus the device id. A record without a
        // device id is torn down with null credentials.
        HapPairing.Credentials credentials = record.deviceId == null
            || record.deviceId.isEmpty() ? null : HapPairing.Credentials.parse(
                application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString("pair_" + record.deviceId, null));
        if (StaleTeardown.teardown(record, credentials,
            message -> Log.i(TAG, message))) {
          done++;
        } else {
          failed++;
          remaining.add(line);
        }
      }
      synchronized (LOCK) {
        // Removes only the lines this pass finished or dropped; lines added or removed meanwhile stand.
        Set<String> current = new HashSet<>(preferences.getStringSet(KEY, new HashSet<String>()));
        for (String line : pending) {
          if (!remaining.contains(line)) current.remove(line);
        }
        // apply writes to disk asynchronously, but later reads in this process already see the
        // merged set.
        preferences.edit().putStringSet(KEY, current).apply();
      }
      Log.i(TAG, "stale audio teardown: done=" + done + " failed=" + failed
          + " pending=" + remaining.size());
    }, "AirPlay-stale-teardown");
    worker.setDaemon(true);
    worker.start();
  }
}
