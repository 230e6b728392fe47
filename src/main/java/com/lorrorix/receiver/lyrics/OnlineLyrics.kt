package com.lorrorix.receiver.lyrics

import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Online lyrics lookup:
 *   1. NetEase — searched with title and artist
 *   2. LRCLIB  — the fallback tried second
 *
 * A synced match is preferred over a plain one.
 *
 * The whole network round is gated on the title holding still for 3 s,
 * so skipping through tracks does not query both APIs for every track.
 * Results are cached per title, artist and duration bucket.
 */
object OnlineLyrics {

    private const val TAG = "OnlineLyrics"
    private const val LRCLIB = "https://lrclib.net/api/"
    private const val NETEASE = "https://music.163.com/api/"
    private const val STABLE_MS = 3000L
    private const val RETRY_MS = 20_000L

    /**
     * One worker thread means lookups run one at a time, in submission order.
     */
    private val io = Executors.newSingleThreadExecutor {
        Thread(it, TAG).apply { isDaemon = true }
    }

    @Volatile var hidden = false

    private class Entry {
        @Volatile var busy = false
        @Volatile var lyrics: String? = null   // null until a lookup succeeded
        @Volatile var retryAt = 0L             // no new search before this
    }

    /** Bounded, access-ordered (least recently used entries drop first). */
    private class LyricsCache : LinkedHashMap<String, Entry>(16, 0.75f, true) {
        /**
         * The cache is access-ordered, so even a plain read reorders it. That is why every use
         * sits inside the synchronized get.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>?) = size > 64
    }

    private val cache = LyricsCache()

    // Stability gate — when the current title was first seen.
    private var seenTitle = ""
    private var seenAt = 0L

    /**
     * Durations are bucketed: 185000 ms gives 61 and 186000 ms gives 62, so near-equal durations
     * can still land in different keys.
     */
    private fun key(title: String, artist: String, durationMs: Long): String =
        "${title}\u0000${artist}\u0000${durationMs / 3000}"  // 3 s buckets

    /** The cached lyrics for the track, or `""`. The second value says
     *  whether a fetch is in flight. */
    @Synchronized
    fun get(title: String, artist: String, durationMs: Long): Pair<String, Boolean> {
        val t = title.trim()
        if (t.isEmpty()) return "" to false
        val now = SystemClock.elapsedRealtime()

        // Only the title resets the clock. An artist or duration change under the same title does
        // not restart the 3 s wait.
        if (t != seenTitle) { seenTitle = t; seenAt = now }
        val k = key(t, artist.trim(), durationMs)
        val cached = cache[k]
        // A clean miss is stored as "", which is non-null. That track is answered with "" from
        // here on and is never searched again.
        cached?.lyrics?.let { return it to false }  // confirmed online
        // Cached lyrics return before this gate, so a known track shows at once. A title still
        // inside its first 3 s gets no cache entry, so skipped tracks never fill the cache.
        if (now - seenAt < STABLE_MS) return "" to false  // skipping — wait
        val e = cached ?: Entry().also { cache[k] = it }
        if (e.busy) return "" to true
        if (now < e.retryAt) return "" to false

        e.busy = true
        val a = artist.trim()
        io.execute {
            val lyrics = runCatching { lookup(t, a, durationMs) }
                .onFailure { Log.w(TAG, "lookup failed: $it") }
                .getOrNull()
            if (lyrics != null) Log.i(TAG, "lyrics ${lyrics.length} chars")
            // The result and retryAt are written before busy is cleared. A caller that sees busy
            // false therefore also sees the outcome.
            e.lyrics = lyrics
            // Only a thrown failure sets a retry time. A clean miss returns "" and is cached for
            // good.
            if (lyrics == null) e.retryAt = SystemClock.elapsedRealtime() + RETRY_MS
            e.busy = false
        }
        return "" to true
    }

