/*
 * Shows a bottom overlay window over cast video that reads the current media session and sends it
 * transport commands from remote-control keys. restore creates the window once; root stays
 * non-null while the window is attached. poke, posted to the main looper, refreshes the content
 * and restarts a 5 s auto-hide, and a 1 s tick keeps refreshing while showing is true. Without the
 * option row, keys play, pause and seek by 10 s. MENU opens a five-entry row whose entries cycle
 * the speed, toggle subtitles or danmaku, or show a hint. The top-level helpers format times and
 * clamp focus for the bar.
 */
package com.lorrorix.receiver

import android.content.ComponentName
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrorix.receiver.danmaku.Danmaku
import com.lorrorix.receiver.dlna.PlaybackSpeed
import com.lorrorix.receiver.nearbo.NearboTvService
import com.lorrorix.receiver.subtitle.Subtitles
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** 播放时间/进度的显示格式。纯函数，方便不开模拟器也能核对。 */

/** 毫秒 -> `m:ss`（满 1 小时用 `h:mm:ss`）。 */
fun osdClock(ms: Long): String {
    // Negative input clamps to 0. For example, 3,725,000 ms gives s 3725, h 1, m 2, sec 5, so
    // "1:02:05", and 65,000 ms gives "1:05". Locale.US keeps ASCII digits whatever the device
    // locale is.
    val s = (ms / 1000).coerceAtLeast(0)
    val h = s / 3600
    val m = (s / 60) % 60
    val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, sec)
    else "%d:%02d".format(Locale.US, m, sec)
}

/** 剩余时间：`-m:ss`。 */
fun osdRemaining(ms: Long): String = "-${osdClock(ms)}"

/** 遥控器左右键让焦点在几个按钮间移动，结果夹在 0..count-1 之内；没有按钮时返回 0。 */
fun osdStepFocus(index: Int, delta: Int, count: Int): Int =
    if (count <= 0) 0 else (index + delta).coerceIn(0, count - 1)

/**
 * 投屏视频上的播放条：遥控器叫出，驱动当前的媒体会话（播放/暂停、快进快退），MENU 打开选项行
 * （倍速经 [PlaybackSpeed]、字幕与弹幕开关）。几秒没有按键就自己收起。
 */
object CastPlaybackBar {
    private const val TAG = "CastPlaybackBar"
    private const val HIDE_MS = 5_000L
    private const val SEEK_MS = 10_000L
    // The ascending order matters: choose picks the first entry above the current speed and falls
    // back to SPEEDS[0].
    private val SPEEDS = floatArrayOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
    /** 选项行：播放/暂停、清晰度、倍速、字幕、弹幕。 */
    private const val OPTIONS = 5

    private val main = Handler(Looper.getMainLooper())
    // root doubles as the attached flag. show sets it only after addOverlay succeeds, dismiss
    // clears it, and the other methods treat null as the bar being gone.
    private var root: LinearLayout? = null
    private var windowManager: WindowManager? = null
    private var info: TextView? = null
    private var status: TextView? = null
    private var hint: TextView? = null
    private var options: LinearLayout? = null
    // Index into the option row, 0..4. It is not reset on dismiss, so reopening the menu starts on
    // the last focused entry.
    private var focus = 0

    /** 播放条正显示着（字幕据此让位）。 */
    @Volatile var showing: Boolean = false
        private set

    /** 播放条的窗口在屏幕上。 */
    val hostVisible: Boolean get() = root != null

    /** 当前视频是否带字幕（遥控器据此显示字幕开关）。 */
    @Volatile var subtitlesShown: Boolean = false
        private set

    // poke reschedules this on every handled key, so the bar closes HIDE_MS after the last key
    // press.
    private val hide = Runnable { dismiss() }
    private val tick = object : Runnable {
        // The tick reposts itself once a second only while showing is true, and dismiss also
        // removes it.
        override fun run() {
            refresh()
            if (showing) main.postDelayed(this, 1000)
        }
    }

