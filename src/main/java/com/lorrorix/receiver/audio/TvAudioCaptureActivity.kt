package com.lorrorix.receiver.audio

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.lorrorix.receiver.R

/**
 * Asks for the MediaProjection consent that capturing the TV's sound needs, then starts
 * [TvAudioRouteService] with it for the speakers in [TvAudioRoute.pending]. It shows nothing of
 * its own (translucent) and finishes once the answer is in.
 */
class TvAudioCaptureActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity is still waiting for the consent it already asked for.
        if (savedInstanceState != null) return
        val projections = getSystemService(MediaProjectionManager::class.java)
        if (projections == null) { fail(getString(R.string.audio_route_capture_unavailable)); return }
        startActivityForResult(projections.createScreenCaptureIntent(), REQUEST_CAPTURE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CAPTURE) return
        if (resultCode != RESULT_OK || data == null) {
            fail(getString(R.string.audio_route_capture_denied))
            return
        }
        val service = Intent(this, TvAudioRouteService::class.java)
            .putExtra(TvAudioRouteService.EXTRA_RESULT_CODE, resultCode)
            .putExtra(TvAudioRouteService.EXTRA_RESULT_DATA, data)
        // The service goes to the foreground at once, as a media projection must.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service) else startService(service)
        finish()
    }

    /** No capture: the sound stays on the TV and the outputs list shows why. */
    private fun fail(reason: String) {
        Log.w(TAG, "capture not started: $reason")
        TvAudioRoute.pending = emptyList()
        TvAudioRoute.lastError = reason
        TvAudioRoute.notifyChanged()
        finish()
    }

    private companion object {
        const val TAG = "TvAudioCapture"
        const val REQUEST_CAPTURE = 1
    }
}
