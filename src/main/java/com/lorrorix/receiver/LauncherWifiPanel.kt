package com.lorrorix.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.FocusFinder
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * The Wi-Fi panel of the launcher's network pill, mounted on the launcher host like
 * [LauncherVolumePopup]: the current network, the nearby ones from the last scan, and the system
 * page. Picking a network that needs a password shows a password field with an on-screen
 * keyboard for the remote (a paired phone can type into the field too); the join itself goes
 * through [LauncherWifiJoin] on a worker thread.
 */
class LauncherWifiPanel(
    private val host: FrameLayout,
    private val onClosed: () -> Unit,
) {
    private val ctx: Context = host.context
    private val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val joiner = LauncherWifiJoin(ctx)
    private val handler = Handler(Looper.getMainLooper())
    private var card: LinearLayout? = null
    private var field: EditText? = null
    private var shift = false
    private var symbols = false

    /** A new scan result refreshes the list while it shows. */
    private val scanReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) { if (card != null && field == null) showList() }
    }

    val isOpen: Boolean get() = card != null

    fun open() {
        if (card != null) return
        // The remote's arrows stay in the panel while it is open.
        val panel = object : LinearLayout(ctx) {
            override fun focusSearch(focused: View?, direction: Int): View? =
                FocusFinder.getInstance().findNextFocus(this, focused, direction) ?: focused
        }.apply {
            orientation = LinearLayout.VERTICAL
            background = glassCard(ctx)
            elevation = dp(ctx, 16).toFloat()
            setPadding(dp(ctx, 18), dp(ctx, 16), dp(ctx, 18), dp(ctx, 16))
        }
        host.addView(panel, FrameLayout.LayoutParams(dp(ctx, 460), -2, Gravity.END or Gravity.TOP).apply {
            topMargin = dp(ctx, 80)
            rightMargin = dp(ctx, 30)
        })
        card = panel
        runCatching { ctx.registerReceiver(scanReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) }
        @Suppress("DEPRECATION") runCatching { wifi.startScan() }
        showList()
    }

    fun close() {
        val panel = card ?: return
        card = null
        field?.let { RemoteTextField.detach(it) }
        field = null
        runCatching { ctx.unregisterReceiver(scanReceiver) }
        host.removeView(panel)
        onClosed()
    }

    private fun title(text: String) = ctx.text(20f, weight = 600).apply {
        this.text = text
        setPadding(dp(ctx, 6), 0, 0, dp(ctx, 8))
    }

    private fun note(text: String) = ctx.text(14f, Color.argb(190, 255, 255, 255)).apply {
        this.text = text
        setPadding(dp(ctx, 6), dp(ctx, 8), 0, dp(ctx, 6))
    }

    /** A focusable glass row that runs [onPick] on OK. */
    private fun row(label: String, onPick: () -> Unit): TextView = ctx.text(16f, weight = 500).apply {
        text = label
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(ctx, 16), 0, dp(ctx, 16), 0)
        isFocusable = true
        isClickable = true
        background = glassRow(ctx, false)
        setOnFocusChangeListener { v, has ->
            v.background = glassRow(ctx, has)
            (v as TextView).setTextColor(if (has) INK else Color.WHITE)
        }
        setOnClickListener { onPick() }
    }

    private fun add(panel: LinearLayout, v: View, height: Int = dp(ctx, 50)) =
        panel.addView(v, LinearLayout.LayoutParams(-1, height).apply { topMargin = dp(ctx, 6) })

    /** The current network, then one row per nearby network (strongest first), then the system page. */
    private fun showList() {
        val panel = card ?: return
        panel.removeAllViews()
        panel.addView(title(ctx.getString(R.string.launcher_wifi)))
        val current = NetworkStatus.wifiSsid(ctx)
        panel.addView(note(when {
            !wifi.isWifiEnabled -> ctx.getString(R.string.wifi_off)
            current != null -> ctx.getString(R.string.wifi_current) + ": " + current
            else -> ctx.getString(R.string.wifi_not_connected)
        }))
        panel.addView(note(ctx.getString(R.string.wifi_nearby)))
        val nets = runCatching { wifi.scanResults }.getOrNull().orEmpty()
            .filter { !it.SSID.isNullOrBlank() }
            .sortedByDescending { it.level }
            .distinctBy { it.SSID }
            .take(8)
        val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        if (nets.isEmpty()) list.addView(note(ctx.getString(R.string.wifi_none)))
        nets.forEach { r ->
            val security = LauncherWifiJoin.securityOf(r)
            val state = when {
                r.SSID == current -> ctx.getString(R.string.wifi_connected)
                joiner.savedNetworkId(r.SSID) != -1 -> ctx.getString(R.string.wifi_saved)
                security == LauncherWifiJoin.Security.OPEN -> ctx.getString(R.string.wifi_open)
                else -> ctx.getString(R.string.wifi_secured)
            }
            add(list, row("${r.SSID} · $state") { pick(r.SSID, security) })
        }
        panel.addView(ScrollView(ctx).apply { addView(list) }, LinearLayout.LayoutParams(-1, -2))
        add(panel, row(ctx.getString(R.string.wifi_rescan)) {
            panel.addView(note(ctx.getString(R.string.wifi_scanning)))
            @Suppress("DEPRECATION") runCatching { wifi.startScan() }
        })
        add(panel, row(ctx.getString(R.string.wifi_system_settings)) { systemPage() })
        (list.getChildAt(0)?.takeIf { it.isFocusable } ?: panel.getChildAt(panel.childCount - 1)).requestFocus()
    }

    private fun pick(ssid: String, security: LauncherWifiJoin.Security) {
        when {
            !joiner.canJoin(security) -> {
                NearboTvToast.show(ctx, ctx.getString(R.string.wifi_needs_system))
                systemPage()
            }
            LauncherWifiJoin.needsPassword(security) -> showPassword(ssid, security)
            else -> join(ssid, security, null)
        }
    }

    /** The password field, the on-screen keyboard, and Connect. */
    private fun showPassword(ssid: String, security: LauncherWifiJoin.Security) {
        val panel = card ?: return
        panel.removeAllViews()
        panel.addView(title(ctx.getString(R.string.wifi_password_for, ssid)))
        val input = EditText(ctx).apply {
            hint = ctx.getString(R.string.wifi_password_hint)
            setTextColor(Color.WHITE)
            setHintTextColor(Color.argb(140, 255, 255, 255))
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            showSoftInputOnFocus = false
            background = glassRow(ctx, false)
            setPadding(dp(ctx, 16), 0, dp(ctx, 16), 0)
        }
        RemoteTextField.attach(input)
        field = input
        add(panel, input)
        val keys = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        fun fillKeys() {
            keys.removeAllViews()
            val rows = if (symbols) SYMBOL_ROWS else LETTER_ROWS
            rows.forEach { chars ->
                val line = LinearLayout(ctx)
                chars.forEach { c ->
                    val ch = if (shift) c.uppercaseChar() else c
                    line.addView(key(ch.toString()) { input.append(ch.toString()) },
                        LinearLayout.LayoutParams(0, dp(ctx, 40), 1f))
                }
                keys.addView(line)
            }
            val last = LinearLayout(ctx)
            fun k(label: Int, weight: Float, action: () -> Unit) =
                last.addView(key(ctx.getString(label), action), LinearLayout.LayoutParams(0, dp(ctx, 40), weight))
            k(R.string.wifi_key_shift, 1.4f) { shift = !shift; fillKeys() }
            k(if (symbols) R.string.wifi_key_letters else R.string.wifi_key_symbols, 1.2f) { symbols = !symbols; fillKeys() }
            k(R.string.wifi_key_space, 2.6f) { input.append(" ") }
            k(R.string.wifi_key_delete, 1.6f) { input.text.let { if (it.isNotEmpty()) it.delete(it.length - 1, it.length) } }
            k(R.string.wifi_key_clear, 1.2f) { input.setText("") }
            keys.addView(last)
        }
        fillKeys()
        panel.addView(keys)
        var shown = false
        lateinit var toggle: TextView
        toggle = row(ctx.getString(R.string.wifi_show_password)) {
            shown = !shown
            input.inputType = InputType.TYPE_CLASS_TEXT or
                if (shown) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_TEXT_VARIATION_PASSWORD
            toggle.text = ctx.getString(if (shown) R.string.wifi_hide_password else R.string.wifi_show_password)
        }
        add(panel, toggle, dp(ctx, 44))
        add(panel, row(ctx.getString(R.string.wifi_join)) {
            val pw = input.text.toString()
            if (!LauncherWifiJoin.passwordValid(security, pw)) {
                NearboTvToast.error(ctx, ctx.getString(if (security == LauncherWifiJoin.Security.WEP) R.string.wifi_wrong_password else R.string.wifi_password_length))
            } else join(ssid, security, pw)
        })
        keys.getChildAt(0)?.let { (it as LinearLayout).getChildAt(0).requestFocus() }
    }

    private fun key(label: String, onPress: () -> Unit) = ctx.text(15f, weight = 600).apply {
        text = label
        gravity = Gravity.CENTER
        isFocusable = true
        isClickable = true
        background = glassRow(ctx, false)
        setOnFocusChangeListener { v, has ->
            v.background = glassRow(ctx, has)
            (v as TextView).setTextColor(if (has) INK else Color.WHITE)
        }
        setOnClickListener { onPress() }
    }

    /** Joins off the main thread (the shell path waits on adb), then tells how it went. */
    private fun join(ssid: String, security: LauncherWifiJoin.Security, password: String?) {
        NearboTvToast.show(ctx, ctx.getString(R.string.wifi_joining, ssid))
        Thread({
            val outcome = runCatching { joiner.join(ssid, security, password) }
                .getOrDefault(LauncherWifiJoin.Outcome.SYSTEM_PAGE)
            handler.post {
                if (outcome == LauncherWifiJoin.Outcome.STARTED) {
                    NearboTvToast.show(ctx, ctx.getString(R.string.wifi_joining_short))
                    close()
                } else {
                    NearboTvToast.error(ctx, ctx.getString(R.string.wifi_join_failed, ssid))
                    systemPage()
                }
            }
        }, "LauncherWifiJoin").start()
    }

    private fun systemPage() {
        runCatching {
            ctx.startActivity(LauncherTvControls(ctx).wifiIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        close()
    }

    private companion object {
        /** Dark text on a focused glass row, as the volume panel's. */
        val INK = Color.argb(235, 8, 14, 20)
        val LETTER_ROWS = listOf("1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm")
        val SYMBOL_ROWS = listOf("!@#$%^&*()", "-_=+[]{};:", "'\",.<>/?\\|", "`~")
    }
}
