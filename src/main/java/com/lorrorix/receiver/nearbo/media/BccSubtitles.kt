/*
 * prepare rewrites a MediaRequest so that each bcc subtitle entry points to a local vtt copy.
 * fetch downloads the track text, toVtt turns its JSON body array into cues, and clock formats
 * each cue time. All of this blocks the caller's thread on network I/O.
 */
package com.lorrorix.receiver.nearbo.media

import android.content.Context
import android.net.Uri
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Bilibili subtitle tracks (.bcc) are fetched and rewritten to WEBVTT files
 * inside our own cache; the player then gets file:// URIs with a vtt format.
 * A track that fails to fetch or convert is dropped.
 */
object BccSubtitles {
    @JvmStatic
    fun prepare(context: Context, request: MediaRequest): MediaRequest {
        // Requests with no bcc track come back unchanged, and the cache directory is left
        // untouched.
        if (request.subtitles.none { it.format == "bcc" }) return request
        val dir = File(context.cacheDir, "bcc").apply {
            mkdirs()
            // Earlier files are cleared on every call that has a bcc track, so the directory holds
            // only this request's output.
            listFiles()?.forEach { it.delete() }
        }
        val subtitles = request.subtitles.mapIndexedNotNull { index, subtitle ->
            if (subtitle.format != "bcc") return@mapIndexedNotNull subtitle
            val vtt = runCatching {
                toVtt(fetch(subtitle.url))
            }.onFailure { Log.w("BccSubtitles", "subtitle ${subtitle.label} failed: $it") }.getOrNull()
                ?: return@mapIndexedNotNull null
            // Files are named by list index, so a track at index 2 becomes s2.vtt even if index 1
            // was dropped.
            val file = File(dir, "s$index.vtt")
            file.writeText(vtt)
            subtitle.copy(url = Uri.fromFile(file).toString(), format = "vtt")
        }
        Log.i("BccSubtitles", "subtitles ready: ${subtitles.size} of ${request.subtitles.size}")
        return request.copy(subtitles = subtitles)
    }

    private fun fetch(address: String): String {
        val connection = URL(address).openConnection() as HttpURLConnection
        connection.connectTimeout = 3000
        connection.readTimeout = 3000
        connection.setRequestProperty("Referer", "https://www.bilibili.com/")
        connection.setRequestProperty("User-Agent", "Mozilla/5.0")
        try {
            // A non-2xx status throws, and prepare's runCatching then drops that track.
            check(connection.responseCode in 200..299) { "HTTP ${connection.responseCode}" }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun toVtt(json: String): String {
        val body = JSONObject(json).optJSONArray("body") ?: error("no body")
        val out = StringBuilder("WEBVTT\n\n")
        for (i in 0 until body.length()) {
            // Non-object entries and blank content are skipped instead of failing the whole track.
            val cue = body.optJSONObject(i) ?: continue
            val text = cue.optString("content").trim()
            if (text.isEmpty()) continue
            out.append(clock(cue.optDouble("from", 0.0))).append(" --> ")
                .append(clock(cue.optDouble("to", 0.0))).append('\n')
                .append(text.replace("-->", "->")).append("\n\n")
        }
        return out.toString()
    }

    private fun clock(seconds: Double): String {
        // For example, 3725.5 seconds gives 3725500 ms, which prints as 01:02:05.500. Negative
        // times clamp to zero.
        val ms = (seconds * 1000).toLong().coerceAtLeast(0)
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000)
    }
}
