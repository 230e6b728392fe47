package com.lorrorix.receiver.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.format.DateFormat
import android.util.Log
import com.selbevia.protocol.update.UpdateClient
import com.selbevia.protocol.update.UpdateManifest
import com.selbevia.protocol.update.UpdatePolicy
import com.lorrorix.receiver.LauncherAdb
import com.lorrorix.receiver.NearboTvDialog
import com.lorrorix.receiver.NearboTvToast
import com.lorrorix.receiver.R
import com.lorrorix.receiver.SessionArbiter
import com.lorrorix.receiver.VersionTag
import com.lorrorix.receiver.net.ExtraRoots
import java.io.File
import java.lang.ref.WeakReference
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Checks for, downloads and installs app updates without going through a store.
 *
 * Automatic checks run on resume and download a new version quietly when nothing
 * is being cast or played. The "Check for updates" button runs the same check by
 * hand and answers with a dialog.
 */
object AppUpdate {

    const val AVAILABLE = true

    private const val MANIFEST_URL = "https://vendor.example/updates/tv.json"
    private const val PREFS = "app_update"

    // Failed automatic checks retry after 10 min.
    private const val FAILED_RETRY_MS = 10 * 60 * 1000L
    // Network or clock not ready yet: retry after a minute.
    private const val NETWORK_WAIT_MS = 60_000L
    // Automatic retries in a row before giving up until a check succeeds.
    private const val MAX_AUTO_RETRIES = 3
    private const val CLOCK_SANE_MS = 1_767_225_600_000L // 2026-01-01
    /**
     * Identity token that groups the queued retry in the main handler.
     */
    private val RETRY_TOKEN = Any()
    // Delay before acting on a remembered offer after a resume.
    private const val OFFER_DELAY_MS = 3_000L

    /** Installed version code, read on first use by [readyVersion]; -1 until then. */
    @Volatile private var installedCode: Long = -1L

    internal val main = Handler(Looper.getMainLooper())

    // The open offer dialog and the running download, shared by all activities.
    private var shown: NearboTvDialog? = null
    /**
     * Written only on the main thread; non-null while a download runs.
     */
    internal var job: DownloadJob? = null

    internal class DownloadJob(val m: UpdateManifest, val dest: File) {
        val cancel = AtomicBoolean()
        /**
         * Written by the download thread, read on the main thread.
         */
        @Volatile var done = 0L
        var dialog: NearboTvDialog? = null
        // The activity that last showed this download; replaced on resume.
        var screen: WeakReference<Activity>? = null
        // Set once the download has been shown in a progress dialog; only then
        // does a finished download go on to install.
        var userStarted = false
        var finished = false
    }

    // --- automatic checks --------------------------------------------------

    /**
     * Called on every resume. A pending install goes first, then a running
     * download, then a due check or a remembered offer.
     */
    fun onResume(activity: Activity) {
        VersionTag.install(activity.application)
        VersionTag.attach(activity)
        val context: Context = activity
        val p = prefs(context)
        // Cleanup runs first. A pending APK that is no longer newer than the installed version is
        // deleted, so the isFile test below fails and the normal checks run instead.
        cleanup(context)

        val pending = p.getString("pending_install", "").orEmpty()
        if (pending.isNotEmpty()) {
            // The key is removed before the install is tried, so an install that fails or is
            // refused is not retried on every resume.
            p.edit().remove("pending_install").apply()
            val m = cachedOffer(context)
            val apk = File(pending)
            // Finish an install that waited for the permission or for a screen.
            if (m != null && apk.isFile && canInstall(context)) {
                // The return skips the download, check and offer steps on this resume.
                main.postDelayed({ install(activity, m, apk) }, 800L)
                return
            }
            // Otherwise fall through to the normal checks.
        }

        // A download is running: follow the activity in front now and do not
        // start a second check.
        val running = job
        if (running != null) {
            // The running download keeps going; a later failure dialog or install uses this
            // activity.
            running.screen = WeakReference(activity)
            return
        }

        if (!autoEnabled(context)) return

        if (UpdatePolicy.checkDue(System.currentTimeMillis(),
                p.getLong("last_success", 0L), p.getLong("last_attempt", 0L))) {
            check(activity, manual = false)
            return
        }

        // Not due: still act on a remembered offer.
        val m = cachedOffer(context) ?: return
        // The activity may be gone after the delay, so it is checked again before offering.
        main.postDelayed({
            if (alive(activity)) maybeOffer(activity, m)
        }, OFFER_DELAY_MS)
    }

