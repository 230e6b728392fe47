package com.lorrorix.receiver.diag

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.lorrorix.receiver.BuildConfig
import com.lorrorix.receiver.NearboTvDialog
import com.lorrorix.receiver.NearboTvTheme
import com.lorrorix.receiver.PortraitHost
import com.lorrorix.receiver.R
import com.lorrorix.receiver.dp
import com.lorrorix.receiver.net.ExtraRoots
import com.selbevia.protocol.diag.DiagRedactor
import com.selbevia.protocol.diag.DiagUploader
import java.util.concurrent.Executors

/**
 * The review screen for a diagnostic report: shows what the report holds (the redacted summary),
 * sends it on request, shows the id the server gave it, and offers to send later ones on its own.
 * Opened from [DiagPrompt] after a crash or an unexpected restart, or by hand.
 */
class DiagnosticsActivity : Activity() {

    companion object {
        private const val TAG = "Diagnostics"
        private const val EXTRA_REASON = "reason"

        fun open(activity: Activity, reason: String) {
            activity.startActivity(Intent(activity, DiagnosticsActivity::class.java).putExtra(EXTRA_REASON, reason))
        }

        /**
         * Where reports go. A dev override from a system property, as the update manifest has,
         * points a unit at another receiver.
         */
        fun endpoint(): String {
            val override = DiagState.prop("debug.nearbo.diag_url")
            return if (override.startsWith("http://") || override.startsWith("https://")) override
                else DiagUploader.DEFAULT_ENDPOINT
        }
    }

    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    // One redactor for summary and zip, so a value keeps its pseudonym across both.
    private val redactor = DiagRedactor()
    private lateinit var reason: String
    private lateinit var summaryView: TextView
    private lateinit var status: TextView
    private lateinit var send: TextView
    private lateinit var auto: TextView
    private var summary: String? = null
    private var sending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reason = intent.getStringExtra(EXTRA_REASON) ?: DiagState.REASON_USER
        val t = NearboTvTheme.colors(this)
        fun text(res: Int, sp: Float, color: Int, top: Int = 0) = TextView(this).apply {
            setText(res); setTextColor(color); setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); setPadding(0, dp(top), 0, 0)
        }

        summaryView = TextView(this).apply {
            setTextColor(t.textDim); setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); typeface = Typeface.MONOSPACE
        }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28), dp(20), dp(28), dp(20))
            addView(text(R.string.diag_summary_heading, 17f, t.text))
            addView(summaryView)
            addView(text(R.string.diag_sent_heading, 17f, t.text, 16))
            addView(text(R.string.diag_sent_items, 14f, t.textDim))
            addView(text(R.string.diag_not_sent_heading, 17f, t.text, 16))
            addView(text(R.string.diag_not_sent_items, 14f, t.textDim))
        }
        val scroll = ScrollView(this).apply {
            background = NearboTvTheme.glassBackground(this@DiagnosticsActivity).apply { cornerRadius = dp(28).toFloat() }
            isFocusable = true
            addView(body)
        }
        status = TextView(this).apply {
            setTextColor(t.accent); setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f); setPadding(0, dp(12), 0, 0)
        }
        send = button(getString(R.string.diag_send)) { onSend() }
        auto = button(getString(R.string.diag_auto_turn_on)) { askAutoSend() }.apply { visibility = View.GONE }
        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(14), 0, 0)
            addView(send)
            addView(button(getString(R.string.diag_cancel)) { finish() })
            addView(auto)
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = NearboTvTheme.pageBackground(this@DiagnosticsActivity)
            setPadding(dp(56), dp(32), dp(56), dp(24))
            addView(text(R.string.diag_title, 24f, t.text).apply { typeface = NearboTvTheme.titleTypeface() })
            addView(text(R.string.diag_intro, 14f, t.textWeak).apply { setPadding(0, dp(6), 0, dp(16)) })
            addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(status)
            addView(buttons)
        }
        setContentView(PortraitHost.wrap(this, root))
        send.isEnabled = false

        io.execute {
            val s = runCatching { DiagCollector.summary(applicationContext, reason, redactor) }
                .getOrElse { Log.w(TAG, "summary failed", it); "" }
            main.post {
                if (isDestroyed) return@post
                summary = s
                summaryView.text = s
                send.isEnabled = true
                // Posted on the view, so it runs once the window is up even when the summary is quicker.
                send.post { send.requestFocus() }
            }
        }
    }

    override fun onDestroy() { io.shutdownNow(); super.onDestroy() }

    /** Send, Try again, or Done once the report has gone. */
    private fun onSend() {
        val s = summary ?: return
        if (sending) return
        if (send.tag == "done") return finish()
        sending = true
        send.text = getString(R.string.diag_sending)
        status.text = ""
        val app = applicationContext
        io.execute {
            val res = try {
                ExtraRoots.installDefault(app)
                val zip = DiagCollector.build(app, reason, redactor, s)
                DiagUploader.upload(endpoint(), zip, "tv", BuildConfig.VERSION_NAME, reason).also { zip.delete() }
            } catch (e: Exception) {
                Log.w(TAG, "report not built", e)
                null
            }
            main.post { if (!isDestroyed) sent(res) }
        }
    }

    private fun sent(res: DiagUploader.Result?) {
        sending = false
        if (res != null && res.ok()) {
            Log.i(TAG, "report sent id=${res.id} reason=$reason")
            status.text = getString(R.string.diag_sent, res.id)
            send.text = getString(R.string.diag_done)
            send.tag = "done"
            // Offer to send the next ones without asking, unless that is already on.
            if (!DiagState.autoSend(this)) auto.visibility = View.VISIBLE
            return
        }
        Log.w(TAG, "report not sent status=${res?.status} ${res?.error}")
        status.text = getString(when (res?.status) {
            0 -> R.string.diag_fail_network
            429, 502, 503, 504 -> R.string.diag_fail_busy
            else -> R.string.diag_fail_other
        })
        send.text = getString(R.string.diag_retry)
    }

    private fun askAutoSend() {
        NearboTvDialog.Builder(this)
            .setTitle(getString(R.string.diag_auto_confirm_title))
            .setMessage(getString(R.string.diag_auto_confirm_message))
            .setPositiveButton(getString(R.string.diag_auto_turn_on)) {
                DiagState.setAutoSend(this, true)
                auto.visibility = View.GONE
                send.requestFocus()
                false
            }
            .setNegativeButton(getString(R.string.diag_cancel))
            .show()
    }

    /** A focusable pill in the dialog's colours: filled while focused. */
    private fun button(label: String, onClick: () -> Unit): TextView {
        val t = NearboTvTheme.colors(this)
        return TextView(this).apply {
            text = label
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            minWidth = dp(180)
            setPadding(dp(24), dp(12), dp(24), dp(12))
            isFocusable = true
            isClickable = true
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { marginEnd = dp(14) }
            val paint = { focused: Boolean ->
                background = android.graphics.drawable.GradientDrawable().apply {
                    cornerRadius = dp(26).toFloat(); setColor(if (focused) t.buttonFocus else t.buttonIdle)
                }
                setTextColor(if (focused) t.buttonFocusText else t.text)
            }
            paint(false)
            setOnFocusChangeListener { _, has -> paint(has) }
            setOnClickListener { onClick() }
        }
    }
}
