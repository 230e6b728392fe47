package com.lorrorix.receiver.companion

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.jvm.JvmStatic

/**
 * Whether a text field is focused.
 *
 * Two sources, OR'd: our own field (`own = true`) and the input method
 * (`own = false`).
 *
 * De-flickering: every signal schedules a delayed re-evaluation rather than
 * applying directly, so transient false/true pairs are absorbed by the settle
 * window. Everything runs on the main thread.
 */
object TextFocus {

    @Volatile
    var focused: Boolean = false
        private set

    private var wantedOwn = false
    private var wantedIme = false

    fun listen(l: (Boolean) -> Unit) { listeners.add(l) }
    fun unlisten(l: (Boolean) -> Unit) { listeners.remove(l) }
    private val listeners = CopyOnWriteArraySet<(Boolean) -> Unit>()

    private val main = Handler(Looper.getMainLooper())
    private val settle = Runnable {
        val now = wantedOwn || wantedIme
        if (now != focused) {
            focused = now
            listeners.forEach { runCatching { it(focused) } }
        }
    }

    /**
     * @param own true = our own field ([wantedOwn]);
     * false = the input method ([wantedIme]).
     */
    @JvmStatic
    @JvmOverloads
    fun changed(now: Boolean, own: Boolean = false) {
        main.post {
            if (own) wantedOwn = now else wantedIme = now
            main.removeCallbacks(settle)
            main.postDelayed(settle, 250L)
        }
    }

}
