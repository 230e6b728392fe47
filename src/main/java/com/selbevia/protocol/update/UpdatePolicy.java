package com.selbevia.protocol.update;

import java.net.URI;
import java.util.Locale;

/**
 * The decisions behind an update: whether a fetched manifest is an offer, whether a URL may be
 * trusted, and whether a check is due.
 *
 * <p>Everything here is a pure function over plain values.
 */
public final class UpdatePolicy {

    /** Re-check at most once per day. */
    public static final long CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000;

    /** After a check attempt fails, retry after a shorter wait. */
    public static final long RETRY_AFTER_FAILURE_MS = 60L * 60 * 1000;

    /** How long a snooze lasts. */
    public static final long SNOOZE_MS = 24L * 60 * 60 * 1000;

    public enum Verdict {
        /** The manifest describes a newer, installable build. */
        OFFER,
        /** Nothing to do; the installed build is current. */
        UP_TO_DATE,
        /** Newer, but needs a newer Android. */
        OS_TOO_OLD
    }

    private UpdatePolicy() {}

    /** Judges a manifest against what is actually installed. Pure; safe anywhere. */
    public static Verdict judge(UpdateManifest m, long installedVersionCode, int deviceSdkInt) {
        // An equal version counts as up to date. Because the version check comes first, an older
        // build never yields OS_TOO_OLD.
        if (m.versionCode <= installedVersionCode) {
            return Verdict.UP_TO_DATE;
        }
        if (deviceSdkInt < m.minSdk) {
            return Verdict.OS_TOO_OLD;
        }
        return Verdict.OFFER;
    }

    /**
     * A URL is allowed only when it has a host and no user info, and is https, or is plain
     * http to 127.0.0.1 or localhost when the caller allows that. Anything else is refused.
     */
    public static boolean urlAllowed(String url, boolean allowPlainHttpLoopback) {
        try {
            URI u = new URI(url);
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            if (host.isEmpty() || u.getUserInfo() != null) {
                return false;
            }
            if ("https".equals(scheme)) {
                return true;
            }
            return allowPlainHttpLoopback && "http".equals(scheme)
                    && ("127.0.0.1".equals(host) || "localhost".equals(host));
        } catch (Exception e) {
            return false;
        }
    }

    /** Lowercase hex of {@code bytes}. */
    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking keeps negative bytes to two digits: byte -1 gives "ff", not "ffffffff".
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Whether a background check should run now.
     *
     * @param lastCheckMs time of the most recent attempt
     * @param lastFailedMs time of the most recent failed attempt
     */
    public static boolean checkDue(long nowMs, long lastCheckMs, long lastFailedMs) {
        if (lastFailedMs > nowMs || lastCheckMs > nowMs) {
            return true; // the clock moved backwards; do not stop forever
        }
        // The retry wait applies only when the failure is newer than the last check. For example,
        // with a check at 0 and a failure at 600,000 ms, any now below 4,200,000 is false. After
        // that, the 24 h rule from lastCheckMs decides.
        if (nowMs - lastFailedMs < RETRY_AFTER_FAILURE_MS && lastFailedMs > lastCheckMs) {
            return false;
        }
        // A lastCheckMs of 0 makes any present-day wall-clock time due.
        return nowMs - lastCheckMs >= CHECK_INTERVAL_MS;
    }

    /**
     * Whether a "later" snooze still suppresses the offer. A snooze covers only the build it was
     * given for, and only for {@link #SNOOZE_MS} after it was given.
     */
    public static boolean snoozed(long nowMs, long snoozedVersionCode, long snoozedAtMs,
                                  long currentVersionCode) {
        if (snoozedVersionCode != currentVersionCode) {
            return false;           // another build is not covered by this "later"
        }
        if (snoozedAtMs > nowMs) {
            return false;           // backwards clock; do not snooze forever
        }
        // For example, a snooze given at T still holds at T+86,399,999 and ends at T+86,400,000.
        return nowMs - snoozedAtMs < SNOOZE_MS;
    }
}