    /** The "Check for updates" button: manual, ignores the rate limit and [autoEnabled]; [answered] runs once the check answers. */
    fun checkNow(activity: Activity, answered: () -> Unit = {}) = check(activity, manual = true, answered)

    /**
     * Whether updates are checked automatically. Default on. The manual check
     * works regardless of this setting.
     */
    fun autoEnabled(context: Context): Boolean =
        prefs(context).getBoolean("auto", true)

    fun setAutoEnabled(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("auto", on).apply()
        // Switching it off drops a pending retry.
        if (!on) main.removeCallbacksAndMessages(RETRY_TOKEN)
    }

    /**
     * Whether a check can plausibly succeed: a connected network, and a clock past
     * [CLOCK_SANE_MS] so that a wrong clock does not end up in `last_attempt`.
     */
    private fun networkReady(context: Context): Boolean {
        if (System.currentTimeMillis() < CLOCK_SANE_MS) return false
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        @Suppress("DEPRECATION")
        return cm.activeNetworkInfo?.isConnected == true
    }

    /** Shorter-than-daily retry for failures that have nothing to do with the server. */
    private fun retryLater(activity: Activity, delayMs: Long, reason: String) {
        // autoRetries is reset only by a successful check, manual or automatic. After three
        // retries in a row, automatic retries stop until a check succeeds.
        if (autoRetries >= MAX_AUTO_RETRIES) {
            Log.i("AppUpdate", "automatic check given up for now ($reason)")
            return
        }
        autoRetries++
        Log.i("AppUpdate", "automatic check again in ${delayMs / 1000}s " +
                "($reason, try $autoRetries)")
        // Only one retry is queued at a time; a newer one replaces the older one.
        main.removeCallbacksAndMessages(RETRY_TOKEN)
        // The token lets setAutoEnabled(false) remove the queued retry.
        main.postAtTime({
            // Only from a live activity, and only while automatic checks are on.
            if (alive(activity) && autoEnabled(activity)) check(activity, manual = false)
        }, RETRY_TOKEN, SystemClock.uptimeMillis() + delayMs)
    }

    /** Automatic retries in a row, reset by every successful check. */
    private var autoRetries = 0

    // --- status for the settings screen ------------------------------------

    fun settingsTitle(context: Context): String =
        context.getString(R.string.update_check_title)

    /**
     * What the settings screen shows under the button: the version ready to
     * install, or when the last check succeeded, or that none has yet.
     */
    fun statusLine(context: Context): String {
        readyVersion(context)?.let { return context.getString(R.string.update_ready_desc, it) }
        val ms = prefs(context).getLong("last_success", 0L)
        if (ms <= 0L) return context.getString(R.string.update_check_desc_never)
        val date = Date(ms)
        val stamp = DateFormat.getMediumDateFormat(context).format(date) + " " +
                DateFormat.getTimeFormat(context).format(date)
        return context.getString(R.string.update_check_desc_last, stamp)
    }

    /** Somebody is casting, or music is playing. */
    private fun busy(context: Context): Boolean {
        if (SessionArbiter.get(context).owner != null) return true
        val a = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        return a?.isMusicActive == true
    }

    // --- the check itself --------------------------------------------------

    @Volatile private var checking = false

