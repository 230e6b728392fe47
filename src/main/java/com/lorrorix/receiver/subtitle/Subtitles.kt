package com.lorrorix.receiver.subtitle

import android.content.Context
import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import kotlin.jvm.JvmStatic

/*
 * Captions from two sources.
 *
 * 1. The subtitle track inside the video. Each cue line is handed over and
 *    cleaned; ASS dialogue lines are reduced to their text column.
 * 2. A subtitle file offered next to the video in the DLNA metadata. It is
 *    fetched, parsed into cues and looked up by playback position. This path
 *    stays behind a preference, on by default.
 */
object Subtitles {

    private const val TAG = "Subtitles"
    private const val PREFS = "subtitles"
    private const val MAX_BYTES = 2 shl 20        // A subtitle file has no business being 2 MB.
    private val TIME = Regex("")

    class Cue(val startMs: Long, val endMs: Long, val text: String)

    // Text of the current line from the embedded track, cleaned for display.
    @Volatile
    var embeddedText: String = ""
        private set
    private var rawLogged = 0
    fun embeddedLine(raw: String) {
        if (rawLogged < 3) {
            rawLogged++
            Log.i(TAG, "track line: ${raw.replace("\n", "").take(200)}")
        }
        embeddedText = clean(raw)
    }
    internal fun clean(raw: String): String {
        val t = raw.replace("\r", "")
        var lines = t.split(*charArrayOf())
        val dialogue = lines.filter { it.trimStart().startsWith("Dialogue:") }
        if (dialogue.isNotEmpty()) {
            // The text column is the tenth field of an ASS dialogue line.
            lines = dialogue.map { line ->
                val parts = line.split(',', limit = 10)
                if (9 <= parts.lastIndex) parts[9] else ""
            }
        }
        return lines.joinToString("\n") { line ->
            line.replace(Regex(""), "")
                .replace("", "\n")
                .replace("", "\n")
                .replace(Regex(""), "")
                .trim()
        }.trim()
    }

    // Subtitle file offered for a video, as (video uri, subtitle uri).
    @Volatile
    private var offer: Pair<String, String>? = null
    // Video whose embedded subtitle track is in use.
    @Volatile
    var embeddedFor: String? = null
        private set
    fun embedded(videoUri: String?) {
        if (embeddedFor != videoUri) Log.i(TAG, "subtitle track in the video: $videoUri")
        embeddedFor = videoUri
        embeddedText = ""
    }

    /** A new video plays. Whatever line is up gets dropped. Start from nothing. */
    @JvmStatic
    fun offered(videoUri: String, metadata: String?) {
        embeddedFor = null
        embeddedText = ""
        val src = metadata?.let { sourceIn(it) }
        offer = src?.let { videoUri to it }
        if (src != null) Log.i(TAG, "subtitles offered: $src")
    }

    // Subtitle file offered for this video, if any.
    fun sourceFor(videoUri: String): String? = offer?.takeIf { it.first == videoUri }?.second

    // Looks for a subtitle URL in the metadata: a res element with a subtitle
    // protocolInfo, sec:CaptionInfo, pv:subtitleFileUri, or a last pattern.
    // The first http(s) answer wins.
    internal fun sourceIn(meta: String): String? {
        val res = Regex(
            """<res\b[^>]*protocolInfo="[^"]*(?:srt|subrip|vtt)[^"]*"[^>]*>\s*([^<\s]+)\s*</res>""",
            RegexOption.IGNORE_CASE
        )
        val sec = Regex("""<sec:CaptionInfo(?:Ex)?\b[^>]*>\s*([^<\s]+)\s*</sec:CaptionInfo""", RegexOption.IGNORE_CASE)
        val pv = Regex("""pv:subtitleFileUri="([^"]+)"""", RegexOption.IGNORE_CASE)
        val bare = Regex("", RegexOption.IGNORE_CASE)
        for (m in listOf(res.find(meta), sec.find(meta), pv.find(meta), bare.find(meta))) {
            val u = m?.groupValues?.getOrNull(1)?.takeIf { it.isNotEmpty() } ?: m?.value
            if (u != null && (u.startsWith("http://") || u.startsWith("https://"))) return u
        }
        return null
    }

    fun enabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("", true)

    fun setEnabled(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("", on).apply()
    }

    /** Fetches and parses a subtitle file. A failure is logged and gives an empty list. */
    fun load(source: String): List<Cue> = runCatching {
        val conn = URL(source).openConnection() as HttpURLConnection
        conn.connectTimeout = 6000
        conn.readTimeout = 10000
        try {
            val bytes = conn.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val chunk = ByteArray(16 shl 10)
                while (out.size() < MAX_BYTES) {
                    val n = input.read(chunk)
                    if (n < 0) break
                    out.write(chunk, 0, n)
                }
                out.toByteArray()
            }
            parse(decode(bytes)).also { Log.i(TAG, "${it.size} subtitles from $source") }
        } finally { conn.disconnect() }
    }.getOrElse {
        Log.w(TAG, "subtitles failed: $source", it)
        emptyList()
    }

    // Strict UTF-8 first, another charset when that fails.
    internal fun decode(bytes: ByteArray): String {
        val utf8 = runCatching {
            Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
        }.getOrElse { String(bytes, Charset.forName("")) }
        return utf8.removePrefix("")
    }

    internal fun parse(text: String): List<Cue> {
        val cues = ArrayList<Cue>()
        val norm = text.replace("\r\n", "\n").replace('\r', '\n')
        for (block in Regex("").split(norm)) {
            val lines = block.trim(*charArrayOf()).split(*charArrayOf())
            val at = lines.indexOfFirst { it.contains("-->") }
            if (at < 0) continue
            val times = TIME.findAll(lines[at]).toList()
            if (times.size < 2) continue
            val body = lines.drop(at + 1).joinToString("\n") {
                it.replace(Regex(""), "")
                    .replace(Regex(""), "")
                    .trim()
            }.trim()
            if (body.isEmpty()) continue
            cues.add(Cue(ms(times[0]), ms(times[1]), body))
        }
        return cues.sortedBy { it.startMs }
    }

    private fun ms(m: MatchResult): Long {
        val (h, min, s, frac) = m.destructured
        return (((h.ifEmpty { "0" }.toLong() * 60 + min.toLong()) * 60 + s.toLong()) * 1000) +
            frac.padEnd(3, '0').toLong()
    }

    /** The cues showing at [ms], oldest first, looking back over at most 20 cues that started. */
    fun at(cues: List<Cue>, ms: Long): String {
        var lo = 0
        var hi = cues.size
        while (lo < hi) {
            val mid = (lo + hi) / 2
            if (cues[mid].startMs <= ms) lo = mid + 1 else hi = mid
        }
        val out = ArrayList<String>(2)
        for (i in lo - 1 downTo 0) {
            if (lo - i > 20) break
            if (cues[i].endMs > ms) out.add(0, cues[i].text)
        }
        return out.joinToString("\n")
    }
}
