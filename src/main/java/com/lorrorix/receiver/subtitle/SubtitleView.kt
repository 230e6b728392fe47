package com.lorrorix.receiver.subtitle

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView

/** Big readable overlay driven off the live media position. */
class SubtitleView(
    context: Context,
    private val position: () -> Long,
    private val lifted: () -> Boolean = { false },
    private val live: (() -> String?)? = null, // когда задан и вернул текст — показываем его, а не cues
) : TextView(context) {

    private var cues: List<Subtitles.Cue> = emptyList()

    init {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        // One twentieth of the screen height, so 54px on a 1080px-high display.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.displayMetrics.heightPixels / 20f)
        setShadowLayer(6f, 0f, 2f, Color.BLACK)
    }

    fun setCues(list: List<Subtitles.Cue>) { cues = list }

    var on = true
        set(value) { field = value; visibility = if (value) VISIBLE else GONE }

    // Starts the 200ms polling loop. Detaching removes it, so a detached view never keeps posting.
    override fun onAttachedToWindow() { super.onAttachedToWindow(); post(tick) }
    override fun onDetachedFromWindow() { removeCallbacks(tick); super.onDetachedFromWindow() }

    private val tick = object : Runnable {
        override fun run() {
            // Текст из live приоритетнее; иначе — текст из cues по текущей позиции.
            val text = live?.invoke() ?: Subtitles.at(cues, position())
            // Only assigns on change, so the view doesn't re-layout on every tick.
            if (text != this@SubtitleView.text.toString()) this@SubtitleView.text = text
            // Hidden by alpha rather than visibility, so the loop keeps the text current while
            // lifted.
            alpha = if (lifted()) 0f else 1f
            postDelayed(this, 200)
        }
    }
}
