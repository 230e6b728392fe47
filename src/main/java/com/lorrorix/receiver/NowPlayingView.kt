/*
 * Renders a full-screen player for a NowPlayingTrack and turns remote keys and clicks into command
 * strings for onControl. bind() copies a track into the text rows, progress bar, transport buttons
 * and lyrics pane, and hands its artwork bytes to setArtwork. setArtwork decodes on one background
 * thread and, once the bitmap lands on the main thread, rebuilds the blurred backdrop. applyLayout
 * computes every size in pixels from the view size; relayoutIfNeeded runs it whenever the size key
 * changes, in a portrait or a landscape arrangement. Two GenerationGuard counters make late
 * background results discard themselves, and all timed work goes through one main-looper Handler
 * that is cleared on detach.
 */
package com.lorrorix.receiver

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/** Red of the like heart. */
private const val HEART_RED = 0xFFFF4D6D.toInt()

// Full-screen now-playing screen: the cover over a blurred backdrop, title/artist/album,
// progress with elapsed/total time, and on-screen transport controls. Without
// artwork, a generic music-note tile is shown in place of the cover.
class NowPlayingView(context: Context) : FrameLayout(context) {

    // Bottom layer, filled asynchronously by rebuildBackdrop with either a blurred copy of the
    // cover or a generated gradient.
    private val backdrop = ImageView(context)
    // Gradient layer between backdrop and content; applyLayout replaces its drawable with a
    // top-to-bottom gradient in portrait and a left-to-right one in landscape.
    private val scrim = View(context)
    private val content = LinearLayout(context)
    // Frame instead of image: non-square artwork is center-cropped, not stretched.
    private val coverFrame = FrameLayout(context)
    private val cover = ImageView(context)
    // Placeholder glyph layered above cover; hidden once a decoded bitmap is shown and made
    // visible again when the artwork is cleared.
    private val coverIcon = ImageView(context)
    private val info = LinearLayout(context)
    // Shares the content slot with info; bindLyrics crossfades between the two so only one is
    // visible once the fade ends.
    private val lyrics = NowPlayingLyrics(context)
    private val title = TextView(context)
    private val artist = TextView(context)
    private val album = TextView(context)
    // Scaled 0..1000 rather than in milliseconds, so any track length maps onto the same integer
    // range.
    private val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private val times = LinearLayout(context)
    private val elapsed = TextView(context)
    private val total = TextView(context)
    // Shows the sender plus a transport label; it is the one info row without an availability
    // flag.
    private val source = TextView(context)

    private val controls = LinearLayout(context)
    private val previous = GlassButton(context)
    private val playPause = GlassButton(context)
    private val next = GlassButton(context)
    // heart and lyricsButton start GONE and are toggled by bindExtras from track.liked and the
    // lyrics fields.
    private val heart = GlassButton(context)
    private val lyricsButton = GlassButton(context)

    // Receives the transport commands: "previous", "playpause", "next", "like", "lyrics".
    var onControl: ((String) -> Unit)? = null

    // Idle/awake switch; moveControlFocus, requestControlFocus, bind and the hide animations all
    // consult it.
    private var controlsVisible = true
    private var currentTrack: NowPlayingTrack? = null
    // Timed work (hiding the controls, hiding the volume HUD, clearing artwork) is posted here,
    // and onDetachedFromWindow removes all of it.
    private val handler = Handler(Looper.getMainLooper())
    // noteInteraction removes this runnable, and so does the hide branch of setControlsVisible.
    private val hideControls = Runnable { setControlsVisible(false) }

    // Rows shown only when the track carries their data.
    private var artistAvailable = false
    // Set in bind. An album equal to the title counts as absent.
    private var albumAvailable = false
    // Set in bind from durationMs > 0; gates both the progress bar and the time row.
    private var hasDuration = false

