/*
 * Shows a full-screen photo frame as an interactive screensaver: left and right step through
 * photos, volume keys pass through, and any other key ends it. It will not start while
 * NowPlayingActivity is showing or CastService is playing audio.
 */
package com.lorrorix.receiver

import android.service.dreams.DreamService
import android.view.KeyEvent

class LauncherPhotoDream : DreamService() {
    private var frame: LauncherPhotoFrameView? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Interactive mode delivers keys to dispatchKeyEvent instead of waking the device on the
        // first press.
        isInteractive = true
        isFullscreen = true
        val view = LauncherPhotoFrameView(this)
        setContentView(view)
        frame = view
    }

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        return when (e.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_MUTE,
            -> super.dispatchKeyEvent(e)

            KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_DPAD_LEFT,
            -> {
                // Acting only on ACTION_UP makes each press count once; the DOWN event is still
                // consumed.
                if (e.action == KeyEvent.ACTION_UP) frame?.next()
                true
            }

            else -> {
                if (e.action == KeyEvent.ACTION_UP) finish()
                true
            }
        }
    }

    override fun onDreamingStarted() {
        // If playback is active, it finishes right away and the frame never starts.
        if (!NowPlayingActivity.isShowing() && !CastService.audioPlayingNow()) {
            super.onDreamingStarted()
            frame?.start()
        } else {
            finish()
        }
    }

    override fun onDreamingStopped() {
        frame?.stop()
        super.onDreamingStopped()
    }
}
