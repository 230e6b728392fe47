package com.lorrorix.receiver

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * The photo frame as an activity, with the same keys as [LauncherPhotoDream]: Left and Right step
 * through the photos, the volume keys pass through, any other key leaves. With the extra `lock`
 * it is the lock screen the phone remote's sleep key brings up: dimmed photos and a note that
 * casting still reaches the TV, with the Wi-Fi it is on.
 */
class LauncherFrameActivity : Activity() {
    private lateinit var frame: LauncherPhotoFrameView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val lock = intent.getBooleanExtra(EXTRA_LOCK, false)
        // The frame stays up as the screensaver does, without the screen timing out under it.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        frame = LauncherPhotoFrameView(this, dimPhotos = lock)
        setContentView(FrameLayout(this).apply {
            addView(frame)
            if (lock) addView(lockNote(), FrameLayout.LayoutParams(-2, -2, Gravity.END or Gravity.TOP)
                .apply { topMargin = dp(44); rightMargin = dp(56) })
        })
    }

    private fun lockNote() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.END
        addView(text(18f, weight = 500).apply { setText(R.string.lock_cast_hint) })
        NetworkStatus.wifiSsid(this@LauncherFrameActivity)?.let { ssid ->
            addView(text(15f, Color.argb(200, 255, 255, 255)).apply {
                text = getString(R.string.lock_wifi_name, ssid)
            }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(6) })
        }
    }

    override fun onResume() {
        super.onResume()
        frame.start()
    }

    override fun onPause() {
        frame.stop()
        super.onPause()
    }

    override fun dispatchKeyEvent(e: KeyEvent): Boolean = when (e.keyCode) {
        KeyEvent.KEYCODE_VOLUME_UP,
        KeyEvent.KEYCODE_VOLUME_DOWN,
        KeyEvent.KEYCODE_VOLUME_MUTE,
        -> super.dispatchKeyEvent(e)

        KeyEvent.KEYCODE_DPAD_RIGHT,
        KeyEvent.KEYCODE_DPAD_LEFT,
        -> {
            if (e.action == KeyEvent.ACTION_UP) frame.next()
            true
        }

        else -> {
            if (e.action == KeyEvent.ACTION_UP) finish()
            true
        }
    }

    companion object {
        /** Set by [LauncherTvControls.lockScreen]. */
        const val EXTRA_LOCK = "lock"
    }
}
