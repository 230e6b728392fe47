package com.lorrorix.receiver.remote

import android.app.Activity
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Entrada estilo mouse del receptor. El puntero lo dibuja el propio
 * receptor sobre la vista, y los clicks salen como eventos de PANTALLA
 * TÁCTIL sintetizados en la posición del puntero.
 */
object RemoteBridge {

    private const val TAG = "NearboBridge"

    /** Hook opcional que una Activity implementa cuando tiene una
     * superficie de puntero propia. Con este hook la entrada se delega
     * ahí en vez de usar el puntero dibujado por el receptor. */
    interface Target {
        /** ¿Esta pantalla quiere el puntero crudo (movimiento continuo)? */
        fun wantsPointer(): Boolean = false
        /** action: move/tap/rclick/long/drag_start/drag_end/scroll/hscroll/
         * scroll_end/show/hide/pinch*. Devolver false = no lo maneja y se
         * usa el puntero del receptor. */
        fun onRemotePointer(action: String, dx: Float, dy: Float): Boolean = false
    }

    /** ¿La Activity quiere el puntero crudo? */
    @JvmStatic
    fun wantsPointer(activity: Activity?): Boolean =
        (activity as? Target)?.wantsPointer() == true

    @JvmStatic
    fun key(activity: Activity, code: Int, done: (Boolean) -> Unit) {
        // done is always invoked on the main thread: false if the activity is finishing, destroyed
        // or the dispatch threw.
        main.post {
            if (activity.isFinishing || activity.isDestroyed) {
                done(false); return@post
            }
            val ok = runCatching {
                val decor = activity.window?.decorView
                // En modo táctil, una flecha solo saca a la vista del modo
                // táctil y recupera el foco (el actual o el predeterminado);
                // no se despacha como tecla.
                if (decor != null && decor.isInTouchMode && moves(code)) {
                    val f = decor.findFocus()
                    // The leading semicolon keeps the parenthesised expression from being parsed
                    // as a call on the previous line.
                    ;(f ?: decor).requestFocusFromTouch()
                    if (f == null && Build.VERSION.SDK_INT >= 26) {
                        decor.restoreDefaultFocus()
                    }
                    return@runCatching true
                }

                val t = SystemClock.uptimeMillis()
                val down = KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0)
                // Both events share the same down time. The UP is stamped 1 ms later with repeat
                // count 0.
                val up = KeyEvent(t, t + 1, KeyEvent.ACTION_UP, code, 0)

                // Dispatch normal...
                val a = activity.dispatchKeyEvent(down)
                val b = activity.dispatchKeyEvent(up)
                // ...y, si nadie manejó la tecla, mover el foco usando
                // focusSearch desde el foco actual.
                if (a || b || moveFocus(activity, code)) true else false
            }.onFailure { Log.e(TAG, "key $code failed", it) }
                .getOrDefault(false)
            done(ok)
        }
    }

    /** Mueve el foco UN paso usando `focusSearch`: busca desde el foco
     * actual hacia la dirección dada y pide el foco al candidato. */
    private fun moveFocus(activity: Activity, code: Int): Boolean {
        val dir = when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
            KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            else -> return false
        }
        val root = activity.window?.decorView ?: return false
        val focused = root.findFocus()
        // Sin nada enfocado: pedir foco a la raíz.
        if (focused == null) return root.requestFocus(dir)
        val next = focused.focusSearch(dir) ?: return false
        // If the search returns the focused view itself, focus cannot move in that direction.
        if (next === focused) return false
        return next.requestFocus(dir)
    }

    @JvmStatic
    fun pointer(activity: Activity, action: String, dx: Float, dy: Float) {
        main.post { handle(activity, action, dx, dy) }
    }

    /** Suelta el puntero y su estado. */
    @JvmStatic
    fun leave() {
        main.post { detach() }
    }

    private class PointerState(
        val activity: WeakReference<Activity>,
        val arrow: Arrow,
        var x: Float = -1f,
        var y: Float = -1f,
        var dragDown: Long = 0L,
        // Estado del desplazamiento deslizado (ver pan()).
        var panDown: Long = 0L,
        var panX: Float = 0f,
        var panY: Float = 0f,
        var panToX: Float = 0f,
        var panToY: Float = 0f,
        var lastPanAt: Long = 0L,
        var swipeX: Float = 0f,
        var swipeY: Float = 0f,
        var scrolled: Boolean = false,
        var frame: Runnable? = null,
        var scrollWatch: android.view.ViewTreeObserver.OnScrollChangedListener? = null,
        // Momento del último move, para la aceleración del puntero.
        var lastMoveAt: Long = 0L,
    )

    private var pointer: PointerState? = null
    private var pointerOn = false
    /** ¿Está activo el puntero remoto? */
    @JvmStatic
    fun pointerOn(): Boolean = pointerOn

    internal val main = Handler(Looper.getMainLooper())

    /** Factor base de px por unidad de movimiento del puntero. */
    private const val PX_PER_DP = 1.8f

    /** Precisión y velocidad a la vez, estilo trackpad: el factor sube con la
     * velocidad del gesto (suave = preciso, rápido = recorre la pantalla). */
    private const val GAIN_PER_SPEED = 1.7f
    private const val MAX_SPEED = 2.5f

    private fun handle(activity: Activity, action: String, dx: Float, dy: Float) {
        if (activity.isFinishing || activity.isDestroyed) return
        // show/hide update pointerOn before delegation, so the flag tracks them even when a Target
        // consumes the event.
        if (action == "show") pointerOn = true
        if (action == "hide") pointerOn = false

        // Si la pantalla tiene superficie propia, le entregamos el evento
        // y listo.
        val target = activity as? Target
        // A Target that returns true gets the event exclusively; the receiver's pointer state is
        // not touched.
        if (target?.onRemotePointer(action, dx, dy) == true) return

        // Sin puntero propio: hide suelta el puntero y los gestos pinch
        // se ignoran.
        if (action == "hide") { detach(); return }
        if (action.startsWith("pinch")) return
        // Any other action that reaches here turns the pointer on implicitly.
        pointerOn = true

        val st = attach(activity) ?: return
        val decor = activity.window.decorView
        val w = decor.width.toFloat()
        val h = decor.height.toFloat()
        // x < 0 marks a fresh state; the pointer starts at the view centre.
        if (st.x < 0f) { st.x = w / 2; st.y = h / 2 }

        when (action) {
            "move" -> {
                // Trackpad con aceleración: mientras más rápido se mueve el
                // dedo, más pixeles. Suave = preciso; rápido = barrido.
                val t = SystemClock.uptimeMillis()
                // A gap over 120 ms is treated as the start of a new gesture and counted as 16 ms.
                // Shorter gaps are floored at 8 ms so a burst of events cannot make the speed blow
                // up.
                val dt = if (t - st.lastMoveAt > 120) 16f
                         else (t - st.lastMoveAt).coerceAtLeast(8).toFloat()
                st.lastMoveAt = t
                // Speed is capped at 2.5, so k ranges from 1.8 up to 1.8 × (1 + 2.5 × 1.7) = 9.45.
                // For example, dx = 10 after 16 ms gives speed 0.625, k ≈ 3.71, and about 37 px of
                // travel.
                val speed = (hypot(dx, dy) / dt).coerceAtMost(MAX_SPEED)
                val k = PX_PER_DP * (1f + speed * GAIN_PER_SPEED)
                st.x = (st.x + dx * k).coerceIn(0f, w - 1)
                st.y = (st.y + dy * k).coerceIn(0f, h - 1)
                if (st.dragDown != 0L)
                    // While dragging, moves reuse the drag's down time so they continue the same
                    // touch stream.
                    touch(activity, MotionEvent.ACTION_MOVE, st.dragDown, st.x, st.y)
            }
            "tap" -> {
                // A tap first cancels any scroll in progress, so the two touch streams never
                // overlap.
                endPan(activity, st, fling = false)   // un tap para sobre un scroll en curso
                val t = SystemClock.uptimeMillis()
                touch(activity, MotionEvent.ACTION_DOWN, t, st.x, st.y)
                touch(activity, MotionEvent.ACTION_UP, t, st.x, st.y)
            }
            // El click derecho se trata igual que un toque largo.
            "long", "rclick" -> {
                // Toque largo: DOWN ahora y UP a los 700 ms.
                val t = SystemClock.uptimeMillis()
                touch(activity, MotionEvent.ACTION_DOWN, t, st.x, st.y)
                // The position is captured so the delayed UP lands where the DOWN was, even if the
                // pointer moves within the 700 ms.
                val x = st.x; val y = st.y
                main.postDelayed({ touch(activity, MotionEvent.ACTION_UP, t, x, y) }, 700)
            }
            "drag_start" -> {
                st.dragDown = SystemClock.uptimeMillis()
                touch(activity, MotionEvent.ACTION_DOWN, st.dragDown, st.x, st.y)
            }
            "drag_end" -> {
                if (st.dragDown != 0L)
                    touch(activity, MotionEvent.ACTION_UP, st.dragDown, st.x, st.y)
                st.dragDown = 0L
            }
            "scroll", "hscroll" -> {
                // El desplazamiento va por un gesto táctil interpolado.
                pan(activity, st, if (action == "hscroll") dx else 0f, if (action == "hscroll") 0f else dy)
            }
            "scroll_end" -> endPan(activity, st, fling = true)
        }
        st.arrow.moveTo(st.x, st.y)
    }

    /** Desplazamiento por un gesto táctil interpolado cuadro a cuadro. Si
     * un paso se saldría de la vista, el toque se cancela y el gesto sigue
     * con otro toque desde el centro. Un deslizamiento decidido en +x sin
     * que la vista se haya desplazado equivale a atrás. */
    private const val SWIPE_DP = 140f
    private const val PAN_IDLE_MS = 110L          // sin movimiento nuevo = fin del gesto
    private const val SCROLL_PX_PER_DP = 3.2f     // amplificación del desplazamiento

    private fun pan(activity: Activity, st: PointerState, dx: Float, dy: Float) {
        val decor = activity.window?.decorView ?: return
        if (st.panDown == 0L) {
            // The first DOWN is kept one pixel inside the view so it never starts on the edge.
            st.panX = st.x.coerceIn(1f, decor.width - 2f)
            st.panY = st.y.coerceIn(1f, decor.height - 2f)
            st.panToX = st.panX
            st.panToY = st.panY
            st.swipeX = 0f
            st.swipeY = 0f
            st.scrolled = false
            st.panDown = SystemClock.uptimeMillis()

            // Marca si la vista se desplazó de verdad durante el gesto.
            st.scrollWatch = android.view.ViewTreeObserver.OnScrollChangedListener {
                st.scrolled = true
            }.also { decor.viewTreeObserver.addOnScrollChangedListener(it) }
            // El puntero deja de dibujarse: durante el gesto lo manda el
            // dedo.
            st.arrow.hidden = true
            touch(activity, MotionEvent.ACTION_DOWN, st.panDown, st.panX, st.panY)

            val frame = object : Runnable {
                override fun run() {
                    // endPan clears panDown and removes this runnable. This check also stops a
                    // frame that was already queued.
                    if (st.panDown == 0L || activity.isFinishing) return
                    // Se avanza el 60% de lo pendiente en cada frame.
                    val ddx = st.panToX - st.panX
                    val ddy = st.panToY - st.panY
                    if (abs(ddx) + abs(ddy) > 0.5f) {
                        var ux = st.panX + ddx * 0.6f
                        var uy = st.panY + ddy * 0.6f
                        // Si el paso sale de la vista, se cancela el toque
                        // y el gesto sigue con otro desde el centro.
                        if (ux < 0f || uy < 0f || ux > decor.width || uy > decor.height) {
                            touch(activity, MotionEvent.ACTION_CANCEL, st.panDown, st.panX, st.panY)
                            ux = decor.width / 2f
                            uy = decor.height / 2f
                            st.panX = ux; st.panY = uy
                            st.panToX = ux + ddx; st.panToY = uy + ddy
                            st.panDown = SystemClock.uptimeMillis()
                            touch(activity, MotionEvent.ACTION_DOWN, st.panDown, ux, uy)
                        } else {
                            st.panX = ux; st.panY = uy
                            touch(activity, MotionEvent.ACTION_MOVE, st.panDown, ux, uy)
                        }
                    } else if (SystemClock.uptimeMillis() - st.lastPanAt > PAN_IDLE_MS) {
                        endPan(activity, st, fling = true)
                        return
                    }
                    // Siguiente frame en ~16 ms.
                    main.postDelayed(this, 16)
                }
            }.also { st.frame = it }
            main.post(frame)
        }
        st.swipeX += dx
        st.swipeY += dy
        // The target is amplified, but swipeX/Y keep the raw units that the back-swipe thresholds
        // in endPan are measured in.
        st.panToX += dx * SCROLL_PX_PER_DP
        st.panToY += dy * SCROLL_PX_PER_DP
        st.lastPanAt = SystemClock.uptimeMillis()
    }

    private fun endPan(activity: Activity, st: PointerState, fling: Boolean) {
        if (st.panDown == 0L) return
        val arrow = st.arrow
        arrow.hidden = false              // el puntero vuelve al soltar
        // Removing the frame first prevents any further MOVE after the end event below.
        st.frame?.let { main.removeCallbacks(it) }
        st.frame = null
        st.scrollWatch?.let {
            activity.window?.decorView?.viewTreeObserver?.removeOnScrollChangedListener(it)
        }
        st.scrollWatch = null
        // Deslizar con decisión en +x sin desplazamiento real = atrás.
        val back = fling && st.swipeX > SWIPE_DP &&
            st.swipeX > 2.5f * abs(st.swipeY) && !st.scrolled
        if (fling && !back) {
            // Último MOVE hasta el destino pendiente antes de soltar.
            st.panX = st.panToX.coerceIn(0f, activity.window.decorView.width.toFloat())
            st.panY = st.panToY.coerceIn(0f, activity.window.decorView.height.toFloat())
            touch(activity, MotionEvent.ACTION_MOVE, st.panDown, st.panX, st.panY)
        }
        // A non-fling end (tap, detach) cancels instead of lifting, so the view does not get a
        // release it could treat as a click.
        val end = if (fling) (if (back) MotionEvent.ACTION_CANCEL else MotionEvent.ACTION_UP)
                  else MotionEvent.ACTION_CANCEL
        touch(activity, end, st.panDown, st.panX, st.panY)
        // Resetting panDown marks the gesture as over; a later pan() starts a new one.
        st.panDown = 0L
        // Back is invoked only after the synthetic touch has been cancelled.
        if (back) runCatching { activity.onBackPressed() }
    }

    private fun attach(activity: Activity): PointerState? {
        val cur = pointer
        // State is reused only for the same activity. Otherwise the old arrow and any gesture are
        // torn down first.
        if (cur != null && cur.activity.get() === activity) return cur
        detach()
        val decor = activity.window?.decorView ?: return null
        val arrow = Arrow(decor)
        decor.overlay.add(arrow)
        return PointerState(WeakReference(activity), arrow).also { pointer = it }
    }

    private fun detach() {
        val st = pointer ?: return
        // The pan is cancelled while the state is still reachable, so no touch stream is left
        // open.
        st.activity.get()?.let { endPan(it, st, fling = false) }
        pointer = null
        st.activity.get()?.window?.decorView?.overlay?.remove(st.arrow)
    }

    private fun touch(activity: Activity, action: Int, down: Long, x: Float, y: Float) {
        // Meta state is 0. Each obtained event is recycled after dispatch, even when dispatch
        // throws.
        val ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
        // Fuente de PANTALLA TÁCTIL: se procesa como un toque de dedo.
        ev.source = InputDevice.SOURCE_TOUCHSCREEN
        runCatching { activity.dispatchTouchEvent(ev) }
            .onFailure { Log.w(TAG, "touch failed", it) }
        ev.recycle()
    }

    private fun moves(code: Int): Boolean = code == KeyEvent.KEYCODE_DPAD_LEFT ||
        code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_DPAD_UP ||
        code == KeyEvent.KEYCODE_DPAD_DOWN

    /** Puntero dibujado a mano: flecha blanca con borde oscuro, como
     * Drawable en el overlay de la vista. */
    private class Arrow(private val host: View) : Drawable() {
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
        private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xCC000000.toInt()
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
        }
        private val path = Path()
        /** Escondido mientras dura un desplazamiento. El estado queda; solo
         * no se dibuja. */
        var hidden = false
            set(v) { field = v; host.invalidate() }

        // 28 dp de lado, escalado con la densidad de la vista.
        private val size = 28 * host.resources.displayMetrics.density

        fun moveTo(x: Float, y: Float) {
            // The bounds' top-left is the pointer position, so the arrow tip sits one scaled unit
            // right and below (x, y).
            setBounds(x.toInt(), y.toInt(), (x + size).toInt(), (y + size).toInt())
            host.invalidate()
        }

        override fun draw(canvas: Canvas) {
            val b = bounds
            if (b.isEmpty || hidden) return
            // The path is laid out in a 28-unit grid; s maps it onto size pixels.
            val s = size / 28f
            edge.strokeWidth = 2f * s
            path.reset()
            path.moveTo(1 * s, 1 * s)
            path.lineTo(1 * s, 22 * s)
            path.lineTo(7 * s, 16.5f * s)
            path.lineTo(11 * s, 25 * s)
            path.lineTo(15 * s, 23 * s)
            path.lineTo(11 * s, 15 * s)
            path.lineTo(19 * s, 15 * s)
            path.close()
            path.offset(b.left.toFloat(), b.top.toFloat())
            canvas.drawPath(path, fill)
            canvas.drawPath(path, edge)
        }

        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(cf: ColorFilter?) {}
        @Suppress("DEPRECATION")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
