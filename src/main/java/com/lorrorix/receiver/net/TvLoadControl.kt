package com.lorrorix.receiver.net

import android.content.Context
import androidx.media3.exoplayer.LoadControl

/**
 * The buffering policy that the TV's players (DLNA's ExoEngine, Nearbo media) share. The player here asks its
 * LoadControl nothing (see the media3 stand-in), so the policy holds no figures of its own.
 */
object TvLoadControl {
    fun make(context: Context): LoadControl = object : LoadControl {}
}
