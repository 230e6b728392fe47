package com.lorrorix.receiver

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorrorix.receiver.diag.DiagPrompt
import com.lorrorix.receiver.update.AppUpdate
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.concurrent.Executors
import kotlin.math.min

/**
 * The TV home screen (launcher mode; HOME comes through [LauncherAlias][LauncherMode]): the
 * wallpaper or ambient backdrop, the header (greeting, now-playing line, pills), the top shelf
 * for the focused tile or the running cast, and the tile grid with the dock in front.
 * It also holds what the rest of the app reads: whether it is in front, the orientation flip, the
 * grid's geometry for [LauncherGridLayoutManager], and the cast state from the bound [CastService].
 */
class LauncherActivity : Activity(), LauncherTileAdapter.Listener {

    companion object {
        private const val TAG = "Launcher"
        /** Tile columns of the home grid. */
        private const val COLS = 5
        /** Apps the dock holds at most. */
        private const val DOCK_MAX = 4
        /** How often the app list, the header lines and the Bing wallpaper are looked at again. */
        private const val TICK_MS = 30_000L
        /** How often the now-playing line and the shelf look at the cast's track, as the cast screen does. */
        private const val FOLLOW_MS = 1_000L

        /** True while the home screen is in the foreground. */
        @JvmStatic
        @Volatile
        var resumedNow: Boolean = false
            private set

        @Volatile
        private var live: WeakReference<LauncherActivity>? = null

        /** Flip the home screen between portrait and landscape; a live screen is recreated. */
        @JvmStatic
        fun toggleDesktopOrientation(ctx: Context) {
            val portrait = !AppPrefs.desktopPortrait(ctx)
            AppPrefs.setDesktopPortrait(ctx, portrait)
            Log.i(TAG, "orientation -> ${if (portrait) "portrait" else "landscape"}")
            live?.get()?.let { a -> a.runOnUiThread { if (!a.isFinishing) a.recreate() } }
        }
    }