    /** 本应用自己的媒体会话（活动时），否则正在播放（或第一个）的系统媒体会话。 */
    fun controller(context: Context): MediaController? = runCatching {
        // The app's own session is used only if its state is neither NONE nor STOPPED; a missing
        // state counts as NONE. Otherwise the active sessions visible to the notification listener
        // component are scanned, preferring one in STATE_PLAYING. Any failure yields null, such as
        // the SecurityException thrown when listener access is not granted.
        NearboTvService.ownSessionToken()?.let { MediaController(context, it) }?.takeIf {
            (it.playbackState?.state ?: PlaybackState.STATE_NONE) !in intArrayOf(PlaybackState.STATE_NONE, PlaybackState.STATE_STOPPED)
        }
    }.getOrNull() ?: runCatching {
        val manager = context.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        val active = manager.getActiveSessions(ComponentName(context, "com.lorrorix.receiver.nearbo.NearboNotificationListenerService"))
        active.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING } ?: active.firstOrNull()
    }.getOrNull()

    /** 把播放条叫回屏幕（收起后遥控器再按键时）。 */
    fun restore(context: Context) {
        // Uses the application context so the window's views are not tied to the caller. If show
        // fails, root stays null and the poke that follows does nothing.
        if (root == null) show(context.applicationContext)
        poke()
    }

    /** 有变化（如遥控器改了倍速）：刷新内容并重新计时收起。 */
    fun poke() {
        // Posting to the main thread lets callers on any thread use this. Removing hide before
        // reposting keeps a single pending auto-hide.
        main.post {
            if (root == null) return@post
            refresh()
            main.removeCallbacks(hide)
            main.postDelayed(hide, HIDE_MS)
        }
    }

    private fun show(context: Context) {
        // Without a WindowManager, the bar simply stays hidden.
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return
        val d = context.resources.displayMetrics.density
        fun text(size: Float) = TextView(context).apply { setTextColor(Color.WHITE); textSize = size }
        val bar = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xCC000000.toInt())
            setPadding((32 * d).toInt(), (16 * d).toInt(), (32 * d).toInt(), (16 * d).toInt())
            isFocusable = true
            // Only ACTION_DOWN reaches onKey, so each press acts once. Its return value tells the
            // window whether the key was consumed.
            setOnKeyListener { _, code, event -> event.action == KeyEvent.ACTION_DOWN && onKey(context, code) }
        }
        info = text(18f).also { bar.addView(it) }
        status = text(14f).also { bar.addView(it) }
        options = LinearLayout(context).apply { visibility = View.GONE }.also { bar.addView(it) }
        val labels = intArrayOf(R.string.cast_osd_label_play, R.string.cast_osd_label_quality,
            R.string.cast_osd_label_speed, R.string.cast_osd_label_subtitles, R.string.cast_osd_label_danmaku)
        val icons = intArrayOf(R.drawable.ic_osd_player_play, R.drawable.ic_osd_badge_hd, R.drawable.ic_osd_gauge,
            R.drawable.ic_osd_badge_cc, R.drawable.ic_osd_message_2)
        // labels and icons are parallel arrays. The order of the children is what choose and
        // refresh address by index: 0 play/pause, 1 quality, 2 speed, 3 subtitles, 4 danmaku.
        for (i in 0 until OPTIONS) options?.addView(text(14f).apply {
            text = context.getString(labels[i])
            setCompoundDrawablesWithIntrinsicBounds(icons[i], 0, 0, 0)
            compoundDrawablePadding = (6 * d).toInt()
            setPadding((12 * d).toInt(), (6 * d).toInt(), (12 * d).toInt(), (6 * d).toInt())
        })
        hint = text(12f).apply { text = context.getString(R.string.cast_bar_hint) }.also { bar.addView(it) }
        // TYPE_APPLICATION_OVERLAY needs the display-over-other-apps permission. A failing add is
        // caught below and leaves root null.
        val params = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT).apply { gravity = Gravity.BOTTOM }
        try {
            PortraitHost.addOverlay(context, wm, bar, params)
            root = bar
            windowManager = wm
            // No FLAG_NOT_FOCUSABLE is set, so the window can take key focus, and requestFocus
            // routes remote keys to the bar's listener.
            bar.requestFocus()
            showing = true
            // The tick is posted after showing becomes true, so its repost condition holds from
            // the first run.
            main.post(tick)
        } catch (e: Throwable) {
            Log.w(TAG, "playback bar failed", e)
        }
    }

    // A failed overlay removal is ignored and root is still cleared, so the bar counts as gone
    // either way.
    private fun dismiss() {
        val r = root ?: return
        main.removeCallbacks(hide)
        main.removeCallbacks(tick)
        runCatching { windowManager?.let { PortraitHost.removeOverlay(it, r) } }
        root = null
        showing = false
    }

    private fun onKey(context: Context, code: Int): Boolean {
        // The controller is looked up on every key, so the bar follows whichever session is
        // current at that moment.
        val c = controller(context)
        val opts = options ?: return false
        val menu = opts.visibility == View.VISIBLE
        when (code) {
            KeyEvent.KEYCODE_MENU -> {
                opts.visibility = if (menu) View.GONE else View.VISIBLE
                hint?.text = context.getString(if (menu) R.string.cast_bar_hint else R.string.cast_osd_hint)
            }
            // BACK closes an open row first and dismisses the bar only when no row is open.
            KeyEvent.KEYCODE_BACK -> if (menu) opts.visibility = View.GONE else dismiss()
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Seek example: an estimated position of 5,000 ms with LEFT gives 5,000 - 10,000 =
                // -5,000, which is clamped to 0; RIGHT gives 15,000. With no session, the key is
                // still consumed.
                val step = if (code == KeyEvent.KEYCODE_DPAD_LEFT) -1 else 1
                if (menu) focus = osdStepFocus(focus, step, OPTIONS)
                else c?.let { it.transportControls.seekTo((position(it) + step * SEEK_MS).coerceAtLeast(0)) }
            }
            // Focus 0 is the play/pause entry, so selecting it, or pressing select outside the
            // menu, toggles playback instead of calling choose.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER ->
                if (menu && focus != 0) choose(context, focus) else c?.let(::playPause)
            else -> return false
        }
        // Only handled keys reach this point. Unhandled keys returned false above, so the window
        // passes them on and the hide timer keeps running.
        poke()
        return true
    }

    private fun playPause(c: MediaController) {
        // Any state other than STATE_PLAYING, including a missing state, sends play.
        if (c.playbackState?.state == PlaybackState.STATE_PLAYING) c.transportControls.pause() else c.transportControls.play()
    }

    private fun choose(context: Context, option: Int) {
        val say = when (option) {
            1 -> context.getString(R.string.cast_osd_quality_hint)
            // Speed example: at 1.0, the first entry above 1.01 is 1.25; at 2.0, no entry is above
            // 2.01, so the result is 0.5. The 0.01 margin keeps a value just above a step from
            // picking that same step again.
            2 -> if (!PlaybackSpeed.available) context.getString(R.string.cast_osd_no_speed) else {
                // Steps through the speeds and wraps back to the slowest.
                val next = SPEEDS.firstOrNull { it > PlaybackSpeed.value + 0.01f } ?: SPEEDS[0]
                PlaybackSpeed.set(next)
                null
            }
            // This depends on subtitlesShown as last computed by refresh for the current media
            // URI. The else branch covers option 4, danmaku.
            3 -> if (!subtitlesShown) context.getString(R.string.cast_osd_no_subtitles)
                else { Subtitles.setEnabled(context, !Subtitles.enabled(context)); null }
            else -> { Danmaku.setEnabled(context, !Danmaku.enabled(context)); null }
        }
        // A null result means the option was applied, so the hint reverts to the menu hint.
        hint?.text = say ?: context.getString(R.string.cast_osd_hint)
    }

    private fun position(c: MediaController): Long {
        val s = c.playbackState ?: return 0L
        // The session reports its position at lastPositionUpdateTime; a playing one has moved on.
        val moved = if (s.state == PlaybackState.STATE_PLAYING)
            ((android.os.SystemClock.elapsedRealtime() - s.lastPositionUpdateTime) * s.playbackSpeed).toLong() else 0L
        // Example: a position of 60,000 reported 1,000 ms ago at speed 1.5 gives 60,000 + 1,500 =
        // 61,500. lastPositionUpdateTime uses the elapsedRealtime clock, which is why the code
        // subtracts it from that clock.
        return s.position + moved
    }

    private fun refresh() {
        val r = root ?: return
        val context = r.context
        val c = controller(context)
        val meta = c?.metadata
        val uri = meta?.getString(MediaMetadata.METADATA_KEY_MEDIA_URI).orEmpty()
        // Subtitles count as available only for a non-empty media URI that matches the embedded
        // track or has a source lookup result.
        subtitlesShown = uri.isNotEmpty() && (Subtitles.embeddedFor == uri || Subtitles.sourceFor(uri) != null)
        val title = meta?.getString(MediaMetadata.METADATA_KEY_TITLE)?.takeIf { it.isNotBlank() }
            ?: context.getString(R.string.cast_bar_video)
        val from = meta?.getString(MediaMetadata.METADATA_KEY_ARTIST)?.takeIf { it.isNotBlank() }
        val pos = c?.let(::position) ?: 0L
        // A missing duration reads as 0 and hides the remaining time. For example, 600,000 -
        // 61,500 = 538,500 gives "-8:58", and a position past the duration shows "-0:00".
        val dur = meta?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L
        info?.text = buildString {
            append(title)
            if (from != null) append("  ·  ").append(context.getString(R.string.cast_bar_from, from))
            append("\n").append(osdClock(pos))
            if (dur > 0) append("  ").append(osdRemaining(dur - pos))
        }
        val playing = c?.playbackState?.state == PlaybackState.STATE_PLAYING
        (options?.getChildAt(0) as? TextView)?.apply {
            text = context.getString(if (playing) R.string.cast_osd_label_pause else R.string.cast_osd_label_play)
            setCompoundDrawablesWithIntrinsicBounds(if (playing) R.drawable.ic_osd_player_pause else R.drawable.ic_osd_player_play, 0, 0, 0)
        }
        // The focused child gets a translucent white background, and every other child gets none.
        options?.let { row -> for (i in 0 until row.childCount) row.getChildAt(i).setBackgroundColor(if (i == focus) 0x55FFFFFF else 0) }
        // Speed appears only when PlaybackSpeed is available, and subtitle state only when
        // subtitlesShown is true. Playback and danmaku state always appear.
        status?.text = listOfNotNull(
            context.getString(if (playing) R.string.cast_osd_play else R.string.cast_osd_pause),
            if (PlaybackSpeed.available) "${context.getString(R.string.cast_bar_speed)} ${PlaybackSpeed.value}x" else null,
            if (subtitlesShown) context.getString(if (Subtitles.enabled(context)) R.string.cast_bar_subtitles_on else R.string.cast_bar_subtitles_off) else null,
            context.getString(if (Danmaku.enabled(context)) R.string.cast_bar_danmaku_on else R.string.cast_bar_danmaku_off),
        ).joinToString("  ·  ")
    }
}
