package com.lorrorix.receiver.remote

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Messenger

/**
 * The inbound end of [BrowserLink]. The browser binds this and a [Messenger] is handed back;
 * unbinding clears the link.
 */
class BrowserLinkService : Service() {

  /**
   * Created on first bind; its handler runs on the main looper, so onMessage and gone both run on
   * the main thread.
   */
  private val inbox: Messenger by lazy {
    Messenger(
        Handler(Looper.getMainLooper()) { msg ->
          BrowserLink.onMessage(applicationContext, msg)
          true
        }
    )
  }

  override fun onBind(intent: Intent?): IBinder = inbox.binder

  override fun onUnbind(intent: Intent?): Boolean {
    BrowserLink.gone(applicationContext)
    // Returning false means onRebind is not called when the browser binds again.
    return false
  }
}