    /** NetEase first, LRCLIB second. A timed result of either wins,
     *  otherwise any plain one. Throws only when nothing came back and a
     *  request failed, so the caller retries after RETRY_MS; a clean miss
     *  returns "". */
    private fun lookup(title: String, artist: String, durationMs: Long): String {
        var failure: IOException? = null
        val ne = try {
            netease(title, artist, durationMs)
        } catch (e: IOException) {
            failure = e; ""
        }
        if (timed(ne)) return ne
        val lr = try {
            lrclib(title, artist, durationMs)
        } catch (e: IOException) {
            // The NetEase failure is kept when both fail. An LRCLIB failure is recorded only if
            // NetEase did not throw.
            if (failure == null) failure = e; ""
        }
        if (timed(lr)) return lr
        if (ne.isNotEmpty()) return ne  // plain beats empty for the cache
        if (lr.isNotEmpty()) return lr
        // A request failure surfaces only when neither source gave text.
        if (failure != null) throw failure!!
        return ""  // a clean miss on both
    }

    /**
     * This matches a time tag such as "[01:23". Header tags such as "[ar:" do not match.
     */
    private val TIME = Regex("""\[\d{1,3}:\d{2}""")

    private fun timed(s: String) = s.isNotBlank() && TIME.containsMatchIn(s)

    // ── NetEase: web-api search ──

    /** Title + artist search → best-matching song ids → the lyric.
     *  Returns "" when nothing usable was found. */
    private fun netease(title: String, artist: String, durationMs: Long): String {
        val q = "$title ${artist.replace('·', ' ')}".trim()
        val answer = http("${NETEASE}search/get/web?type=1&limit=20&s=${enc(q)}")
            ?: return ""
        val songs = try { JSONObject(answer) } catch (e: JSONException) {
            throw IOException("unreadable search answer", e)
        }.optJSONObject("result")
            ?.optJSONArray("songs") ?: return ""

        val wantTitle = norm(title)
        val wantBare = norm(plainTitle(title))
        data class Hit(val id: Long, val score: Long)
        val hits = buildList {
            for (i in 0 until songs.length()) {
                val s = songs.getJSONObject(i)
                val name = s.optString("name", "")
                val base = when {
                    // Exact title scores 4000 and bare title 2000. Each artist found in the
                    // requested artist adds 1000.
                    norm(name) == wantTitle -> 4000L
                    norm(plainTitle(name)) == wantBare -> 2000L
                    else -> continue  // not the requested song at all
                }
                var score = base
                s.optJSONArray("artists")?.let { arr ->
                    for (j in 0 until arr.length()) {
                        val n = arr.getJSONObject(j).optString("name", "")
                        if (n.isNotEmpty() && norm(artist).contains(norm(n))) score += 1000
                    }
                }
                val dur = s.optLong("duration", 0L)
                if (durationMs > 0 && dur > 0)
                    // The penalty is one point per second off, capped at 999. It can never cancel
                    // an artist bonus or cross a title tier; 5000 ms off costs 5.
                    score -= minOf(999L, abs(dur - durationMs) / 1000)  // seconds off
                add(Hit(s.optLong("id"), score))
            }
        }
        // Try the three best candidates; a blank or instrumental body falls
        // through to the next one.
        for (h in hits.sortedByDescending { it.score }.take(3)) {
            val body = http("${NETEASE}song/lyric?lv=1&tv=-1&id=${h.id}") ?: continue
            val text = try { JSONObject(body) } catch (e: JSONException) {
                throw IOException("unreadable lyric answer", e)
            }.optJSONObject("lrc")
                ?.optString("lyric", "").orEmpty()
            // "Pure music, please enjoy" — an instrumental's stored body.
            if (text.isBlank() || text.contains("纯音乐，请欣赏")) continue
            return text
        }
        return ""
    }

    private fun norm(s: String) =
        s.lowercase().replace('（', '(').replace('）', ')').replace(Regex("""\s+"""), "")

    /** "Title (Live)" / "Title - Remastered 2011" → "Title". */
    private fun plainTitle(t: String): String {
        // One trailing bracket group is dropped. If nothing remains, as for "(Intro)", the
        // original title is used.
        var s = t.replace(Regex("""\s*[(（\[【][^)）\]】]*[)）\]】]\s*$"""), "")
        s = s.replace(Regex("""\s+-\s+.*$"""), "")
        return s.trim().ifEmpty { t }
    }

