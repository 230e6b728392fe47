/*
 * Supplies the control center's wallpapers, either five built-in landscape photos or recent Bing
 * images cached in private storage. photos() picks the list, current() chooses one by clock time,
 * and load() decodes it. home() draws three dark gradients onto a decoded copy and keeps the
 * result in a small per-key cache. refreshBing() downloads images and captions into the directory
 * that files() and photos() read, and a shared lock keeps two refreshes from running at once.
 */
package com.lorrorix.receiver

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.Log

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * 控制中心壁纸库。
 *  • builtin：内置的 5 张风景照；
 *  • bing：从 Bing 图片存档接口取最近几天的图，缓存到应用私有目录，
 *    缓存为空时退回内置照。
 *
 * 首页用图会叠加固定的暗化渐变：底部压暗、左侧压暗、顶部压暗一小截。
 */
class LauncherWallpapers(private val ctx: Context) {

    /**
     * key identifies the photo in homeCache; a built-in photo sets resId, and a Bing photo sets
     * file to its cached JPEG.
     */
    data class Photo(
        val key: String,
        val resId: Int = 0,
        val file: File? = null,
        /** 图注；Bing 图为「标题 — 版权」。 */
        val caption: String = "",
    )

    private val prefs = LauncherGlassPrefs(ctx)
    /**
     * The cache directory is created when the object is built, so later reads and writes can
     * assume it exists.
     */
    private val dir = File(ctx.filesDir, "wall-bing").apply { mkdirs() }
    private val metaFile = File(dir, "meta.json")

    val isBing: Boolean get() = prefs.background == BING

    /** 当前可轮播的壁纸列表：Bing 模式下优先用缓存（含图注），否则内置照。 */
    fun photos(): List<Photo> {
        if (isBing) {
            val files = files()
            if (files.isNotEmpty()) {
                // The caption map is read again on every call; if it is missing or cannot be
                // parsed, meta is null and every caption is empty.
                val meta = runCatching { JSONObject(metaFile.readText()) }.getOrNull()
                return files.map { f -> Photo(f.name, file = f, caption = meta?.optString(f.name).orEmpty()) }
            }
        }
        return BUILTIN_PHOTOS
    }

    /** 当前这一刻应显示的壁纸：内置照按天轮播，Bing 模式按 slotMinutes（至少 5 分钟）轮播。 */
    fun current(slotMinutes: Int = 30): Photo? {
        val list = photos()
        if (list.isEmpty()) return null
        // The index counts whole slots since the epoch, modulo the list size; with 30-minute slots
        // each slot is 1,800,000 ms, and built-in photos change once per UTC day across 5 photos.
        val idx = if (isBing) {
            (System.currentTimeMillis() / (slotMinutes.coerceAtLeast(5) * 60_000L) % list.size).toInt()
        } else {
            (System.currentTimeMillis() / 86_400_000L % list.size).toInt()
        }
        return list[idx]
    }

    /** 解码壁纸；内存不足时返回 null。 */
    fun load(photo: Photo, full: Boolean = false): Bitmap? = try {
        // inMutable is needed because home() wraps the result in a Canvas, which rejects immutable
        // bitmaps.
        val opts = BitmapFactory.Options().apply {
            // RGB_565 省一半内存；full 时用 ARGB_8888。
            inPreferredConfig = if (full) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
            inMutable = true   // home() 要在位图上直接绘制
        }
        if (photo.file != null) BitmapFactory.decodeFile(photo.file.path, opts)
        else BitmapFactory.decodeResource(ctx.resources, photo.resId, opts)
    } catch (_: OutOfMemoryError) {
        null
    }

    // 首页壁纸：渐变只叠一遍，按 key 缓存
    private val homeCache = HashMap<String, Bitmap>()

