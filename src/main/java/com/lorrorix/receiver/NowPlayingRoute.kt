/*
 * Decides when a popup should appear for audio-only playback; each method updates shared flags
 * under the instance lock. The two Boolean methods return true only while shown is false, and set
 * it when they do. Active video or a user dismissal suppresses the popup, and connected and ended
 * clear everything.
 */
package com.lorrorix.receiver

class NowPlayingRoute {
    private var audioOnly = false
    private var video = false
    private var dismissed = false
    private var shown = false

    @Synchronized fun connected() {
        audioOnly = false; video = false; dismissed = false; shown = false
    }

    @Synchronized fun videoStarted() {
        video = true; shown = false
    }

    /** true — показать попап. */
    @Synchronized fun audioOnlyChanged(active: Boolean): Boolean {
        audioOnly = active
        if (!active) return false.also { shown = false }
        if (video || dismissed || shown) return false
        return true.also { shown = true }
    }

    /** true — показать попап, если аудио-режим активен и попап не закрыт и не показан. */
    @Synchronized fun videoStopped(): Boolean {
        video = false
        if (audioOnly && !dismissed && !shown) return true.also { shown = true }
        return false
    }

    /**
     * The dismissal holds until connected or ended resets it.
     */
    @Synchronized fun userDismissed() { dismissed = true; shown = false }

    @Synchronized fun ended() {
        audioOnly = false; video = false; dismissed = false; shown = false
    }
}