    // One daemon thread for artwork decoding and backdrop rendering, so those jobs run in
    // submission order and do not keep the process alive; shut down on detach.
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, ART_TAG).apply { isDaemon = true } }
    // Private copy of the last requested bytes, which showArtwork compares against to skip
    // re-decoding identical content.
    private var lastArtwork: ByteArray? = null
    // Bitmap currently shown in cover; it is replaced and recycled only from main-thread code.
    private var artBitmap: Bitmap? = null
    // Identity hash of the bitmap the backdrop was built from, 0 for the gradient, or -1 to force
    // a rebuild on the next call.
    private var backdropKey = -1
    // Generation of the current artwork decode. A decode that lands after a newer
    // request, a clear or detach can never reach an ImageView or become the
    // active bitmap.
    private val artWork = GenerationGuard()
    // Separate counter for backdrop jobs, so artwork requests and backdrop rebuilds invalidate
    // only their own kind of pending work.
    private val backdropWork = GenerationGuard()

    // When true, bind still refreshes the text and controls but returns before touching the
    // artwork.
    private var suppressBind = false
    // Last applied lyrics state; bindLyrics compares against it so the crossfade runs only when
    // the state changes.
    private var lyricsShown = false

    // Horizontal HUD used outside portrait; showVolume picks between it and volumeSide by
    // currentPortrait.
    private val volumePanel = LinearLayout(context)
    private val volumeBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private val volumeText = TextView(context)
    // Vertical HUD for portrait: a pill with a tall level bar on the right edge.
    private val volumeSide = LinearLayout(context)
    private val volumeSideBar = VerticalLevel(context)
    private val volumeSideText = TextView(context)
    // Fades whichever HUD is visible over 180 ms and then removes it from layout.
    private val hideVolume = Runnable {
        listOf(volumePanel, volumeSide).filter { it.visibility == View.VISIBLE }.forEach { v ->
            v.animate().alpha(0f).setDuration(180L)
                .withEndAction { v.visibility = View.GONE }.start()
        }
    }

    // Written by applyLayout and read by showVolume to choose the HUD.
    private var currentPortrait = false

    // Clamps level to 0..1 and writes it to both HUDs; for example 0.5 gives bar progress 500 of
    // 1000, text "50%" and side text "50". Only the HUD for the current orientation is shown, the
    // other is forced GONE, and each call pushes the auto-hide back to 1.8 s.
    fun showVolume(level: Float) {
        val f = level.coerceIn(0f, 1f)
        volumeBar.progress = (f * 1000).roundToInt()
        volumeText.text = "${(f * 100).roundToInt()}%"
        volumeSideBar.level = f
        volumeSideText.text = (f * 100).roundToInt().toString()
        handler.removeCallbacks(hideVolume)
        val show = if (currentPortrait) volumeSide else volumePanel
        val hide = if (currentPortrait) volumePanel else volumeSide
        hide.visibility = View.GONE
        // Cancel a fade-out still running from hideVolume; its end action would otherwise set the
        // HUD GONE just after it is shown again.
        show.animate().cancel()
        show.visibility = View.VISIBLE
        show.alpha = 1f
        show.animate().alpha(1f).setDuration(80L).start()
        handler.postDelayed(hideVolume, 1800L)
    }

    // Draws a full-height translucent pill as the track and an opaque pill rising from the bottom
    // to level; with height 400 and level 0.25 the fill spans y 300..400.
    private class VerticalLevel(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rect = RectF()
        private val track = 0x33FFFFFF.toInt()
        var level = 0f
            set(value) { field = value.coerceIn(0f, 1f); invalidate() }
        override fun onDraw(canvas: Canvas) {
            val r = width / 2f
            paint.color = track
            rect.set(0f, 0f, width.toFloat(), height.toFloat())
            canvas.drawRoundRect(rect, r, r, paint)
            paint.color = 0xFFFFFFFF.toInt()
            rect.set(0f, height * (1f - level), width.toFloat(), height.toFloat())
            // At level 0 the fill has zero height and is not drawn at all.
            if (rect.height() > 0f) canvas.drawRoundRect(rect, r, r, paint)
        }
    }

    // Builds the view tree once; the sizes here are placeholders that applyLayout overwrites when
    // the first accepted size arrives.
    init {
        // The layout itself can hold focus while the controls are hidden, which setControlsVisible
        // relies on so that the wake key reaches this view.
        isFocusable = true
        isFocusableInTouchMode = true
        setBackgroundColor(Color.BLACK)

        backdrop.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(backdrop, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(scrim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        content.orientation = LinearLayout.HORIZONTAL
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Clip to the outline of the rounded background so the cover picture gets rounded corners.
        coverFrame.clipToOutline = true
        coverFrame.background = rounded(0xFF0E1A20.toInt(), 24f)
        coverFrame.elevation = dp(22f)
        cover.scaleType = ImageView.ScaleType.CENTER_CROP
        coverFrame.addView(cover, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        coverIcon.setImageResource(R.drawable.ic_np_music)
        coverIcon.setColorFilter(0x66FFFFFF)
        coverFrame.addView(coverIcon, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            .apply { gravity = Gravity.CENTER })
        content.addView(coverFrame)

        info.orientation = LinearLayout.VERTICAL
        // The landscape arrangement: info takes the space left of the cover by weight; applyLayout
        // changes this for portrait.
        content.addView(info, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        lyrics.visibility = View.GONE
        // Gets the same weighted slot as info and starts GONE, so only one of the two fills the
        // slot.
        content.addView(lyrics, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))

        title.typeface = Typeface.create("sans-serif", Typeface.BOLD)
        title.setTextColor(Color.WHITE)
        title.isSingleLine = true
        title.ellipsize = TextUtils.TruncateAt.MARQUEE
        title.marqueeRepeatLimit = -1
        // The marquee scrolls only while the TextView is selected; with an unlimited repeat count
        // it keeps scrolling.
        title.isSelected = true
        info.addView(title, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        artist.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        artist.setTextColor(0xF2FFFFFF.toInt())
        artist.isSingleLine = true
        artist.ellipsize = TextUtils.TruncateAt.END
        // lp reads height, which is still 0 during construction, so these top margins start at 0
        // until applyLayout assigns scaled ones.
        info.addView(artist, lp(0.012f))

        album.setTextColor(0xA6FFFFFF.toInt())
        album.isSingleLine = true
        album.ellipsize = TextUtils.TruncateAt.END
        info.addView(album, lp(0.004f))

        progress.max = 1000
        progress.progressTintList = ColorStateList.valueOf(Color.WHITE)
        progress.progressBackgroundTintList = ColorStateList.valueOf(0x33FFFFFF)
        // With height 0 at this point, lp gives the bar its 3 px minimum height.
        info.addView(progress, lp(0.03f, 0.006f))

        times.orientation = LinearLayout.HORIZONTAL
        times.gravity = Gravity.CENTER_VERTICAL
        elapsed.setTextColor(0xB3FFFFFF.toInt())
        total.setTextColor(0xB3FFFFFF.toInt())
        // elapsed and total split the row equally by weight, and total is right-aligned.
        times.addView(elapsed, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        total.gravity = Gravity.END
        times.addView(total, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        info.addView(times, lp(0.006f))

        source.setTextColor(0x99FFFFFF.toInt())
        source.isSingleLine = true
        source.ellipsize = TextUtils.TruncateAt.END
        info.addView(source, lp(0.012f))

        controls.orientation = LinearLayout.HORIZONTAL
        controls.gravity = Gravity.START
        previous.icon = R.drawable.ic_np_previous
        previous.contentDescription = context.getString(R.string.now_playing_previous)
        playPause.icon = R.drawable.ic_np_pause
        playPause.contentDescription = context.getString(R.string.now_playing_pause)
        next.icon = R.drawable.ic_np_next
        next.contentDescription = context.getString(R.string.now_playing_next)
        // Each button forwards its command string, then cancels a pending auto-hide of the
        // controls.
        previous.onClick = {
            onControl?.invoke("previous")
            noteInteraction()
        }
        playPause.onClick = {
            onControl?.invoke("playpause")
            noteInteraction()
        }
        next.onClick = {
            onControl?.invoke("next")
            noteInteraction()
        }

        // Extended controls, hidden until the track carries like / lyrics state.
        heart.icon = R.drawable.ic_np_heart
        heart.contentDescription = context.getString(R.string.now_playing_like)
        heart.visibility = View.GONE
        heart.onClick = { onControl?.invoke("like"); noteInteraction() }
        lyricsButton.icon = R.drawable.ic_np_lyrics
        lyricsButton.contentDescription = context.getString(R.string.now_playing_lyrics)
        lyricsButton.visibility = View.GONE
        lyricsButton.onClick = { onControl?.invoke("lyrics"); noteInteraction() }
        // The order of addView sets the left-to-right order, which matches the transport list that
        // moveControlFocus walks.
        controls.addView(heart)
        controls.addView(previous)
        controls.addView(playPause, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            .apply { leftMargin = dp(18f).toInt(); rightMargin = dp(18f).toInt() })
        controls.addView(next)
        controls.addView(lyricsButton)
        // Controls sit on the frame rather than inside info, so they stay bottom-centred in both
        // orientations.
        addView(controls, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            .apply { gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL })

        // Volume HUD.
        volumePanel.orientation = LinearLayout.HORIZONTAL
        volumePanel.gravity = Gravity.CENTER_VERTICAL
        volumePanel.background = rounded(0xCC101A22.toInt(), dp(18f))
        volumePanel.elevation = dp(18f)
        volumePanel.setPadding(dp(18f).toInt(), dp(10f).toInt(), dp(18f).toInt(), dp(10f).toInt())
        val volumeIcon = android.widget.ImageView(context)
        volumeIcon.setImageResource(R.drawable.ic_volume)
        volumeIcon.setColorFilter(0xFFFFFFFF.toInt())
        volumePanel.addView(volumeIcon, LinearLayout.LayoutParams(dp(22f).toInt(), dp(22f).toInt())
            .apply { rightMargin = dp(12f).toInt() })
        volumeBar.max = 1000
        volumeBar.progressTintList = ColorStateList.valueOf(Color.WHITE)
        volumeBar.progressBackgroundTintList = ColorStateList.valueOf(0x33FFFFFF)
        volumePanel.addView(volumeBar, LinearLayout.LayoutParams(dp(220f).toInt(), dp(5f).toInt()))
        volumeText.setTextColor(0xFFFFFFFF.toInt())
        volumeText.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        volumePanel.addView(volumeText, LinearLayout.LayoutParams(dp(58f).toInt(), LayoutParams.WRAP_CONTENT)
            .apply { leftMargin = dp(12f).toInt(); gravity = Gravity.END })
        volumePanel.visibility = View.GONE
        addView(volumePanel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            .apply { gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL })

        // Portrait HUD: vertical level bar on the right (laid out + shown only
        // in portrait; the horizontal panel elsewhere).
        volumeSide.orientation = LinearLayout.VERTICAL
        volumeSide.gravity = Gravity.CENTER_HORIZONTAL
        volumeSide.background = rounded(0xCC101A22.toInt(), dp(24f))
        volumeSide.elevation = dp(18f)
        volumeSide.setPadding(dp(12f).toInt(), dp(16f).toInt(), dp(12f).toInt(), dp(16f).toInt())
        volumeSideText.setTextColor(0xFFFFFFFF.toInt())
        volumeSideText.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        volumeSideText.gravity = Gravity.CENTER
        volumeSide.addView(volumeSideText, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        volumeSide.addView(volumeSideBar, LinearLayout.LayoutParams(dp(8f).toInt(), dp(220f).toInt())
            .apply { topMargin = dp(12f).toInt(); bottomMargin = dp(12f).toInt() })
        val sideIcon = android.widget.ImageView(context)
        sideIcon.setImageResource(R.drawable.ic_volume)
        sideIcon.setColorFilter(0xFFFFFFFF.toInt())
        volumeSide.addView(sideIcon, LinearLayout.LayoutParams(dp(22f).toInt(), dp(22f).toInt()))
        volumeSide.visibility = View.GONE
        addView(volumeSide, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            .apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL })

        // No animation and no focus request take effect here, because a view that is not attached
        // has no window focus; with the availability flags still false, the artist, album,
        // progress and time rows start hidden.
        setControlsVisible(true, animate = false)
    }

    // Margin and optional height are fractions of this view's current height; an explicit height
    // never drops below 3 px, so a height of 0 gives 3.
    private fun lp(topFraction: Float = 0f, heightFraction: Float = 0f): LinearLayout.LayoutParams {
        val params = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.topMargin = (height * topFraction).roundToInt()
        if (heightFraction > 0f) params.height = (height * heightFraction).roundToInt().coerceAtLeast(3)
        return params
    }

    // Can be called repeatedly with the same track: text and icons are reassigned, and artwork
    // bytes equal to the last request are skipped in showArtwork. A blank sender falls back to the
    // app name, and a blank title falls back to a string built from the sender.
    fun bind(track: NowPlayingTrack) {
        currentTrack = track
        val sender = track.sender.ifBlank { context.getString(R.string.app_name) }
        val displayTitle = track.title.ifBlank { context.getString(R.string.now_playing_audio_from, sender) }
        // Toggling the selection restarts the marquee for new text; skipping it for an unchanged
        // title lets the scroll continue.
        if (title.text.toString() != displayTitle) {
            title.text = displayTitle
            title.isSelected = false
            title.isSelected = true
        }
        artist.text = track.artist
        album.text = track.album
        artistAvailable = track.artist.isNotBlank()
        // An album identical to the title is treated as absent, so the same text is not shown
        // twice.
        albumAvailable = track.album.isNotBlank() && track.album != track.title
        hasDuration = track.durationMs > 0L
        // The label switches on the literal "airplay"; any other source value gets the second
        // label.
        source.text = context.getString(
            R.string.now_playing_source,
            sender,
            context.getString(if (track.source == "airplay") R.string.cast_wireless else R.string.now_playing_nearbo)
        )
        // The position is extrapolated only when bind runs; between binds the bar and the elapsed
        // text stay as they were set.
        val position = track.positionNow()
        // Without a duration the old progress and time texts are left as they are; the rows are
        // hidden through hasDuration instead.
        if (hasDuration) {
            // Example: 90 000 ms of 180 000 ms gives 0.5 * 1000 = 500; the clamp keeps the value
            // within the bar's range.
            progress.progress = ((position.toDouble() / track.durationMs) * 1000)
                .toInt().coerceIn(0, 1000)
            elapsed.text = formatTime(position)
            total.text = formatTime(track.durationMs)
        }
        playPause.icon = if (track.playing) R.drawable.ic_np_pause else R.drawable.ic_np_play
        playPause.contentDescription = context.getString(
            if (track.playing) R.string.now_playing_pause else R.string.now_playing_play
        )
        bindLyrics(track)

        setEnabled(previous, track.canPrevious)
        setEnabled(next, track.canNext)
        setEnabled(playPause, track.canPlayPause)
        bindExtras(track)
        // While the controls are hidden, row visibility is left alone so bind does not wake them;
        // setControlsVisible applies the flags on wake.
        if (controlsVisible) applyRowVisibility()
        if (suppressBind) return
        setArtwork(track.artwork)
    }

    // The heart appears only when liked is non-null. The lyrics button appears only when source is
    // "airplay" and the lyrics text is non-empty, and its active disc mirrors lyricsShown.
    private fun bindExtras(track: NowPlayingTrack) {
        showButton(heart, track.liked != null)
        track.liked?.let { liked ->
            val res = if (liked) R.drawable.ic_np_heart_filled else R.drawable.ic_np_heart
            // Compare first, because the icon setter reloads the drawable on every assignment.
            if (heart.icon != res) heart.icon = res
            // A null tint hands the glyph back to the focus-dependent default colour.
            heart.iconTint = if (liked) HEART_RED else null
            heart.contentDescription = context.getString(
                if (liked) R.string.now_playing_unlike else R.string.now_playing_like
            )
        }
        showButton(lyricsButton, track.source == "airplay" && track.lyrics.isNotEmpty())
        lyricsButton.active = track.lyricsShown
    }

    // Shared show/hide for the optional extended controls. A focused button that
    // disappears would orphan focus; moving it to play/pause keeps the next key
    // press alive.
    private fun showButton(button: GlassButton, show: Boolean) {
        val target = if (show) View.VISIBLE else View.GONE
        if (button.visibility == target) return
        // Read focus before hiding, because a GONE view gives up its focus.
        val hadFocus = button.hasFocus()
        button.visibility = target
        if (!show && hadFocus && controlsVisible) playPause.requestFocus()
    }

    // Lyrics text, delay and track are pushed on every bind; only a change of lyricsShown starts
    // the crossfade.
    private fun bindLyrics(track: NowPlayingTrack) {
        val show = track.lyricsShown
        lyrics.setLyrics(track.lyrics, track.lyricsDelayMs)
        lyrics.setTrack(track)
        if (show == lyricsShown) return
        lyricsShown = show
        val incoming = if (show) lyrics else info
        val outgoing = if (show) info else lyrics
        // A previous crossfade may still be animating this view; cancelling lets the fade-out
        // start from its current alpha.
        outgoing.animate().cancel()
        // The incoming pane appears only after the outgoing one is GONE (220 ms out, then 320 ms
        // in), so the two never share the layout slot at once.
        outgoing.animate().alpha(0f).setDuration(220L).withEndAction {
            outgoing.visibility = View.GONE
            incoming.alpha = 0f
            incoming.visibility = View.VISIBLE
            incoming.animate().alpha(1f).setDuration(320L).start()
        }.start()
    }

    // Rows whose content may legitimately be absent are never revealed, even when
    // controls wake, to avoid showing a stray 0:00.
    private fun applyRowVisibility() {
        artist.visibility = if (artistAvailable) View.VISIBLE else View.GONE
        album.visibility = if (albumAvailable) View.VISIBLE else View.GONE
        progress.visibility = if (hasDuration) View.VISIBLE else View.GONE
        times.visibility = if (hasDuration) View.VISIBLE else View.GONE
        // source and controls have no availability flag and are always shown here.
        source.visibility = View.VISIBLE
        controls.visibility = View.VISIBLE
    }

    // Built anew on each access, in the same order as the children of controls.
    private val transport get() = listOf(heart, previous, playPause, next, lyricsButton)

    fun controlsAreVisible(): Boolean = controlsVisible

    // Horizontal focus navigation among only the enabled, visible buttons —
    // fixed idx±1 would walk the DPAD into hidden dead buttons.
    fun moveControlFocus(direction: Int): Boolean {
        // While idle, return false so the caller can use the key to wake the controls instead.
        if (!controlsVisible) return false
        val enabled = transport.filter { it.isEnabled && it.visibility == View.VISIBLE }
        if (enabled.isEmpty()) return false
        // -1 when focus is elsewhere, for example on this layout after idle mode.
        val current = enabled.indexOfFirst { it.hasFocus() }
        // With no button focused, a negative direction enters at the last enabled button and any
        // other at the first; otherwise the index steps by direction modulo the list size, e.g.
        // three buttons, index 0, direction -1 gives (0 - 1 + 3) % 3 = 2.
        val target = if (current < 0) {
            if (direction < 0) enabled.last() else enabled.first()
        } else {
            // Wraps around at either end.
            enabled[(current + direction + enabled.size) % enabled.size]
        }
        target.requestFocus()
        noteInteraction()
        return true
    }

    // D-pad center on a focused transport button fires that button.
    fun activateFocusedControl(): Boolean {
        // Returns false when no transport button has focus or the focused one is disabled, leaving
        // the key to the caller; performClick runs the button's onClick and through it onControl.
        val button = transport.firstOrNull { it.hasFocus() } ?: return false
        if (!button.isEnabled) return false
        button.performClick()
        noteInteraction()
        return true
    }

    // Disabled buttons also lose focusability, so key navigation skips them, and they are drawn at
    // 35% alpha.
    private fun setEnabled(button: GlassButton, enabled: Boolean) {
        button.isEnabled = enabled
        button.isFocusable = enabled
        button.alpha = if (enabled) 1f else 0.35f
    }

    // Focus play/pause once the controls are shown and the window has focus,
    // unless a transport button already holds focus.
    fun requestControlFocus() {
        if (!controlsVisible) return
        // Posting defers the request past pending layout; the state is checked again inside
        // because the controls may have hidden, or another button taken focus, by then.
        playPause.post {
            if (!controlsVisible || !hasWindowFocus()) return@post
            if (transport.any { it.hasFocus() }) return@post
            playPause.requestFocus()
        }
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) requestControlFocus()
    }

    // A DPAD key while idle reveals controls instead of acting — hidden glass
    // buttons must not absorb presses (a stray center-press would otherwise
    // pause playback invisibly). Controls on: refresh timeout.
    fun onUserKey(): Boolean {
        // Returns true when the key was used up by waking; false means the caller should still
        // handle it.
        if (!controlsVisible) {
            setControlsVisible(true)
            return true
        }
        noteInteraction()
        return false
    }

    // Keep-alive for remote keys: cancels a pending hide of the controls.
    fun noteInteraction() {
        handler.removeCallbacks(hideControls)
    }

    // Shows or hides the info rows and the controls together; showing respects the availability
    // flags.
    fun setControlsVisible(visible: Boolean, animate: Boolean = true) {
        controlsVisible = visible
        listOf(artist, album, progress, times, source, controls).forEach { row ->
            if (visible) {
                when {
                    // Data-dependent rows stay hidden on wake when their data
                    // is absent.
                    row == artist && !artistAvailable -> { row.visibility = View.GONE; return@forEach }
                    row == album && !albumAvailable -> { row.visibility = View.GONE; return@forEach }
                    (row == progress || row == times) && !hasDuration -> {
                        row.visibility = View.GONE; return@forEach
                    }
                }
                row.visibility = View.VISIBLE
                if (animate) {
                    // Starting from alpha 0 on each wake gives a 180 ms fade-in.
                    row.alpha = 0f
                    row.animate().alpha(1f).setDuration(180L).start()
                } else {
                    row.alpha = 1f
                }
            } else {
                // The end action checks controlsVisible again, so a wake during the 160 ms fade
                // keeps the row visible.
                if (animate) {
                    row.animate().alpha(0f).setDuration(160L)
                        .withEndAction { if (!controlsVisible) row.visibility = View.GONE }
                        .start()
                } else {
                    row.visibility = View.GONE
                }
            }
        }
        if (visible) {
            noteInteraction()
            // Without window focus no request is made here; onWindowFocusChanged later calls
            // requestControlFocus.
            if (controlsVisible && hasWindowFocus()) {
                // Focus the first enabled of play/pause, previous, next.
                playPause.post {
                    val target = listOf(playPause, previous, next).firstOrNull { it.isEnabled }
                    (target ?: this).requestFocus()
                }
            }
        } else {
            handler.removeCallbacks(hideControls)
            // Idle mode may contain a focused descendant, yet keyboard events
            // target the focused view. Clear descendant focus and move it to the
            // layout so the wake press reaches this view.
            transport.forEach { it.clearFocus() }
            // Focusable in touch mode as well (set in init), so the layout can take focus in
            // either mode.
            requestFocus()
        }
    }

    // After each layout pass, posts a relayout if the size differs from layoutKey, otherwise
    // checks that the cover frame got expectedCover. layoutKey is set only inside
    // relayoutIfNeeded, so a size it rejects is posted again on every pass.
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Same format as layoutKey, e.g. "1920:1080".
        val size = "${width}:${height}"
        if (size != layoutKey) {
            // Post once: never call measure/layout re-entrantly.
            post { relayoutIfNeeded(width, height) }
        } else if (expectedCover > 0 &&
            (coverFrame.width != expectedCover || coverFrame.height != expectedCover) &&
            coverFrame.visibility == View.VISIBLE
        ) {
            // The cover did not get its computed size; remeasure, at most 5 times
            // per layout size.
            if (healTries < 5) {
                healTries++
                android.util.Log.w(
                    "NowPlaying",
                    "layout stale cover=${coverFrame.width}x${coverFrame.height} " +
                        "want=$expectedCover; measuring again"
                )
                // Posted like the size path, so the remeasure runs after this layout pass has
                // returned.
                post { forceRemeasure() }
            }
        }
    }

    // Reset to 0 whenever a new size is applied, so each size gets its own 5 attempts.
    private var healTries = 0

    // Lays out only once the view has a real size: both edges at least 40% of
    // the screen's short edge, and never below MIN_PAGE_PX.
    private fun relayoutIfNeeded(w: Int, h: Int) {
        val screen = context.resources.displayMetrics
        // Example: a 1080x1920 screen gives max(300, 1080 * 0.4 = 432) = 432, so a 400x900 view is
        // skipped.
        val least = maxOf(MIN_PAGE_PX, (minOf(screen.widthPixels, screen.heightPixels) * 0.4f).toInt())
        if (w < least || h < least) {
            android.util.Log.i(
                "NowPlaying",
                "layout skipped size=${w}x${h} least=$least"
            )
            return
        }
        val size = "${w}:${h}"
        val portrait = h > w
        if (size != layoutKey) {
            android.util.Log.i(
                "NowPlaying",
                "layout size=$size portrait=$portrait"
            )
            layoutKey = size
            healTries = 0
            applyLayout(w, h, portrait)
            backdropKey = -1 // the blurred backdrop scales with the size
            rebuildBackdrop()
            // Layout params changed in applyLayout take effect only on the next measure, which
            // this requests.
            forceRemeasure()
        }
    }

    private fun forceRemeasure() {
        // Request layout on the main children and on this view, then redraw.
        listOf(coverFrame, info, title, lyrics, controls, content).forEach { it.requestLayout() }
        requestLayout()
        invalidate()
    }

    // Size string of the last applied layout; empty until the first accepted size.
    private var layoutKey = ""
    // Cover edge in px from applyLayout; 0 means no layout has been applied yet, which turns off
    // the size check in onLayout.
    private var expectedCover = 0

    // Sizes are derived from the view's pixels rather than its density, so the screen keeps its
    // proportions on different displays; the minimum button size and parts of the volume HUD are
    // the dp-based exceptions.
    private fun applyLayout(w: Int, h: Int, portrait: Boolean) {
        val vw = w.toFloat()
        val vh = h.toFloat()
        currentPortrait = portrait
        // Example: landscape 1920x1080 gives pad 125 and padY 76; portrait 1080x1920 gives pad 70
        // and padY 86.
        val pad = (vw * 0.065f).roundToInt()
        val padY = (vh * if (portrait) 0.045f else 0.070f).roundToInt()
        content.setPadding(pad, padY, pad, padY)
        content.orientation = if (portrait) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        content.gravity = if (portrait) Gravity.CENTER_HORIZONTAL else Gravity.CENTER_VERTICAL
        // Portrait: the cover is bounded by both width and height; landscape
        // sizes it by height.
        val coverSize = if (portrait) minOf(vw * 0.62f, vh * 0.40f).roundToInt()
                        else (vh * 0.45f).roundToInt()
        // Examples: portrait 1080x1920 gives min(669.6, 768) = 670; landscape 1920x1080 gives 486.
        // onLayout compares the frame against this value.
        expectedCover = coverSize
        // The corner radius scales with the cover, e.g. 486 * 0.055 is about 26.7 px.
        coverFrame.background = rounded(0xFF0E1A20.toInt(), coverSize * 0.055f)
        (coverFrame.layoutParams as? LinearLayout.LayoutParams)?.let {
            it.width = coverSize; it.height = coverSize
            it.rightMargin = if (portrait) 0 else (vw * 0.055f).roundToInt()
            it.topMargin = 0
            it.gravity = if (portrait) Gravity.CENTER_HORIZONTAL else Gravity.CENTER_VERTICAL
            coverFrame.layoutParams = it
        } ?: run {
            // Fallback for when the frame has no LinearLayout params yet.
            val fresh = LinearLayout.LayoutParams(coverSize, coverSize)
            fresh.rightMargin = if (portrait) 0 else (vw * 0.055f).roundToInt()
            fresh.gravity = if (portrait) Gravity.CENTER_HORIZONTAL else Gravity.CENTER_VERTICAL
            coverFrame.layoutParams = fresh
        }
        (info.layoutParams as? LinearLayout.LayoutParams)?.let {
            // Portrait stacks the info under the cover at full width; landscape
            // shares the row by weight.
            if (portrait) {
                it.width = LayoutParams.MATCH_PARENT
                it.height = LayoutParams.WRAP_CONTENT
                it.weight = 0f
                it.topMargin = (vh * 0.035f).roundToInt()
            } else {
                it.width = 0
                it.height = LayoutParams.WRAP_CONTENT
                it.weight = 1f
                it.topMargin = 0
            }
            info.layoutParams = it
        }
        (lyrics.layoutParams as? LinearLayout.LayoutParams)?.let {
            // Same arrangement as info, with a fixed height for the lyrics pane.
            if (portrait) {
                it.width = LayoutParams.MATCH_PARENT
                it.weight = 0f
                it.height = (vh * 0.40f).roundToInt()
                it.topMargin = (vh * 0.03f).roundToInt()
                it.gravity = Gravity.CENTER_HORIZONTAL
            } else {
                it.width = 0
                it.weight = 1f
                it.height = (vh * 0.66f).roundToInt()
                it.topMargin = 0
                it.gravity = Gravity.CENTER_VERTICAL
            }
            lyrics.layoutParams = it
        }
        // The lyrics pane is centred in portrait, where it sits under the cover.
        lyrics.centered = portrait
        info.gravity = if (portrait) Gravity.CENTER_HORIZONTAL else Gravity.START or Gravity.CENTER_VERTICAL
        val textGravity = if (portrait) Gravity.CENTER_HORIZONTAL else Gravity.START
        title.gravity = textGravity
        artist.gravity = textGravity
        album.gravity = textGravity
        times.gravity = if (portrait) Gravity.CENTER_HORIZONTAL else Gravity.CENTER_VERTICAL
        source.gravity = textGravity
        controls.gravity = if (portrait) Gravity.CENTER_HORIZONTAL else Gravity.START

        // Text sizes scale with the view height (in pixels).
        val titleSize = if (portrait) vh * 0.046f else vh * 0.070f
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize)
        artist.setTextSize(TypedValue.COMPLEX_UNIT_PX, if (portrait) vh * 0.026f else vh * 0.034f)
        album.setTextSize(TypedValue.COMPLEX_UNIT_PX, if (portrait) vh * 0.021f else vh * 0.026f)
        source.setTextSize(TypedValue.COMPLEX_UNIT_PX, if (portrait) vh * 0.019f else vh * 0.021f)
        elapsed.setTextSize(TypedValue.COMPLEX_UNIT_PX, if (portrait) vh * 0.019f else vh * 0.022f)
        total.setTextSize(TypedValue.COMPLEX_UNIT_PX, if (portrait) vh * 0.019f else vh * 0.022f)
        volumeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, vh * 0.022f)

        // Example: a landscape height of 1080 gives 92 px, but at density 2 the 58dp floor raises
        // it to 116.
        val buttonSize = (vh * if (portrait) 0.070f else 0.085f).roundToInt()
            .coerceAtLeast(dp(58f).toInt())
        transport.forEach { it.setSize(buttonSize) }
        // With 116 px buttons this gives 9 px of padding and, below, a 26 px gap around play/pause
        // and beside the heart and lyrics buttons.
        val pad2 = (buttonSize * 0.08f).roundToInt()
        controls.setPadding(pad2, pad2, pad2, pad2)
        // Focused buttons scale up by 12%; unclipped padding leaves room for it.
        controls.clipChildren = false
        controls.clipToPadding = false
        val gap = (buttonSize * 0.22f).roundToInt()
        (playPause.layoutParams as? LinearLayout.LayoutParams)?.let {
            it.leftMargin = gap; it.rightMargin = gap; playPause.layoutParams = it
        }
        (heart.layoutParams as? LinearLayout.LayoutParams)?.let {
            it.rightMargin = gap; heart.layoutParams = it
        }
        (lyricsButton.layoutParams as? LinearLayout.LayoutParams)?.let {
            it.leftMargin = gap; lyricsButton.layoutParams = it
        }
        // Rows span the info column; top margins scale with the height.
        listOf(artist, album, progress, times, source, controls).forEach { v ->
            (v.layoutParams as? LinearLayout.LayoutParams)?.let {
                it.topMargin = when (v) {
                    artist -> (vh * 0.012f).roundToInt()
                    album -> (vh * 0.004f).roundToInt()
                    progress -> (vh * 0.030f).roundToInt()
                    times -> (vh * 0.006f).roundToInt()
                    source -> (vh * 0.012f).roundToInt()
                    controls -> (vh * 0.026f).roundToInt()
                    else -> it.topMargin
                }
                it.width = LayoutParams.MATCH_PARENT
                v.layoutParams = it
            }
        }
        (progress.layoutParams as? LinearLayout.LayoutParams)?.let {
            // At least 3 px so the bar stays visible on short views.
            it.height = maxOf(3, (vh * 0.006f).roundToInt()); progress.layoutParams = it
        }
        (times.layoutParams as? LinearLayout.LayoutParams)?.let {
            it.height = (vh * 0.030f).roundToInt(); times.layoutParams = it
        }
        // Transport: the bottom plate always (portrait included).
        (controls.layoutParams as? LayoutParams)?.let {
            it.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            // Bottom margin is 6% of the height, e.g. 65 px on a 1080 px tall view.
            it.bottomMargin = (vh * 0.060f).roundToInt()
            controls.layoutParams = it
        }
        (volumePanel.layoutParams as? LayoutParams)?.let {
            it.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            // Sits clear of the transport row at the bottom.
            it.bottomMargin = (vh * if (portrait) 0.225f else 0.195f).roundToInt()
            volumePanel.layoutParams = it
        }
        // Replaced rather than edited, so the fixed 220dp width from init gives way to a width
        // relative to the view: 38% of it in portrait, 14% otherwise.
        volumeBar.layoutParams = LinearLayout.LayoutParams((vw * (if (portrait) 0.38f else 0.14f)).roundToInt(), dp(5f).toInt())
        (volumeSide.layoutParams as? LayoutParams)?.let {
            it.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            it.rightMargin = (vw * 0.035f).roundToInt()
            volumeSide.layoutParams = it
        }
        (volumeSideBar.layoutParams as? LinearLayout.LayoutParams)?.let {
            it.height = (vh * 0.26f).roundToInt(); volumeSideBar.layoutParams = it
        }
        volumeSideText.setTextSize(TypedValue.COMPLEX_UNIT_PX, vh * 0.017f)
        // Outside portrait the side HUD is forced GONE, in case it was showing when the
        // orientation changed.
        if (!portrait) volumeSide.visibility = View.GONE

        // The gradient darkens toward the bottom in portrait and toward the right in landscape,
        // behind the text.
        scrim.background = GradientDrawable(
            if (portrait) GradientDrawable.Orientation.TOP_BOTTOM else GradientDrawable.Orientation.LEFT_RIGHT,
            if (portrait) intArrayOf(0x33000000, 0x88000000.toInt(), 0xE6000000.toInt())
            else intArrayOf(0x33000000, 0x99000000.toInt(), 0xEE000000.toInt())
        )
    }

    // Posted because the new size arrives during the layout pass; relayoutIfNeeded ignores a size
    // equal to layoutKey, so overlapping posts from here and from onLayout do no extra work.
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        post { relayoutIfNeeded(width, height) }
    }

    // Builds the backdrop off the main thread at the view's size: the blurred
    // cover, or a brand gradient when there is none. Skipped when the cover
    // hasn't changed and a backdrop is already shown.
    private fun rebuildBackdrop() {
        val w = width
        val h = height
        // Before the first measure there is no size to render at.
        if (w <= 0 || h <= 0) return
        val art = artBitmap
        // identityHashCode identifies the bitmap object, not its pixels; 0 stands for the gradient
        // without a cover.
        val key = art?.let { System.identityHashCode(it) } ?: 0
        if (key == backdropKey && backdrop.drawable != null) return
        backdropKey = key
        // The worker blurs its own copy, so the main thread may recycle artBitmap while the job
        // runs; if copying fails, the job falls back to the gradient.
        val source = art?.let { runCatching { it.copy(Bitmap.Config.ARGB_8888, false) }.getOrNull() }
        val generation = backdropWork.next()
        io.execute {
            val blurred = if (source == null) brandBackdrop(w, h)
                         else blurredBackdrop(source, w, h)
            source?.recycle()
            post {
                // Drop a result that a newer backdrop request superseded or that arrives after
                // detach, recycling it because nothing else references it.
                if (!backdropWork.isCurrent(generation) || !isAttachedToWindow) {
                    blurred.recycle()
                    return@post
                }
                backdrop.setImageBitmap(blurred)
            }
        }
    }

    // Shrinks the cover, centre-cropped, to 240 px wide at the view's aspect ratio, passes the
    // pixels through LiquidGlass.boxBlur twice, then scales the result up to w x h with bitmap
    // filtering and darkens it.
    private fun blurredBackdrop(art: Bitmap, w: Int, h: Int): Bitmap {
        val bw = 240
        // For a 1920x1080 view, bh = 1080 * 240 / 1920 = 135.
        val bh = (h * bw.toFloat() / w).roundToInt().coerceAtLeast(1)
        val small = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
        val c = Canvas(small)
        // The larger ratio fills the small bitmap and crops the overflow: a 600x600 cover gets
        // max(0.4, 0.225) = 0.4 and is drawn 240x240 with its top at -52.5.
        val scale = maxOf(bw.toFloat() / art.width, bh.toFloat() / art.height)
        val sw = art.width * scale
        val sh = art.height * scale
        c.drawBitmap(art, null, RectF((bw - sw) / 2f, (bh - sh) / 2f, (bw + sw) / 2f, (bh + sh) / 2f),
            Paint(Paint.FILTER_BITMAP_FLAG))
        val px = IntArray(bw * bh)
        small.getPixels(px, 0, bw, 0, 0, bw, bh)
        small.recycle()
        LiquidGlass.boxBlur(px, bw, bh, 10)
        LiquidGlass.boxBlur(px, bw, bh, 8)
        val blurred = Bitmap.createBitmap(px, bw, bh, Bitmap.Config.ARGB_8888)
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(out).apply {
            drawBitmap(blurred, null, Rect(0, 0, w, h), Paint(Paint.FILTER_BITMAP_FLAG))
            blurred.recycle()
            // Dark wash so the white text stays readable whatever the cover is.
            drawColor(0x8C061018.toInt())
        }
        return out
    }

    // Fallback backdrop without a cover: a diagonal gradient with two soft
    // radial glows.
    private fun brandBackdrop(w: Int, h: Int): Bitmap {
        // Rendered at the full view size, so no upscaling is needed as in blurredBackdrop.
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val wall = Paint(Paint.ANTI_ALIAS_FLAG)
        wall.shader = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(),
            intArrayOf(0xFF06131F.toInt(), 0xFF0B3148.toInt(), 0xFF14566E.toInt(), 0xFF07131D.toInt()),
            floatArrayOf(0f, 0.45f, 0.72f, 1f), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), wall)
        val g = Paint(Paint.ANTI_ALIAS_FLAG)
        g.shader = RadialGradient(w * 0.26f, h * 0.30f, h * 0.72f,
            intArrayOf(0x5537C6E8, 0), floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(w * 0.26f, h * 0.30f, h * 0.72f, g)
        g.shader = RadialGradient(w * 0.78f, h * 0.82f, h * 0.55f,
            intArrayOf(0x44307FE0, 0), floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(w * 0.78f, h * 0.82f, h * 0.55f, g)
        return out
    }

    private fun setArtwork(bytes: ByteArray?) {
        // A missing cover clears the current one only after a short delay, so a
        // cover that is briefly absent between updates doesn't flash the
        // placeholder.
        if (bytes != null && bytes.isNotEmpty()) {
            // New artwork cancels a pending clear, so a short gap between two covers never blanks
            // the screen.
            handler.removeCallbacks(clearArtworkLater)
            showArtwork(bytes)
            return
        }
        handler.removeCallbacks(clearArtworkLater)
        // Nothing shown and nothing requested means nothing to clear, so no timer is posted.
        if (lastArtwork == null && artBitmap == null) return
        handler.postDelayed(clearArtworkLater, 2_500L)
    }

    private val clearArtworkLater = Runnable { clearArtworkNow() }

    // Runs 2.5 s after a bind without artwork unless new bytes arrive first.
    private fun clearArtworkNow() {
        if (lastArtwork == null && artBitmap == null) return
        Log.i(ART_TAG, "artwork cleared")
        artWork.invalidate()   // abandon any decode already in flight
        lastArtwork = null
        artBitmap?.recycle()
        artBitmap = null
        cover.setImageDrawable(null)
        coverIcon.visibility = View.VISIBLE
        // Force a rebuild; with artBitmap now null it yields the gradient.
        backdropKey = -1
        rebuildBackdrop()
    }

    private fun showArtwork(bytes: ByteArray) {
        // Compared by content, not by reference, so equal bytes in a new array do not trigger a
        // decode.
        if (lastArtwork?.contentEquals(bytes) == true) return
        // Copied so a caller that reuses or changes its array cannot alter what is decoded or
        // compared later.
        val stored = bytes.copyOf()
        lastArtwork = stored
        // New bytes are the current request immediately. A background decode
        // that finishes after a newer request or after detach is dropped before
        // it touches cover/backdrop state.
        val generation = artWork.next()
        Log.i(ART_TAG, "artwork request ${stored.size}B gen=$generation")
        io.execute {
            // A first pass reads only the dimensions; sample doubles until both sides are at most
            // 1400, e.g. 3000x3000 goes from 1 to 2 (1500, still too big) to 4 (750).
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(stored, 0, stored.size, bounds)
            var sample = 1
            while (bounds.outWidth / sample > 1400 || bounds.outHeight / sample > 1400) sample *= 2
            // A failed decode yields null, which the main-thread check below handles like a stale
            // result.
            val decoded = runCatching {
                BitmapFactory.decodeByteArray(stored, 0, stored.size,
                    BitmapFactory.Options().apply { inSampleSize = sample })
            }.getOrNull()
            post {
                if (decoded == null || !artWork.isCurrent(generation) || !isAttachedToWindow) {
                    Log.i(ART_TAG, "artwork result dropped gen=$generation decoded=${decoded != null}")
                    decoded?.recycle()
                    return@post
                }
                Log.i(ART_TAG, "artwork decoded ${decoded.width}x${decoded.height} gen=$generation")
                // The previous bitmap is released only once its replacement is ready, so the cover
                // never goes blank in between.
                artBitmap?.recycle()
                artBitmap = decoded
                cover.setImageBitmap(decoded)
                coverIcon.visibility = View.GONE
                // The backdrop key is reset because the new bitmap is a different object from the
                // one the backdrop was built from.
                backdropKey = -1
                rebuildBackdrop()
            }
        }
    }

    // Negative input shows as 0:00, and hours appear only when non-zero: 65 000 ms gives "1:05",
    // and 3 725 000 ms gives "1:02:05".
    private fun formatTime(ms: Long): String {
        val seconds = (ms / 1000).coerceAtLeast(0)
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        val s = seconds % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    // The stroke is 3.5% of the radius but at least 1 px, e.g. radius 24 gives 0.84, raised to 1.
    private fun rounded(color: Int, radius: Float): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(color)
        cornerRadius = radius
        setStroke(maxOf(1f, radius * 0.035f).roundToInt(), 0x22FFFFFF)
    }

    private fun dp(value: Float): Float = value * resources.displayMetrics.density

    // Removes all timers, marks every in-flight decode or blur as stale, and interrupts the worker
    // before releasing the cover bitmap; results that still get posted fail their generation or
    // attachment checks.
    override fun onDetachedFromWindow() {
        handler.removeCallbacksAndMessages(null)
        artWork.invalidate()
        backdropWork.invalidate()
        io.shutdownNow()
        artBitmap?.recycle()
        artBitmap = null
        lastArtwork = null
        super.onDetachedFromWindow()
    }

    companion object {
        private const val ART_TAG = "NowPlayingArt"
        /**
         * Absolute floor, in px, for the size that relayoutIfNeeded will lay out at.
         */
        private const val MIN_PAGE_PX = 300
    }

    // Monotonic generation counter. A worker's only capability is the
    // generation captured when the work was created; superseded work may still
    // finish a decode, but it can no longer publish any presentation state.
    class GenerationGuard {
        private var current = 0L
        /**
         * Synchronized, so the counter is read and written consistently whichever thread calls it.
         */
        @Synchronized fun next(): Long {
            current += 1L
            return current
        }

        @Synchronized fun isCurrent(generation: Long): Boolean = generation == current

        /**
         * Advances without handing out the new value, so no generation issued so far is current
         * any more.
         */
        @Synchronized fun invalidate() {
            current += 1L
        }
    }
    // Round focusable button: onDraw paints a filled disc and a rim whose colours follow focus and
    // active, the child ImageView holds the glyph, and clicks call onClick.
    internal class GlassButton(context: Context) : FrameLayout(context) {
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = resources.displayMetrics.density * 2f
        }
        private val image = ImageView(context)
        private var size = 0
        /**
         * Focus as last reported to the focus listener; both onDraw and applyTint read it.
         */
        private var focusedNow = false
        // Fixed glyph colour; null uses the focus-dependent default.
        var iconTint: Int? = null
            set(value) {
                if (field == value) return
                field = value
                applyTint()
            }
        /**
         * The setter reloads the resource on every assignment, even for the same id.
         */
        var icon: Int = 0
            set(value) {
                field = value
                image.setImageResource(value)
                applyTint()
            }

        // A "display state" (toggle with a current value) renders as an active
        // disc; a momentary action leaves this false.
        var active = false
            set(value) {
                if (field == value) return
                field = value
                invalidate()
            }

        init {
            isFocusable = true
            isClickable = true
            // The focused state is drawn by onDraw, not by the system highlight.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) defaultFocusHighlightEnabled = false
            setWillNotDraw(false)
            // An oval outline makes the elevation shadow follow the circle rather than the square
            // bounds.
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setOval(0, 0, view.width, view.height)
                }
            }
            elevation = resources.displayMetrics.density * 10f
            image.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
                gravity = Gravity.CENTER
            }
            addView(image)
            setOnClickListener { onClick?.invoke() }
            // On focus the button scales to 112%, raises its elevation from 10dp to 20dp and
            // switches to a white disc with a dark glyph; losing focus reverses this.
            setOnFocusChangeListener { _, hasFocus ->
                animate().scaleX(if (hasFocus) 1.12f else 1f)
                    .scaleY(if (hasFocus) 1.12f else 1f).setDuration(120L).start()
                // ImageView may not receive the same focused-state repaint as its
                // parent. Drive the dark/light tint from the node that owns focus.
                focusedNow = hasFocus
                applyTint()
                elevation = resources.displayMetrics.density * if (hasFocus) 20f else 10f
                invalidate()
            }
        }

        var onClick: (() -> Unit)? = null

        /**
         * An explicit iconTint overrides the focus colour, so a liked heart stays red even when
         * focused.
         */
        private fun applyTint() {
            image.setColorFilter(
                iconTint ?: if (focusedNow) 0xFF0A1720.toInt() else Color.WHITE
            )
        }

        override fun onDraw(canvas: Canvas) {
            // Inset by the rim width so the stroke is not cut off at the view's bounds.
            val radius = minOf(width, height) / 2f - rim.strokeWidth
            // Focus takes priority over active, and active over the resting fill.
            fill.color = when {
                focusedNow -> 0xFFFFFFFF.toInt()
                active -> 0x4DFFFFFF
                else -> 0x1FFFFFFF
            }
            rim.color = when {
                focusedNow -> 0x66FFFFFF
                active -> 0xB3FFFFFF.toInt()
                else -> 0x33FFFFFF
            }
            canvas.drawCircle(width / 2f, height / 2f, radius, fill)
            canvas.drawCircle(width / 2f, height / 2f, radius, rim)
            super.onDraw(canvas)
        }

        /**
         * Makes the button square and sizes the glyph to 42% of it, e.g. 116 px gives a 49 px
         * icon.
         */
        fun setSize(px: Int) {
            size = px
            (layoutParams as? LinearLayout.LayoutParams)?.let {
                it.width = px; it.height = px; layoutParams = it
            } ?: run {
                layoutParams = LinearLayout.LayoutParams(px, px)
            }
            val glyph = (px * 0.42f).roundToInt()
            image.layoutParams = LayoutParams(glyph, glyph).apply { gravity = Gravity.CENTER }
        }
    }
}