    /**
     * 首页用的已叠加暗化渐变的位图，尺寸等于原图。
     * 缓存超过 6 张时整体清空。
     */
    fun home(photo: Photo): Bitmap? {
        val key = photo.key
        // A cache hit returns the same bitmap that was already darkened, so no gradient is drawn
        // twice.
        homeCache[key]?.let { return it }
        val bmp = load(photo) ?: return null
        val canvas = Canvas(bmp)
        val w = bmp.width.toFloat()
        val h = bmp.height.toFloat()
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        // ① 底部压暗。
        paint.shader = LinearGradient(
            0f, h * 0.52f, 0f, h,
            intArrayOf(Color.TRANSPARENT, Color.argb(0x5A, 0x06, 0x0C, 0x18), Color.argb(0xBE, 0x06, 0x0C, 0x18)),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP,
        )
        // The rectangle covers the whole image, and CLAMP keeps the region above 0.52h at the
        // transparent first color, so only the lower part darkens.
        canvas.drawRect(0f, 0f, w, h, paint)
        // ② 左侧压暗，向右渐隐。
        paint.shader = LinearGradient(
            0f, 0f, w * 0.42f, 0f,
            Color.argb(96, 6, 12, 24), Color.TRANSPARENT,
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(0f, 0f, w, h, paint)
        // ③ 顶部压暗一小截，向下渐隐。
        paint.shader = LinearGradient(
            0f, 0f, 0f, h * 0.22f,
            intArrayOf(Color.argb(0x4E, 0x06, 0x0C, 0x18), Color.TRANSPARENT),
            floatArrayOf(0f, 1f), Shader.TileMode.CLAMP,
        )
        canvas.drawRect(0f, 0f, w, h, paint)
        // The cache is cleared before the new entry goes in, so it holds at most 7 bitmaps.
        if (homeCache.size > 6) homeCache.clear()
        homeCache[key] = bmp
        return bmp
    }

    /** 缓存里已下好的 Bing 图文件（新→旧）。 */
    fun files(): List<File> =
        dir.listFiles { f -> f.isFile && f.name.endsWith(".jpg") }?.sortedByDescending { it.name } ?: emptyList()

    /**
     * 从 Bing 取最近 5 天的 1920x1080 图并更新图注，只保留最新的 MAX_FILES 张。
     * 同步阻塞；未强制时 12 小时内只刷新一次。
     */
    fun refreshBing(force: Boolean = false) {
        // In builtin mode nothing is fetched and the cache is left as it is.
        if (!isBing) return
        synchronized(LOCK) {
            val stamp = File(dir, "stamp")
            // The stamp file's modification time limits refreshes; unless force is set, a call
            // within 12 hours of the last successful run does nothing.
            if (!force && stamp.exists() && System.currentTimeMillis() - stamp.lastModified() < 12 * 3_600_000L) return
            val meta = runCatching { JSONObject(metaFile.readText()) }.getOrNull() ?: JSONObject()
            try {
                val json = JSONObject(String(get("https://cn.bing.com/HPImageArchive.aspx?format=js&idx=0&n=5&mkt=zh-CN")))
                val arr = json.getJSONArray("images")
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val name = o.getString("startdate") + ".jpg"
                    // 图注：标题 — 版权；版权行已以标题开头时不重复拼接
                    val title = o.optString("title")
                    val copy = o.optString("copyright")
                    meta.put(name, if (title.isEmpty() || copy.startsWith(title)) copy else "$title — $copy")
                    val out = File(dir, name)
                    // Images already downloaded are skipped, but their captions are still updated
                    // above.
                    if (out.exists() && out.length() > 0) continue
                    // The image is written under a .part name and renamed afterwards, so files(),
                    // which lists only .jpg names, never sees a half-written image.
                    val tmp = File(dir, "$name.part")
                    tmp.writeBytes(get("https://cn.bing.com" + o.getString("urlbase") + "_1920x1080.jpg"))
                    if (!tmp.renameTo(out)) tmp.delete()
                }
                // files() sorts newest first, so dropping the first MAX_FILES leaves the oldest
                // extras, and their captions are deleted with them.
                files().drop(MAX_FILES).forEach { old -> meta.remove(old.name); old.delete() }
                metaFile.writeText(meta.toString())
                // The stamp is written only after a full pass, so a failed refresh is retried on
                // the next call.
                stamp.writeText(System.currentTimeMillis().toString())
                Log.i(TAG, "Bing wallpapers: ${files().size} files")
            } catch (e: Exception) {
                // 失败只记日志，已取得的图注仍写回。
                Log.w(TAG, "Bing refresh failed", e)
                // Captions collected before the failure are kept, but the stamp is not touched.
                if (meta.length() > 0) metaFile.writeText(meta.toString())
            }
        }
    }

    private fun get(url: String): ByteArray {
        val conn = (URL(hostUrl(url)).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000; readTimeout = 15_000
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) DemoPlayer")
        }
        // The request fails with an exception on connect or read timeouts and on error responses,
        // which the catch in refreshBing handles.
        return conn.inputStream.use { it.readBytes() }
    }

    companion object {
        private const val TAG = "LauncherWallpapers"
        private const val MAX_FILES = 10

        const val BING = "bing"
        const val BUILTIN = "builtin"

        fun label(source: String): String = if (source == BING) "每日 Bing 桌布" else "内建风景照片"

        /**
         * The lock lives in the companion object, so it is shared by every instance and covers
         * refreshes from separate callers.
         */
        private val LOCK = Object()

        /**
         * Where a Bing request goes: cn.bing.com, or, when the device property debug.nearbo.bing_url
         * names a base such as http://127.0.0.1:8475, the same path and query there (a dev override,
         * read through getprop on every call as weather/Http.kt does).
         */
        private fun hostUrl(url: String): String {
            val base = runCatching {
                val p = ProcessBuilder("getprop", "debug.nearbo.bing_url").redirectErrorStream(true).start()
                p.inputStream.bufferedReader().useLines { it.firstOrNull()?.trim().orEmpty() }
            }.getOrDefault("")
            return if (base.startsWith("http://") || base.startsWith("https://"))
                base.trimEnd('/') + url.substringAfter("://").let { it.substring(it.indexOf('/')) } else url
        }

        /** 内置风景照。 */
        val BUILTIN_PHOTOS = listOf(
            Photo("builtin-1", resId = R.drawable.launcher_bg_1, caption = "云海晨曦 · Unsplash License"),
            Photo("builtin-2", resId = R.drawable.launcher_bg_2, caption = "林间晨光 · Unsplash License"),
            Photo("builtin-3", resId = R.drawable.launcher_bg_3, caption = "高原落日 · Unsplash License"),
            Photo("builtin-4", resId = R.drawable.launcher_bg_4, caption = "碧湖群山 · Unsplash License"),
            Photo("builtin-5", resId = R.drawable.launcher_bg_5, caption = "山谷晴空 · Unsplash License"),
        )
    }
}
