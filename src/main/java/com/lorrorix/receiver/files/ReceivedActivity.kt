package com.lorrorix.receiver.files

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrorix.receiver.NearboTvDialog
import com.lorrorix.receiver.NearboTvTheme
import com.lorrorix.receiver.NearboTvToast
import com.lorrorix.receiver.R
import java.io.File

/**
 * The card that comes up over whatever is on screen when files arrive from a phone: what came
 * and from whom. OK on a file opens it (an APK asks to install it), MENU deletes it, and "Show in
 * Files" leads to the Received place with the cursor on the first file.
 */
class ReceivedActivity : Activity() {

    private val files = ArrayList<File>()
    private lateinit var rows: LinearLayout
    private lateinit var more: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getStringArrayListExtra(EXTRA_PATHS)?.mapTo(files) { File(it) }
        if (files.isEmpty()) { finish(); return }
        val sender = intent.getStringExtra(EXTRA_SENDER).orEmpty()
            .ifBlank { getString(R.string.files_unknown_sender) }
        val t = NearboTvTheme.colors(this)

        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = NearboTvTheme.panelBackground(this@ReceivedActivity)
            setPadding(dp(32), dp(28), dp(32), dp(24))
        }
        card.addView(text(26f, t.text).apply {
            setText(R.string.files_received_title); typeface = NearboTvTheme.titleTypeface()
        })
        card.addView(text(15f, t.textWeak).apply {
            text = getString(R.string.files_received_notice, sender); setPadding(0, dp(8), 0, dp(16))
        })
        rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        card.addView(rows)
        more = text(14f, t.textWeak).apply { setPadding(dp(16), dp(6), 0, 0) }
        card.addView(more)
        val buttons = LinearLayout(this).apply { gravity = Gravity.END; setPadding(0, dp(20), 0, 0) }
        buttons.addView(button(getString(R.string.files_show_in_files)) {
            startActivity(Intent(this, FilesActivity::class.java)
                .putExtra(FilesActivity.EXTRA_PLACE, TvFiles.RECEIVED)
                .putExtra(FilesActivity.EXTRA_FOCUS, files.firstOrNull()?.absolutePath))
            finish()
        })
        buttons.addView(button(getString(R.string.files_close)) { finish() },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)).apply { marginStart = dp(12) })
        card.addView(buttons)

        setContentView(FrameLayout(this).apply {
            setBackgroundColor(t.scrim)
            addView(card, FrameLayout.LayoutParams(dp(620), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        })
        showRows()
    }

    private fun showRows() {
        rows.removeAllViews()
        files.take(SHOWN).forEach { f ->
            rows.addView(text(17f, NearboTvTheme.colors(this).text).apply {
                text = "${f.name}  ·  ${TvFiles.size(this@ReceivedActivity, f.length())}"
                maxLines = 1; ellipsize = TextUtils.TruncateAt.MIDDLE
                setPadding(dp(16), dp(10), dp(16), dp(10))
                isFocusable = true; isClickable = true
                setOnFocusChangeListener { v, focused -> v.background = if (focused) NearboTvTheme.listRowBackground(this@ReceivedActivity, true) else null }
                setOnClickListener { open(f) }
                setOnLongClickListener { delete(f); true }
                setOnKeyListener { _, code, event ->
                    (code == KeyEvent.KEYCODE_MENU).also { if (it && event.action == KeyEvent.ACTION_UP) delete(f) }
                }
            })
        }
        more.text = getString(R.string.files_received_more, files.size - SHOWN)
        more.visibility = if (files.size > SHOWN) View.VISIBLE else View.GONE
        rows.getChildAt(0)?.requestFocus()
    }

    private fun open(f: File) {
        // An APK asks to install; once that is over, this card has done its part.
        if (TvFiles.kind(f) == TvFiles.Kind.APK) FileOpen.askInstall(this, f) { finish() }
        else FileOpen.open(this, f)
    }

    private fun delete(f: File) {
        NearboTvDialog.Builder(this)
            .setTitle(getString(R.string.files_delete_title, f.name))
            .setMessage(getString(R.string.files_delete_body))
            .setPositiveButton(getString(R.string.files_delete)) {
                if (f.delete() || !f.exists()) {
                    NearboTvToast.show(this, getString(R.string.files_deleted))
                    files.remove(f)
                    if (files.isEmpty()) finish() else showRows()
                } else {
                    NearboTvToast.error(this, getString(R.string.files_delete_failed))
                }
                false
            }
            .setDangerPositive(true)
            .setNegativeButton(getString(android.R.string.cancel))
            .show()
    }

    private fun text(sp: Float, color: Int) = TextView(this).apply { textSize = sp; setTextColor(color) }

    private fun button(label: String, click: () -> Unit) = text(17f, NearboTvTheme.buttonText(this, false)).apply {
        text = label
        gravity = Gravity.CENTER
        setPadding(dp(28), 0, dp(28), 0)
        isFocusable = true; isClickable = true
        background = NearboTvTheme.buttonBackground(this@ReceivedActivity, false, true)
        setOnFocusChangeListener { v, focused ->
            v.background = NearboTvTheme.buttonBackground(this@ReceivedActivity, focused, true)
            (v as TextView).setTextColor(NearboTvTheme.buttonText(this@ReceivedActivity, focused))
        }
        NearboTvTheme.clickOnRemoteOk(this)
        setOnClickListener { click() }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48))
    }

    private fun dp(v: Int): Int = Math.round(v * resources.displayMetrics.density)

    companion object {
        private const val EXTRA_PATHS = "paths"
        private const val EXTRA_SENDER = "sender"
        /** Files listed on the card; the rest are counted. */
        private const val SHOWN = 5

        /**
         * Records where [files] came from and shows them. Called on the file channel's thread with
         * the application context, so the start is posted to the main thread in a new task.
         */
        @JvmStatic
        fun show(context: Context, files: List<File>, sender: String) {
            if (files.isEmpty()) return
            TvFiles.remember(context, files, sender)
            Handler(Looper.getMainLooper()).post {
                context.startActivity(Intent(context, ReceivedActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putStringArrayListExtra(EXTRA_PATHS, ArrayList(files.map { it.absolutePath }))
                    .putExtra(EXTRA_SENDER, sender))
            }
        }
    }
}