    /**
     * [manual] decides who sees what:
     * - automatic: errors and "nothing to do" stay invisible;
     * - manual: a spinner, then a definite answer, including "you already have the
     *   newest version".
     */
    internal fun check(activity: Activity, manual: Boolean, answered: () -> Unit = {}) {
        // A check already in flight swallows this call, even a manual one, so no dialog appears
        // for the second press.
        if (checking) return
        val app = activity.applicationContext

        // A manual check skips the readiness test and always tries the network.
        if (!manual && !networkReady(app)) {
            // Not ready is normal right after boot: retry a few times.
            retryLater(activity, NETWORK_WAIT_MS, "network or clock not ready")
            return
        }
        checking = true
        val p = prefs(app)
        // last_attempt is written before the fetch, so a failed check still counts for
        // UpdatePolicy.checkDue. networkReady above has already confirmed the clock is past
        // CLOCK_SANE_MS for automatic checks.
        p.edit().putLong("last_attempt", System.currentTimeMillis()).apply()

        val spinner = if (manual) NearboTvDialog.Builder(activity)
            .setTitle(activity.getString(R.string.update_checking))
            .setProgress()
            .show() else null

        // Resolve the URL here so the worker only does the network part.
        val url = manifestUrl()
        Thread({
            var m: UpdateManifest? = null
            var why: String? = null
            try {
                // The socket factory is a shared field on UpdateClient and is set again before
                // every fetch.
                UpdateClient.sslSocketFactory = ExtraRoots.socketFactory(app)
                m = UpdateClient.fetchManifest(url, app.packageName,
                    url != MANIFEST_URL, userAgent(app))
                // last_success is written only when the fetch did not throw.
                p.edit().putLong("last_success", System.currentTimeMillis()).apply()
            } catch (e: Exception) {
                why = (e as? UpdateClient.UpdateException)?.reason ?: e.javaClass.simpleName
                Log.w("AppUpdate", "check failed: $why")
            }
            main.post {
                checking = false
                spinner?.dismissImmediately()
                answered()
                when {
                    // A manual failure does not schedule a retry; the dialog in handleResult
                    // answers it.
                    m != null -> autoRetries = 0     // success resets the ladder
                    // Automatic failure: retry on its own instead of waiting until
                    // tomorrow. Manual failures are answered below instead.
                    !manual && alive(activity) -> retryLater(activity, FAILED_RETRY_MS, why ?: "error")
                }
                // For a finished activity the result is dropped. The timestamps above are already
                // stored.
                if (alive(activity)) handleResult(activity, m, why, manual)
            }
        }, "AppUpdateCheck").start()
    }

    private fun handleResult(activity: Activity, m: UpdateManifest?, why: String?, manual: Boolean) {
        if (m == null) {
            if (manual) NearboTvDialog.Builder(activity)
                .setTitle(activity.getString(R.string.update_check_failed))
                .setMessage(activity.getString(R.string.update_check_failed_message) + "\n($why)")
                .setError(true)
                .setPositiveButton(activity.getString(android.R.string.ok)) { false }
                .show()
            return
        }

        val context: Context = activity
        val current = UpdateInstall.installedVersionCode(context)
        val verdict = UpdatePolicy.judge(m, current, Build.VERSION.SDK_INT)
        Log.i("AppUpdate", "manifest ${m.versionName}/${m.versionCode} installed $current -> $verdict")

        // Any verdict other than OFFER drops a remembered offer, so later resumes do not act on
        // it.
        if (verdict != UpdatePolicy.Verdict.OFFER) {
            prefs(context).edit().remove("offer").apply()
            // A manifest that points at an image this OS cannot run is not
            // "you are up to date".
            if (manual) NearboTvDialog.Builder(activity)
                .setTitle(activity.getString(
                    if (verdict == UpdatePolicy.Verdict.UP_TO_DATE) R.string.update_latest
                    else R.string.update_os_too_old))
                .setMessage(
                    if (verdict == UpdatePolicy.Verdict.UP_TO_DATE)
                        activity.getString(R.string.update_latest_message,
                            UpdateInstall.installedVersionName(context))
                    else activity.getString(R.string.update_os_too_old_message, m.versionName))
                .setPositiveButton(activity.getString(android.R.string.ok)) { false }
                .show()
            return
        }

        // Remember the offer: a later resume can act on it again.
        prefs(context).edit()
            .putString("offer", m.json)
            .putString("offer_url", manifestUrl())
            .apply()
        // A manual check asks with a dialog; an automatic one downloads quietly.
        if (manual) offer(activity, m) else maybeOffer(activity, m)
    }

    /**
     * Starts a quiet download of [m], unless it is already downloaded, a download
     * is running, or something is being cast or played.
     */
    private fun maybeOffer(activity: Activity, m: UpdateManifest) {
        val app = activity.applicationContext
        // The same version is already downloaded and ready, so nothing is fetched again.
        if (readyVersion(app) != null &&
            prefs(app).getLong("ready_code", 0L) == m.versionCode) return

        // A download is already running: do not start a second one.
        if (job != null) return
        // Not now; a later resume may try again.
        if (busy(app)) {
            Log.i("AppUpdate", "quiet download of ${m.versionCode} postponed: casting or playing")
            return
        }
        Log.i("AppUpdate", "quiet download of ${m.versionName}/${m.versionCode}")
        startDownload(app, m)
    }

