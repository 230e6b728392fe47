/*
 * Shows one file taken from the launching intent as large wrapping text in a themed scrolling
 * page. The read runs on a single background thread and is capped at LIMIT bytes. The bytes are
 * decoded by checking for a byte-order mark, then trying strict UTF-8, then falling back to
 * GB18030. The resulting text is posted back to the main thread only if the activity still exists.
 * D-pad and page keys scroll the text, and onDestroy shuts the executor down.
 */
package com.lorrorix.receiver.files

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.lorrorix.receiver.NearboTvTheme
import com.lorrorix.receiver.PortraitHost
import com.lorrorix.receiver.R
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/**
 * In-app viewer for text documents. A plain [ScrollView] of wrapping text in
 * large type. Reads are capped at 1 MB.
 */
class TextViewerActivity : Activity() {

    /**
     * A single worker runs the file read off the UI thread, and shutdownNow in onDestroy
     * interrupts it if it is still running.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Views may only be touched on the main thread, so the decoded text comes back through this
     * handler.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var scroll: ScrollView
    private lateinit var body: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val t = NearboTvTheme.colors(this)

        // When the intent yields no file, the activity finishes and the return stops the rest of
        // the layout from being built.
        val file = FileOpen.fromIntent(intent).first.firstOrNull() ?: run { finish(); return }

        body = TextView(this).apply {
            setTextColor(t.text); setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            setLineSpacing(0f, 1.45f); setPadding(dp(32), dp(26), dp(32), dp(26))
        }
        scroll = ScrollView(this).apply {
            background = NearboTvTheme.glassBackground(this@TextViewerActivity).apply { cornerRadius = dp(28).toFloat() }
            isFocusable = true; isVerticalScrollBarEnabled = true; addView(body)
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = NearboTvTheme.pageBackground(this@TextViewerActivity)
            setPadding(dp(56), dp(32), dp(56), dp(24))
            addView(TextView(this@TextViewerActivity).apply {
                text = file.name; setTextColor(t.text); setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
                typeface = NearboTvTheme.titleTypeface()
                maxLines = 1; ellipsize = TextUtils.TruncateAt.MIDDLE
            })
            addView(TextView(this@TextViewerActivity).apply {
                setText(R.string.files_text_hint); setTextColor(t.textWeak); setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                setPadding(0, dp(6), 0, dp(16))
            })
            // A height of zero with weight 1 lets the scroll area take all the height left below
            // the title and hint lines.
            addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        setContentView(PortraitHost.wrap(this, root))
        body.setText(R.string.files_text_loading)

        io.execute {
            // Any Throwable from reading or decoding, including running out of memory, is turned
            // into the cannot-open message.
            val text = try { read(file) } catch (e: Throwable) { getString(R.string.files_cannot_open) }
            // The isDestroyed check keeps the result from being applied after teardown.
            main.post { if (!isDestroyed) { body.text = text; scroll.requestFocus() } }
        }
    }

    override fun onResume() {
        super.onResume()
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    override fun onDestroy() { io.shutdownNow(); super.onDestroy() }

    /**
     * Reads at most LIMIT bytes in a loop, because read may return fewer bytes than asked for. An
     * early end of stream stops the loop, and copyOf trims the buffer to what actually arrived.
     */
    private fun read(f: File): String {
        val bytes = f.inputStream().use { input ->
            val want = minOf(f.length(), LIMIT.toLong()).toInt()
            val buf = ByteArray(want)
            var read = 0
            while (read < want) {
                val n = input.read(buf, read, want - read)
                if (n < 0) break
                read += n
            }
            buf.copyOf(read)
        }
        val text = decode(bytes)
        // The notice about more content is appended only when the file is longer than what was
        // read.
        return if (f.length() > LIMIT) text + "\n\n" + getString(R.string.files_text_more) else text
    }

    /**
     * 把字节流里的编码尽量认全 —— 这直接决定看到的是中文还是一屏问号。
     *
     * 判定顺序：BOM 说了算（它是文件亲口交代的）；其次 UTF-8 严格解码 ——
     * GBK 文本几乎不可能恰好通过多字节序列校验，所以它基本只会命中真 UTF-8；
     * 再退 GB18030（兼容 GBK），GB18030 不可用时用 ISO-8859-1。
     */
    private fun decode(b: ByteArray): String {
        // BOMs are checked first and stripped from the decoded text.
        if (b.size >= 3 && b[0] == 0xEF.toByte() && b[1] == 0xBB.toByte() && b[2] == 0xBF.toByte())
            return String(b, 3, b.size - 3, Charsets.UTF_8)   // UTF-8 BOM
        if (b.size >= 2 && b[0] == 0xFF.toByte() && b[1] == 0xFE.toByte())
            return String(b, 2, b.size - 2, Charsets.UTF_16LE)
        if (b.size >= 2 && b[0] == 0xFE.toByte() && b[1] == 0xFF.toByte())
            return String(b, 2, b.size - 2, Charsets.UTF_16BE)
        val strict = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        try {
            // 1MB 截断可能切在一个多字节字符中间 —— 去掉末尾不完整的字符，别因为文件太大就判它不是 UTF-8
            val safe = if (b.size < LIMIT) b else {
                var lead = b.size - 1
                // This walks back over at most three continuation bytes (10xxxxxx). For example,
                // if the buffer ends in E4 B8, lead stops at E4.
                while (lead > 0 && b.size - lead < 4 && (b[lead].toInt() and 0xC0) == 0x80) lead--
                val first = b[lead].toInt() and 0xFF
                // With a lead byte of E4, need is 3, but only 2 bytes remain, so the buffer is cut
                // at lead.
                val need = when { first >= 0xF0 -> 4; first >= 0xE0 -> 3; first >= 0xC0 -> 2; else -> 1 }
                if (b.size - lead < need) b.copyOf(lead) else b
            }
            // With REPORT set, any malformed sequence throws CharacterCodingException and sends
            // decoding to the fallback.
            return strict.decode(ByteBuffer.wrap(safe)).toString()
        } catch (_: CharacterCodingException) {
            return try {
                // The fallback decodes the full, untrimmed buffer. If GB18030 is unavailable,
                // forName throws and ISO-8859-1 is used, which maps every byte.
                String(b, Charset.forName("GB18030"))
            } catch (_: Throwable) {
                String(b, Charsets.ISO_8859_1)
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled; handled keys return true so they are consumed, and
        // everything else goes to super.
        if (event.action == KeyEvent.ACTION_DOWN) when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> { scroll.smoothScrollBy(0, -dp(120)); return true }
            KeyEvent.KEYCODE_DPAD_DOWN -> { scroll.smoothScrollBy(0, dp(120)); return true }
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_PAGE_UP -> { scroll.pageScroll(View.FOCUS_UP); return true }
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_PAGE_DOWN -> { scroll.pageScroll(View.FOCUS_DOWN); return true }
            else -> {}
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * At a density of 2.0, dp(120) gives 240 pixels.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).roundToInt()

    companion object {
        // The limit is 1 MiB.
        private const val LIMIT = 1_048_576
    }
}
