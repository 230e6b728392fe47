/*
 * Turns a stream URL into a danmaku source and fetches timed comment items for it. sourceOf reads
 * a URL-encoded source from the #nearbo-danmaku= fragment, or else builds a comment XML address
 * from a cid in the file path; strip removes the nearbo fragments so the bare URL can be played.
 * loadStreaming dispatches on the source prefix: the tencent:, iqiyi: and mgtv: branches page
 * through segments and hand growing, time-sorted snapshots to a Sink, while any other source goes
 * through load, which downloads and parses one XML document. Every HTTP request passes through
 * hosted, so one device property can redirect all of them.
 */
package com.lorrorix.receiver.danmaku

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.util.Xml
import java.io.ByteArrayOutputStream
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.zip.Inflater
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * 弹幕：拉取 + 解析 B 站 XML，以及腾讯/爱奇艺/芒果的分段弹幕。
 *
 * 弹幕地址以 `#nearbo-danmaku=` 片段携带，或退化为按视频文件的 cid 拼。
 */
object Danmaku {

    private const val TAG = "Danmaku"
    private const val PREFS = "danmaku"
    /**
     * sourceOf looks for this fragment; strip keeps its own list that repeats it alongside the
     * page and cover fragments.
     */
    private const val MARK = "#nearbo-danmaku="

    // 直链里带的 cid（回退用）：/<cid>[_xxx]-<n>-<n>.m4s / .flv / .mp4
    private val CID = Regex("""/(\d{5,})(?:_[A-Za-z0-9]+)?-\d+-\d+\.(?:m4s|flv|mp4)""")

    /** 去掉流地址里的 nearbo 片段（弹幕/分P/封面），还原干净 URL */
    @JvmStatic
    fun strip(url: String): String {
        // Each mark is cut from its start up to the next '#' or the end, so
        // "v.mp4#nearbo-page=2#nearbo-cover=x" loses "#nearbo-page=2" and then "#nearbo-cover=x",
        // leaving "v.mp4"; only the first occurrence of each mark is removed.
        val marks = arrayOf("#nearbo-danmaku=", "#nearbo-page=", "#nearbo-cover=")
        var u = url
        for (mark in marks) {
            val i = u.indexOf(mark)
            if (i < 0) continue
            // end lands on the next '#', so the text kept from end still starts with that '#' and
            // the following fragment survives intact.
            val end = u.indexOf('#', i + mark.length).let { if (it < 0) u.length else it }
            u = u.substring(0, i) + u.substring(end)
        }
        return u
    }

    /** 从流地址里认弹幕源：`#nearbo-danmaku=<xml-url>` 优先，退化按 cid 拼 */
    @JvmStatic
    fun sourceOf(url: String): String? {
        val i = url.indexOf(MARK)
        if (i >= 0) {
            // The value runs to the next '#' or the end; if URL-decoding fails the method returns
            // null and does not fall back to the cid.
            val end = url.indexOf('#', i + MARK.length).let { if (it < 0) url.length else it }
            return runCatching {
                URLDecoder.decode(url.substring(i + MARK.length, end), "UTF-8")
            }.getOrNull()
        }
        // A path such as "/12345678-1-30080.m4s" yields cid 12345678, and the address is that
        // cid's comment XML; fewer than five digits does not match.
        val cid = CID.find(url)?.groupValues?.get(1) ?: return null
        return "https://comment.bilibili.com/$cid.xml"
    }

    /** 弹幕总开关：默认开 */
    @JvmStatic
    fun enabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("on", true)

    /**
     * apply writes in the background; enabled reads "on" and reports true until it has been set
     * once.
     */
    @JvmStatic
    fun setEnabled(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("on", on).apply()
    }