    /** The version name of a downloaded update that is ready to install, or null. */
    fun readyVersion(context: Context): String? {
        val p = prefs(context)
        val path = p.getString("ready_path", "").orEmpty()
        if (path.isEmpty()) return null
        // The installed code is read once and then reused for the life of the process.
        if (installedCode < 0) installedCode = UpdateInstall.installedVersionCode(context)
        // Forget the ready state when the ready version is not newer than the installed code or
        // the file is gone.
        if (p.getLong("ready_code", 0L) <= installedCode || !File(path).isFile) {
            // Already installed, or the cache was cleared: forget it.
            p.edit().remove("ready_path").remove("ready_code").remove("ready_name").apply()
            return null
        }
        return p.getString("ready_name", null)
    }

    /**
     * Installs the downloaded update from the cast home; falls back to a manual
     * check when the ready state is stale.
     */
    fun installReady(activity: Activity) {
        val app = activity.applicationContext
        val p = prefs(app)
        val path = p.getString("ready_path", "").orEmpty()
        val m = cachedOffer(app)
        // The ready state counts only if the cached offer, ready_code and the file on disk all
        // agree.
        if (m == null || m.versionCode != p.getLong("ready_code", 0L) || !File(path).isFile) {
            check(activity, manual = true) // stale state: a manual check re-primes it
            return
        }
        Log.i("AppUpdate", "install ${m.versionCode} from the cast home")
        install(activity, m, File(path))
    }

    // --- offer and download -------------------------------------------------

    private fun offer(activity: Activity, m: UpdateManifest) {
        // One offer dialog at a time: the dialog outlives the activity that opened it.
        shown?.button(0)?.let {
            // The previous offer dialog is still on screen, so no second one opens.
            if (it.isAttachedToWindow) return
        }
        shown = NearboTvDialog.Builder(activity)
            .setTitle(activity.getString(R.string.update_available_title, m.versionName))
            .setMessage(activity.getString(R.string.update_available_message,
                UpdateInstall.installedVersionName(activity), m.versionName,
                mb(m.size), m.notesFor(Locale.getDefault())))
            .setPositiveButton(activity.getString(R.string.update_now)) {
                confirmIfBusy(activity) { download(activity, m) }; false
            }
            .setNegativeButton(activity.getString(R.string.update_later)) {
                // Snooze for exactly this version.
                prefs(activity).edit()
                    .putLong("snooze_code", m.versionCode)
                    .putLong("snooze_at", System.currentTimeMillis())
                    .apply()
                false
            }
            .show()
    }

    /** Asks before going on while something is being cast or played. */
    internal fun confirmIfBusy(activity: Activity, go: () -> Unit) {
        if (!busy(activity)) return go()
        NearboTvDialog.Builder(activity)
            .setTitle(activity.getString(R.string.update_busy_title))
            .setMessage(activity.getString(R.string.update_busy_message))
            .setPositiveButton(activity.getString(R.string.update_anyway)) { go(); false }
            .setNegativeButton(activity.getString(R.string.update_later)) { false }
            .show()
    }

    // --- download -----------------------------------------------------------

    /**
     * From an offer or a retry: show the progress of the running download, or
     * start one and show that.
     */
    internal fun download(activity: Activity, m: UpdateManifest) {
        // A running download is shown as it is, even if [m] names another version.
        job?.let { return showProgress(activity, it) }
        showProgress(activity, startDownload(activity.applicationContext, m))
    }

