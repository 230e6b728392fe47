/*
 * Dispatches a chosen file by its kind. Photo, video and music files open in viewer activities
 * along with a path list to step through, text opens on its own, APKs go through a
 * confirm-and-install flow, and anything else is offered to other apps through a content URI. The
 * path extras written by start are read back by fromIntent under the same keys. Installing runs in
 * stages: askInstall, then install on a later UI event, then commit on a background thread. Its
 * outcome reaches ApkInstallReceiver through a PendingIntent keyed by the session id.
 */
package com.lorrorix.receiver.files

import android.app.Activity
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.lorrorix.receiver.NearboTvDialog
import com.lorrorix.receiver.NearboTvToast
import com.lorrorix.receiver.R
import com.lorrorix.receiver.files.TvFiles.Kind.*
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Routes a file to the player that should show it. Photo, video and music
 * viewers are handed the file's siblings list so they can step through the
 * folder; the text viewer gets only the file itself.
 */
object FileOpen {

    private const val TAG = "NearboFiles"

    /**
     * start writes these intent extra keys and fromIntent reads them back, so the two must stay in
     * step.
     */
    const val EXTRA_PATH   = "path"
    const val EXTRA_LIST   = "list"
    const val EXTRA_DIRECT = "direct"

    /**
     * A missing file only shows an error toast. A list passed by the caller takes precedence over
     * the folder siblings, and any other kind falls to the else branch and does nothing.
     */
    fun open(activity: Activity, file: File, list: List<File>? = null) {
        if (!file.exists()) {
            NearboTvToast.error(activity, activity.getString(R.string.files_missing))
            return
        }
        val kind = TvFiles.kind(file)
        when (kind) {
            PHOTO -> start(activity, PhotoViewerActivity::class.java, file,
                list ?: TvFiles.siblings(file, kind))
            VIDEO -> start(activity, VideoPlayerActivity::class.java, file,
                list ?: TvFiles.siblings(file, kind))
            MUSIC -> start(activity, MusicPlayerActivity::class.java, file,
                list ?: TvFiles.siblings(file, kind))
            // The text viewer always receives a single-entry list, so any list from the caller is
            // ignored here.
            TEXT  -> start(activity, TextViewerActivity::class.java, file, listOf(file))
            APK   -> askInstall(activity, file)
            OTHER -> openElsewhere(activity, file)
            else  -> Unit
        }
    }

    private fun start(activity: Activity, cls: Class<*>, file: File, list: List<File>) {
        val paths = ArrayList(list.map { it.absolutePath })
        // This makes sure the opened file is in the list. For example, file a with list [b, c]
        // sends [a, b, c], and fromIntent then resolves index 0.
        if (file.absolutePath !in paths) paths.add(0, file.absolutePath)
        activity.startActivity(Intent(activity, cls)
            .putExtra(EXTRA_PATH, file.absolutePath)
            .putStringArrayListExtra(EXTRA_LIST, paths))
    }

    /** Resolve the file + its sibling list from an incoming viewer intent. */
    fun fromIntent(intent: Intent): Pair<List<File>, Int> {
        val target = intent.getStringExtra(EXTRA_PATH)
        val paths = intent.getStringArrayListExtra(EXTRA_LIST)
        // With no list extra or an empty one, the list falls back to the path alone. If both
        // extras are missing, the result is an empty list with index 0, which callers must handle.
        var files = paths?.map { File(it) } ?: emptyList()
        if (files.isEmpty()) {
            files = listOfNotNull(target?.let { File(it) })
        }
        // indexOfFirst gives -1 when the path is not in the list, and the coercion turns that into
        // 0, so the viewer starts at the first entry.
        val index = files.indexOfFirst { it.absolutePath == target }.coerceAtLeast(0)
        return files to index
    }

    /** Anything the viewers can't play gets handed to whatever app can open it. */
    private fun openElsewhere(activity: Activity, file: File) {
        // getUriForFile fails when the file lies outside the provider's configured paths or when
        // the authority does not match. Any such failure becomes null and leads to the alert
        // below.
        val uri = runCatching {
            FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
        }.getOrNull()
        if (uri != null) {
            // The read grant lets the receiving app open the content URI without storage
            // permission of its own.
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, TvFiles.mime(file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                activity.startActivity(intent)
                return
            } catch (e: ActivityNotFoundException) {
                Log.i(TAG, "no app opens ${file.name}")
            } catch (e: SecurityException) {
                // Fall through to the alert instead of crashing.
                Log.w(TAG, "cannot hand ${file.name} to another app", e)
            }
        }
        // This is reached when no URI could be made, no app handles the type, or the handoff was
        // refused.
        NearboTvDialog.Builder(activity)
            .setTitle(file.name)
            .setMessage(activity.getString(R.string.files_cannot_open))
            .setPositiveButton(activity.getString(android.R.string.ok))
            .show()
    }

    // --- APK package installer (single file install) ------------------------

    private fun archive(context: Context, apk: File): PackageInfo? {
        // getPackageArchiveInfo returns null when the file cannot be parsed as a package, which
        // askInstall reports as a broken APK.
        @Suppress("DEPRECATION")
        val info = context.packageManager.getPackageArchiveInfo(apk.path, 0)
        // The archive info ships without paths set – app label and icon stay
        // blank until they're pointed at the apk itself.
        info?.applicationInfo?.let {
            it.sourceDir = apk.path
            it.publicSourceDir = apk.path
        }
        return info
    }

