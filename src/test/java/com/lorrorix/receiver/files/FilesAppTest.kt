package com.lorrorix.receiver.files

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.charset.Charset

@RunWith(RobolectricTestRunner::class)
class FilesAppTest {
    private val app = RuntimeEnvironment.getApplication()
    // As on Android, the public folders lie in external storage (Robolectric keeps them apart).
    init { ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath()) }
    @Suppress("DEPRECATION")
    private val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }

    private fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    private fun texts(a: Activity) = all(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    /** Runs the main looper until [done], for the app's workers that post back to it. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    /** The grid's file tiles, in order, once the worker that reads the folder has shown [expected]. */
    private fun tiles(a: Activity, expected: Int): List<View> {
        val tiles = { all(a.window.decorView).filter { it.contentDescription != null } }
        waitFor { tiles().size == expected }
        return tiles()
    }

    private fun names(tiles: List<View>) = tiles.map { it.contentDescription.toString() }

    private fun file(dir: File, name: String, age: Int, bytes: ByteArray = name.toByteArray()) =
        File(dir, name).apply { parentFile!!.mkdirs(); writeBytes(bytes); setLastModified(1_700_000_000_000L - age * 60_000L) }

    private fun open(place: String) = Robolectric.buildActivity(FilesActivity::class.java,
        Intent(app, FilesActivity::class.java).putExtra(FilesActivity.EXTRA_PLACE, place)).setup().get()

    @Test
    fun aFolderListsItsFoldersThenItsNewestFilesAndTheApkPlaceGathersApksFromAllFolders() {
        shadowOf(app).grantPermissions(*TvFiles.storagePermissions())
        file(downloads, "Trip/beach.jpg", 5)
        file(downloads, "Trip/tools.apk", 6)
        file(downloads, "old.txt", 9)
        file(downloads, "new.mp3", 1)
        val files = open("download")
        assertEquals(listOf("Trip", "new.mp3", "old.txt"), names(tiles(files, 3)))
        tiles(files, 3)[0].performClick()
        assertEquals(listOf("tools.apk", "beach.jpg").sorted(), names(tiles(files, 2)).sorted())

        assertEquals(listOf("tools.apk"), names(tiles(open("apk"), 1)))
    }

    @Test
    fun openingAFileStartsTheViewerForItsKind() {
        shadowOf(app).grantPermissions(*TvFiles.storagePermissions())
        val png = java.io.ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        file(downloads, "photo.png", 1, png)
        file(downloads, "clip.mp4", 2)
        file(downloads, "song.mp3", 3)
        file(downloads, "note.txt", 4)
        file(downloads, "manual.pdf", 5)
        val files = open("download")
        val viewers = mapOf("photo.png" to PhotoViewerActivity::class.java, "clip.mp4" to VideoPlayerActivity::class.java,
            "song.mp3" to MusicPlayerActivity::class.java, "note.txt" to TextViewerActivity::class.java)
        for (tile in tiles(files, 5)) {
            tile.performClick()
            val started = shadowOf(files).nextStartedActivity
            val name = tile.contentDescription.toString()
            val viewer = viewers[name]
            if (viewer == null) {
                // Anything else goes to another app through the app's FileProvider.
                assertEquals(Intent.ACTION_VIEW, started.action)
                assertEquals("${app.packageName}.files", started.data!!.authority)
                continue
            }
            assertEquals(viewer.name, started.component!!.className)
            assertEquals(File(downloads, name).absolutePath, started.getStringExtra(FileOpen.EXTRA_PATH))
            // The viewer opens on it and stays.
            val shown = Robolectric.buildActivity(viewer, started).setup().get()
            assertFalse(name, shown.isFinishing)
        }
        // The photo viewer shows the decoded photo.
        val photo = Robolectric.buildActivity(PhotoViewerActivity::class.java, Intent(app, PhotoViewerActivity::class.java)
            .putExtra(FileOpen.EXTRA_PATH, File(downloads, "photo.png").path)).setup().get()
        val shows = { all(photo.window.decorView).any { ((it as? ImageView)?.drawable as? BitmapDrawable)?.bitmap?.width == 40 } }
        waitFor(shows)
        assertTrue(shows())
    }

    @Test
    fun anApkShowsItsVersionAndSizeAndItsInstallResultComesBackThroughApkInstallReceiver() {
        shadowOf(app).grantPermissions(*TvFiles.storagePermissions())
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val apk = file(downloads, "demo.apk", 1, ByteArray(3000))
        shadowOf(app.packageManager).setPackageArchiveInfo(apk.path, PackageInfo().apply {
            packageName = "org.demo.app"; versionName = "2.1"
            applicationInfo = ApplicationInfo().apply { packageName = "org.demo.app"; nonLocalizedLabel = "Demo" }
        })
        val files = open("download")
        tiles(files, 1)[0].performClick()
        val dialog = texts(files)
        assertTrue(dialog.toString(), dialog.contains("Install Demo?"))
        assertTrue(dialog.toString(), dialog.any { "Version: 2.1" in it && "Size: 3.00 kB" in it })

        var id: Int? = null
        app.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) { id = sessionId }
            override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}
            override fun onProgressChanged(sessionId: Int, progress: Float) {}
            override fun onFinished(sessionId: Int, success: Boolean) {}
        }, Handler(Looper.getMainLooper()))
        all(files.window.decorView).filterIsInstance<TextView>().single { it.text == "Install" }.let { it.parent as View }.performClick()
        waitFor { id != null && texts(files).none { it.startsWith("Preparing") } }
        // The system's part: it reports through the session's status intent, first asking for the
        // user's confirmation, then the outcome.
        val status = PendingIntent.getBroadcast(app, id!!, Intent(app, ApkInstallReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        status.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        shadowOf(Looper.getMainLooper()).idle()
        val asked = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, asked.action)
        assertTrue(asked.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        status.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Demo installed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun kindsFollowTheExtensionInAnyCase() {
        val expected = mapOf("a.JPG" to TvFiles.Kind.PHOTO, "b.mkv" to TvFiles.Kind.VIDEO, "c.Flac" to TvFiles.Kind.MUSIC,
            "d.apk" to TvFiles.Kind.APK, "e.srt" to TvFiles.Kind.TEXT, "f.pdf" to TvFiles.Kind.OTHER,
            "README" to TvFiles.Kind.OTHER, "movie.mp4.part" to TvFiles.Kind.OTHER)
        assertEquals(expected, expected.mapValues { TvFiles.kind(File(it.key)) })
        assertEquals(TvFiles.Kind.FOLDER, TvFiles.kind(downloads))
    }

    @Test
    fun theTextViewerReadsGb18030AndUtf8TextAsWritten() {
        val text = "电视上的文件：你好，世界"
        for (charset in listOf("GB18030", "UTF-8")) {
            val note = file(downloads, "$charset.txt", 1, text.toByteArray(Charset.forName(charset)))
            val viewer = Robolectric.buildActivity(TextViewerActivity::class.java,
                Intent(app, TextViewerActivity::class.java).putExtra(FileOpen.EXTRA_PATH, note.path)).setup().get()
            waitFor { text in texts(viewer) }
            assertTrue("$charset: ${texts(viewer)}", text in texts(viewer))
        }
    }
}
