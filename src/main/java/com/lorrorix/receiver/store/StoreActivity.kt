package com.lorrorix.receiver.store

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.lorrorix.receiver.NearboTvToast
import com.lorrorix.receiver.PillButton
import com.lorrorix.receiver.R
import com.lorrorix.receiver.dp
import com.lorrorix.receiver.text
import com.lorrorix.receiver.update.BrowserInstall

/**
 * The on-box store: the app's own apps with their icons. Weather and Files open and go on or off
 * the desktop (the launcher's tiles read [StorePrefs]); the browser is fetched and installed by
 * [BrowserInstall]; Player, Reader and Docs are marked as coming.
 */
class StoreActivity : Activity() {

    /** One of the own apps; [activity] null means it isn't ready yet. */
    private class Own(
        val name: Int, val summary: Int, val shape: Int, val color: Int, val mark: StoreIcons.Mark,
        val activity: String? = null,
        val onDesktop: ((Context) -> Boolean)? = null,
        val setOnDesktop: ((Context, Boolean) -> Unit)? = null,
    )

    private val apps = listOf(
        Own(R.string.store_app_browser, R.string.store_app_browser_summary, R.drawable.ic_own_browser,
            0xFF1E6FD9.toInt(), StoreIcons.BROWSER),
        Own(R.string.store_app_weather, R.string.store_app_weather_summary, R.drawable.ic_own_weather,
            0xFF2D9CDB.toInt(), StoreIcons.WEATHER, "com.lorrorix.receiver.weather.WeatherActivity",
            StorePrefs::weatherOnDesktop, StorePrefs::setWeatherOnDesktop),
        Own(R.string.store_app_files, R.string.store_app_files_summary, R.drawable.ic_own_files,
            0xFF2F80ED.toInt(), StoreIcons.FILES, "com.lorrorix.receiver.files.FilesActivity",
            StorePrefs::filesOnDesktop, StorePrefs::setFilesOnDesktop),
        Own(R.string.store_app_player, R.string.store_app_player_summary, R.drawable.ic_own_player,
            0xFF9B51E0.toInt(), StoreIcons.PLAYER),
        Own(R.string.store_app_reader, R.string.store_app_reader_summary, R.drawable.ic_own_reader,
            0xFFF2994A.toInt(), StoreIcons.READER),
        Own(R.string.store_app_docs, R.string.store_app_docs_summary, R.drawable.ic_own_docs,
            0xFF27AE60.toInt(), StoreIcons.DOCS),
    )
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.rgb(12, 18, 28))
            addView(LinearLayout(this@StoreActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(64), dp(40), dp(64), dp(40))
                addView(text(34f, weight = 600).apply { setText(R.string.store_name) })
                addView(text(17f, DIM).apply { setText(R.string.store_subtitle) })
                addView(text(15f, DIM, weight = 600).apply { setText(R.string.store_section_nearbo) },
                    LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(28) })
                addView(list)
                addView(text(15f, DIM).apply { setText(R.string.store_footer) },
                    LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(24) })
            })
        })
    }

    // The rows are built on resume, so a browser installed meanwhile shows as installed.
    override fun onResume() {
        super.onResume()
        fill()
    }

    /** Rebuilds the rows; focus goes to row [focus]. */
    private fun fill(focus: Int = 0) {
        list.removeAllViews()
        apps.forEach { list.addView(row(it), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) }) }
        list.getChildAt(focus)?.requestFocus()
    }

    private fun row(app: Own): LinearLayout {
        val name = getString(app.name)
        val browser = app.shape == R.drawable.ic_own_browser
        val browserIntent = packageManager.getLaunchIntentForPackage(BROWSER)
        val badge = when {
            browser && browserIntent != null -> getString(R.string.store_badge_installed)
            browser -> null
            app.activity == null -> getString(R.string.store_coming_badge)
            app.onDesktop?.invoke(this) == true -> getString(R.string.store_badge_on_desktop)
            else -> getString(R.string.store_badge_installed)
        }
        val info = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(text(20f, weight = 600).apply { text = if (badge == null) name else "$name  ·  $badge" })
            addView(text(15f, DIM).apply { setText(app.summary) }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(4) })
        }
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(this@StoreActivity).apply {
                setImageDrawable(StoreIcons.appIcon(this@StoreActivity, app.shape, app.color, app.mark))
            }, LinearLayout.LayoutParams(dp(64), dp(64)).apply { marginEnd = dp(20) })
            addView(info, LinearLayout.LayoutParams(0, -2, 1f))
            when {
                // Open fetches and installs the browser first when it is missing.
                browser -> button(getString(R.string.store_open)) {
                    if (browserIntent != null) startActivity(browserIntent) else BrowserInstall.start(this@StoreActivity)
                }
                app.activity == null -> button(getString(R.string.store_coming_title)) {
                    NearboTvToast.show(this@StoreActivity, getString(R.string.store_not_ready))
                }
                else -> {
                    button(getString(R.string.store_open)) {
                        startActivity(Intent().setComponent(ComponentName(packageName, app.activity)))
                    }
                    val on = app.onDesktop?.invoke(this@StoreActivity) == true
                    button(getString(if (on) R.string.store_remove_from_desktop else R.string.store_add_to_desktop)) {
                        app.setOnDesktop?.invoke(this@StoreActivity, !on)
                        NearboTvToast.show(this@StoreActivity,
                            getString(if (on) R.string.store_removed_from_desktop else R.string.store_added_to_desktop))
                        fill(apps.indexOf(app))
                    }
                }
            }
        }
    }

    private fun LinearLayout.button(label: String, onClick: () -> Unit) =
        addView(PillButton(context, label, onClick = onClick),
            LinearLayout.LayoutParams(-2, dp(52)).apply { marginStart = dp(14) })

    companion object {
        private const val BROWSER = "com.selbevia.browser"
        private val DIM = Color.argb(190, 255, 255, 255)
    }
}
