package com.lorrorix.receiver.remote

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrorix.receiver.companion.TextFocus
import com.lorrorix.receiver.nearbo.NearboText
import com.lorrorix.receiver.nearbo.RemoteExecutor

/**
 * Nearbo's keyboard.
 *
 * The receiver asks three things of the keyboard (key/setText/imeKey), which are posted to the
 * main looper, and the keyboard reports one (the focused field, see [TextFocus]). Its view is a
 * strip with a hint and a button that opens the input method picker.
 */
class NearboIme : InputMethodService() {

  private val main = Handler(Looper.getMainLooper())

  override fun onCreate() {
    super.onCreate()
    // The companion's errands reach the keyboard only through this reference.
    live = this
    RemoteExecutor.get(applicationContext).changed()
  }

  override fun onDestroy() {
    // Cleared only if no newer instance has replaced it, so a late destroy of an old one leaves
    // the new one reachable.
    if (live === this) live = null
    RemoteExecutor.get(applicationContext).changed()
    super.onDestroy()
  }

  override fun onStartInput(info: EditorInfo?, restarting: Boolean) {
    super.onStartInput(info, restarting)
    // TYPE_NULL means the focused view is not a text editor, so setText refuses it.
    textField = info != null && info.inputType != InputType.TYPE_NULL
  }

  override fun onFinishInput() {
    textField = false
    super.onFinishInput()
  }

  override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
    super.onStartInputView(info, restarting)
    // the input view is shown: report whether it is for a text field
    val field = info != null && info.inputType != InputType.TYPE_NULL
    TextFocus.changed(field)
  }

  override fun onFinishInputView(finishingInput: Boolean) {
    // the input view is dismissed
    TextFocus.changed(false)
    super.onFinishInputView(finishingInput)
  }

  override fun onCreateInputView(): View {
    val d = resources.displayMetrics.density
    // With density 2.0, dp(24) is 48 pixels.
    fun dp(v: Int) = (v * d).toInt()

    val bar = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(24), dp(10), dp(16), dp(10))
      setBackgroundColor(Color.argb(235, 18, 22, 30))
    }
    bar.addView(
        TextView(this).apply {
          text = NearboText.t(this@NearboIme,
              "Nearbo input: type on your phone", "\u8fd1\u8fde\u8f93\u5165\u6cd5\uff1a\u5728\u624b\u673a\u4e0a\u6253\u5b57",
              "\u8fd1\u9023\u8f38\u5165\u6cd5\uff1a\u5728\u624b\u6a5f\u4e0a\u6253\u5b57")
          setTextColor(Color.WHITE)
          textSize = 15f
        },
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
    )
    // a button that opens the input method picker
    bar.addView(
        TextView(this).apply {
          text = NearboText.t(this@NearboIme, "Other keyboard", "\u6362\u8f93\u5165\u6cd5", "\u63db\u8f38\u5165\u6cd5")
          setTextColor(Color.WHITE)
          textSize = 14f
          setPadding(dp(16), dp(8), dp(16), dp(8))
          isFocusable = true
          background = GradientDrawable().apply {
            // A radius larger than half the button's height rounds both ends fully into a pill.
            cornerRadius = dp(100).toFloat()
            setColor(Color.argb(60, 255, 255, 255))
          }
          setOnClickListener {
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
          }
        },
    )
    return bar
  }

  /**
   * Keeps the strip from taking the whole screen in extract mode.
   */
  override fun onEvaluateFullscreenMode() = false

  // the input view is always shown
  override fun onEvaluateInputViewShown() = true
  /**
   * Accepts implicit show requests too.
   */
  override fun onShowInputRequested(flags: Int, configChange: Boolean) = true

  companion object {
    private const val TAG = "NearboIme"

    @Volatile private var live: NearboIme? = null

    /** The current input has a non-null input type. */
    @Volatile var textField: Boolean = false
      private set

    // --- errands, posted to the main looper ---------------------------------------------

    /** This keyboard is running and is the system's default input method. */
    @JvmStatic
    fun active(context: Context): Boolean {
      if (live == null) return false
      val current = Settings.Secure.getString(
          context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD) ?: ""
      // The setting holds "package/class"; matching the slash keeps a longer package name with the
      // same prefix from counting. An unset value becomes "" and fails.
      return current.startsWith(context.packageName + "/")
    }

    /** An input method of this package is enabled. */
    @JvmStatic
    fun enabled(context: Context): Boolean {
      val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      return imm.enabledInputMethodList.any { it.packageName == context.packageName }
    }

    @JvmStatic
    fun key(context: Context, code: Int): Boolean {
      val ime = live ?: return false
      if (!active(context)) return false
      // True means only that the errand was posted; whether the key reached a field is decided
      // later on the main thread.
      ime.main.post {
        if (ime.currentInputConnection == null) {
          Log.w(TAG, "no input connection for key $code")
          return@post
        }
        ime.sendDownUpKeyEvents(code)
      }
      return true
    }

    @JvmStatic
    fun setText(context: Context, value: String): Boolean {
      val ime = live ?: return false
      if (!active(context) || !textField) return false
      ime.main.post {
        val conn = ime.currentInputConnection ?: return@post
        // "set", not "append": the whole field is replaced
        conn.beginBatchEdit()
        val current = conn.getExtractedText(ExtractedTextRequest(), 0)?.text
        // commitText then overwrites the selection; without extracted text, up to 10000 characters
        // on each side of the cursor are deleted instead.
        if (current != null) conn.setSelection(0, current.length)
        else conn.deleteSurroundingText(10000, 10000)
        conn.commitText(value, 1)
        conn.endBatchEdit()
      }
      return true
    }

    @JvmStatic
    fun imeKey(context: Context, name: String): Boolean {
      val ime = live ?: return false
      if (!active(context)) return false
      ime.main.post {
        val conn = ime.currentInputConnection ?: return@post
        when {
          name == "delete" || name == "del" || name == "backspace" ->
              conn.deleteSurroundingText(1, 0)
          // the field's own editor action, or the Enter key when it declares none
          else -> {
            // A missing editor info gives 0, which is IME_ACTION_UNSPECIFIED, so Enter is sent.
            val action = ime.currentInputEditorInfo?.imeOptions?.and(EditorInfo.IME_MASK_ACTION)
                ?: 0
            if (action == EditorInfo.IME_ACTION_NONE || action == EditorInfo.IME_ACTION_UNSPECIFIED)
              ime.sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER)
            else conn.performEditorAction(action)
          }
        }
      }
      return true
    }
  }
}
