package com.selbevia.protocol.diag;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maskiert personenbezogene Daten in Log-Zeilen, bevor ein Diag-Report das Geraet verlaesst:
 * Seriennummern, Tokens/Passwoerter/SSIDs, E-Mail-, MAC-, IPv6- und IPv4-Adressen, Nearbo
 * Device-IDs und lange Hex-Kennungen (Android-ID, Schluessel).
 *
 * <p>Jeder Wert bekommt fuer die Lebensdauer des Redactors (ein Report) ein festes Pseudonym wie
 * {@code <ip-1>}, damit man einem Peer durch das ganze Log folgen kann, ohne ihn zu kennen.
 * Zeitstempel und Versionsnummern bleiben stehen.
 */
public final class DiagRedactor {
    private static final String[] KINDS = {"serial", "secret", "mail", "mac", "ip", "ip", "id", "hex"};
    // Group 1 is the value that is masked; anything around it stays. The key=value rules come
    // first so that a masked value is not masked again under another name.
    private static final Pattern[] PATTERNS = {
            Pattern.compile("(?i)\\bserial\\w*\\]?\\s*[=:]\\s*[\\[\"']?([^\\s\\],;&\"']+)"),
            Pattern.compile("(?i)\\b(?:token|password|passwd|secret|psk|ssid|username)\\]?\\s*[=:]\\s*[\\[\"']?([^\\s\\],;&\"']+)"),
            Pattern.compile("([\\w.%+-]+@[\\w-]+(?:\\.[\\w-]+)*\\.[A-Za-z]{2,})"),
            Pattern.compile("(?<![0-9A-Fa-f:-])((?:[0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2})(?![0-9A-Fa-f:-])"),
            // IPv6 needs "::" or eight groups, so clock times such as 12:34:56 stay.
            Pattern.compile("(?<![0-9A-Za-z:.])(?=[0-9A-Fa-f:]*::|(?:[0-9A-Fa-f]{1,4}:){7}[0-9A-Fa-f])"
                    + "(?=:*[0-9A-Fa-f])((?:[0-9A-Fa-f]{0,4}:){2,7}[0-9A-Fa-f]{0,4})(?![0-9A-Za-z:]|\\.\\d)"),
            Pattern.compile("(?<![\\d.])((?:(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|1?\\d?\\d))(?!\\.?\\d)"),
            Pattern.compile("\\b([a-z2-7]{26})\\b"),
            Pattern.compile("\\b((?=[0-9A-Fa-f]*[A-Fa-f])(?=[0-9A-Fa-f]*\\d)[0-9A-Fa-f]{16,})\\b"),
    };

    private final Map<String, String> pseudonyms = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    public synchronized String redact(String line) {
        for (int rule = 0; rule < PATTERNS.length; rule++) {
            Matcher m = PATTERNS[rule].matcher(line);
            StringBuilder out = null;
            int last = 0;
            while (m.find()) {
                if (out == null) out = new StringBuilder(line.length());
                out.append(line, last, m.start(1)).append(pseudonym(KINDS[rule], m.group(1)));
                last = m.end(1);
            }
            if (out != null) line = out.append(line, last, line.length()).toString();
        }
        return line;
    }

    private String pseudonym(String kind, String value) {
        return pseudonyms.computeIfAbsent(kind + '\u0000' + value.toLowerCase(Locale.ROOT),
                k -> "<" + kind + "-" + counters.merge(kind, 1, Integer::sum) + ">");
    }
}
