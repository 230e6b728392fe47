/*
 * A full-screen photo frame that cross-fades between two stacked image layers, giving each new
 * photo a slow zoom and drift, under a corner block showing time, date with optional lunar text,
 * and weather. start() shuffles the photo list on a single background thread, then posts back to
 * the main thread to begin the advance loop. next() decodes each photo off the main thread, and
 * show() swaps the layers on it. The started flag is checked when background results arrive, so
 * work that finishes after stop() is dropped. stop() removes the repeating runnables, the weather
 * listener and the layer animations.
 */
package com.lorrorix.receiver

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrorix.receiver.weather.Weather
import com.lorrorix.receiver.weather.WeatherGlyph
import com.lorrorix.receiver.weather.WeatherLine
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/** 数字相框：双缓冲交叉淡变 + Ken Burns 慢推拉。 */
class LauncherPhotoFrameView(ctx: Context, dimPhotos: Boolean = false) : FrameLayout(ctx) {
    private val prefs = LauncherGlassPrefs(ctx)
    private val walls = LauncherWallpapers(ctx)
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Two layers alternate, and front indexes the one most recently faded in; both start fully
     * transparent.
     */
    private val layers = arrayOf(image(), image())
    private var front = 0
    private var photos: List<LauncherWallpapers.Photo> = emptyList()
    /**
     * Only ever grows and is wrapped with modulo in next(), so the shuffled list cycles endlessly;
     * with 3 photos, index 4 picks photos[1].
     */
    private var index = 0
    private var started = false

