/*
 * Shows a list of image files full screen, one at a time, and lets a TV remote or a touch pad step
 * through them, zoom, pan and rotate them, or run a slideshow. load() takes the file at index,
 * decodes it downsampled on a single background thread and posts the result back to the main
 * thread. A token drops results that are no longer current. Every zoom, pan and rotation change
 * only updates fields and then calls applyMatrix(), which rebuilds the ImageView matrix from them.
 * showCaption() refreshes the name, position and hint overlay and restarts its fade-out timer.
 */
package com.lorrorix.receiver.files

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.ExifInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.lorrorix.receiver.R
import com.lorrorix.receiver.remote.RemoteBridge
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Photo viewer.
 *
 *  - Images are always decoded downsampled to about the screen size.
 *  - The pixels are displayed by one ImageView whose matrix carries every zoom/
 *    rotation/pan state.
 */
class PhotoViewerActivity : Activity(), RemoteBridge.Target {

    /**
     * MAX_ZOOM is the upper bound for pinch zoom; the OK key cycles only through 1x, 2x and 3x.
     */
    private companion object {
        const val MAX_ZOOM = 5f
        /** Swipe distance that counts as prev/next on the pad. */
        const val SWIPE_DP = 60f
        /** Pan speed per unit of finger travel on the pad. */
        const val PAN_PX_PER_DP = 2.2f
        /** Twist below this during a pinch does not rotate the photo. */
        const val ROTATE_START = 15f
    }

    /**
     * Every view update, the caption fade and the slideshow timer run through this handler, so all
     * mutable state is touched only on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * One worker thread means decodes run one at a time in request order, so only one large bitmap
     * is being built at once.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    private lateinit var image: ImageView
    private lateinit var spinner: ProgressBar
    private lateinit var caption: LinearLayout
    private lateinit var name: TextView
    private lateinit var count: TextView
    private lateinit var hint: TextView

    /**
     * Set once in onCreate from the intent; index always points into this list while it is
     * non-empty.
     */
    private var files: List<File> = emptyList()
    private var index = 0

    private var bitmap: Bitmap? = null
    /**
     * 1 means the photo is fitted to the view; values above 1 enable panning and change what the
     * arrows and swipes do.
     */
    private var zoom = 1f
    /**
     * Zoom and rotation at pinch_start; the pinch deltas are applied to these rather than to the
     * running values.
     */
    private var pinchFrom = 1f
    private var rotateFrom = 0f
    /** True once a pinch's twist passes ROTATE_START; until then the angle stays put. */
    private var turning = false
    private var rotation = 0f    // degrees, accumulates the pinch twist
    /**
     * Clamped by applyMatrix to the current travel, so it can never push the photo's edge past the
     * screen edge.
     */
    private var panX = 0f        // accumulated translation, screen px
    private var panY = 0f
    private var swipe = 0f       // accumulated horizontal scroll distance on the pad
    private var slideshow = false

    /** Generation of the decode under way. Back-to-back next/prev must not let an
     *  older, slower decode land on top of the current photo. */
    private var token = 0

