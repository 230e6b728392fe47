package com.lorrorix.receiver.host

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioManager
import android.media.audiopolicy.AudioPolicy
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewRootImpl
import android.view.WindowManager
import android.view.WindowManagerGlobal
import device.Adbd
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Android's part in running the app under Robolectric, and no more. Robolectric creates the
 * application from the manifest and records what the app asks of the system; the host does the
 * rest: it runs the main looper on real time, starts the activities and services the app asked
 * for (lifecycle, onStartCommand, bindService), and draws each window on screen to a PNG under
 * [out]. Broadcasts reach the app's receivers through Robolectric, which registers the manifest's
 * receivers; overlay windows stay in Robolectric's window manager, where [shoot] finds them. The
 * TV's own adbd (the `device.Adbd` stand-in) listens on 127.0.0.1:5555 while the host runs.
 */
class AppHost(private val out: File) {
    private val app = RuntimeEnvironment.getApplication()
    private val system = shadowOf(app)
    private val activities = ArrayList<ActivityController<Activity>>()
    private val services = LinkedHashMap<ComponentName, ServiceController<Service>>()
    private val started = HashSet<ComponentName>()
    private val connections = HashMap<ServiceConnection, ComponentName>()
    private val binders = HashMap<Pair<ComponentName, Intent.FilterComparison>, IBinder?>()
    /** bindService and unbindService calls, in the order the app made them, from any thread. */
    private val requests = ConcurrentLinkedQueue<() -> Unit>()
    private var startId = 0
    private var clock = System.nanoTime()
    /** When the present turn of the main looper began; 0 between turns. */
    @Volatile private var turnSince = 0L
    private val clockLock = Any()
    @Volatile private var interrupted = false

    /** The windows opened so far. */
    private val opened = Collections.newSetFromMap(WeakHashMap<ViewGroup, Boolean>())
    /** The app ops the TV's user has allowed (`appops set`, start.grant). */
    private val allowed = ConcurrentHashMap.newKeySet<String>()