    private val clock = ctx.text(64f, weight = 250).apply { shadow(); setSingleLine(true) }
    private val date = ctx.text(18f, weight = 500).apply { shadow() }
    private val weatherRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    /**
     * Kept in a field so the same function instance is passed to both addListener and
     * removeListener.
     */
    private val weatherListener = { showWeather() }
    private val corner = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        addView(clock, LinearLayout.LayoutParams(-2, -2))
        addView(date, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(4) })
        addView(weatherRow, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(12) })
    }

    init {
        setBackgroundColor(Color.BLACK)
        // Child order sets stacking: photo layers at the bottom, then the optional dimming, the
        // bottom gradient, and the info block on top.
        layers.forEach { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
        // 可选的暗化遮罩
        if (dimPhotos) addView(View(ctx).apply { setBackgroundColor(0x66000000) },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(View(ctx).apply {
            background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf(Color.argb(150, 0, 0, 0), Color.TRANSPARENT))
        }, LayoutParams(LayoutParams.MATCH_PARENT, dp(220), Gravity.BOTTOM))
        addView(corner, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            Gravity.START or Gravity.BOTTOM).apply { leftMargin = dp(56); bottomMargin = dp(44) })
    }

    private fun image(): ImageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        alpha = 0f
    }

    private fun TextView.shadow() = setShadowLayer(dp(10).toFloat(), 0f, dp(1).toFloat(), Color.argb(170, 0, 0, 0))

    fun start() {
        // Makes repeated start() calls no-ops, so tick and advance are never scheduled twice.
        if (started) return
        started = true
        tick.run()
        Weather.addListener(weatherListener)
        showWeather()
        Weather.refresh(context)
        // Falls back to the built-in photos when none are found, and the advance loop begins only
        // if the view was not stopped meanwhile.
        io.execute {
            photos = walls.photos().shuffled()
            if (photos.isEmpty()) photos = LauncherWallpapers.BUILTIN_PHOTOS.shuffled()
            main.post { if (started) advance.run() }
        }
    }

    fun stop() {
        started = false
        Weather.removeListener(weatherListener)
        main.removeCallbacks(advance)
        main.removeCallbacks(tick)
        layers.forEach { it.animate().cancel() }
    }

    /** 切到下一张。 */
    fun next() {
        if (photos.isEmpty()) return
        val p = photos[index % photos.size]; index++
        io.execute {
            // A photo that fails to load is skipped silently; the advance loop still moves on at
            // the next interval.
            val bmp = walls.load(p, true) ?: return@execute
            main.post { if (started) show(bmp) }
        }
    }

    private val advance = object : Runnable {
        // The interval is read from prefs on every cycle, so a changed setting applies from the
        // next photo.
        override fun run() { next(); main.postDelayed(this, prefs.frameSeconds * 1000L) }
    }

    private val tick = object : Runnable {
        override fun run() {
            val now = Date()
            clock.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(now)
            val base = SimpleDateFormat("M月d日 EEEE", Locale.getDefault()).format(now)
            val lunar = LunarDate.of(now)
            date.text = if (lunar.isEmpty()) base else "$base  $lunar"
            // 信息块每分钟随机漂移
            corner.animate()
                .translationX(((Math.random() - 0.5) * dp(24)).toFloat())
                .translationY(((Math.random() - 0.5) * dp(16)).toFloat())
                .setDuration(3000).start()
            // Aligns the next run to just past the minute boundary; at 12:00:42.300, 60000 - 42300
            // + 50 = 17750 ms, firing at 12:01:00.050.
            main.postDelayed(this, 60_000 - System.currentTimeMillis() % 60_000 + 50)
        }
    }

    private fun show(bmp: Bitmap) {
        // front flips before any animation starts, so layers[front] is always the incoming layer.
        val next = layers[1 - front]
        val prev = layers[front]
        front = 1 - front
        // With frameSeconds 10, kenMs is 10000 + 2000 + 500 = 12500 ms, so the motion is still
        // running when the next fade begins.
        val fadeMs = 2000L; val kenMs = prefs.frameSeconds * 1000L + fadeMs + 500
        // The reused layer may still be running its motion from two photos ago.
        next.animate().cancel()
        next.setImageBitmap(bmp)
        // The outgoing photo goes to the bottom, so the incoming one fades in over it and still
        // under the dimming, the bottom shade and the info block.
        removeView(prev); addView(prev, 0)
        // Ken Burns：新图从 scale 1.04 推到 1.16（或反向）+ 平移漂移
        val zoomIn = Math.random() < 0.5
        val s0 = if (zoomIn) 1.04f else 1.16f
        val s1 = if (zoomIn) 1.16f else 1.04f
        next.scaleX = s0; next.scaleY = s0
        next.translationX = ((Math.random() - 0.5) * dp(40)).toFloat()
        next.translationY = ((Math.random() - 0.5) * dp(24)).toFloat()
        next.animate()
            .scaleX(s1).scaleY(s1)
            .translationX(((Math.random() - 0.5) * dp(40)).toFloat())
            .translationY(((Math.random() - 0.5) * dp(24)).toFloat())
            .setDuration(kenMs).setInterpolator(LinearInterpolator()).start()
        ObjectAnimator.ofFloat(next, "alpha", 0f, 1f).apply {
            duration = fadeMs
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(anim: Animator) {
                    // If a later show() has already flipped front back to prev, prev is now the
                    // visible layer and must not be blanked.
                    if (prev !== layers[front]) { prev.alpha = 0f; prev.setImageDrawable(null) }
                }
            })
            start()
        }
    }

    private fun showWeather() {
        weatherRow.removeAllViews()
        // Clearing first means stale weather disappears whenever no current reading exists.
        val w = Weather.current(context) ?: return
        // Each part adds an icon and a label; icons after the first get a 16 dp gap from the
        // preceding label.
        WeatherLine.parts(w).forEachIndexed { i, (symbol, label) ->
            weatherRow.addView(ImageView(context).apply { setImageDrawable(WeatherGlyph(symbol, Color.WHITE, 1.7f)) },
                LinearLayout.LayoutParams(dp(20), dp(20)).apply { if (i > 0) marginStart = dp(16) })
            weatherRow.addView(context.text(15f, 0xffffffff.toInt()).apply {
                setText(label); shadow(); setSingleLine(true) },
                LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(6) })
        }
    }
}