    // ── LRCLIB: search API ──

    /** LRCLIB search; synced and plain candidates are each ranked by
     *  duration closeness. The closest synced one wins unless it is more
     *  than 6 s off and a closer plain one exists. */
    private fun lrclib(title: String, artist: String, durationMs: Long): String {
        val durSec = Math.round(durationMs / 1000.0)
        val answer = http(
            "${LRCLIB}search?track_name=${enc(title)}" +
                if (artist.isEmpty()) "" else "&artist_name=${enc(artist)}",
        ) ?: return ""  // 404: no match
        val arr = try { JSONArray(answer) } catch (e: JSONException) {
            throw IOException("unreadable search answer", e)
        }
        val n = minOf(20, arr.length())

        var best = ""; var bestDiff = Long.MAX_VALUE
        var anyPlain = ""; var anyPlainDiff = Long.MAX_VALUE
        for (i in 0 until n) {
            val o = arr.getJSONObject(i)
            // With no known duration every diff is 0, and the strict < keeps the first non-blank
            // candidate.
            val diff = if (durSec > 0)
                abs(Math.round(o.optDouble("duration", 0.0)) - durSec)
            else 0L
            val synced = if (o.isNull("syncedLyrics")) "" else o.optString("syncedLyrics", "")
            if (synced.isNotBlank() && diff < bestDiff) { best = synced; bestDiff = diff }
            val plain = if (o.isNull("plainLyrics")) "" else o.optString("plainLyrics", "")
            if (plain.isNotBlank() && diff < anyPlainDiff) {
                anyPlain = plain; anyPlainDiff = diff
            }
        }
        // Example: synced 8 s off versus plain 2 s off picks plain. Synced 8 s off versus plain 10
        // s off picks synced.
        if (best.isNotEmpty() && (bestDiff <= 6 || anyPlain.isEmpty() || bestDiff <= anyPlainDiff)) return best
        return anyPlain
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    // ── http ──

    private const val MAX_BODY = 512 * 1024

    /** GET → body, or null on 404. Bodies over MAX_BODY are rejected. */

    /**
     * Where a request goes: the host's own address, or, when the device property debug.nearbo.lyrics_url
     * names a base such as http://127.0.0.1:8473, the same path and query there (a dev override,
     * read through getprop on every call as AppUpdate does).
     */
    private fun hosted(url: String): String {
        val base = runCatching {
            val p = ProcessBuilder("getprop", "debug.nearbo.lyrics_url").redirectErrorStream(true).start()
            p.inputStream.bufferedReader().useLines { it.firstOrNull()?.trim().orEmpty() }
        }.getOrDefault("")
        return if (base.startsWith("http://") || base.startsWith("https://"))
            base.trimEnd('/') + url.substringAfter("://").let { it.substring(it.indexOf('/')) } else url
    }

    private fun http(url: String): String? {
        val conn = URL(hosted(url)).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 8000
            conn.readTimeout = 10000
            conn.setRequestProperty("User-Agent", "LyricsClient (https://lyrics-client.example)")
            conn.setRequestProperty("Accept", "application/json")
            if (url.startsWith(NETEASE))
                conn.setRequestProperty("Referer", "https://music.163.com/")
            // Any status other than 200 or 404 throws. That counts as a failure and schedules a
            // retry.
            return when (val code = conn.responseCode) {
                404 -> null
                200 -> conn.inputStream.use { i ->
                    val out = ByteArrayOutputStream()
                    val buf = ByteArray(8192)
                    while (true) {
                        val k = i.read(buf)
                        if (k <= 0) break
                        out.write(buf, 0, k)
                        // The check runs after each write, so up to MAX_BODY plus one buffer is
                        // held before rejecting.
                        if (out.size() > MAX_BODY)
                            throw IOException("lyrics answer too large")
                    }
                    String(out.toByteArray(), Charsets.UTF_8)
                }
                else -> throw IOException("HTTP $code ${url.substringBefore('?')}")
            }
        } finally {
            conn.disconnect()
        }
    }
}
