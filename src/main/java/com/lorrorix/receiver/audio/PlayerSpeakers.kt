package com.lorrorix.receiver.audio

import android.content.Context
import android.util.Log
import com.lorrorix.receiver.AppPrefs
import com.tallano.appleconnect.ap.CastGroup
import com.tallano.appleconnect.ap.Receiver
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Routes the player's audio to the chosen speakers through a multi-speaker
 * [CastGroup] instead of the TV's own output. [stop] tears the group down and
 * returns audio to the TV.
 */
object PlayerSpeakers {
    private const val TAG = "PlayerSpeakers"

    /** Speakers currently feeding the group; empty = route to the TV itself. */
    @Volatile var chosen: List<Receiver> = emptyList()
        private set

    val active: Boolean get() = chosen.isNotEmpty()

    /** Set while a speaker calibration is running. */
    @Volatile var calibrating: Boolean = false

    /** Single background thread that builds and tears down the group. */
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "player-speakers").apply { isDaemon = true }
    }

    /** The live grouped-cast session, null when not actively feeding the group. */
    @Volatile var group: CastGroup? = null
        private set

    /** Notified after group state changes. */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    /** Invoked just before the group is started or stopped, so players can pause. */
    private val beforeListeners = CopyOnWriteArrayList<() -> Unit>()
    fun addBeforeChangeListener(l: () -> Unit) { beforeListeners.add(l) }
    private fun beforeChange() {
        // Each listener is isolated so one that throws neither skips the rest nor blocks the group
        // change.
        for (l in beforeListeners) runCatching { l() }
    }
    /** Pauses the players (runs the before-change listeners) without changing the group. */
    fun pausePlayers() { beforeChange() }

    /** Notifies the change listeners so players reload, without changing the group. */
    fun reloadPlayers() { for (l in listeners) runCatching { l() } }

    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }

    /**
     * Open the group across [speakers], replacing any prior session, and set
     * each speaker to the volume of its leader. If opening fails, routing falls
     * back to the TV.
     */
    fun start(context: Context, speakers: List<Receiver>, withTv: Boolean = false) {
        val app = context.applicationContext
        // Set before the background work so that active changes at once and a later start or stop
        // is visible to the check after open().
        chosen = speakers
        includeTv = withTv
        // Let the players pause before the group changes.
        beforeChange()
        io.execute {
            // Runs on the single io thread, so the previous session is always closed before a new
            // one opens, and queued start/stop calls apply in the order they were made.
            closeGroup()
            try {
                val name = AppPrefs.deviceDisplayName(app)
                val g = CastGroup(speakers, name, true) { dev, err ->
                    Log.w(TAG, "speaker lost ${dev.name}: $err")
                }
                g.open()
                // The selection changed while opening — drop this session.
                if (chosen != speakers) { runCatching { g.close() }; return@execute }
                group = g
                applyEachVolume(g, speakers)
                TvAudioRoute.targets = speakers
                TvAudioRoute.lastError = null
                Log.i(TAG, "player audio to ${speakers.joinToString { it.name }}")
            } catch (t: Throwable) {
                Log.w(TAG, "speakers failed", t)
                // Clearing chosen makes active false; group is still null here because closeGroup
                // ran first and group is only set after a successful open.
                if (chosen == speakers) chosen = emptyList()
                TvAudioRoute.targets = emptyList()
                TvAudioRoute.lastError = t.message ?: t.javaClass.simpleName
            }
            TvAudioRoute.notifyChanged()
            for (l in listeners) runCatching { l() }
        }
    }

    /**
     * Tear down the group and return audio to the TV; a no-op when nothing is
     * routed.
     */
    fun stop() {
        // Both are checked because start with an empty list can still leave a live group while
        // active is false.
        if (!active && group == null) return
        chosen = emptyList()
        includeTv = false
        beforeChange()
        io.execute {
            closeGroup()
            TvAudioRoute.targets = emptyList()
            TvAudioRoute.notifyChanged()
            for (l in listeners) runCatching { l() }
        }
    }

    /** Sets every speaker of the live group to [level] (no-op if none). */
    fun applyVolume(level: Double) {
        // Captured once so a concurrent closeGroup can't null it mid-call; if the group closes
        // before the task runs, the error is swallowed.
        val g = group ?: return
        // 0..1 maps to -30..0 dB; zero or below mutes.
        val db = if (level <= 0.0) -144.0 else (level * 30.0 - 30.0)
        io.execute { runCatching { g.setVolume(db) } }
    }

    /** Sets the volume of one device in the live group. */
    fun applyDeviceVolume(deviceId: String, db: Double) {
        val g = group ?: return
        io.execute { runCatching { g.setVolume(deviceId, db) } }
    }

    private fun applyEachVolume(g: CastGroup, speakers: List<Receiver>) {
        for (r in speakers) {
            val v = TvAudioRoute.volumeOf(TvAudioRoute.leaderOf(r.deviceId()))
            // Same mapping as applyVolume, using the volume of the speaker's leader.
            val db = if (v <= 0.0) -144.0 else (v * 30.0 - 30.0)
            runCatching { g.setVolume(r.deviceId(), db) }   // per-device, see applyVolume
        }
    }

    /** Flush the group's in-flight audio on the io thread. No-op without a group. */
    fun flush() {
        val g = group ?: return
        io.execute { runCatching { g.flush() } }
    }

    /** Flush the group's in-flight audio *now*, synchronously on the caller's thread.
     *  Unlike [flush] (run on the io thread), this blocks the caller until done. */
    fun flushNow() {
        val g = group ?: return
        // This is not queued behind io work, so it can run while the io thread is still using the
        // same group.
        runCatching { g.flush() }
    }

    /** Whether the last [start] asked to include the TV. */
    @Volatile var includeTv: Boolean = false
        private set

    private fun closeGroup() {
        val g = group ?: return
        // Cleared before close so callers reading group don't pick up a session that is shutting
        // down.
        group = null
        runCatching { g.close() }
    }
}