    // The TV's adb daemon runs whenever the app does; the app carries its signing certificate.
    // A TV starts out of touch mode (its D-pad moves the focus).
    init {
        current = this; Adbd.start(); Adbd.appopsSet = ::allow; HostPackages.install(app)
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false)
        // The system's MediaPlayer opens any source, as media3's stand-in does: it prepares and keeps a
        // position clock, decoding nothing, so the duration is unknown (-1) and it never ends by itself (no
        // completion, only a far event for its clock to run to).
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(-1, 0).apply { events.clear(); scheduleInfoAtOffset(Int.MAX_VALUE, 0, 0) } }
        // What the TV plays, as a playback capture reads it: silence, in real time.
        ShadowAudioRecord.setSourceProvider { record -> object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, offset: Int, size: Int, blocking: Boolean) =
                size.also { Thread.sleep(size * 1000L / (record.sampleRate * record.channelCount * 2)) }
        } }
    }

    /**
     * An app op set as the TV's user sets it (`adb shell appops set <package> OP allow|deny`): drawing
     * over other apps, installing apps, and screen capture, whose consent screen is then answered.
     */
    fun allow(op: String, on: Boolean) {
        if (on) allowed += op else allowed -= op
        when (op) {
            "SYSTEM_ALERT_WINDOW" -> ShadowSettings.setCanDrawOverlays(on)
            "REQUEST_INSTALL_PACKAGES" -> shadowOf(app.packageManager).setCanRequestPackageInstalls(on)
        }
        Log.i(TAG, "appops $op " + if (on) "allow" else "deny")
    }

    // Android's clock runs on while the app holds the main thread (a start-up probe sleeps there
    // until SystemClock has moved on): a turn held past HELD_NS moves the clock to real time.
    private val ticker = Thread({
        while (current === this) {
            Thread.sleep(50)
            synchronized(clockLock) {
                val now = System.nanoTime()
                if (turnSince != 0L && now - turnSince > HELD_NS) {
                    ShadowSystemClock.advanceBy(Duration.ofNanos(now - clock)); clock = now
                }
            }
        }
    }, "HostClock").apply { isDaemon = true; start() }

    /** The activity on top, the one the user sees and talks to. */
    val top: Activity? get() = activities.lastOrNull()?.get()

    /**
     * Hands [intent] to the app as `am start`, `am startservice` or `am broadcast` would; [kind]
     * says which, else the component named decides. An activity named by its component opens even
     * while disabled, as the HOME alias is until the app enables it.
     */
    fun open(intent: Intent, kind: String? = null) {
        val pm = app.packageManager
        when (kind ?: when {
            intent.component == null -> "activity"
            pm.resolveService(intent, 0) != null -> "service"
            pm.queryBroadcastReceivers(intent, 0).isNotEmpty() -> "broadcast"
            else -> "activity"
        }) {
            "service" -> app.startService(intent)
            "broadcast" -> app.sendBroadcast(intent)
            else -> startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PackageManager.MATCH_DISABLED_COMPONENTS)
        }
    }

    /**
     * Runs for [seconds] (0: until stopped), writing the PNGs whenever the file `shot` appears in
     * [out], and at the end. The file `stop` in [out], or Ctrl-C, ends the run.
     */
    fun run(seconds: Long) {
        val end = if (seconds > 0) System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds) else Long.MAX_VALUE
        val shot = File(out, "shot"); val stop = File(out, "stop"); val keys = File(out, "keys")
        out.mkdirs(); shot.delete(); stop.delete()
        val done = CountDownLatch(1)
        val hook = Thread { interrupted = true; done.await(10, TimeUnit.SECONDS) }
        Runtime.getRuntime().addShutdownHook(hook)
        Log.i(TAG, "running" + (if (seconds > 0) " for ${seconds}s" else "") + "; touch $shot for PNGs, $stop to end")
        while (System.nanoTime() < end && !interrupted && !stop.exists()) {
            step()
            if (shot.delete()) shoot()
            if (keys.exists()) press(keys.readText().also { keys.delete() })
            Thread.sleep(10)
        }
        step(); shoot()
        done.countDown()
        if (!interrupted) Runtime.getRuntime().removeShutdownHook(hook)
    }

    /** One turn of the system: the looper on real time, then what the app asked for meanwhile. */
    fun step() {
        val looper = shadowOf(Looper.getMainLooper())
        val lag = synchronized(clockLock) {
            val now = System.nanoTime(); turnSince = now; (now - clock).also { clock = now }
        }
        looper.idleFor(Duration.ofNanos(lag))
        do {
            var asked = false
            system.nextStartedActivity?.let { startActivity(it); asked = true }
            system.nextStartedService?.let { startService(it); asked = true }
            system.nextStoppedService?.let { stopService(it); asked = true }
            requests.poll()?.let { it(); asked = true }
            services.filter { shadowOf(it.value.get()).isStoppedBySelf && it.key in started }
                .forEach { stopService(Intent().setComponent(it.key)); asked = true }
            activities.filter { it.get().isFinishing }.forEach { finish(it); asked = true }
            looper.idle()
            // A window that opens out of touch mode focuses its first focusable view, as Android's view root
            // does on leaving touch mode (a group that takes focus only after its children holds none).
            val windows = WindowManagerGlobal.getInstance()
            windows.viewRootNames.mapNotNull { windows.getRootView(it) as? ViewGroup }.filter { opened.add(it) }.forEach {
                val focused = it.findFocus()
                val none = focused == null || (focused as? ViewGroup)?.descendantFocusability == ViewGroup.FOCUS_AFTER_DESCENDANTS
                val focusable = (it.layoutParams as? WindowManager.LayoutParams)?.flags?.and(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0
                if (none && focusable) FocusFinder.getInstance().findNextFocus(it, null, View.FOCUS_DOWN)?.requestFocus(View.FOCUS_DOWN)
            }
        } while (asked)
        turnSince = 0L
    }

    private fun startActivity(intent: Intent, flags: Int = 0) {
        val info = app.packageManager.resolveActivity(intent, flags)?.activityInfo
            ?: return if (intent.component == consent && "PROJECT_MEDIA" in allowed) startNow(intent)
                else Log.w(TAG, "no activity for $intent").let { }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.targetActivity ?: info.name) as Class<Activity>
        val top = activities.lastOrNull()
        val same = activities.lastOrNull { it.get().javaClass == cls }
        val launch = intent.flags
        val singleTop = launch and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
        val clearTop = launch and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 || info.launchMode >= ActivityInfo.LAUNCH_SINGLE_TASK
        val reuse = same != null && when {
            info.launchMode >= ActivityInfo.LAUNCH_SINGLE_TASK -> true
            // CLEAR_TOP alone finishes the running one too, and a new one takes its place.
            launch and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 -> singleTop
            launch and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0 -> true
            else -> singleTop && same === top
        }
        Log.i(TAG, "start $intent" + if (reuse) " (running)" else "")
        // The activities above it end; the finishing ones are destroyed on the next step.
        if (same != null && clearTop) activities.subList(activities.indexOf(same) + (if (reuse) 1 else 0), activities.size)
            .forEach { it.get().finish() }
        if (!reuse) {
            top?.windowFocusChanged(false)?.pause()
            // The new top window takes the focus, as the window manager gives it.
            activities += Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true)
            top?.stop()
            return
        }
        same!!
        if (same === top) {
            same.pause().newIntent(intent).resume()
            return
        }
        top!!.windowFocusChanged(false).pause()
        activities.remove(same); activities += same
        same.newIntent(intent).restart().resume().windowFocusChanged(true)
        top.stop()
    }

    private val consent = app.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent().component

    /** The capture-consent screen, answered "Start now": the system's projection token goes back. */
    private fun startNow(intent: Intent) {
        val token = Binder()
        val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, _ ->
            when (m.returnType) { java.lang.Boolean.TYPE -> true; Integer.TYPE -> 0; IBinder::class.java -> token; else -> null }
        } as IMediaProjection
        token.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR)
        Log.i(TAG, "capture consent: Start now")
        shadowOf(top).receiveResult(intent, Activity.RESULT_OK, Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token))
    }

    private fun finish(c: ActivityController<Activity>) {
        if (c === activities.last()) {
            activities.remove(c)
            c.windowFocusChanged(false).pause()
            activities.lastOrNull()?.restart()?.resume()?.windowFocusChanged(true)
            c.stop()
        } else {
            activities.remove(c)
        }
        c.destroy()
    }

    private fun component(intent: Intent): ComponentName? =
        app.packageManager.resolveService(intent, 0)?.serviceInfo?.let { ComponentName(it.packageName, it.name) }

    private fun service(cn: ComponentName, intent: Intent): ServiceController<Service> = services.getOrPut(cn) {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildService(Class.forName(cn.className) as Class<Service>, intent).create()
    }

    private fun startService(intent: Intent) {
        val cn = component(intent) ?: return Log.w(TAG, "no service for $intent").let { }
        started += cn
        service(cn, intent).withIntent(intent).startCommand(0, ++startId)
    }

    private fun stopService(intent: Intent) {
        val cn = component(intent) ?: return
        started -= cn
        if (cn !in connections.values) services.remove(cn)?.destroy()
    }

    /** bindService, as [HostContext] hands it on: the service is created and its binder connected. */
    fun bind(intent: Intent, connection: ServiceConnection): Boolean {
        val cn = component(intent) ?: return false
        requests += {
            connections[connection] = cn
            val binder = binders.getOrPut(cn to Intent.FilterComparison(intent)) { service(cn, intent).get().onBind(intent) }
            if (binder != null) connection.onServiceConnected(cn, binder) else connection.onNullBinding(cn)
        }
        return true
    }

    fun unbind(connection: ServiceConnection) {
        requests += unbind@{
            val cn = connections.remove(connection) ?: return@unbind
            val service = services[cn]
            if (cn in connections.values || service == null) return@unbind
            binders.keys.filter { it.first == cn }.forEach { service.get().onUnbind(it.second.intent); binders.remove(it) }
            if (cn !in started) services.remove(cn)?.destroy()
        }
    }

    /**
     * The remote: each key named in [names] (`DPAD_DOWN`, `DPAD_CENTER`, `MENU`, `BACK`…) goes down
     * and up to the focused window (a focusable overlay, else the top activity's), as `input keyevent`
     * sends it; an arrow that no view takes moves the focus, and a media key reaches the app's media
     * session, as Android's view root does.
     */
    fun press(names: String) {
        val arrows = mapOf(KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT)
        for (name in names.split(Regex("\\s+")).filter { it.isNotEmpty() }) {
            val code = KeyEvent.keyCodeFromString("KEYCODE_" + name.removePrefix("KEYCODE_"))
            // The focused window takes the key: an overlay that takes focus sits over every activity.
            val windows = WindowManagerGlobal.getInstance()
            val root = windows.viewRootNames.mapNotNull { windows.getRootView(it) }.lastOrNull { v ->
                (v.layoutParams as? WindowManager.LayoutParams)?.let { it.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY &&
                    it.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0 } == true && v.isShown
            } ?: top?.window?.decorView ?: return
            Log.i(TAG, "key $name")
            // A key leaves touch mode, so that focus shows and views focusable by key only take it.
            ViewRootImpl::class.java.getDeclaredMethod("ensureTouchMode", Boolean::class.java)
                .apply { isAccessible = true }.invoke(root.viewRootImpl, false)
            // A media key the window leaves goes on to the app's media session, as the view root's fallback
            // handler hands it to the media session service.
            val send = { e: KeyEvent -> root.dispatchKeyEvent(e) || KeyEvent.isMediaSessionKey(code) && HostMediaSessions.press(e) }
            val taken = send(KeyEvent(KeyEvent.ACTION_DOWN, code))
            send(KeyEvent(KeyEvent.ACTION_UP, code))
            val arrow = arrows[code]
            if (!taken && arrow != null) root.findFocus()?.focusSearch(arrow)?.requestFocus(arrow)
            step()
        }
    }

    /** Draws each window on screen, the top activity's and the app's other windows, to a PNG in [out]. */
    fun shoot() {
        out.mkdirs()
        out.listFiles { f -> f.name.endsWith(".png") }?.forEach { it.delete() }
        val windows = WindowManagerGlobal.getInstance()
        val topWindow = top?.window?.decorView
        windows.viewRootNames.forEachIndexed { i, name ->
            val view = windows.getRootView(name) ?: return@forEachIndexed
            // Activities under the top one are stopped and not on screen.
            val type = (view.layoutParams as? WindowManager.LayoutParams)?.type
            if (type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION && view !== topWindow) return@forEachIndexed
            if (view.visibility != View.VISIBLE || view.width == 0 || view.height == 0) return@forEachIndexed
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val title = if (view === topWindow) top!!.javaClass.simpleName else "window-" + view.javaClass.simpleName
            val file = File(out, "%02d-%s.png".format(i, title))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            Log.i(TAG, "wrote $file")
        }
    }

    /** The TV's audio policy service: it admits the playback capture that a media projection allows. */
    @Implements(AudioManager::class)
    class CapturePolicy : ShadowAudioManager() {
        companion object {
            @JvmStatic @Implementation
            fun registerAudioPolicyStatic(policy: AudioPolicy): Int { policy.setRegistration("tv-capture"); return 0 }
        }
    }

    companion object {
        private const val TAG = "AppHost"
        /** A 1080p TV screen. */
        const val TV = "w960dp-h540dp-land-television-xhdpi"
        /** The host that [HostContext] hands bindService to. */
        @JvmStatic var current: AppHost? = null
        private val HELD_NS = TimeUnit.MILLISECONDS.toNanos(200)
        /** The app ops a run's start.grant takes, beside runtime permissions. */
        val OPS = setOf("SYSTEM_ALERT_WINDOW", "REQUEST_INSTALL_PACKAGES", "PROJECT_MEDIA")
    }
}
