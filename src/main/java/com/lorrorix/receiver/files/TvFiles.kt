package com.lorrorix.receiver.files

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.text.format.DateUtils
import android.text.format.Formatter
import android.webkit.MimeTypeMap
import com.lorrorix.receiver.R
import org.json.JSONObject
import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * What the files app knows about the TV's storage: the places the sidebar lists, the kind of a
 * file by its extension, the text shown for sizes and times, and where received files land and
 * who sent them.
 */
object TvFiles {

    enum class Kind { FOLDER, PHOTO, VIDEO, MUSIC, APK, TEXT, OTHER }

    /** Places that gather files of one sort from all of storage rather than showing a folder. */
    enum class Category { APK, DOCS }

    /**
     * A sidebar entry. [category] null means [dir] is a real folder to browse; [shared] places
     * need the storage permission; the [received] place groups its files by sender and day.
     */
    class Place(
        val id: String,
        val label: String,
        val dir: File,
        val category: Category? = null,
        val shared: Boolean = true,
        val received: Boolean = false
    )

    /** Who sent a received file, and when it arrived. */
    data class Origin(val sender: String, val at: Long)

    /** The Received place's id, which ReceivedActivity hands to FilesActivity. */
    const val RECEIVED = "received"

    private const val ORIGINS = "nearbo_files_origin"

    private val PHOTO = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif")
    private val VIDEO = setOf("mp4", "m4v", "mkv", "webm", "avi", "mov", "ts", "m2ts", "mts", "3gp",
        "flv", "wmv", "mpg", "mpeg", "rmvb", "vob")
    private val MUSIC = setOf("mp3", "flac", "aac", "m4a", "wav", "ogg", "oga", "opus", "wma", "ape", "amr")
    private val TEXT = setOf("txt", "text", "log", "md", "csv", "json", "xml", "ini", "conf", "srt",
        "ass", "ssa", "vtt", "lrc")
    /** Documents other apps open; with [TEXT] they make up the documents category. */
    private val DOCS = setOf("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp", "rtf", "epub")

    /**
     * Where files sent to the TV are kept: the app's own external storage, which needs no
     * permission, else its internal storage. Senders write into folders below it.
     */
    @JvmStatic
    fun receiveBase(ctx: Context): File = ctx.getExternalFilesDir(null) ?: ctx.filesDir

    /** Received first, then the shared folders, USB drives and the categories; never empty. */
    fun places(ctx: Context): List<Place> {
        val out = ArrayList<Place>()
        out += Place(RECEIVED, ctx.getString(R.string.files_received),
            File(receiveBase(ctx), "Nearbo"), shared = false, received = true)
        listOf(
            Environment.DIRECTORY_DOWNLOADS to R.string.files_download,
            Environment.DIRECTORY_PICTURES to R.string.files_pictures,
            Environment.DIRECTORY_MOVIES to R.string.files_movies,
            Environment.DIRECTORY_MUSIC to R.string.files_music
        ).forEach { (name, label) ->
            @Suppress("DEPRECATION")
            out += Place(name.lowercase(), ctx.getString(label), Environment.getExternalStoragePublicDirectory(name))
        }
        val usb = usbRoots(ctx)
        usb.forEach { root ->
            out += Place("usb:" + root.path,
                if (usb.size == 1) ctx.getString(R.string.files_usb) else ctx.getString(R.string.files_usb_named, root.name),
                root)
        }
        @Suppress("DEPRECATION")
        val storage = Environment.getExternalStorageDirectory()
        out += Place("apk", ctx.getString(R.string.files_cat_apk), storage, Category.APK)
        out += Place("docs", ctx.getString(R.string.files_cat_docs), storage, Category.DOCS)
        return out
    }

    /**
     * Removable volumes: each external files dir the system hands out beyond the primary one
     * sits in `<volume>/Android/data/<package>/files`, so its volume is four levels up.
     */
    private fun usbRoots(ctx: Context): List<File> = ctx.getExternalFilesDirs(null).drop(1).filterNotNull()
        .mapNotNull { it.parentFile?.parentFile?.parentFile?.parentFile }
        .filter { it.canRead() }

    fun storagePermissions(): Array<String> = when {
        Build.VERSION.SDK_INT >= 33 -> arrayOf(Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO)
        // Below 29 deleting from shared storage takes the write permission as well.
        Build.VERSION.SDK_INT < 29 -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        else -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    fun canReadShared(ctx: Context): Boolean = Build.VERSION.SDK_INT < 23 ||
        storagePermissions().all { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /** Every file of [category] in shared storage, USB drives and the received files, newest first. */
    fun collect(ctx: Context, category: Category): List<File> {
        @Suppress("DEPRECATION")
        val roots = listOf(Environment.getExternalStorageDirectory()) + usbRoots(ctx) + File(receiveBase(ctx), "Nearbo")
        return roots.distinct().flatMap { root ->
            root.walkTopDown().onEnter { !it.name.startsWith(".") }.filter { it.isFile && !it.name.startsWith(".") }
                .filter {
                    when (category) {
                        Category.APK -> kind(it) == Kind.APK
                        Category.DOCS -> kind(it) == Kind.TEXT || ext(it) in DOCS
                    }
                }.toList()
        }.distinct().sortedByDescending { it.lastModified() }
    }

    fun ext(f: File): String = f.name.substringAfterLast('.', "").lowercase()

    fun kind(f: File): Kind {
        if (f.isDirectory) return Kind.FOLDER
        return when (ext(f)) {
            in PHOTO -> Kind.PHOTO
            in VIDEO -> Kind.VIDEO
            in MUSIC -> Kind.MUSIC
            in TEXT -> Kind.TEXT
            "apk" -> Kind.APK
            else -> Kind.OTHER
        }
    }

    /** The files of [kind] beside [f], newest first as the folder shows them. */
    fun siblings(f: File, kind: Kind): List<File> =
        f.parentFile?.listFiles()?.filter { it.isFile && !it.name.startsWith(".") && kind(it) == kind }
            ?.sortedByDescending { it.lastModified() } ?: listOf(f)

    fun mime(f: File): String = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext(f)) ?: "*/*"

    fun size(ctx: Context, bytes: Long): String = Formatter.formatFileSize(ctx, bytes)

    /** A playback position: 1:05, 1:02:03. */
    fun time(ms: Long): String = DateUtils.formatElapsedTime(ms / 1000).removePrefix("0")

    /** The day a group of received files came in. */
    fun day(at: Long): String = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(at))

    fun date(ms: Long): String = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(ms))

    /** Records that [files] just came from [sender], for [origin]. */
    fun remember(ctx: Context, files: List<File>, sender: String) {
        val now = System.currentTimeMillis()
        val edit = ctx.getSharedPreferences(ORIGINS, Context.MODE_PRIVATE).edit()
        files.forEach { edit.putString(it.absolutePath, JSONObject().put("from", sender).put("at", now).toString()) }
        edit.apply()
    }

    /** Who sent [f] and when, if it was received; null for any other file. */
    fun origin(ctx: Context, f: File): Origin? {
        val raw = ctx.getSharedPreferences(ORIGINS, Context.MODE_PRIVATE).getString(f.absolutePath, null) ?: return null
        return runCatching { JSONObject(raw).let { Origin(it.getString("from"), it.getLong("at")) } }.getOrNull()
    }
}