    private val hideCaption = Runnable { caption.animate().alpha(0f).setDuration(400).start() }
    /**
     * Each slide schedules only the next step; load() re-arms this runnable after the decode
     * lands, so the 5 s interval counts from when the photo appears.
     */
    private val nextSlide = Runnable {
        if (slideshow) step(+1, wrap = true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the TV from dimming during a slideshow or while a photo is being viewed.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val opened = FileOpen.fromIntent(intent)
        files = opened.first
        index = opened.second

        val root = FrameLayout(this).apply { setBackgroundColor(0xFF000000.toInt()) }
        image = ImageView(this).apply {
            // MATRIX scale type makes the ImageView draw only through imageMatrix, which
            // applyMatrix fully owns.
            scaleType = ImageView.ScaleType.MATRIX
        }
        root.addView(image, FrameLayout.LayoutParams(-1, -1))

        spinner = ProgressBar(this)
        root.addView(spinner, FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER))

        // -- caption: name + position, fades out after a few seconds --------------
        caption = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(26), dp(16), dp(26), dp(16))
            background = GradientDrawable().apply {
                setColor(0x99000000.toInt())
                cornerRadius = dp(22).toFloat()
            }
        }
        name = label(20f, bold = true)
        count = label(15f, bold = false).apply { setPadding(0, dp(6), 0, 0) }
        hint = label(14f, bold = false).apply {
            setPadding(0, dp(6), 0, 0)
            alpha = 0.80f
        }
        caption.addView(name)
        caption.addView(count)
        caption.addView(hint)
        root.addView(caption, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START).apply {
            leftMargin = dp(40); topMargin = dp(32); rightMargin = dp(40)
        })

        // Fit the photo against the real view size, not the panel size.
        image.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> applyMatrix() }

        setContentView(root)
        // With no files there is nothing to show, and load() would fail on files[index].
        if (files.isEmpty()) finish() else load()
    }

    override fun onResume() {
        super.onResume()
        // Re-applied on every resume because immersive flags can be cleared while the activity is
        // in the background.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
    }

    override fun onPause() {
        super.onPause()
        // A slideshow does not survive leaving the screen, and onResume does not restart it.
        setSlideshow(false)
    }

    override fun onDestroy() {
        // Drops pending caption fades, slideshow steps and posted decode results; shutdownNow also
        // interrupts a decode still on the worker.
        main.removeCallbacksAndMessages(null)
        io.shutdownNow()
        super.onDestroy()
    }

    // ------------------------------------------------------------------------
    // Loading & decoding
    // ------------------------------------------------------------------------

    private fun load() {
        val file = files[index]
        // Each load takes a new generation. A result posted by an older load compares unequal and
        // is discarded, so rapid next/prev presses end on the last requested photo.
        val gen = ++token
        spinner.visibility = View.VISIBLE
        showCaption()

        // The screen size is read on the main thread and passed by value, so the worker never
        // touches resources.
        val maxW = resources.displayMetrics.widthPixels
        val maxH = resources.displayMetrics.heightPixels
        io.execute {
            // Any decode exception becomes null, which leaves the view empty and shows the
            // broken-photo hint.
            val decoded = runCatching { decode(file, maxW, maxH) }.getOrNull()
            main.post {
                if (gen != token || isDestroyed) return@post
                spinner.visibility = View.GONE
                bitmap = decoded
                // Every new photo starts fitted, centred and unrotated, whatever the previous
                // photo's state was.
                zoom = 1f; panX = 0f; panY = 0f; rotation = 0f
                image.setImageBitmap(decoded)
                applyMatrix()
                if (decoded == null) hint.text = getString(R.string.files_photo_broken)
                if (slideshow) {
                    main.removeCallbacks(nextSlide)
                    // The removal first keeps a single pending step even if several loads finish
                    // in a row.
                    main.postDelayed(nextSlide, 5000L)
                }
            }
        }
    }

    /** Two-pass decode: bounds, then a power-of-two sample. The result is at most
     *  about twice the screen size. */
    private fun decode(file: File, maxW: Int, maxH: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Keep a 2x margin over the panel so zooming has a little headroom before it
        // pixelates.
        val wantW = maxW * 2
        val wantH = maxH * 2
        var sample = 1
        // Doubles the sample until both sides fit. Example: an 8000x6000 file on a 1920x1080
        // screen wants at most 3840x2160; sample 2 still gives width 4000, so sample 4 gives
        // 2000x1500.
        while (bounds.outWidth / sample > wantW || bounds.outHeight / sample > wantH) sample *= 2

        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = BitmapFactory.decodeFile(file.path, opts) ?: return null

        // Phone photos store rotation in EXIF rather than in the pixels.
        val deg = runCatching {
            when (ExifInterface(file.path)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        }.getOrDefault(0f)
        if (deg == 0f) return bmp
        val m = Matrix().apply { postRotate(deg) }
        val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        // createBitmap can return the same instance, and recycling it would destroy the returned
        // bitmap.
        if (rotated !== bmp) bmp.recycle()
        return rotated
    }

    // ------------------------------------------------------------------------
    // The matrix: position 0,0 = view centre, unit = image px
    //   bmp -> -(w,h)/2 -> zoom -> rotate -> (view/2 + pan)
    // ------------------------------------------------------------------------

    private fun applyMatrix() {
        // Called from layout changes before any photo has loaded, and after a failed decode; both
        // cases do nothing.
        val bmp = bitmap ?: return
        val vw = image.width.toFloat()
        val vh = image.height.toFloat()
        if (vw <= 0 || vh <= 0) return

        // True when the rotation rounds to an odd multiple of 90 degrees, so the fitted width and
        // height are swapped. The double modulo handles negatives: -90 rounds to -1, -1 % 4 = -1,
        // +4 gives 3, which is odd.
        val quarter = (Math.round(rotation / 90f) % 4 + 4) % 4 % 2 == 1
        val bw = if (quarter) bmp.height else bmp.width
        val bh = if (quarter) bmp.width else bmp.height

        // Example: a 2000x1500 bitmap in a 1920x1080 view fits at min(0.96, 0.72) = 0.72; at zoom
        // 2 that is 1.44, so the image is 2880x2160.
        val fit = minOf(vw / bw, vh / bh) * zoom
        // Keep part of the image on screen: once zoomed past the fit, the centre may
        // not slide onto empty black. Centred images get no travel at all.
        val travelX = ((bw * fit - vw) / 2f).coerceAtLeast(0f)
        val travelY = ((bh * fit - vh) / 2f).coerceAtLeast(0f)
        panX = panX.coerceIn(-travelX, travelX)
        panY = panY.coerceIn(-travelY, travelY)

        // Order matters: the image is centred on the origin first, so scale and rotation pivot on
        // the photo's centre before it is moved to the view centre plus pan.
        val m = Matrix().apply {
            postTranslate(-bmp.width / 2f, -bmp.height / 2f)
            postScale(fit, fit)
            postRotate(rotation)
            postTranslate(vw / 2f + panX, vh / 2f + panY)
        }
        image.imageMatrix = m
    }

    /** @param by +1 next, -1 previous. */
    private fun step(by: Int, wrap: Boolean = false) {
        // With one file there is nowhere to go, and wrapping would reload the same photo.
        if (files.size < 2) return
        var next = index + by
        if (next < 0 || next >= files.size) {
            if (!wrap) return
            // Only the slideshow wraps. Example with 5 files: index 4 and +1 gives 5, which
            // becomes (5+5)%5 = 0; index 0 and -1 gives -1, which becomes 4.
            next = (next + files.size) % files.size
        }
        index = next
        load()
    }

    private fun setSlideshow(on: Boolean) {
        slideshow = on
        main.removeCallbacks(nextSlide)
        if (on) main.postDelayed(nextSlide, 5000L)
        // Shows the caption so the hint text reflects the new slideshow state.
        showCaption()
    }

    private fun showCaption() {
        if (files.isEmpty()) return
        name.text = files[index].name
        count.text = getString(R.string.files_photo_count, index + 1, files.size)
        hint.text = getString(
            when {
                slideshow -> R.string.files_photo_hint_slideshow
                zoom > 1f -> R.string.files_photo_hint_zoomed
                else -> R.string.files_photo_hint
            }
        )
        caption.animate().cancel()
        caption.alpha = 1f
        main.removeCallbacks(hideCaption)
        // Each call restarts the 3.5 s timer, so repeated input keeps the caption visible.
        main.postDelayed(hideCaption, 3500)
    }

    // ------------------------------------------------------------------------
    // Physical remote
    // ------------------------------------------------------------------------

    private var backTaken = false

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) {
            // Swallow the key-up of a BACK press whose key-down was consumed here.
            if (event.keyCode == KeyEvent.KEYCODE_BACK && backTaken) {
                backTaken = false
                return true
            }
            return super.dispatchKeyEvent(event)
        }
        // Each arrow press pans by 18% of the view width, on both axes; held keys repeat and keep
        // panning until applyMatrix's clamp stops them.
        val pan = image.width * 0.18f
        return when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_RIGHT -> when {
                // Pan decreases when moving right so that the image slides left and reveals its
                // right side.
                zoom > 1f -> { panX -= pan; applyMatrix(); true }
                else -> { setSlideshow(false); step(+1); true }
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> when {
                zoom > 1f -> { panX += pan; applyMatrix(); true }
                else -> { setSlideshow(false); step(-1); true }
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (zoom > 1f) { panY += pan; applyMatrix() } else showCaption(); true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (zoom > 1f) { panY -= pan; applyMatrix() } else showCaption(); true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                // Repeats of a held OK key are consumed but ignored, so one long press changes
                // zoom only once.
                if (event.repeatCount > 0) true else {
                    setSlideshow(false)
                    // Any zoom not exactly 2 or 3, such as 1.7 left by a pinch, goes back to 1.
                    zoom = when (zoom) { 1f -> 2f; 2f -> 3f; else -> 1f }
                    if (zoom == 1f) { panX = 0f; panY = 0f }
                    applyMatrix(); showCaption(); true
                }
            }
            // These keys do not stop a slideshow; after the step's load, the timer is re-armed
            // from the new photo.
            KeyEvent.KEYCODE_MEDIA_NEXT -> { step(+1); true }
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> { step(-1); true }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MENU -> {
                // Toggling the slideshow first resets zoom and pan.
                if (event.repeatCount > 0) true else {
                    zoom = 1f; panX = 0f; panY = 0f; applyMatrix()
                    setSlideshow(!slideshow)
                    true
                }
            }
            KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP -> { setSlideshow(false); true }
            KeyEvent.KEYCODE_BACK -> when {
                // BACK first leaves slideshow, then zoom, and only closes the viewer from a
                // fitted, idle photo.
                slideshow -> { backTaken = true; setSlideshow(false); true }
                zoom > 1f -> {
                    backTaken = true
                    zoom = 1f; panX = 0f; panY = 0f; applyMatrix(); showCaption(); true
                }
                else -> super.dispatchKeyEvent(event)
            }
            else -> super.dispatchKeyEvent(event)
        }
    }

    // ------------------------------------------------------------------------
    // Air mouse / touch pad
    // ------------------------------------------------------------------------

    override fun wantsPointer() = true

    /**
     * Returns true for every action, including unknown ones, so the bridge treats all pointer
     * input as handled by this screen.
     */
    override fun onRemotePointer(action: String, dx: Float, dy: Float): Boolean {
        when (action) {
            "pad_start" -> swipe = 0f

            // A clear horizontal flick on a fitted photo steps to the neighbour.
            "pad_swipe" -> if (zoom <= 1f) {
                // A flick only counts when it is mostly horizontal and at least SWIPE_DP long; a
                // shorter or vertical one just brings back the caption.
                if (kotlin.math.abs(dx) >= SWIPE_DP && kotlin.math.abs(dx) > kotlin.math.abs(dy)) {
                    setSlideshow(false)
                    step(if (dx < 0) -1 else +1)
                } else {
                    showCaption()
                }
            }

            // Horizontal scroll pans a zoomed photo; a fitted photo cannot pan, so
            // the same gesture navigates once enough distance has built up.
            "hscroll" -> {
                if (zoom > 1f) {
                    panX += dx * PAN_PX_PER_DP
                    applyMatrix()
                } else {
                    // Small scroll deltas add up until they pass SWIPE_DP in either direction. The
                    // sum is reset after each step, on pad_start and on tap, so leftover distance
                    // never triggers a later step.
                    swipe += dx
                    if (swipe > SWIPE_DP || swipe < -SWIPE_DP) {
                        setSlideshow(false)
                        step(if (swipe < 0) -1 else +1)
                        swipe = 0f
                    }
                }
            }

            // Continuous pan while a zoomed photo is under the pad.
            "move" -> if (zoom > 1f) {
                panX += dx * PAN_PX_PER_DP
                panY += dy * PAN_PX_PER_DP
                applyMatrix()
            }

            // Pinch carries the scale factor in dx and the twist in dy, both relative
            // to the start of the gesture.
            "pinch_start" -> { setSlideshow(false); pinchFrom = zoom; rotateFrom = rotation; turning = false }
            "pinch" -> if (dx > 0) {
                zoom = (pinchFrom * dx).coerceIn(1f, MAX_ZOOM)
                // Snaps near-fitted zoom to exactly 1 so that the zoom > 1f checks and the caption
                // hint treat it as fitted.
                if (zoom <= 1.01f) { zoom = 1f; panX = 0f; panY = 0f }
                // Small twists are ignored until they pass the threshold.
                if (!turning && kotlin.math.abs(dy) >= ROTATE_START) turning = true
                // Once the threshold is passed, the full twist is applied from the gesture start,
                // with no jump from the dead zone.
                if (turning) rotation = rotateFrom + dy
                applyMatrix()
            }
            "pinch_end" -> {
                // Settle on the nearest right angle, reduced into range.
                rotation = Math.round(rotation / 90f) * 90f % 360f
                turning = false
                applyMatrix()
                showCaption()
            }

            "scroll" -> if (zoom > 1f) { panY += dy * PAN_PX_PER_DP; applyMatrix() }
            "tap" -> { swipe = 0f; showCaption() }
            "long", "rclick" -> {
                // Long press or right click is a full reset to the fitted view; rotation is kept.
                zoom = 1f; panX = 0f; panY = 0f; applyMatrix(); showCaption()
            }
        }
        return true
    }

    // ------------------------------------------------------------------------

    private fun label(sp: Float, bold: Boolean) = TextView(this).apply {
        setTextColor(0xFFFFFFFF.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        includeFontPadding = false
        maxLines = 1
        // Middle ellipsizing keeps both the start and the extension of a long file name visible.
        ellipsize = TextUtils.TruncateAt.MIDDLE
        if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
    }

    /**
     * Converts dp to whole pixels, rounding to the nearest one.
     */
    private fun dp(v: Int) = Math.round(v * resources.displayMetrics.density)
}
