/*
 * Shows a remote-driven volume panel inside the host frame and keeps it in step with one of two
 * level sources: the speaker route's 0-1 gain when TvAudioRoute is active, otherwise the TV level
 * read through LauncherTvControls. open builds the views, attaches them, registers the route
 * listener and the system volume broadcast, and starts a speaker search on the io thread, whose
 * result is posted back to the main thread. Every key passing through the panel restarts an idle
 * timer that calls close. close undoes those registrations, fades the panel out and calls
 * onClosed. A non-null card is the only "open" flag, and every callback checks it before touching
 * views.
 */
package com.lorrorix.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lorrorix.receiver.LauncherVisuals.dp
import com.lorrorix.receiver.R
import com.lorrorix.receiver.audio.TvAudioRoute
import com.lorrorix.receiver.compat.Compat
import com.tallano.appleconnect.ap.Receiver

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Volume panel over the launcher, driven by the remote: a focusable volume row
 * (Left/Right and the volume keys step the level) above a list of audio outputs
 * (the TV and any discovered speakers). Mounted onto the launcher host by [open]
 * and torn down by [close], which also runs after an idle timeout.
 *
 * While audio is routed to speakers the slider shows the route's 0-1 gain;
 * otherwise it shows the TV level.
 */
class LauncherVolumePopup(
  private val host: FrameLayout,
  private val onClosed: () -> Unit,
) {
  private val ctx: Context = host.context
  private val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val tv = LauncherTvControls(ctx)
  /**
   * All view updates go through this main-thread handler, including discovery results from the io
   * thread and route callbacks, whatever thread those callbacks arrive on.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * A single background thread used only for speaker discovery. close calls shutdownNow on it,
   * which interrupts a search still in progress.
   */
  private var io: ExecutorService = Executors.newSingleThreadExecutor()

  /**
   * This is non-null exactly while the panel is attached. Results or broadcasts that arrive after
   * close see null and are dropped.
   */
  private var card: LinearLayout? = null
  /**
   * These views are created fresh on each open, so nothing may read them before the first open.
   */
  private lateinit var volumeRow: LinearLayout
  private lateinit var icon: ImageView
  private lateinit var bar: Bar
  private lateinit var percent: TextView
  private lateinit var outputs: LinearLayout
  /**
   * Holds the latest discovery result, so a route change can rebuild the list without searching
   * again. null means no result yet, which is shown as the searching note.
   */
  private var lastSpeakers: List<Receiver>? = null

  /**
   * touch posts this runnable and reposts it on every activity, so only the most recent countdown
   * can fire.
   */
  private val autoClose = Runnable { close() }
  /**
   * Refreshes both the level and the output checkmarks when the route changes, reusing the cached
   * speakers instead of starting a new search.
   */
  private val routeListener: () -> Unit = {
    handler.post {
      if (card != null) {
        showLevel()
        fillOutputs(lastSpeakers)
      }
    }
  }
  /**
   * Level changes made outside the panel refresh the bar and count as activity, which postpones
   * auto-close.
   */
  private val volumeReceiver = object : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
      if (card != null) {
        showLevel()
        touch()
      }
    }
  }

  val isOpen: Boolean get() = card != null

  /**
   * Does nothing if the panel is already open. card is set before showLevel and fillOutputs run,
   * so the open-checks in later callbacks pass.
   */
  fun open() {
    if (card != null) return

    icon = ImageView(ctx).apply { setColorFilter(Color.WHITE) }
    bar = Bar()
    percent = ctx.text(17f, weight = 700).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }

    volumeRow = LinearLayout(ctx).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(ctx, 16), 0, dp(ctx, 16), 0)
      isFocusable = true
      background = rowBackground(false)
      addView(
        icon,
        LinearLayout.LayoutParams(dp(ctx, 24), dp(ctx, 24)).apply { marginEnd = dp(ctx, 14) },
      )
      addView(bar, LinearLayout.LayoutParams(0, dp(ctx, 12), 1f))
      addView(percent, LinearLayout.LayoutParams(dp(ctx, 70), LinearLayout.LayoutParams.WRAP_CONTENT))
      // The icon, percentage and bar switch to INK while the row is focused and back to white when
      // it loses focus, matching rowBackground(hasFocus).
      onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
        v.background = rowBackground(hasFocus)
        val color = if (hasFocus) INK else Color.WHITE
        icon.setColorFilter(color)
        percent.setTextColor(color)
        bar.focused = hasFocus
      }
      // Only key-down events act, so a held key steps again on each repeated down event. Up is
      // consumed so focus cannot leave the row upward. Down and other keys fall through to normal
      // focus movement into the output list.
      setOnKeyListener { _, keyCode, event ->
        if (event.action != KeyEvent.ACTION_DOWN) false else when (keyCode) {
          KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_VOLUME_UP -> { step(+1); true }
          KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_VOLUME_DOWN -> { step(-1); true }
          KeyEvent.KEYCODE_DPAD_UP -> true
          else -> false
        }
      }
    }

    outputs = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    // Overriding dispatchKeyEvent makes every key event that reaches any child, down or up, reset
    // the idle timer before normal handling.
    val panel = object : LinearLayout(ctx) {
      override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        touch()
        return super.dispatchKeyEvent(event)
      }
    }.apply {
      orientation = LinearLayout.VERTICAL
      background = glass()
      elevation = dp(ctx, 16).toFloat()
      setPadding(dp(ctx, 14), dp(ctx, 14), dp(ctx, 14), dp(ctx, 14))
      addView(volumeRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 56)))
      addView(ctx.text(14f, weight = 700).apply {
        text = ctx.getString(R.string.audio_output_title)
        alpha = 0.8f
        setPadding(dp(ctx, 8), dp(ctx, 14), 0, dp(ctx, 8))
      })
      addView(
        outputs,
        LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT,
        ),
      )
    }
    val lp = FrameLayout.LayoutParams(
      dp(ctx, 400),
      FrameLayout.LayoutParams.WRAP_CONTENT,
      Gravity.END or Gravity.TOP,
    ).apply {
      topMargin = dp(ctx, 80)
      rightMargin = dp(ctx, 30)
    }
    host.addView(panel, lp)
    card = panel

    showLevel()
    TvAudioRoute.addListener(routeListener)
    // runCatching means a failed registration leaves the panel working, just without outside
    // refreshes. close unregisters the same way.
    runCatching { ctx.registerReceiver(volumeReceiver, IntentFilter(VOLUME_CHANGED)) }
    // Draws the TV row and a searching note right away, before discovery returns.
    fillOutputs(null)
    // Discovery runs off the main thread. Its result is cached and shown only if the panel is
    // still open when the post runs.
    if (io.isShutdown) io = Executors.newSingleThreadExecutor()
    io.execute {
      val speakers = TvAudioRoute.discover(ctx)
      handler.post {
        if (card != null) {
          lastSpeakers = speakers
          fillOutputs(speakers)
        }
      }
    }
    panel.alpha = 0f
    panel.animate().alpha(1f).setDuration(140).start()
    // Focus starts on the volume row so Left and Right adjust the level at once. touch then starts
    // the first idle countdown.
    volumeRow.requestFocus()
    touch()
  }

  /** True when the given screen point lies within the open panel. */
  fun contains(x: Float, y: Float): Boolean {
    // When no part of the panel is visible, getGlobalVisibleRect returns false and the point
    // counts as outside. The coordinates are truncated to whole pixels.
    val panel = card ?: return false
    val r = Rect()
    return panel.getGlobalVisibleRect(r) && r.contains(x.toInt(), y.toInt())
  }

  /**
   * A second call returns at once. card is cleared first so callbacks stop touching views. The
   * panel leaves the host only when the 120 ms fade ends, but onClosed runs immediately, so the
   * fading view is briefly still attached.
   */
  fun close() {
    val panel = card ?: return
    card = null
    handler.removeCallbacks(autoClose)
    TvAudioRoute.removeListener(routeListener)
    runCatching { ctx.unregisterReceiver(volumeReceiver) }
    // Interrupts any discovery still running. Its posted result would be dropped anyway because
    // card is now null.
    io.shutdownNow()
    panel.animate().alpha(0f).setDuration(120).withEndAction { host.removeView(panel) }.start()
    onClosed()
  }

  private fun touch() {
    handler.removeCallbacks(autoClose)
    handler.postDelayed(autoClose, IDLE_MS)
  }

  /**
   * Rebuilds the whole list on each call. The TV row is active when no route targets exist, and a
   * speaker row is active when its deviceId is among the targets. null speakers shows the
   * searching note and an empty list shows the none note. Picking a speaker closes the panel,
   * while picking TV leaves it open.
   */
  private fun fillOutputs(speakers: List<Receiver>?) {
    // This is read before removeAllViews drops the focused child, so focus can be put back on the
    // first row, the TV row, instead of being lost.
    val hadFocus = outputs.findFocus() != null
    outputs.removeAllViews()
    val targetIds = TvAudioRoute.targets.map { it.deviceId() }.toSet()
    outputs.addView(
      outputRow(ctx.getString(R.string.audio_output_tv), active = targetIds.isEmpty()) {
        TvAudioRoute.selectTv(ctx)
      },
    )
    if (speakers == null) {
      outputs.addView(note(ctx.getString(R.string.audio_output_searching)))
    } else if (speakers.isEmpty()) {
      outputs.addView(note(ctx.getString(R.string.audio_output_none)))
    } else {
      for (r in speakers) {
        outputs.addView(outputRow(r.name, active = r.deviceId() in targetIds) {
          TvAudioRoute.selectSpeakers(ctx, listOf(r))
          close()
        })
      }
    }
    // The player-only note, which includes the Android release, appears only when at least one
    // speaker was found.
    if (TvAudioRoute.playerOnly && speakers?.isNotEmpty() == true) {
      outputs.addView(note(ctx.getString(R.string.audio_output_player_only, Build.VERSION.RELEASE)))
    }
    TvAudioRoute.lastError?.let { outputs.addView(note(it)) }
    if (hadFocus) outputs.getChildAt(0)?.requestFocus()
  }

  private fun outputRow(label: String, active: Boolean, onPick: () -> Unit): LinearLayout {
    val row = LinearLayout(ctx).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(ctx, 16), 0, dp(ctx, 16), 0)
      isFocusable = true
      isClickable = true
      background = rowBackground(false)
    }
    val name = ctx.text(17f, weight = 700).apply { text = label; maxLines = 1 }
    val check = ctx.text(18f, weight = 700).apply {
      text = if (active) "✓" else ""
      gravity = Gravity.END
    }
    row.addView(name, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    row.addView(check, LinearLayout.LayoutParams(dp(ctx, 28), LinearLayout.LayoutParams.WRAP_CONTENT))
    row.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
      v.background = rowBackground(hasFocus)
      val color = if (hasFocus) INK else Color.WHITE
      name.setTextColor(color)
      check.setTextColor(color)
    }
    row.setOnClickListener { onPick() }
    // Centre and Enter pick the row when the key is released.
    row.setOnKeyListener { v, keyCode, event ->
      if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
        if (event.action == KeyEvent.ACTION_UP) v.performClick()
        // Both the down and the up events are consumed, and only the up triggers the click, so one
        // press picks the row once.
        true
      } else false
    }
    row.layoutParams = LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      dp(ctx, 50),
    ).apply { topMargin = dp(ctx, 6) }
    return row
  }

  private fun note(message: String): TextView = ctx.text(13f).apply {
    text = message
    alpha = 0.75f
    setPadding(dp(ctx, 8), dp(ctx, 8), dp(ctx, 8), dp(ctx, 4))
  }

  /**
   * On the speaker route each press moves the gain by 1/20, so twenty presses span 0 to 1. On the
   * TV, one press is one step clamped to the range, so at max 15 a Right press stays at 15. A null
   * reading ignores the press.
   */
  private fun step(dir: Int) {
    if (TvAudioRoute.active) {
      TvAudioRoute.setVolume(TvAudioRoute.volume + dir / 20.0)
      showLevel()
      return
    }
    val lvl = tv.volume() ?: return
    val next = (lvl.value + dir).coerceIn(lvl.min, lvl.max)
    // Raising the level also unmutes a muted music stream.
    if (dir > 0 && Compat.isStreamMute(audio, AudioManager.STREAM_MUSIC)) {
      audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0)
    }
    tv.setVolume(next, false)
    showLevel()
  }

  /**
   * The TV fraction is measured from min: with min 0, max 15 and value 6 it gives 6/15 = 0.4,
   * shown as 40%. range is kept at least 1, so equal min and max never divide by zero. A muted
   * stream or a level at min shows the muted label and an empty bar. On speakers the gain itself
   * is the fraction, and 0 counts as muted. If the TV level cannot be read, nothing changes.
   */
  private fun showLevel() {
    val frac: Float
    val muted: Boolean
    if (TvAudioRoute.active) {
      val v = TvAudioRoute.volume.toFloat()
      frac = v
      muted = v <= 0f
    } else {
      val lvl = tv.volume() ?: return
      muted = Compat.isStreamMute(audio, AudioManager.STREAM_MUSIC) || lvl.value <= lvl.min
      val range = (lvl.max - lvl.min).coerceAtLeast(1)
      frac = if (muted) 0f else (lvl.value - lvl.min).toFloat() / range
    }
    bar.fraction = frac
    // Rounds to the nearest whole percent, so a fraction of 0.333 shows 33%.
    percent.text = if (muted) ctx.getString(R.string.launcher_muted) else "${Math.round(frac * 100)}%"
    icon.setImageResource(if (muted) R.drawable.ic_volume_off else R.drawable.ic_volume)
  }

  private fun glass(): GradientDrawable = glassCard(ctx)
  private fun rowBackground(focused: Boolean): GradientDrawable = glassRow(ctx, focused)

  /** White rounded level bar; flips to a dark fill when focused. */
  private inner class Bar : View(ctx) {
    // Each assignment triggers a redraw. The value is read directly as the filled share of the
    // width.
    var fraction = 0f
      set(value) {
        field = value
        invalidate()
      }
    var focused = false
      set(value) {
        field = value
        track.color = if (value) Color.argb(50, 8, 14, 20) else Color.argb(80, 255, 255, 255)
        fill.color = if (value) INK else Color.WHITE
        invalidate()
      }
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(80, 255, 255, 255) }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val rect = RectF()

    // A radius of half the height makes both rectangles pills. The fill is never narrower than the
    // bar is tall, so a low level still draws a round cap: width 300 and fraction 0.02 give 6,
    // which is raised to 12 for a 12-pixel-high bar. A fraction of 0 draws only the track.
    override fun onDraw(canvas: Canvas) {
      val r = height / 2f
      rect.set(0f, 0f, width.toFloat(), height.toFloat())
      canvas.drawRoundRect(rect, r, r, track)
      if (fraction > 0f) {
        rect.right = (width * fraction).coerceAtLeast(height.toFloat())
        canvas.drawRoundRect(rect, r, r, fill)
      }
    }
  }

  companion object {
    /**
     * How long the panel may go without a key event or volume broadcast before it closes itself.
     */
    private const val IDLE_MS = 15_000L
    private const val VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION"
    private val INK = Color.argb(235, 8, 14, 20) // focused-row text / bar fill
  }
}

/** 音量面板的共享样式构件：毛玻璃卡片与单行按钮。 */
fun glassCard(ctx: Context): GradientDrawable = GradientDrawable().apply {
    cornerRadius = ctx.dp(26).toFloat()
    setColor(Color.argb(150, 10, 18, 28))
    setStroke(ctx.dp(1.5f), Color.argb(150, 255, 255, 255))
}

fun glassRow(ctx: Context, focused: Boolean): GradientDrawable = GradientDrawable().apply {
    // A 100dp radius turns any row under 200dp tall into a pill.
    cornerRadius = ctx.dp(100).toFloat()
    if (focused) setColor(Color.WHITE)
    else {
        // Only the unfocused style gets an outline stroke.
        setColor(Color.argb(40, 255, 255, 255))
        setStroke(ctx.dp(1), Color.argb(70, 255, 255, 255))
    }
}