    /** Starts the download on a worker thread. [job] is only written on the main thread. */
    private fun startDownload(app: Context, m: UpdateManifest): DownloadJob {
        val dir = File(app.cacheDir, "updates").apply { mkdirs() }
        // The name is "<package>-<versionCode>.apk". For example, "com.a.b-42.apk" yields 42 in
        // cleanup.
        val job = DownloadJob(m, File(dir, "${app.packageName}-${m.versionCode}.apk"))
        // [job] is set before the worker starts, so a second call sees it at once.
        this.job = job
        val sideloaded = manifestUrl() != MANIFEST_URL
        // This runs on the download thread. done is volatile, and the dialog is only touched
        // through the main handler.
        val progress = UpdateClient.Progress { done, total ->
            job.done = done
            main.post { refreshProgress(job) }
        }

        Thread({
            var why: String? = null
            try {
                // A file left by an earlier attempt is reused only if its hash matches.
                if (!job.dest.isFile || UpdateClient.sha256(job.dest) != m.sha256) {
                    // Retry only failures a second attempt may fix: not a cancel,
                    // a bad hash, a bad APK URL or an HTTP 4xx answer.
                    var attempt = 0
                    while (true) {
                        try {
                            UpdateClient.download(m, job.dest, sideloaded,
                                userAgent(app), progress, job.cancel)
                            break
                        } catch (e: Exception) {
                            val reason = (e as? UpdateClient.UpdateException)?.reason
                                ?: e.javaClass.simpleName
                            // Only transient failures are retried. A cancel, a bad hash, a bad APK
                            // URL or any "http 4xx" reason is rethrown at once. Anything else,
                            // such as a timeout, gets up to three attempts in all.
                            val ours = reason != "cancelled" && reason != "sha256" &&
                                reason != "apk url" && !reason.startsWith("http 4")
                            // A cancel that arrives while a transient error is being handled still
                            // stops the loop, so a cancelled download is never restarted.
                            if (!ours || attempt >= 2 || job.cancel.get()) throw e
                            attempt++
                            Log.w("AppUpdate", "download failed ($reason), try ${attempt + 1} of 3")
                            // The back-off grows with each attempt: 3 s before the second try, 6 s
                            // before the third. After the third failure the exception reaches the
                            // outer catch.
                            Thread.sleep(3_000L * attempt)
                        }
                    }
                }
                // A reused file is verified too, not only a fresh download.
                why = UpdateInstall.verify(app, job.dest, m)
                if (why != null) {
                    Log.w("AppUpdate", "downloaded APK rejected: $why")
                    // Deleting the rejected file means the next attempt downloads it again.
                    job.dest.delete() // do not keep a rejected file
                }
            } catch (e: Exception) {
                why = (e as? UpdateClient.UpdateException)?.reason ?: e.javaClass.simpleName
                Log.w("AppUpdate", "download failed: $why")
            }
            main.post { finishDownload(app, job, why) }
        }, "AppUpdateDownload").start()

        return job
    }

    /** The progress dialog for a download — new, or shown again for a running one. */
    private fun showProgress(activity: Activity, job: DownloadJob) {
        job.screen = WeakReference(activity)
        // From now on, a finished download goes on to install instead of only becoming "ready".
        job.userStarted = true
        // One dialog per download.
        job.dialog?.dismissImmediately()
        val total = job.m.size

        // "Background" closes the dialog and lets the download go on; "Cancel" stops it.
        val builder = NearboTvDialog.Builder(activity)
            .setTitle(activity.getString(R.string.update_downloading))
            .setMessage(progressText(job))
            .setProgress(false, 1000, permille(job.done, total))
            .setCancelable(true)
            .setPositiveButton(activity.getString(R.string.update_background)) { false }
            .setNegativeButton(activity.getString(R.string.update_cancel)) {
                Log.i("AppUpdate", "download cancelled")
                job.cancel.set(true)
                false
            }
        builder.setInitialFocusPrimary(true) // focus starts on "Background"
        val dialog = builder.create()

        // The dismiss listener needs the dialog it belongs to, so it can compare it with
        // job.dialog.
        lateinit var self: NearboTvDialog
        self = dialog
        self.setOnDismissListener {
            // An older dialog for this download may be dismissed after a newer one was stored. The
            // identity check keeps it from clearing the newer one.
            if (job.dialog === self) job.dialog = null
            // Closed without cancelling: say that the download goes on.
            if (!job.finished && !job.cancel.get() && AppUpdate.job === job) {
                Log.i("AppUpdate", "download continues in the background")
                NearboTvToast.show(activity.applicationContext,
                    activity.getString(R.string.update_background_toast))
            }
        }
        job.dialog = self.show()
    }

    /** Called from the download thread via main.post. */
    private fun refreshProgress(job: DownloadJob) {
        val d = job.dialog ?: return
        d.updateMessage(progressText(job))
        d.updateProgress(permille(job.done, job.m.size))
    }

    // Once bytes are arriving, show how far along the download is, with a percentage.
    private fun progressText(job: DownloadJob): String {
        val total = job.m.size
        // Before any bytes arrive, or with an unknown size, only the name and total are shown.
        if (job.done <= 0L || total <= 0L) return "${job.m.versionName} \u00b7 ${mb(total)}"
        // For example, 52,428,800 of 104,857,600 bytes gives 50.
        val pct = (job.done * 100 / total).coerceIn(0, 100)
        // This reads like "1.2 · 50.0 / 100.0 MB · 50%"; the first "MB" is dropped.
        return "${job.m.versionName} \u00b7 ${mb(job.done).removeSuffix(" MB")} " +
            "/ ${mb(total)} \u00b7 $pct%"
    }