    /**
     * Shows the apk's version, the installed version and the size, and asks
     * before installing.
     *
     * @param done runs when the dialog is dismissed without installing, or
     *             once the install attempt has finished.
     */
    fun askInstall(activity: Activity, apk: File, done: () -> Unit = {}) {
        val info = archive(activity, apk)
        if (info == null) {
            NearboTvDialog.Builder(activity)
                .setTitle(apk.name)
                .setMessage(activity.getString(R.string.files_apk_broken))
                .setPositiveButton(activity.getString(android.R.string.ok))
                .show().setOnDismissListener(done)
            return
        }
        val pm = activity.packageManager
        // If the label lookup fails or application info is absent, the dialog title falls back to
        // the file name.
        val label = info.applicationInfo?.let { runCatching { pm.getApplicationLabel(it).toString() }.getOrNull() }
            ?: apk.name
        // getPackageInfo throws when the package is not installed, so null here means a new
        // install. That choice picks both the message line and the button text.
        val installed = runCatching { pm.getPackageInfo(info.packageName, 0).versionName }.getOrNull()
        val lines = ArrayList<String>()
        lines += activity.getString(R.string.files_apk_version, info.versionName ?: "?")
        lines += if (installed != null) activity.getString(R.string.files_apk_installed, installed)
                 else activity.getString(R.string.files_apk_new)
        lines += activity.getString(R.string.files_apk_size, TvFiles.size(activity, apk.length()))

        // The positive button sets this flag so that dismissing the dialog does not call done;
        // from then on, install is responsible for calling it.
        var installing = false
        NearboTvDialog.Builder(activity)
            .setTitle(activity.getString(R.string.files_apk_title, label))
            .setMessage(lines.joinToString("\n"))
            .setPositiveButton(activity.getString(
                if (installed != null) R.string.files_apk_update else R.string.files_apk_install)
            ) {
                installing = true
                // Run the install after the current event has been handled.
                activity.window.decorView.post { install(activity, apk, label, done) }
                false
            }
            .setNegativeButton(activity.getString(android.R.string.cancel))
            .show().setOnDismissListener { if (!installing) done() }
    }

    /**
     * Only a manifest request for REQUEST_INSTALL_PACKAGES counts, and any lookup failure is
     * treated as not allowed.
     */
    private fun canInstall(context: Context): Boolean = runCatching {
        @Suppress("DEPRECATION")
        val perms = context.packageManager.getPackageInfo(
            context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        perms?.contains("android.permission.REQUEST_INSTALL_PACKAGES") == true
    }.getOrDefault(false)

    private fun install(activity: Activity, apk: File, label: String, done: () -> Unit) {
        if (!canInstall(activity)) {
            NearboTvToast.error(activity, activity.getString(R.string.files_apk_not_in_build))
            done()
            return
        }
        // From Android O, the user must also allow this app to install unknown apps. The dialog
        // opens that settings page for this package, but the install is not retried afterwards;
        // done runs on dismiss.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()) {
            NearboTvDialog.Builder(activity)
                .setTitle(activity.getString(R.string.files_apk_allow_title))
                .setMessage(activity.getString(R.string.files_apk_allow_body))
                .setPositiveButton(activity.getString(R.string.files_apk_allow_go)) {
                    runCatching {
                        activity.startActivity(Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${activity.packageName}")))
                    }.onFailure {
                        NearboTvToast.error(activity, activity.getString(R.string.store_failed))
                    }
                    false
                }
                .setNegativeButton(activity.getString(android.R.string.cancel))
                .show().setOnDismissListener(done)
            return
        }

        // This progress dialog cannot be cancelled, so it stays up until the background task
        // dismisses it on the UI thread.
        val wait = NearboTvDialog.Builder(activity)
            .setTitle(activity.getString(R.string.files_apk_preparing, label))
            .setProgress(true)
            .setCancelable(false)
            .show()
        val app = activity.applicationContext
        // Each install gets its own single-thread executor. shutdown lets the queued task finish
        // and then lets the thread end.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            // A null error only means the session was committed. The real install result arrives
            // later at ApkInstallReceiver.
            val error = runCatching { commit(app, apk, label) }.exceptionOrNull()
            // Dialogs and toasts must be touched on the UI thread, and done runs there on both
            // success and failure.
            activity.runOnUiThread {
                wait.dismissImmediately()
                if (error != null) {
                    Log.w(TAG, "install ${apk.name} failed", error)
                    NearboTvToast.error(activity, activity.getString(R.string.files_apk_failed, label))
                }
                done()
            }
        }
        executor.shutdown()
    }

    @Throws(IOException::class)
    fun commit(context: Context, apk: File, label: String) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // Declaring the size up front lets the installer check for space before data is written.
        params.setSize(apk.length())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.setInstallReason(PackageManager.INSTALL_REASON_USER)
        }
        val id = installer.createSession(params)
        val session = installer.openSession(id)
        try {
            apk.inputStream().use { input ->
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    input.copyTo(out, 64 * 1024)
                    // fsync flushes the written bytes to storage before the session is committed.
                    session.fsync(out)
                }
            }
            val receiver = Intent(context, ApkInstallReceiver::class.java)
                .putExtra("label", label)
            // Using the session id as the request code keeps each session's PendingIntent
            // distinct, so FLAG_UPDATE_CURRENT does not overwrite another session's label. From
            // Android S the intent must be mutable so that the system can add status extras.
            val pending = PendingIntent.getBroadcast(
                context, id, receiver,
                PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0))
            // The system reports the outcome to ApkInstallReceiver.
            session.commit(pending.intentSender)
            Log.i(TAG, "install session $id for ${apk.name}")
        } catch (e: Exception) {
            // Any failure discards the partly written session and rethrows, so install's
            // runCatching reports the error.
            session.abandon()
            throw e
        } finally {
            // The session is closed in every case; closing it does not undo a commit that has
            // already gone through.
            session.close()
        }
    }
}