    /** 流式取弹幕，拉到一片就 `sink.accept(items)`（可能多次，最后一次传全部）。
     *  tencent/iqiyi/mgtv 边翻段边就地 sink；其余源整份 load 后交付一次。
     *  sink 返回 false 时中止翻段。 */
    @JvmStatic
    fun loadStreaming(source: String, sink: Sink) {
        // out gathers items from every segment; flush sorts it in place and hands the sink a copy,
        // so each call delivers everything so far and later additions do not change lists already
        // delivered.
        val out = ArrayList<Item>()
        fun flush(): Boolean {
            if (out.size > 1) out.sortBy { it.ms }
            return sink.accept(ArrayList(out))
        }
        try {
            when {
                source.startsWith("tencent:") -> {
                    val vid = source.removePrefix("tencent:")
                    val referer = "https://v.qq.com/"
                    // A failed or missing segment index leaves idx null, which switches both the
                    // segment list and the stop rule below.
                    val idx: JSONObject? = runCatching {
                        JSONObject(text("https://dm.video.qq.com/barrage/base/$vid", referer))
                            .optJSONObject("segment_index")
                    }.getOrNull()
                    val segs = ArrayList<Pair<Long, String>>()
                    if (idx != null) {
                        val keys = idx.keys()
                        while (keys.hasNext()) {
                            val s = idx.optJSONObject(keys.next()) ?: continue
                            // A missing or non-numeric segment_start counts as 0 when sorting.
                            segs.add((s.optString("segment_start").toLongOrNull() ?: 0L) to s.optString("segment_name"))
                        }
                    }
                    if (segs.size > 1) segs.sortBy { it.first }
                    // With no index, 240 guessed 30-second windows are tried, covering 0 to
                    // 7,200,000 ms; i = 2 gives "t/v1/60000/90000".
                    if (segs.isEmpty()) for (i in 0 until 240) {
                        val startMs = i * 30_000L
                        segs.add(startMs to "t/v1/${i * 30_000}/${(i + 1) * 30_000}")
                    }
                    var empties = 0
                    for ((j, seg) in segs.withIndex()) {
                        val name = seg.second
                        val arr: JSONArray? = runCatching {
                            JSONObject(text("https://dm.video.qq.com/barrage/segment/$vid/$name", referer)).optJSONArray("barrage_list")
                        }.getOrNull()
                        if (arr == null || arr.length() == 0) {
                            // Three empty or failed segments in a row end the guessed walk; with a
                            // real index, empty segments are skipped and the walk goes to the end.
                            if (++empties >= 3 && idx == null) break
                            continue
                        }
                        empties = 0
                        // At most 200 items per segment are kept; content_style position 2 marks
                        // an item fixed, and a missing or malformed colour becomes -1.
                        for (k in 0 until arr.length().coerceAtMost(200)) {
                            val o = arr.optJSONObject(k) ?: continue
                            val content = o.optString("content").trim()
                            if (content.isEmpty()) continue
                            val style = runCatching { JSONObject(o.optString("content_style")) }.getOrNull()
                            val ms = o.optString("time_offset").toLongOrNull() ?: continue
                            out.add(Item(ms, content, color(style?.optString("color")), (style?.optInt("position", 1) ?: 1) == 2))
                        }
                        // Flushes after every fourth segment (j = 3, 7, 11, ...); the remainder is
                        // delivered by the final flush after the when.
                        if (j % 4 == 3 && !flush()) return   // sink 要求停止
                    }
                }

                source.startsWith("iqiyi:") -> {
                    val tvId = source.removePrefix("iqiyi:")
                    // The path uses the tvId's third- and fourth-from-last characters and its last
                    // two, so "123456789" becomes "/67/89/123456789_300_1.z"; shorter ids cannot
                    // form it.
                    if (tvId.length < 4) return
                    val segItem = Regex("""<bulletInfo>(.*?)</bulletInfo>""", RegexOption.DOT_MATCHES_ALL)
                    // Up to 72 segments; a failed download ends the loop, and each body is
                    // inflated before its bulletInfo blocks are matched, with at most 1000 items
                    // per segment.
                    for (seg in 1..72) {
                        val data = runCatching {
                            bytes("https://cmts.iqiyi.com/bullet/${tvId.substring(tvId.length - 4, tvId.length - 2)}/" +
                                  "${tvId.takeLast(2)}/${tvId}_300_$seg.z", "https://www.iqiyi.com/")
                        }.getOrNull() ?: break
                        var n = 0
                        for (m in segItem.findAll(String(inflate(data)))) {
                            if (n >= 1000) break
                            val b = m.groupValues[1]
                            val content = tag(b, "content").trim()
                            val ms = tag(b, "showTime").toLongOrNull() ?: continue
                            if (content.isEmpty()) continue
                            // showTime is multiplied by 1000 to give milliseconds.
                            out.add(Item(ms * 1000, content, color(tag(b, "color")), false))
                            n++
                        }
                        if (n == 0) break                    // 已过片尾
                        // Unlike the other branches, this one flushes after every segment.
                        if (!flush()) return
                    }
                }

                source.startsWith("mgtv:") -> {
                    // Expects "mgtv:<a>:<b>", where the first part is sent as cid and the second
                    // as vid; extra parts are ignored.
                    val p = source.removePrefix("mgtv:").split(':')
                    if (p.size < 2) return
                    var t = 0L
                    // t is the time cursor, starting at 0; guard caps the walk at 400 pages.
                    for (guard in 0 until 400) {                // 游标式翻页，next 不再前进即拉完
                        val d = runCatching {
                            JSONObject(text("https://galaxy.bz.mgtv.com/rdbarrage?vid=${p[1]}&cid=${p[0]}&time=$t",
                                "https://www.mgtv.com/")).optJSONObject("data")
                        }.getOrNull() ?: break
                        val arr = d.optJSONArray("items")
                        for (i in 0 until (arr?.length() ?: 0).coerceAtMost(200)) {
                            val o = arr!!.optJSONObject(i) ?: continue
                            val content = o.optString("content").trim()
                            if (content.isEmpty()) continue
                            // These items always get colour -1 and are never fixed; time is used
                            // as given.
                            out.add(Item(o.optLong("time"), content, -1, false))
                        }
                        val next = d.optLong("next", 0)
                        // A next that is missing, zero or not past t ends paging, so the cursor
                        // cannot loop.
                        if (next <= t) break
                        t = next
                        if (guard % 4 == 3 && !flush()) return
                    }
                }

                else -> {
                    // Other sources are delivered once in full; load returns an empty list on
                    // failure, so the sink still gets one call.
                    sink.accept(load(source))
                    return
                }
            }
            // The sink's answer to the last delivery is not used.
            flush()
            Log.i(TAG, "loaded ${out.size} from ${source.substringBefore(':')}")
        } catch (e: Exception) {
            Log.w(TAG, "streaming load failed: $e")
            // An exception escaping a branch still delivers what was gathered, but an empty result
            // is not sent.
            if (out.isNotEmpty()) flush()
        }
    }