    /**
     * For example, 26,214,400 of 104,857,600 bytes gives 250. A total of 0 or less gives 0.
     */
    private fun permille(done: Long, total: Long): Int =
        if (total <= 0L) 0 else (done * 1000 / total)
            .coerceIn(0, 1000).toInt()

    /** End of a download: success, failure or cancel. */
    private fun finishDownload(app: Context, job: DownloadJob, why: String?) {
        // These fields are set before the dialog is dismissed. The dismiss listener then sees the
        // download as finished and no longer current, so it shows no "continues in the background"
        // toast.
        job.finished = true
        // The identity check leaves [job] alone if it already points to a different download.
        if (this.job === job) this.job = null
        job.dialog?.dismissImmediately()
        job.dialog = null
        // A cancel ends silently: no ready state, no toast, no retry dialog.
        if (why == "cancelled") return

        val m = job.m
        if (why == null) {
            prefs(app).edit()
                .putString("ready_path", job.dest.path)
                .putLong("ready_code", m.versionCode)
                .putString("ready_name", m.versionName)
                .apply()
        }

        // A quiet download only logs; the update then waits as "ready".
        if (!job.userStarted) {
            Log.i("AppUpdate", if (why == null) "update ${m.versionCode} ready to install"
                else "quiet download failed: $why")
            return
        }

        // The activity that last showed the download, if it is still alive.
        val screen = job.screen?.get()?.takeIf { alive(it) }
        if (why == null) {
            // Install from the screen if there is one, from the background when
            // allowed and quiet, otherwise on the next resume.
            if (screen != null) install(screen, m, job.dest)
            else if (canInstall(app) && !busy(app)) commitFromBackground(app, m, job.dest)
            else {
                // onResume picks this up and installs once a screen and the permission are there.
                prefs(app).edit().putString("pending_install", job.dest.path).apply()
                NearboTvToast.show(app, app.getString(R.string.update_downloaded_later))
            }
            return
        }
        // A verification failure points at the manifest: forget the offer and
        // make the next check due at once.
        val verify = why in setOf("sha256", "size", "no certificates", "not an apk") ||
            why.startsWith("signer") || why.startsWith("package")
        if (verify) prefs(app).edit()
            .remove("offer")
            .putLong("last_success", 0L)
            .apply()

        if (screen == null) {
            NearboTvToast.show(app, app.getString(
                if (verify) R.string.update_failed_verify else R.string.update_failed_download)
                + " ($why)", true)
            return
        }
        val retry = screen
        // After a verification failure, retry checks the manifest again instead of
        // downloading the same file.
        NearboTvDialog.Builder(retry)
            .setTitle(retry.getString(R.string.update_failed_title))
            .setMessage((if (verify) retry.getString(R.string.update_failed_verify)
                else retry.getString(R.string.update_failed_download)) + "\n($why)")
            .setError(true)
            .setPositiveButton(retry.getString(R.string.update_retry)) {
                // After a verification failure, retry checks the manifest again; after a transfer
                // failure it downloads again.
                if (verify) check(retry, manual = true) else download(retry, m)
                false
            }
            .setNegativeButton(retry.getString(R.string.update_cancel)) { false }
            .show()
    }

    // --- install ------------------------------------------------------------

    /** Verify + commit a downloaded update without driving any UI. */
    internal fun commitFromBackground(app: Context, m: UpdateManifest, apk: File) {
        Thread({
            var why: String? = null
            try {
                // The hash is checked again before commit, because the file may have stayed in the
                // cache since it was downloaded.
                why = if (UpdateClient.sha256(apk) != m.sha256) "sha256"
                    else UpdateInstall.verify(app, apk, m)
                if (why != null) Log.w("AppUpdate", "install refused: $why")
                else UpdateInstall.commit(app, apk, m.versionCode)
            } catch (e: Exception) {
                // No dialog from here; a toast says what went wrong.
                Log.w("AppUpdate", "installer session failed", e)
                why = "${e.javaClass.simpleName}: ${e.message}"
            }
            // Only a failure reaches the user; a successful commit shows nothing from here.
            why?.let { reason -> main.post {
                NearboTvToast.show(app, app.getString(R.string.update_not_installed,
                    reason), true) } }
        }, "AppUpdateInstall").start()
    }

