package com.lorrorix.receiver.update

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.selbevia.protocol.update.UpdateClient
import com.lorrorix.receiver.NearboTvDialog
import com.lorrorix.receiver.R
import com.lorrorix.receiver.files.FileOpen
import com.lorrorix.receiver.net.ExtraRoots
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Downloads the browser APK named by the update manifest, verifies it against this app's
 * signing certificates, and hands it to the platform installer.
 */
object BrowserInstall {

    /** Whether the browser install is offered in this build. */
    const val AVAILABLE = true

    private const val PACKAGE = "com.selbevia.browser"
    private const val HOST = "https://downloads.example"
    private val main = Handler(Looper.getMainLooper())

    /**
     * The manifest flavor for this device: `legacy` before O, otherwise `modern64` when the
     * device supports `arm64-v8a` and `modern32` when it does not.
     */
    private fun flavor(): String = when {
        Build.VERSION.SDK_INT < 26 -> "legacy"
        "arm64-v8a" in Build.SUPPORTED_64_BIT_ABIS -> "modern64"
        else -> "modern32"
    }

    /** The flavor's manifest, or the one a dev override from a system property names, as for [AppUpdate]. */
    private fun manifestUrl(): String {
        val override = runCatching {
            val p = ProcessBuilder("getprop", "debug.nearbo.browser_url").redirectErrorStream(true).start()
            p.inputStream.bufferedReader().useLines { it.firstOrNull()?.trim().orEmpty() }
        }.getOrDefault("")
        return if (override.startsWith("http://") || override.startsWith("https://")) override
            else "$HOST/updates/browser-${flavor()}.json"
    }

    /** Fetch, download, verify, and hand off to the platform installer, all behind one dialog. */
    fun start(activity: Activity) {
        // The worker and installer threads use only the application context; the activity is
        // touched only back on the main thread.
        val app = activity.applicationContext
        val manifestUrl = manifestUrl()
        // Plain http to this machine only for an overridden manifest, as for the app's own updates.
        val sideloaded = !manifestUrl.startsWith(HOST)
        val label = activity.getString(R.string.store_app_browser)
        // Shared with the download thread, so the flag must be visible across threads.
        val cancel = AtomicBoolean(false)
        // Cancel only raises the flag; the download notices it and fails with "cancelled".
        val progress = NearboTvDialog.Builder(activity)
            .setTitle(activity.getString(R.string.store_browser_downloading))
            .setProgress()
            .setNegativeButton(activity.getString(R.string.update_cancel)) { cancel.set(true); false }
            .show()

        Thread({
            val dir = File(app.cacheDir, "updates")
            dir.mkdirs()
            // A fixed name per package lets a later start find and reuse this file.
            val dest = File(dir, "$PACKAGE.apk")
            // Null when the APK is ready to install, otherwise the failure reason.
            val failure: String? = try {
                // Set on the shared client before any request, so the manifest and APK fetches
                // both use it.
                UpdateClient.sslSocketFactory = ExtraRoots.socketFactory(app)
                val ua = "NearboTV/${UpdateInstall.installedVersionName(app)} (store)"
                val manifest = UpdateClient.fetchManifest(
                    manifestUrl, PACKAGE, sideloaded, ua,
                )
                // A cached APK is reused only while it still matches the manifest digest.
                if (!dest.isFile || UpdateClient.sha256(dest) != manifest.sha256) {
                    UpdateClient.download(manifest, dest, sideloaded, ua, null, cancel)
                }
                // Runs even for a reused file; its null or reason becomes the outcome.
                UpdateInstall.verifySibling(app, dest, PACKAGE)
            } catch (e: Exception) {
                (e as? UpdateClient.UpdateException)?.reason ?: e.javaClass.simpleName
            }
            main.post {
                progress.dismissImmediately()
                when {
                    // A cancelled download leaves the file in place; the digest check on the next
                    // start decides whether it is reused.
                    failure == "cancelled" -> Unit
                    // Any other failure reason is logged and shown to the user literally.
                    failure != null -> {
                        Log.w("AppUpdate", "browser download failed: $failure")
                        // Without this, a file that matches the digest but fails signer checks
                        // would be reused and fail again on every retry.
                        dest.delete()
                        // The activity may have finished while the download ran.
                        if (!activity.isFinishing) NearboTvDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.store_browser_failed))
                            .setMessage("($failure)")
                            .setError(true)
                            .setPositiveButton(activity.getString(android.R.string.ok)) { false }.show()
                    }
                    // The dialog closing is the feedback here; the platform shows its own prompt.
                    else -> Thread({
                        // Install errors are only logged; no dialog reports them.
                        runCatching { FileOpen.commit(app, dest, label) }
                            .onFailure { Log.w(UpdateInstall.TAG, "browser install failed", it) }
                    }, "BrowserInstall").start()
                }
            }
        }, "BrowserDownload").start()
    }
}