    /** 拉弹幕并解析。失败返回空 */
    @JvmStatic
    fun load(source: String): List<Item> = runCatching {
        // The request may be redirected by hosted; deflate is requested, and the check below
        // handles either body.
        val conn = URL(hosted(source)).openConnection() as HttpURLConnection
        conn.connectTimeout = 6000
        conn.readTimeout = 10000
        conn.setRequestProperty("Accept-Encoding", "deflate")
        conn.setRequestProperty("User-Agent", "Mozilla/5.0")
        conn.setRequestProperty("Referer", "https://www.bilibili.com/")
        val raw = conn.inputStream.use { it.readBytes() }
        conn.disconnect()
        // deflate 的 XML 首字节不是 '<'；服务器若已解压则原样是 XML（双保险）
        val xml = if (raw.isNotEmpty() && raw[0] != '<'.code.toByte()) inflate(raw) else raw
        // String(xml) decodes with the platform default charset, UTF-8 on Android.
        val items = parse(String(xml))
        Log.i(TAG, "loaded ${items.size} from ${source.substringBefore('?')}")
        items
    }.onFailure { Log.w(TAG, "load failed: $it") }.getOrDefault(emptyList())

    // ---- 多源工具 ----
    private fun inflate(data: ByteArray): ByteArray {
        // Tries raw deflate first, then zlib-wrapped, and returns the first attempt that produces
        // any bytes; if neither does, data is returned as given.
        for (nowrap in booleanArrayOf(true, false)) {   // raw deflate / zlib
            val inf = Inflater(nowrap)
            try {
                inf.setInput(data)
                val bos = ByteArrayOutputStream(data.size * 4)
                val buf = ByteArray(16384)
                while (!inf.finished()) {
                    val n = inf.inflate(buf)
                    // A zero-byte result while more input or a dictionary is needed means the
                    // stream cannot go on, so the loop stops instead of spinning; partial output
                    // is still returned.
                    if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break
                    bos.write(buf, 0, n)
                }
                if (bos.size() > 0) return bos.toByteArray()
            } catch (_: Exception) {
            } finally { inf.end() }
        }
        return data
    }


