package com.lorrorix.receiver

import android.app.Activity
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File

/**
 * The recent-apps switcher the phone remote's menu key opens: a card per recent app in
 * [switcherOrder], the app on screen showing its live screenshot, both read through the TV's adb.
 * Keys by [SwitcherKeys]: Left/Right choose, OK opens, Up closes the app (force-stopped through
 * adb), Back and Menu hide the switcher.
 */
class AppSwitcherActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    private lateinit var scroll: HorizontalScrollView
    private lateinit var row: LinearLayout
    private lateinit var status: TextView
    private val cards = ArrayList<Pair<LauncherApp, LinearLayout>>()
    private var selected = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        scroll = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            clipChildren = false
            addView(row)
        }
        status = text(18f, Color.argb(200, 255, 255, 255)).apply { setText(R.string.switcher_loading) }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(text(30f, weight = 600).apply { setText(R.string.switcher_title) }, LinearLayout.LayoutParams(-2, -2))
            addView(text(15f, Color.argb(170, 255, 255, 255)).apply { setText(R.string.switcher_hint) },
                LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(8) })
            addView(scroll, LinearLayout.LayoutParams(-1, dp(CARD_H + 80)).apply { topMargin = dp(28) })
            addView(status, LinearLayout.LayoutParams(-2, -2))
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.argb(225, 6, 10, 16))
            addView(column, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        })
        load(intent.getBooleanExtra(EXTRA_FROM_LAUNCHER, false))
    }

    /** Reads recents and the app on screen off the main thread, then draws the cards. */
    private fun load(fromLauncher: Boolean) {
        val ctx = applicationContext
        val w = dp(CARD_W)
        val h = dp(CARD_H)
        Thread({
            // From the launcher the screen shows the launcher itself, so no screenshot is taken.
            val snap = LauncherAdb.snapshot(ctx, if (fromLauncher) null else File(cacheDir, "switcher-shot.png"))
            val current = snap?.activities?.let { RESUMED.find(it)?.groupValues?.get(1) }.orEmpty()
            val recents = snap?.recents?.let { r -> RECENT.findAll(r).map { it.groupValues[1] }.toList() }.orEmpty()
            val apps = LauncherAppRepository.load(ctx).associateBy { it.component.packageName }
            val order = switcherOrder(
                recents, current, ctx.packageName,
                homePkgs = LauncherMode.homeCandidates(ctx).map { it.packageName }.toSet(),
                known = apps.keys,
                usage = { usage(ctx) },
                history = { AppPrefs.launcherRecent(ctx).mapNotNull { ComponentName.unflattenFromString(it)?.packageName } },
            )
            val shot = snap?.screenshot?.let { runCatching { BitmapFactory.decodeFile(it.path) }.getOrNull() }
            val art = order.mapNotNull { apps[it] }.map { app ->
                app to LauncherArt.recent(ctx, app, shot.takeIf { app.component.packageName == current }, w, h)
            }
            Log.i(TAG, "open from ${intent.getStringExtra(EXTRA_SOURCE)}: ${order.joinToString()}")
            main.post { if (!isFinishing && !isDestroyed) show(art) }
        }, "AppSwitcher").start()
    }

    /** Apps used today, most recent first; empty without usage access. */
    private fun usage(ctx: Context): List<String> = runCatching {
        val now = System.currentTimeMillis()
        (ctx.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
            .queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 24 * 3600_000L, now)
            .filter { it.lastTimeUsed > 0 }.sortedByDescending { it.lastTimeUsed }.map { it.packageName }
    }.getOrDefault(emptyList())

    private fun show(art: List<Pair<LauncherApp, Bitmap>>) {
        art.forEach { (app, bmp) ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                addView(ImageView(this@AppSwitcherActivity).apply {
                    setImageBitmap(bmp)
                    clipRounded(dp(14).toFloat())
                }, LinearLayout.LayoutParams(dp(CARD_W), dp(CARD_H)))
                addView(text(17f, weight = 500).apply { text = app.label; setSingleLine(true) },
                    LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(10) })
                setPadding(dp(4), dp(4), dp(4), dp(4))
            }
            row.addView(card, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(14); marginEnd = dp(14) })
            cards.add(app to card)
        }
        select(0)
    }

    private fun select(i: Int) {
        if (cards.isEmpty()) {
            status.setText(R.string.switcher_empty)
            return
        }
        status.text = ""
        selected = i.coerceIn(0, cards.size - 1)
        cards.forEachIndexed { n, (_, card) ->
            val on = n == selected
            card.background = if (on) GradientDrawable().apply {
                cornerRadius = dp(18).toFloat()
                setStroke(dp(3), Color.WHITE)
            } else null
            card.alpha = if (on) 1f else 0.65f
            card.animate().scaleX(if (on) 1.06f else 1f).scaleY(if (on) 1.06f else 1f).setDuration(150).start()
        }
        val card = cards[selected].second
        scroll.post { scroll.smoothScrollTo(card.left + card.width / 2 - scroll.width / 2, 0) }
    }

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        val action = SwitcherKeys.action(e.keyCode)
        if (action == 0) return super.dispatchKeyEvent(e)
        if (e.action == KeyEvent.ACTION_DOWN) when (action) {
            SwitcherKeys.PREV -> select(selected - 1)
            SwitcherKeys.NEXT -> select(selected + 1)
            SwitcherKeys.CLOSE -> closeSelected()
            SwitcherKeys.OPEN -> openSelected()
            SwitcherKeys.DISMISS -> finish()
        }
        return true
    }

    /** Force-stops the chosen app through adb; its card goes once the app is gone. */
    private fun closeSelected() {
        val app = cards.getOrNull(selected)?.first ?: return
        val ctx = applicationContext
        Thread({
            val result = LauncherAdb.forceStop(ctx, app.component.packageName)
            main.post {
                when (result) {
                    LauncherAdb.StopResult.STOPPED -> {
                        val i = cards.indexOfFirst { it.first === app }
                        if (i >= 0) row.removeView(cards.removeAt(i).second)
                        select(selected)
                        NearboTvToast.show(this, getString(R.string.switcher_closed, app.label))
                    }
                    LauncherAdb.StopResult.STILL_RUNNING ->
                        NearboTvToast.error(this, getString(R.string.switcher_close_still_running, app.label))
                    LauncherAdb.StopResult.COMMAND_FAILED ->
                        NearboTvToast.error(this, getString(R.string.switcher_close_command_failed))
                }
            }
        }, "AppSwitcherClose").start()
    }

    private fun openSelected() {
        val app = cards.getOrNull(selected)?.first ?: return
        try {
            startActivity(Intent(Intent.ACTION_MAIN).setComponent(app.component)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED))
            finish()
        } catch (e: Exception) {
            Log.w(TAG, "cannot open ${app.component}", e)
            NearboTvToast.error(this, getString(R.string.switcher_open_failed, app.label))
        }
    }

    companion object {
        private const val TAG = "AppSwitcher"
        const val EXTRA_SOURCE = "source"
        /** Opened from the launcher, which is itself on screen: no screenshot then. */
        const val EXTRA_FROM_LAUNCHER = "from_launcher"
        private const val CARD_W = 320
        private const val CARD_H = 180
        /** `mResumedActivity: ActivityRecord{… u0 pkg/cls …}` in `dumpsys activity activities`. */
        private val RESUMED = Regex("""ResumedActivity\S*[:=] ?ActivityRecord\{\S+ u\d+ ([A-Za-z0-9_.]+)/""")
        /** `* Recent #0: Task{… A=1000:pkg …}` (older Androids: `A=pkg`) in `dumpsys activity recents`. */
        private val RECENT = Regex("""Recent #\d+: Task\w*\{[^}]*?\bA=(?:\d+:)?([A-Za-z0-9_.]+)""")

        /** Started from a service (the phone remote's menu key), so in a task of its own. */
        @JvmStatic
        fun launch(ctx: Context, source: String, fromLauncher: Boolean) {
            ctx.startActivity(Intent(ctx, AppSwitcherActivity::class.java)
                .putExtra(EXTRA_SOURCE, source)
                .putExtra(EXTRA_FROM_LAUNCHER, fromLauncher)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
