package com.lorrorix.receiver.host

import android.content.Intent
import android.media.MediaMetadata
import android.media.session.ISession
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Binder
import android.os.Bundle
import android.os.Process
import android.view.KeyEvent
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaSessionManager

/**
 * Android's media session service, which Robolectric leaves out: what a session sets (its playback
 * state, its metadata) is what a controller made from its token reads, and the controller's
 * transport controls reach the session's callback, as the system's session record passes them on; a
 * media key that no window takes reaches the session's media button handling ([press]).
 * [Controllers] lets the framework's own MediaController run, in place of Robolectric's, which keeps
 * a state of its own apart from any session.
 */
@Implements(MediaSessionManager::class)
class HostMediaSessions : ShadowMediaSessionManager() {
    @Implementation
    fun createSession(callback: MediaSession.CallbackStub, tag: String, info: Bundle?): ISession {
        var state: PlaybackState? = null
        var metadata: MediaMetadata? = null
        val binder = Binder()
        val controller = proxy<ISessionController>(binder) { m, a ->
            when (m.name) {
                "asBinder" -> binder
                "getPlaybackState" -> state
                "getMetadata" -> metadata
                "getTag" -> tag
                // play(package), pause(package), seekTo(package, ms)…: the callback's onPlay(package, pid, uid)…
                else -> callback.javaClass.methods.firstOrNull {
                    it.name == "on" + m.name.replaceFirstChar(Char::uppercase) && it.parameterCount == a.size + 2
                }?.invoke(callback, a[0], Process.myPid(), Process.myUid(), *a.drop(1).toTypedArray())
            }
        }
        val session = Session(callback) { state }
        return proxy(binder) { m, a ->
            when (m.name) {
                "getController" -> controller
                "setPlaybackState" -> { state = a[0] as PlaybackState?; null }
                "setMetadata" -> { metadata = a[0] as MediaMetadata?; null }
                // The session that turns active last comes last.
                "setActive" -> { sessions -= session; if (a[0] == true) sessions += session; null }
                "destroySession" -> { sessions -= session; null }
                else -> null
            }
        }
    }

    private class Session(val callback: MediaSession.CallbackStub, val state: () -> PlaybackState?)

    companion object {
        /** The app's active sessions. */
        private val sessions = ArrayList<Session>()

        /**
         * A media key that no window takes, as the system hands it on: to the playing session, else the
         * last one to turn active, whose callback decides; false when the app has none active.
         */
        fun press(event: KeyEvent): Boolean {
            val session = sessions.lastOrNull { it.state()?.state == PlaybackState.STATE_PLAYING } ?: sessions.lastOrNull() ?: return false
            val intent = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event)
            session.callback.onMediaButton("android", Process.myPid(), Process.SYSTEM_UID, intent, 0, null)
            return true
        }
    }

    @Implements(MediaController::class)
    class Controllers

    private inline fun <reified T> proxy(binder: Binder, crossinline answer: (Method, Array<Any?>) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, a ->
            val args = a ?: emptyArray()
            if (m.declaringClass == Any::class.java) m.invoke(binder, *args)
            // A value of a primitive type that nothing sets is its zero, as an unset field is.
            else answer(m, args) ?: if (m.returnType.isPrimitive && m.returnType != Void.TYPE)
                java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(m.returnType, 1), 0) else null
        } as T
}
