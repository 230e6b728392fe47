package com.lorrorix.receiver.diag

import android.content.Context
import android.util.Log
import com.selbevia.protocol.diag.DiagRedactor
import com.selbevia.protocol.diag.DiagUploader
import com.lorrorix.receiver.net.ExtraRoots

/**
 * Sends a pending automatic diagnostic report quietly in the background. A failed send is retried
 * after 2/5/10/20/30 min; on success the report is marked as sent.
 */
object DiagAutoSender {
    private const val TAG = "DiagAutoSender"
    private const val FIRST_DELAY_MS = 60_000L
    /**
     * Delays in ms: 120000, 300000, 600000, 1200000, 1800000.
     */
    private val RETRY_MS = longArrayOf(2, 5, 10, 20, 30).map { it * 60_000L }

    @Volatile private var running = false

    /** If an automatic report is pending, starts a background loop after a one-minute delay. */
    fun start(context: Context) {
        val app = context.applicationContext
        if (running) return
        // Only when an automatic report is pending.
        if (DiagState.pendingAuto(app) == null) return
        running = true
        Thread({
            try {
                Thread.sleep(FIRST_DELAY_MS)
                // The range is inclusive, so there are six attempts, the first after one minute.
                // No wait follows the sixth, so the last try comes about 68 minutes after the loop
                // starts.
                for (i in 0..RETRY_MS.size) {
                    // Nothing pending any more: stop.
                    val reason = DiagState.pendingAuto(app) ?: return@Thread
                    if (sendOnce(app, reason)) return@Thread // the send stamped the marker
                    // Failure: retry after the next delay (2/5/10/20/30 min); after the last, give up.
                    if (i < RETRY_MS.size) Thread.sleep(RETRY_MS[i])
                }
            } catch (_: InterruptedException) {
                // interrupted: stop
            } finally {
                // This runs on every exit path, interrupt included, so a later start can launch a
                // new loop.
                running = false
            }
        }, "DiagAutoSend").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
    }

    /** One send attempt. true = sent (marker stamped), false = retry later. */
    private fun sendOnce(app: Context, reason: String): Boolean = runCatching {
        val redactor = DiagRedactor()
        // The suffix goes into both the report and the upload, while the log lines keep the bare
        // reason.
        val autoReason = "$reason-auto"
        val summary = DiagCollector.summary(app, autoReason, redactor)
        val zipFile = DiagCollector.build(app, autoReason, redactor, summary)
        ExtraRoots.installDefault(app)
        val res = DiagUploader.upload(
            DiagnosticsActivity.endpoint(), zipFile,
            "tv", "1.0.170", autoReason,
        )
        // This is skipped when the upload throws; the next build clears the diag directory anyway.
        zipFile.delete()
        if (res.ok()) {
            DiagState.markAutoSent(app, res.id)
            Log.i(TAG, "auto report sent id=${res.id} reason=$reason")
        } else {
            // Not marked: retried later.
            Log.w(TAG, "auto report not sent status=${res.status} ${res.error}")
        }
        res.ok()
    }.getOrElse { e ->
        Log.w(TAG, "auto report failed", e) // retry later
        // Any throwable, from collecting or building as well as uploading, counts as a failed
        // attempt.
        false
    }
}