    /**
     * Before Android O (API 26) there is no per-app permission to install packages.
     */
    private fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            context.packageManager.canRequestPackageInstalls()

    private fun install(activity: Activity, m: UpdateManifest, apk: File) {
        if (!alive(activity)) return
        if (!canInstall(activity)) return askInstallPermission(activity, apk)

        confirmIfBusy(activity) { commitFromBackground(activity.applicationContext, m, apk) }
    }

    /**
     * Asks for the permission to install packages: opens the system's
     * unknown-sources page when the box has one, otherwise grants it over ADB.
     * Either way the APK is remembered as a pending install for the next resume.
     */
    private fun askInstallPermission(activity: Activity, apk: File) {
        val uri = Uri.parse("package:${activity.packageName}")
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri)

        // Missing activity on some boxes: the button must not do nothing.
        val use = intent.resolveActivity(activity.packageManager) != null
        NearboTvDialog.Builder(activity)
            .setTitle(activity.getString(R.string.update_permission_title))
            .setMessage(activity.getString(
                if (use) R.string.update_permission_message else R.string.update_permission_message_adb))
            .setPositiveButton(activity.getString(
                if (use) R.string.update_permission_open else R.string.update_permission_allow)
            ) {
                // The APK is stored before leaving, so the resume after returning from settings
                // finishes the install.
                prefs(activity).edit().putString("pending_install", apk.path).apply()
                if (use) {
                    try { activity.startActivity(intent) } catch (e: Throwable) {
                        Log.w("AppUpdate", "unknown-sources settings failed", e)
                    }
                } else {
                    // Grant it over ADB off the UI thread, then call onResume by
                    // hand: a shell command brings no resume event.
                    val app = activity.applicationContext
                    Thread({
                        LauncherAdb.shell(app, "appops set ${app.packageName} " +
                            "REQUEST_INSTALL_PACKAGES allow")
                        // Runs even if the shell command failed. onResume then finds canInstall
                        // false and falls through to the normal checks.
                        main.post { if (alive(activity)) onResume(activity) }
                    }, "AppUpdatePermission").start()
                }
                false
            }
            .setNegativeButton(activity.getString(R.string.update_cancel)) { false }
            .show()
    }

    // --- helpers ------------------------------------------------------------

    /** The remembered offer, if it came from the current manifest URL and is still newer than this install. */
    private fun cachedOffer(context: Context): UpdateManifest? {
        val p = prefs(context)
        val json = p.getString("offer", "").orEmpty()
        // An offer stored under another manifest URL is ignored.
        if (json.isEmpty() || p.getString("offer_url", "") != manifestUrl()) return null
        val m = runCatching { UpdateManifest.parse(json, context.packageName) }.getOrNull() ?: return null
        // The offer counts only while it is newer than the installed version.
        return m.takeIf { it.versionCode > UpdateInstall.installedVersionCode(context) }
    }

    /** Deletes downloads that are not newer than the installed version. Called on every resume. */
    private fun cleanup(context: Context) {
        val installed = UpdateInstall.installedVersionCode(context)
        File(context.cacheDir, "updates").listFiles()?.forEach { f ->
            val code = f.name.substringAfterLast('-').substringBefore('.').toLongOrNull()
            if (code == null || code <= installed) f.delete()
        }
    }

    private fun manifestUrl(): String {
        // Dev override from a system property, so a unit can point at another manifest.
        val override = runCatching {
            // getprop runs as a new process on every call. Any failure gives "".
            val p = ProcessBuilder("getprop", "debug.nearbo.update_url")
                .redirectErrorStream(true).start()
            p.inputStream.bufferedReader().useLines { it.firstOrNull()?.trim().orEmpty() }
        }.getOrDefault("")
        return if (override.startsWith("http://") || override.startsWith("https://")) override
            else MANIFEST_URL
    }

    private fun userAgent(context: Context): String =
        "NearboTV/${UpdateInstall.installedVersionName(context)} (update-check)"

    /**
     * For example, 13,107,200 bytes gives "12.5 MB". Locale.ROOT keeps the decimal point a dot.
     */
    private fun mb(bytes: Long) =
        String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0)

    internal fun alive(a: Activity) = !a.isFinishing && !a.isDestroyed

    internal fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