    /**
     * Where a request goes: the host's own address, or, when the device property debug.nearbo.danmaku_url
     * names a base such as http://127.0.0.1:8474, the same path and query there (a dev override,
     * read through getprop on every call as AppUpdate does).
     */
    private fun hosted(url: String): String {
        val base = runCatching {
            val p = ProcessBuilder("getprop", "debug.nearbo.danmaku_url").redirectErrorStream(true).start()
            p.inputStream.bufferedReader().useLines { it.firstOrNull()?.trim().orEmpty() }
        }.getOrDefault("")
        return if (base.startsWith("http://") || base.startsWith("https://"))
            base.trimEnd('/') + url.substringAfter("://").let { it.substring(it.indexOf('/')) } else url
    }

    private fun bytes(url: String, referer: String): ByteArray {
        val c = URL(hosted(url)).openConnection() as HttpURLConnection
        c.connectTimeout = 5000; c.readTimeout = 8000
        c.setRequestProperty("User-Agent", "Mozilla/5.0")
        c.setRequestProperty("Referer", referer)
        // A non-2xx status throws IllegalStateException("HTTP <code>"), which the callers'
        // runCatching turns into null; disconnect runs either way.
        try { check(c.responseCode in 200..299) { "HTTP ${c.responseCode}" }; return c.inputStream.use { it.readBytes() } }
        finally { c.disconnect() }
    }

    private fun text(url: String, referer: String): String = String(bytes(url, referer))

    /**
     * Accepts "RRGGBB" with or without '#', so "#ff8000" gives rgb(255,128,0); anything else gives
     * -1, which as an ARGB int is opaque white.
     */
    private fun color(hex: String?): Int {
        val h = hex?.trim()?.removePrefix("#") ?: return -1
        if (h.length != 6) return -1
        val v = h.toLongOrNull(16) ?: return -1
        return Color.rgb(((v shr 16) and 0xFF).toInt(), ((v shr 8) and 0xFF).toInt(), (v and 0xFF).toInt())
    }

    /**
     * Returns the text between the first <name> and the next </name>, or "" if either is missing;
     * entities are not decoded.
     */
    private fun tag(block: String, name: String): String {
        val open = "<$name>"
        val i = block.indexOf(open)
        if (i < 0) return ""
        val j = block.indexOf("</$name>", i)
        return if (j < 0) "" else block.substring(i + open.length, j)
    }

    /** `<d p="时间,类型,字号,色,….">内容</d>`；类型 4/5 为固定弹幕，大于 5 跳过 */
    private fun parse(xml: String): List<Item> {
        val out = ArrayList<Item>()
        val p = Xml.newPullParser()
        p.setInput(StringReader(xml))
        // attr holds the p attribute of the latest start tag; it is cleared after use and reset by
        // any other start tag, so only the first text inside a <d> counts.
        var attr: String? = null
        while (true) {
            when (p.next()) {
                XmlPullParser.END_DOCUMENT -> break
                XmlPullParser.START_TAG -> attr = if (p.name == "d") p.getAttributeValue(null, "p") else null
                XmlPullParser.TEXT -> {
                    val a = attr ?: continue
                    attr = null
                    val f = a.split(",")
                    // p="12.5,1,25,16711680" gives ms 12500, red rgb(255,0,0) and not fixed; fewer
                    // than four fields skip the element.
                    if (f.size < 4) continue
                    val sec = f[0].toDoubleOrNull() ?: continue
                    // An unreadable type counts as 1 and an unreadable colour as white 0xFFFFFF.
                    val type = f[1].toIntOrNull() ?: 1
                    if (type > 5) continue
                    val color = f[3].toLongOrNull()?.toInt() ?: 0xFFFFFF
                    val text = p.text.trim()
                    if (text.isEmpty()) continue
                    out.add(
                        Item(
                            ms = (sec * 1000).toLong(),
                            text = text,
                            color = Color.rgb((color shr 16) and 0xFF, (color shr 8) and 0xFF, color and 0xFF),
                            fixed = type == 4 || type == 5
                        )
                    )
                }
            }
        }
        out.sortBy { it.ms }
        return out
    }

    /**
     * ms is the offset into the video in milliseconds, color is an ARGB int, and fixed is set from
     * XML type 4 or 5 or from content_style position 2.
     */
    class Item(val ms: Long, val text: String, val color: Int, val fixed: Boolean)

    /** 接收拉到的弹幕；返回 false 即停止继续翻段。 */
    fun interface Sink { fun accept(items: List<Item>): Boolean }
}
