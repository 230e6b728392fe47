package com.lorrorix.receiver.diag

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.lorrorix.receiver.R
import com.lorrorix.receiver.update.AppUpdateTest.Companion.await
import com.lorrorix.receiver.update.AppUpdateTest.Companion.click
import com.lorrorix.receiver.update.AppUpdateTest.Companion.text
import hosts.UpdateHosts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun afterACrashTheReviewSendsARedactedReportAndAutoSendSendsTheNextOnce() {
        UpdateHosts.start()
        val props = File(System.getenv("NEARBO_PROPS") ?: "target/props")
        props.writeText("debug.nearbo.diag_url=http://127.0.0.1:${UpdateHosts.PORT}/api/diag/v1/report\n")
        // Android's own last-resort handler, which DiagState hands crashes on to.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        try {
            DiagState.install(app)
            File(DiagCollector.blackBoxDir(app).apply { mkdirs() }, "tv-1.log").writeText("peer 192.168.1.23 joined\n")
            thread { throw IllegalStateException("lost bob@example.org") }.join()

            val home = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
            DiagPrompt.maybeShow(home)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            click(home, app.getString(R.string.diag_prompt_review))
            val review = Robolectric.buildActivity(DiagnosticsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
            await { text(review, app.getString(R.string.diag_send))?.isEnabled == true }
            click(review, app.getString(R.string.diag_send))
            await { text(review, app.getString(R.string.diag_done)) != null }

            val report = UpdateHosts.reports.last()
            val id = "R-" + MessageDigest.getInstance("SHA-256").digest(report).joinToString("") { "%02x".format(it) }.take(12)
            assertTrue(text(review, app.getString(R.string.diag_sent, id)) is TextView)
            val entries = unzip(report)
            assertTrue(entries.keys.containsAll(listOf("report.txt", "crash.txt", "logs/tv-1.log")))
            val all = entries.values.joinToString("\n")
            assertFalse(all.contains("192.168.1.23") || all.contains("bob@example.org"))
            assertTrue(entries["logs/tv-1.log"]!!.startsWith("peer <ip-"))

            // The screen offers auto-send; the next crash then goes without asking, once.
            click(review, app.getString(R.string.diag_auto_turn_on))
            click(review, app.getString(R.string.diag_auto_turn_on))
            assertTrue(DiagState.autoSend(app))
            val before = UpdateHosts.reports.size
            thread { throw IllegalStateException("again") }.join()
            DiagAutoSender.start(app)
            await(90_000) { DiagState.pendingAuto(app) == null }
            DiagAutoSender.start(app)
            Thread.sleep(500)
            assertEquals(before + 1, UpdateHosts.reports.size)
            assertTrue(unzip(UpdateHosts.reports.last())["report.txt"]!!.contains("reason: crash-auto"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
            props.delete()
        }
    }

    private fun unzip(zip: ByteArray): Map<String, String> = ZipInputStream(zip.inputStream()).use { z ->
        generateSequence { z.nextEntry?.name }.associateWith { String(z.readBytes()) }
    }
}
