package com.lorrorix.receiver.remote

import android.content.Context
import android.os.Bundle
import android.os.Message
import android.os.Messenger
import com.lorrorix.receiver.nearbo.RemoteExecutor

/**
 * The link between the browser and the receiver.
 *
 * The browser says hello over [BrowserLinkService] with its [Messenger] and reports whether it is
 * in front and in mouse mode. While it is in front, pointer, key, text and sync messages are sent
 * back to it; a failed send drops the messenger.
 */
object BrowserLink {

  private const val HELLO = 1
  private const val POINTER = 10
  private const val KEY = 11
  private const val TEXT = 12
  private const val SYNC = 13

  private const val TEXT_SET = 0
  private const val TEXT_BACKSPACE = 1
  private const val TEXT_ENTER = 2

  /**
   * Written on the main looper by hello and unbind, read by callers on any thread; each read sees
   * the latest write, but front() reads two fields separately.
   */
  @Volatile private var browser: Messenger? = null
  @Volatile private var front = false
  @Volatile private var mouse = false
  @Volatile private var pointerOn = false

  /** The browser has said it is in front and its messenger is still held. */
  @JvmStatic
  fun front(): Boolean = front && browser != null

  /** The browser is in front and has reported mouse mode. */
  @JvmStatic
  fun mouse(): Boolean = front() && mouse

  // --- inbound side, via BrowserLinkService -------------------------------------------

  internal fun onMessage(context: Context, msg: Message) {
    if (msg.what != HELLO) return
    // Captured before the fields change, so the executor is told only when front or mouse mode
    // actually flips.
    val before = front()
    val hadMouse = mouse()
    // A hello without replyTo leaves no messenger, so front() stays false whatever arg1 says.
    browser = msg.replyTo
    // Only 1 counts as true; any other value means not in front.
    front = msg.arg1 == 1
    mouse = msg.arg2 == 1
    // a pointer that is on is shown again in the browser
    if (front() && pointerOn && mouse) send(pointerMessage("show", 0f, 0f))
    if (before != front() || hadMouse != mouse()) {
      RemoteExecutor.get(context).changed()
    }
  }

  /**
   * The mouse flag is kept, but mouse() still reads false because front() does.
   */
  internal fun gone(context: Context) {
    val was = front()
    browser = null
    front = false
    if (was) RemoteExecutor.get(context).changed()
  }

  // --- outbound side, into the browser ------------------------------------------------

  @JvmStatic
  fun pointer(action: String, dx: Float, dy: Float): Boolean {
    // The pointer state is tracked even while the browser is away, so a later hello can show it
    // again.
    if (action == "show") pointerOn = true
    if (action == "hide") pointerOn = false
    if (front() && send(pointerMessage(action, dx, dy))) return true
    return false
  }

  /** Hands a JSON payload to the browser. */
  @JvmStatic
  fun sync(json: String): Boolean {
    if (front()) {
      val msg = Message.obtain(null, SYNC)
      msg.data = Bundle().apply { putString("j", json) }
      if (send(msg)) return true
    }
    return false
  }

  /** A key code for the browser. */
  @JvmStatic
  fun key(code: Int): Boolean {
    if (front() && send(Message.obtain(null, KEY, code, 0))) return true
    return false
  }

  /** Sets the text of the browser's focused field. */
  @JvmStatic
  fun text(value: String): Boolean {
    if (front()) {
      val msg = Message.obtain(null, TEXT, TEXT_SET, 0)
      msg.data = Bundle().apply { putString("t", value) }
      if (send(msg)) return true
    }
    return false
  }

  /** The keyboard's own keys: backspace for the delete names, Enter for anything else. */
  @JvmStatic
  fun imeKey(name: String): Boolean {
    // Names match exactly and case-sensitively; any other name, empty included, sends Enter.
    val code =
        if (name == "delete" || name == "del" || name == "backspace") TEXT_BACKSPACE
        else TEXT_ENTER
    if (front() && send(Message.obtain(null, TEXT, code, 0))) return true
    return false
  }

  private fun pointerMessage(action: String, dx: Float, dy: Float): Message {
    val msg = Message.obtain(null, POINTER)
    msg.data = Bundle().apply {
      putString("a", action)
      putFloat("x", dx)
      putFloat("y", dy)
    }
    return msg
  }

  private fun send(m: Message): Boolean =
      runCatching {
            // With no messenger this returns false from send without clearing anything.
            val b = browser ?: return false
            // Any exception here, such as a dead browser process, lands in getOrElse below.
            b.send(m)
            true
          }
          .getOrElse {
            // a failed send drops the messenger until the browser says hello again
            browser = null
            false
          }
}
