package com.lorrorix.receiver

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrorix.receiver.files.FilesActivity
import com.lorrorix.receiver.files.TvFiles
import com.lorrorix.receiver.update.AppUpdate

/**
 * The cast home page: what the TV is doing for casting right now (ready with the pairing code,
 * connecting, connected, music, video), with network repair, received files, the update and the
 * version. While it is in front the AirPlay PIN shows here instead of as an overlay.
 */
class CastHomeActivity : Activity() {

    companion object {
        /** Read by [CastService.showAirPlayPin]: the page shows the PIN itself. */
        @Volatile var resumed: Boolean = false
        private const val TICK_MS = 500L
        /** How long the "network repaired" card stays after a repair. */
        private const val REPAIR_SHOWN_MS = 15_000L
    }

    private val main = Handler(Looper.getMainLooper())
    private var service: CastService? = null
    private lateinit var eyebrow: TextView
    private lateinit var title: TextView
    private lateinit var body: TextView
    private lateinit var pin: TextView
    private lateinit var update: Button
    private lateinit var video: Button

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            service = (binder as CastService.LocalBinder).service; refresh()
        }
        override fun onServiceDisconnected(name: ComponentName?) { service = null }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fun text(size: Float, color: Int = Color.WHITE) = TextView(this).apply {
            textSize = size; setTextColor(color); gravity = Gravity.CENTER
        }
        fun button(label: String, onClick: () -> Unit) = Button(this).apply {
            text = label; isFocusable = true; setOnClickListener { onClick() }
        }
        eyebrow = text(18f, 0xFF8AB4F8.toInt())
        title = text(36f)
        body = text(20f, 0xCCFFFFFF.toInt())
        pin = text(72f)
        video = button(getString(R.string.cast_home_video_show)) { CastFlow.startCastUi(this, service?.activeProtocolName()) }
        update = button(getString(R.string.cast_home_update)) { AppUpdate.installReady(this) }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setBackgroundColor(0xFF101A2B.toInt())
            listOf(eyebrow, title, pin, body).forEach { addView(it) }
            addView(video)
            addView(button(getString(R.string.cast_home_repair)) {
                CastService.sendAction(this@CastHomeActivity, CastService.ACTION_REPAIR); refresh()
            })
            addView(button(getString(R.string.cast_home_files)) {
                startActivity(Intent(this@CastHomeActivity, FilesActivity::class.java)
                    .putExtra(FilesActivity.EXTRA_PLACE, TvFiles.RECEIVED))
            })
            addView(update)
            addView(text(16f, 0x99FFFFFF.toInt()).apply {
                text = getString(R.string.cast_home_version, BuildConfig.VERSION_NAME)
            })
            addView(text(16f, 0x99FFFFFF.toInt()).apply { text = getString(R.string.cast_home_footer) })
        }
        setContentView(PortraitHost.wrap(this, root))
        CastService.start(this)
        bindService(Intent(this, CastService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    private val tick = object : Runnable {
        override fun run() { refresh(); main.postDelayed(this, TICK_MS) }
    }

    /** One card for the present state, most pressing first. */
    private fun refresh() {
        val s = service
        val code = CastService.currentPin()
        val sinceRepair = SystemClock.elapsedRealtime() - CastService.repairDoneAt
        pin.text = code.orEmpty()
        video.visibility = if (s?.isAnyConnected() == true && !s.audioConnected) Button.VISIBLE else Button.GONE
        update.visibility = if (AppUpdate.readyVersion(this) != null) Button.VISIBLE else Button.GONE
        fun card(e: Int, t: String, b: Int) {
            eyebrow.text = getString(e); title.text = t; body.text = getString(b)
        }
        when {
            code != null -> card(R.string.cast_home_eyebrow_pin, getString(R.string.cast_home_pin_title), R.string.cast_home_pin_body)
            CastService.repairRunning -> card(R.string.cast_home_repair, getString(R.string.cast_home_repair_running),
                R.string.cast_home_repair_running_body)
            CastService.repairDoneAt > 0 && sinceRepair < REPAIR_SHOWN_MS -> card(R.string.cast_home_repair,
                getString(R.string.cast_home_repair_done), R.string.cast_home_repair_done_body)
            s != null && s.audioConnected -> card(R.string.cast_home_eyebrow_music,
                getString(R.string.cast_home_music_title, s.audioSenderName), R.string.cast_home_music_body)
            s != null && (s.mediaConnected || s.screenConnected || s.airplayConnected && !s.isAudioPlaying()) &&
                s.isAnyConnected() -> card(R.string.cast_home_status_video,
                getString(R.string.cast_home_video_title), R.string.cast_home_video_body)
            s != null && s.isAnyConnected() -> {
                val who = s.busyOwnerName
                if (who.isEmpty()) card(R.string.cast_home_eyebrow_connecting,
                    getString(R.string.cast_home_connecting_title_unknown), R.string.cast_home_connecting_body)
                else card(R.string.cast_home_eyebrow_connected,
                    getString(R.string.cast_home_connected_title, who), R.string.cast_home_connected_body)
            }
            NetworkStatus.currentSsid(this) == null && !NetworkStatus.isEthernet(this) ->
                card(R.string.cast_home_eyebrow_waiting_wifi, AppPrefs.deviceDisplayName(this), R.string.cast_home_waiting_body)
            else -> card(R.string.cast_home_eyebrow_waiting, AppPrefs.deviceDisplayName(this), R.string.cast_home_waiting_body)
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        main.post(tick)
    }

    override fun onPause() {
        resumed = false
        main.removeCallbacks(tick)
        super.onPause()
    }

    override fun onDestroy() {
        runCatching { unbindService(connection) }
        super.onDestroy()
    }
}