    /** Span count of the tile grid. */
    val cols: Int = COLS
    /** How far the home screen's content is scrolled, in pixels. */
    var scrollY: Int = 0
        private set
    private var service: CastService? = null
    private lateinit var content: FrameLayout
    private lateinit var wallpaper: ImageView
    private lateinit var ambient: AmbientBackgroundView
    private lateinit var shelf: TopShelfView
    private lateinit var grid: RecyclerView
    private lateinit var adapter: LauncherTileAdapter
    private lateinit var greeting: TextView
    private lateinit var nowPlaying: TextView
    private lateinit var networkPill: HeaderPill
    private lateinit var wifiGlyph: WifiGlyphView
    private lateinit var networkIcon: View
    private lateinit var walls: LauncherWallpapers
    private lateinit var tv: LauncherTvControls
    private var volume: LauncherVolumePopup? = null
    private var wifiPanel: LauncherWifiPanel? = null
    private var sheet: NearboTvSheet? = null
    /** Signature of the app list on screen; the grid is rebuilt only when it changes. */
    private var appSignature: List<String>? = null
    private var apps: List<LauncherApp> = emptyList()
    private var focused: LauncherEntry? = null
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()
    private val tick = object : Runnable {
        override fun run() { reloadApps(); refreshHeader(); refreshWallpaper(); main.postDelayed(this, TICK_MS) }
    }
    /** Title, artist and artwork on screen; a new song (no connection change) shows within a tick. */
    private var track: List<Any?>? = null
    private val follow = object : Runnable {
        override fun run() {
            val now = service?.takeIf { it.isAnyConnected() }?.nowPlayingTrack()?.let { listOf(it.title, it.artist, it.artwork) }
            if (now != track) { track = now; refreshHeader(); showShelf(true) }
            main.postDelayed(this, FOLLOW_MS)
        }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            service = (binder as CastService.LocalBinder).service.also {
                it.onStateChanged = CastStateNotifier(this@LauncherActivity)
            }
            onCastStateChanged()
        }
        override fun onServiceDisconnected(name: ComponentName?) { service = null }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A desktop that keeps crashing gives the TV back its own home.
        if (crashLoop()) {
            Log.w(TAG, "crash loop: back to the original home")
            LauncherMode.startOriginalHome(this)
            finish()
            return
        }
        live = WeakReference(this)
        walls = LauncherWallpapers(this)
        tv = LauncherTvControls(this)
        content = FrameLayout(this)
        ambient = AmbientBackgroundView(this).apply { setAccent(LauncherArt.BRAND_BLUE) }
        wallpaper = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        content.addView(ambient, MatchParentParams())
        content.addView(wallpaper, MatchParentParams())
        content.addView(buildColumn(), MatchParentParams())
        setContentView(PortraitHost.wrap(this, content))
        // The remote starts on the first tile.
        grid.post { grid.requestFocus() }
        refreshWallpaper()
        reloadApps()
        refreshHeader()
        showShelf(false)
        CastService.start(this)
        bindService(Intent(this, CastService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Counts the last session as a crash when it neither ended cleanly nor was cut by a reboot or
     * an update of the app; two within [LauncherCrashPolicy.CRASH_WINDOW_MS] are a loop. The new
     * session is marked unclean until the screen leaves the front.
     */
    private fun crashLoop(): Boolean {
        val now = System.currentTimeMillis()
        val crashed = AppPrefs.launcherSessionUnclean(this) &&
            AppPrefs.launcherSessionBoot(this) == AppPrefs.currentBootCount(this) &&
            AppPrefs.launcherSessionBootId(this).let { it.isEmpty() || it == AppPrefs.currentBootId() } &&
            !LauncherCrashPolicy.isPackageUpdate(AppPrefs.launcherSessionUpdateTime(this), AppPrefs.packageUpdateTime(this))
        if (crashed) {
            val times = AppPrefs.recordLauncherCrash(this, now)
            if (LauncherCrashPolicy.shouldFallBack(times, now)) {
                AppPrefs.clearLauncherCrashHistory(this)
                AppPrefs.setLauncherSessionUnclean(this, false)
                return true
            }
            main.post { NearboTvToast.show(this, getString(R.string.launcher_crash_recovered)) }
        }
        AppPrefs.setLauncherSessionUnclean(this, true)
        return false
    }

    private fun buildColumn(): View {
        // The width the desktop has: the screen's, or its short side when PortraitHost turns it.
        val portrait = AppPrefs.desktopPortrait(this)
        val deskW = resources.displayMetrics.let { if (portrait) min(it.widthPixels, it.heightPixels) else it.widthPixels }
        greeting = text(30f, weight = 600)
        nowPlaying = text(15f, Color.argb(200, 255, 255, 255))
        val lines = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(greeting)
            addView(nowPlaying)
        }
        wifiGlyph = WifiGlyphView(this)
        networkPill = HeaderPill(this, getString(R.string.launcher_network), R.drawable.ic_ethernet) { openWifi() }
        // The Wi-Fi glyph stands beside the pill's own icon, which shows only on Ethernet.
        networkIcon = networkPill.getChildAt(0)
        networkPill.addView(wifiGlyph, 0, LinearLayout.LayoutParams(dp(19), dp(19)).apply { marginEnd = dp(8) })
        // Focused, the pill turns white: the glyph goes dark with the pill's own icon and label.
        val pillFocus = networkPill.onFocusChangeListener
        networkPill.setOnFocusChangeListener { v, focused ->
            pillFocus.onFocusChange(v, focused)
            wifiGlyph.tint = if (focused) Color.argb(235, 8, 14, 20) else Color.WHITE
        }
        val pills = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            fun add(p: HeaderPill) = addView(p, LinearLayout.LayoutParams(-2, dp(40)).apply { marginStart = dp(10) })
            add(networkPill)
            add(HeaderPill(this@LauncherActivity, getString(R.string.launcher_hdmi_pill), R.drawable.ic_input) {
                sheet = tv.inputSheet(content, tv.inputs()).show()
            })
            add(HeaderPill(this@LauncherActivity, getString(R.string.launcher_cast_pill), R.drawable.ic_cast) {
                launch(Intent(this@LauncherActivity, CastHomeActivity::class.java))
            })
            add(HeaderPill(this@LauncherActivity, getString(R.string.launcher_settings), R.drawable.ic_settings_gear, round = true) { openSettings() })
            add(HeaderPill(this@LauncherActivity, getString(R.string.launcher_volume), R.drawable.ic_volume, round = true) { openVolume() })
            add(HeaderPill(this@LauncherActivity, getString(R.string.launcher_power), R.drawable.ic_power, round = true) { openPower() })
            for (i in 3 until childCount) getChildAt(i).layoutParams.width = dp(40)
        }
        val header = LinearLayout(this).apply {
            // Portrait has no room for the pills beside the greeting: they go below it.
            orientation = if (portrait) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(48), dp(24), dp(38), 0)
            addView(lines, if (portrait) LinearLayout.LayoutParams(-1, -2) else LinearLayout.LayoutParams(0, -2, 1f))
            addView(pills, LinearLayout.LayoutParams(-2, -2).apply { if (portrait) topMargin = dp(12) })
        }
        shelf = TopShelfView(this)
        val tileW = (deskW - dp(96)) / COLS - dp(16)
        adapter = LauncherTileAdapter(tileW, tileW * 9 / 16, this).apply { columns = COLS }
        grid = RecyclerView(this).apply {
            layoutManager = LauncherGridLayoutManager(this@LauncherActivity, COLS)
            this.adapter = this@LauncherActivity.adapter
            setPadding(dp(48), dp(8), dp(48), 0)
            clipToPadding = false
        }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(header)
            addView(shelf, LinearLayout.LayoutParams(-1, dp(250)))
            addView(grid, LinearLayout.LayoutParams(-1, 0, 1f))
        }
    }

    // ---- Backdrop ----

    /** The day's photo behind the desktop; a Bing refresh runs off the main thread and shows its photo when done. */
    private fun refreshWallpaper() {
        showWallpaper()
        if (walls.isBing) io.execute {
            walls.refreshBing()
            main.post { if (!isDestroyed) showWallpaper() }
        }
    }

    private fun showWallpaper() {
        val bmp = walls.current()?.let { walls.home(it) }
        wallpaper.setImageBitmap(bmp)
        wallpaper.visibility = if (bmp == null) View.GONE else View.VISIBLE
    }

    // ---- Tiles ----

    /** Reloads the tiles when the installed apps (or their update stamps) changed. */
    private fun reloadApps() {
        val loaded = LauncherAppRepository.load(this)
        val signature = loaded.map(LauncherAppSignature)
        if (signature == appSignature) return
        appSignature = signature
        apps = loaded
        LauncherArt.reset()
        adapter.invalidateArtwork()
        submitTiles()
    }

    /** The dock (pinned apps, or the recent ones while none is pinned) in front of every app and own tile. */
    private fun submitTiles() {
        val dock = LauncherAppRepository.resolveRecent(apps, AppPrefs.launcherDock(this) ?: AppPrefs.launcherRecent(this))
            .distinct().take(DOCK_MAX)
        val entries = ArrayList<LauncherEntry>()
        dock.forEach { entries.add(LauncherEntry("dock:" + it.key, it.label, LauncherEntryKind.APP, it)) }
        // The dock fills its row, so the apps start on the next one.
        if (dock.isNotEmpty()) repeat(COLS - dock.size) { entries.add(LauncherEntry("spacer:$it", "", LauncherEntryKind.SPACER)) }
        entries.add(LauncherEntry("@nearbo", getString(R.string.app_name), LauncherEntryKind.NEARBO))
        apps.forEach { entries.add(LauncherEntry(it.key, it.label, LauncherEntryKind.APP, it)) }
        entries.add(LauncherEntry("@settings", getString(R.string.launcher_settings), LauncherEntryKind.SETTINGS))
        adapter.dockCount = dock.size
        adapter.submit(entries)
    }

    override fun onTileFocused(pos: Int, cell: TileCell) {
        val entry = adapter.entries.getOrNull(pos) ?: return
        val row = pos / COLS
        // The layout manager has just scrolled the row into place.
        scrollY = if (row == 0) 0 else expandedOffsetFor(row)
        focused = entry
        entry.app?.let { ambient.setAccent(LauncherVisuals.tileColor(it.key, it.icon)) }
        showShelf(true)
    }

    override fun onTileClicked(pos: Int, cell: TileCell) {
        val entry = adapter.entries.getOrNull(pos) ?: return
        val intent = when (entry.kind) {
            LauncherEntryKind.APP -> entry.app?.let {
                packageManager.getLaunchIntentForPackage(it.component.packageName)
                    ?.takeIf { i -> i.component == it.component } ?: Intent(Intent.ACTION_MAIN).setComponent(it.component)
            }
            LauncherEntryKind.NEARBO -> Intent(this, CastHomeActivity::class.java)
            LauncherEntryKind.SETTINGS -> return openSettings()
            LauncherEntryKind.SPACER -> null
        } ?: return
        AppPrefs.recordLauncherRecent(this, entry.app?.key ?: entry.key)
        launch(intent)
    }

    override fun onTileKey(pos: Int, cell: TileCell, keyCode: Int): Boolean {
        adapter.lastDx = when (keyCode) { KeyEvent.KEYCODE_DPAD_LEFT -> -1; KeyEvent.KEYCODE_DPAD_RIGHT -> 1; else -> 0 }
        adapter.lastDy = when (keyCode) { KeyEvent.KEYCODE_DPAD_UP -> -1; KeyEvent.KEYCODE_DPAD_DOWN -> 1; else -> 0 }
        return false
    }

    private fun launch(intent: Intent) {
        runCatching { startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { Log.w(TAG, "cannot open $intent", it) }
    }

    /** The settings screen is looked up by name: it is its own entry in the TV's app list. */
    private fun openSettings() = launch(Intent().setClassName(this, "$packageName.LauncherSettingsActivity"))

    /** Scroll offset that brings grid row [row] (below the first) to the top of the screen. */
    fun expandedOffsetFor(row: Int): Int = row * dp(ROW_PITCH_DP)

    // ---- Shelf and header ----

    /** Someone started or stopped casting (posted to the UI thread by [CastStateNotifier]). */
    fun onCastStateChanged() {
        val s = service ?: return
        Log.i(TAG, "cast state: connected=${s.isAnyConnected()} ${s.activeProtocolName().orEmpty()}")
        if (isDestroyed) return
        refreshHeader()
        showShelf(true)
    }

    /** Casting wins; else the focused tile; else the Nearbo panel waiting for a cast. */
    private fun showShelf(animated: Boolean) {
        val s = service
        val entry = focused
        val w = dp(440)
        val content = when {
            s != null && s.isAnyConnected() -> {
                val track = s.nowPlayingTrack()
                val from = s.activeProtocolName() ?: getString(R.string.launcher_cast)
                ShelfContent(
                    ShelfMode.CASTING, getString(if (track != null) R.string.launcher_playing else R.string.launcher_video),
                    track?.title?.ifBlank { null } ?: getString(R.string.launcher_screen_from, from),
                    getString(R.string.launcher_source_format, from), track?.artist,
                    track?.artwork?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }, LauncherArt.BRAND_GREEN,
                )
            }
            entry != null && entry.kind != LauncherEntryKind.NEARBO -> ShelfContent(
                ShelfMode.APP, getString(R.string.launcher_apps), entry.label, getString(R.string.launcher_press_ok),
                null, LauncherArt.hero(this, entry, w, w * 9 / 16),
                entry.app?.let { LauncherVisuals.tileColor(it.key, it.icon) } ?: LauncherArt.BRAND_BLUE,
            )
            else -> ShelfContent(
                ShelfMode.NEARBO, getString(R.string.launcher_cast), AppPrefs.deviceDisplayName(this),
                getString(R.string.launcher_nearbo_hint), null, null, LauncherArt.BRAND_BLUE,
                address = NetworkStatus.describe(this), status = getString(R.string.launcher_waiting_short),
                heroLabel = getString(R.string.launcher_cast_subtitle),
            )
        }
        shelf.show(content, animated)
    }

    /** Greeting by the hour, the song or cast now playing, and the network pill. */
    private fun refreshHeader() {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        greeting.text = getString(when {
            hour < 12 -> R.string.launcher_greeting_morning
            hour < 18 -> R.string.launcher_greeting_afternoon
            else -> R.string.launcher_greeting_evening
        })
        val s = service
        val playing = s?.nowPlayingTrack()?.title?.ifBlank { null }
            ?: s?.takeIf { it.isAnyConnected() }?.activeProtocolName()
        nowPlaying.text = playing?.let { getString(R.string.launcher_now_playing_format, it) } ?: getString(R.string.launcher_waiting)
        val ethernet = NetworkStatus.isEthernet(this)
        networkPill.setLabel(if (ethernet) getString(R.string.launcher_ethernet) else NetworkStatus.wifiSsid(this) ?: getString(R.string.launcher_wifi))
        networkIcon.visibility = if (ethernet) View.VISIBLE else View.GONE
        wifiGlyph.visibility = if (ethernet) View.GONE else View.VISIBLE
        wifiGlyph.connected = NetworkStatus.wifiSsid(this) != null
    }

    // ---- Panels ----

    private fun openVolume() {
        if (volume?.isOpen == true) return
        // A closed panel has let its worker go, so each opening makes a new one.
        volume = LauncherVolumePopup(content) { grid.requestFocus() }.also { it.open() }
    }

    private fun openWifi() {
        if (wifiPanel?.isOpen == true) return
        wifiPanel = LauncherWifiPanel(content) { refreshHeader(); networkPill.requestFocus() }.also { it.open() }
    }

    private fun openPower() {
        fun refused() = runOnUiThread { NearboTvToast.error(this, getString(R.string.launcher_power_unavailable)) }
        sheet = NearboTvSheet(content).title(getString(R.string.launcher_power))
            .message(getString(R.string.launcher_power_message))
            .button(getString(R.string.launcher_power_standby), R.drawable.ic_moon) { tv.sleep(::refused) }
            .button(getString(R.string.launcher_power_off), R.drawable.ic_power) { tv.shutdown(::refused) }
            .button(getString(R.string.launcher_power_reboot), R.drawable.ic_restart) { tv.reboot(::refused) }
            .button(getString(R.string.launcher_frame_title), R.drawable.ic_photo) { tv.lockScreen() }
            .show()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val code = event.keyCode
        // The volume keys open the panel, which then takes them.
        if ((code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN) && volume?.isOpen != true) {
            if (event.action == KeyEvent.ACTION_DOWN) openVolume()
            return true
        }
        if (code == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            if (volume?.isOpen == true) { volume?.close(); return true }
            if (wifiPanel?.isOpen == true) { wifiPanel?.close(); return true }
        }
        // HOME (or Back) on the home screen stays here.
        if (code == KeyEvent.KEYCODE_BACK && sheet?.isShowing != true) return true
        return super.dispatchKeyEvent(event)
    }

    // ---- Lifecycle ----

    override fun onResume() {
        super.onResume()
        if (isFinishing) return
        resumedNow = true
        AppPrefs.setLauncherSessionUnclean(this, true)
        reloadApps()
        submitTiles()
        adapter.refreshArtwork()
        main.removeCallbacks(tick)
        main.postDelayed(tick, TICK_MS)
        main.removeCallbacks(follow)
        main.post(follow)
        DisplayProbeActivity.startIfNeeded(this)
        AppUpdate.onResume(this)
        DiagPrompt.maybeShow(this)
    }

    override fun onPause() {
        resumedNow = false
        main.removeCallbacks(tick)
        main.removeCallbacks(follow)
        volume?.close()
        super.onPause()
    }

    override fun onStop() {
        // Leaving the front is a clean end of the session.
        AppPrefs.setLauncherSessionUnclean(this, false)
        super.onStop()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (level >= TRIM_MEMORY_UI_HIDDEN && ::adapter.isInitialized) { LauncherArt.reset(); adapter.invalidateArtwork() }
    }

    override fun onDestroy() {
        service?.let { if (it.onStateChanged is CastStateNotifier) it.onStateChanged = null }
        runCatching { unbindService(connection) }
        if (::adapter.isInitialized) adapter.shutdown()
        wifiPanel?.close()
        io.shutdownNow()
        main.removeCallbacksAndMessages(null)
        if (live?.get() === this) live = null
        super.onDestroy()
    }
}

/** Height of one tile row with its gap. */
private const val ROW_PITCH_DP = 168
