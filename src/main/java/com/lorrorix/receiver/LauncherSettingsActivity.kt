package com.lorrorix.receiver

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.lorrorix.receiver.debloat.DebloatBackupStore
import com.lorrorix.receiver.debloat.DebloatRepository
import com.lorrorix.receiver.debloat.DebloatShellFactory
import com.lorrorix.receiver.debloat.PermissionTier
import com.lorrorix.receiver.diag.DiagState
import com.lorrorix.receiver.diag.DiagnosticsActivity
import com.lorrorix.receiver.nearbo.BrandRemotes
import com.lorrorix.receiver.nearbo.NearboPrefs
import com.lorrorix.receiver.nearbo.NearboRemoteSettingsActivity
import com.lorrorix.receiver.nearbo.NearboText
import com.lorrorix.receiver.nearbo.RemoteExecutor
import com.lorrorix.receiver.update.AppUpdate
import com.lorrorix.receiver.weather.Weather
import com.velrirel.airplay.handshake.PairingStore

/**
 * The settings screen, from the TV's app list or the desktop: one list of rows grouped as desktop,
 * casting, network, device, remote control and diagnostics. Each row shows its present value and
 * changes it through the part that owns it; [refresh] rebuilds every row after a change.
 */
class LauncherSettingsActivity : Activity() {

    companion object {
        private const val TAG = "LauncherSettings"
        private const val VALUE = "value"
    }

    private lateinit var page: LinearLayout
    private lateinit var list: LinearLayout
    /** The TV-brand rows, for [NoneRowVisibility]. */
    private val brandRows = ArrayList<kotlin.Pair<BrandRemotes.Adapter, LinearLayout>>()
    /** The row last focused: a dialog it opened holds the focus while [refresh] runs. */
    private var focusedRow: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(64), dp(30), dp(64), dp(0))
            addView(text(getString(R.string.settings_title), 32f, NearboTvTheme.colors(context).text))
            addView(text(getString(R.string.launcher_settings_hint), 14f, NearboTvTheme.colors(context).textWeak)
                .apply { setPadding(0, dp(6), 0, dp(12)) })
            addView(ScrollView(context).apply { isVerticalScrollBarEnabled = false; addView(list) },
                LinearLayout.LayoutParams(-1, 0, 1f))
        }
        setContentView(PortraitHost.wrap(this, page))
        refresh()
    }

    override fun onResume() {
        super.onResume()
        refresh()
        // The brand services answer in the background; their rows show what was found.
        BrandRemotes.probe(this) { runOnUiThread { if (!isDestroyed) refresh() } }
    }

    fun tr(en: String, sc: String, tc: String): String = NearboText.t(this, en, sc, tc)

    /** Rebuilds every row from the present settings; focus stays on the row it was on. */
    fun refresh() {
        if (isDestroyed) return
        val focused = focusedRow
        page.background = NearboTvTheme.pageBackground(this)
        list.removeAllViews()
        brandRows.clear()
        desktop(); cast(); network(); device(); remote(); diag()
        (focused?.let { list.findViewWithTag<View>(it) } ?: list.findViewWithTag<View>(getString(R.string.launcher_use_as_home)))
            ?.requestFocus()
    }

    private fun desktop() {
        group(R.string.settings_group_desktop)
        val home = LauncherMode.currentHome(this)?.let { cn ->
            runCatching { packageManager.getActivityInfo(cn, 0).loadLabel(packageManager).toString() }.getOrDefault(cn.packageName)
        } ?: getString(R.string.launcher_home_unknown)
        row(getString(R.string.launcher_use_as_home), getString(R.string.launcher_use_as_home_desc),
            getString(R.string.launcher_home_current, home)) {
            if (LauncherMode.setAliasEnabled(this, true)) LauncherMode.showHomeChooser(this)
            else NearboTvToast.show(this, getString(R.string.launcher_alias_failed), true)
            refresh()
        }
        row(getString(R.string.launcher_restore_home), getString(R.string.launcher_restore_home_desc)) {
            LauncherMode.restoreOriginalHome(this)
            refresh()
        }
        val glass = LauncherGlassPrefs(this)
        val backgrounds = listOf(LauncherWallpapers.BUILTIN to getString(R.string.launcher_background_builtin),
            LauncherWallpapers.BING to getString(R.string.launcher_background_bing))
        val background = backgrounds.indexOfFirst { it.first == glass.background }
        row(getString(R.string.launcher_background), getString(R.string.launcher_background_desc),
            backgrounds.getOrNull(background)?.second) {
            choose(getString(R.string.launcher_background), backgrounds.map(SecondOfPair), background) {
                glass.background = backgrounds[it].first
                refresh()
            }
        }
        val seconds = listOf(5, 10, 20, 30, 60)
        fun secs(s: Int) = tr("$s s", "$s 秒", "$s 秒")
        row(getString(R.string.launcher_frame_title), getString(R.string.launcher_frame_desc), secs(glass.frameSeconds)) {
            choose(getString(R.string.launcher_frame_title), seconds.map(::secs), seconds.indexOf(glass.frameSeconds)) {
                glass.frameSeconds = seconds[it]
                refresh()
            }
        }
        val dock = AppPrefs.launcherDock(this)
        row(getString(R.string.launcher_dock_title), getString(R.string.launcher_dock_desc),
            if (dock == null) getString(R.string.launcher_dock_auto) else getString(R.string.launcher_dock_count, dock.size)) {
            choose(getString(R.string.launcher_dock_title),
                listOf(getString(R.string.launcher_dock_add), getString(R.string.launcher_dock_reset)), -1) {
                if (it == 0) pickDock() else { AppPrefs.clearLauncherDock(this); refresh() }
            }
        }
        val themes = listOf(NearboTvTheme.SYSTEM to R.string.launcher_theme_system,
            NearboTvTheme.LIGHT to R.string.launcher_theme_light, NearboTvTheme.DARK to R.string.launcher_theme_dark)
        val theme = themes.indexOfFirst { it.first == NearboTvTheme.mode(this) }
        row(getString(R.string.launcher_dialog_theme), getString(R.string.launcher_dialog_theme_desc),
            getString(themes[theme].second)) {
            choose(getString(R.string.launcher_dialog_theme), themes.map { getString(it.second) }, theme) {
                NearboTvTheme.setMode(this, themes[it].first)
                refresh()
            }
        }
        val portrait = AppPrefs.desktopPortrait(this)
        val orientations = listOf(getString(R.string.launcher_orientation_landscape), getString(R.string.launcher_orientation_portrait))
        row(getString(R.string.launcher_orientation_title), getString(R.string.launcher_orientation_desc),
            orientations[if (portrait) 1 else 0]) {
            choose(getString(R.string.launcher_orientation_title), orientations, if (portrait) 1 else 0) {
                // The live desktop turns with it.
                if ((it == 1) != portrait) LauncherActivity.toggleDesktopOrientation(this)
                refresh()
            }
        }
        val weather = when (Weather.mode(this)) {
            Weather.MODE_OFF -> getString(R.string.launcher_off)
            Weather.MODE_CITY -> Weather.placeName(this)
            else -> tr("Automatic", "自动", "自動") + Weather.placeName(this).let { if (it.isEmpty()) "" else " · $it" }
        }
        row(getString(R.string.store_app_weather), tr("Where the desktop and photo frame take the weather from",
            "桌面和相框显示哪里的天气", "桌面和相框顯示哪裡的天氣"), weather) {
            val modes = listOf(Weather.MODE_AUTO, Weather.MODE_CITY, Weather.MODE_OFF)
            choose(getString(R.string.store_app_weather), listOf(tr("Automatic (from the network)", "自动（按网络位置）", "自動（按網路位置）"),
                tr("Choose a city…", "选择城市…", "選擇城市…"), getString(R.string.launcher_off)),
                modes.indexOf(Weather.mode(this)), WeatherChoice(Weather, this))
        }
    }

    /** The city box: the name is looked up off the main thread and the places found offered. */
    fun askCity() {
        NearboTvDialog.Builder(this)
            .setTitle(tr("City", "城市", "城市"))
            .setInput(null, tr("City name", "城市名称", "城市名稱"))
            .setPositiveButton(getString(R.string.launcher_ok)) { d ->
                val name = d.getInput()?.text?.toString()?.trim().orEmpty()
                if (name.isNotEmpty()) Thread({
                    val found = runCatching { Weather.search(this, name) }
                        .onFailure { Log.w(TAG, "city search failed", it) }.getOrDefault(emptyList())
                    runOnUiThread {
                        if (isDestroyed) return@runOnUiThread
                        if (found.isEmpty()) NearboTvToast.show(this, tr("No place found", "没有找到这个地方", "沒有找到這個地方"), true)
                        else choose(tr("City", "城市", "城市"),
                            found.map { if (it.detail.isEmpty()) it.name else "${it.name} · ${it.detail}" }, -1, CitySelected(this, found))
                    }
                }, "CitySearch").start()
                false
            }
            .setNegativeButton(getString(R.string.launcher_cancel))
            .show()
    }

    /** Apps for the dock: OK adds or removes one, up to four; the list reopens until BACK. */
    private fun pickDock() {
        val apps = LauncherAppRepository.load(this)
        val chosen = AppPrefs.launcherDock(this).orEmpty()
        NearboTvDialog.Builder(this)
            .setTitle(getString(R.string.launcher_dock_pick))
            .setMessage(getString(R.string.launcher_dock_hint))
            .setItems(apps.map { if (it.key in chosen) "${it.label} · ${getString(R.string.launcher_dock_selected)}" else it.label }
                .toTypedArray()) { i ->
                val key = apps[i].key
                when {
                    key in chosen -> AppPrefs.setLauncherDock(this, chosen - key)
                    chosen.size >= 4 -> NearboTvToast.show(this, getString(R.string.launcher_dock_full), true)
                    else -> AppPrefs.setLauncherDock(this, chosen + key)
                }
                refresh()
                window.decorView.post { if (!isFinishing) pickDock() }
            }
            .show()
    }

    private fun cast() {
        group(R.string.settings_group_cast)
        row(getString(R.string.launcher_cast_name_title), getString(R.string.launcher_cast_name_desc),
            AppPrefs.deviceDisplayName(this)) {
            NearboTvDialog.Builder(this)
                .setTitle(getString(R.string.launcher_cast_name_title))
                .setMessage(getString(R.string.launcher_cast_name_prefix_message))
                .setInput(AppPrefs.deviceNamePrefix(this), getString(R.string.launcher_cast_name_prefix_hint))
                .setPositiveButton(getString(R.string.launcher_ok)) { d ->
                    // The service stores the name and advertises it on every receiver.
                    CastService.sendAction(this, CastService.ACTION_RENAME_DEVICE, d.getInput()?.text?.toString()?.trim().orEmpty())
                    NearboTvToast.show(this, getString(R.string.launcher_cast_name_saved))
                    window.decorView.postDelayed({ refresh() }, 1000)
                    false
                }
                .setNegativeButton(getString(R.string.launcher_cancel))
                .show()
        }
        val pins = listOf(AppPrefs.AirPlayPinMode.ALWAYS to R.string.launcher_pin_always,
            AppPrefs.AirPlayPinMode.FIRST_ONLY to R.string.launcher_pin_first, AppPrefs.AirPlayPinMode.NEVER to R.string.launcher_pin_never)
        val pin = pins.indexOfFirst { it.first == AppPrefs.airPlayPinMode(this) }
        row(getString(R.string.launcher_airplay_pin_title), getString(R.string.launcher_airplay_pin_desc), getString(pins[pin].second)) {
            choose(getString(R.string.launcher_airplay_pin_title), pins.map { getString(it.second) }, pin) {
                AppPrefs.setAirPlayPinMode(this, pins[it].first)
                CastService.sendAction(this, CastService.ACTION_AIRPLAY_RECONFIGURE)
                refresh()
            }
        }
        row(getString(R.string.launcher_airplay_devices_title), getString(R.string.launcher_airplay_devices_desc),
            PairingStore(this).devices().size.toString()) { manageAirPlayPairings() }
        val dlna = AppPrefs.dlnaEnabled(this)
        row(getString(R.string.launcher_dlna_title), getString(R.string.launcher_dlna_desc), onOff(dlna)) {
            AppPrefs.setDlnaEnabled(this, !dlna)
            CastService.sendAction(this, CastService.ACTION_DLNA_SWITCH)
            refresh()
        }
        row(getString(R.string.launcher_interrupt_title), getString(R.string.launcher_interrupt_desc)) {
            if (SessionArbiter.get(this).owner == null) NearboTvToast.show(this, getString(R.string.launcher_interrupt_none))
            else CastService.sendAction(this, CastService.ACTION_INTERRUPT)
        }
        row(getString(R.string.launcher_cast_reset_title), getString(R.string.launcher_cast_reset_desc)) {
            CastService.sendAction(this, CastService.ACTION_RESET)
            NearboTvToast.show(this, getString(R.string.launcher_cast_reset_done))
        }
        val probed = when {
            DisplayProbe.isRunning -> getString(R.string.launcher_display_cap_retesting)
            AppPrefs.probeAt(this) > 0 ->
                getString(R.string.launcher_display_cap_status, AppPrefs.probeHevcMax(this), AppPrefs.probeH264Max(this))
            else -> null
        }
        row(getString(R.string.launcher_display_cap_title), getString(R.string.launcher_display_cap_desc), probed) {
            // A new test, not the saved result.
            DisplayProbe.clear(this)
            DisplayProbeActivity.open(this)
        }
    }

    /** The AirPlay devices that pair without a code: pick one to forget it, or forget them all. */
    fun manageAirPlayPairings() {
        val store = PairingStore(this)
        val devices = store.devices()
        val b = NearboTvDialog.Builder(this).setTitle(getString(R.string.launcher_airplay_devices_title))
        if (devices.isEmpty()) {
            b.setMessage(getString(R.string.launcher_airplay_devices_empty)).setPositiveButton(getString(R.string.launcher_ok))
        } else {
            b.setItems(devices.map { it.name }.toTypedArray(), -1, AirPlayDeviceSelected(devices, this, store))
                .setPositiveButton(getString(R.string.launcher_airplay_forget_all), AirPlayForgetAllConfirm(store, this, devices))
                .setDangerPositive(true)
                .setNegativeButton(getString(R.string.launcher_cancel))
        }
        b.show()
    }

    private fun network() {
        group(R.string.settings_group_network)
        row(getString(R.string.launcher_network), getString(R.string.settings_network_desc),
            NetworkStatus.currentSsid(this) ?: getString(
                if (NetworkStatus.isEthernet(this)) R.string.launcher_ethernet else R.string.launcher_wifi_disconnected)) {
            open(LauncherTvControls(this).wifiIntent())
        }
        row(getString(R.string.cast_home_repair), null) { CastService.sendAction(this, CastService.ACTION_REPAIR) }
    }

    private fun device() {
        group(R.string.settings_group_device)
        note(getString(R.string.launcher_box_optimization), getString(R.string.launcher_box_optimization_desc))
        val off = DebloatBackupStore.pendingCount(this)
        row(getString(R.string.launcher_debloat_title), getString(R.string.launcher_debloat_desc),
            if (off == 0) getString(R.string.launcher_debloat_none) else getString(R.string.launcher_debloat_status, off)) { debloat() }
        row(getString(R.string.launcher_debloat_restore), getString(R.string.launcher_debloat_restore_desc)) {
            if (DebloatBackupStore.pendingCount(this) == 0) {
                NearboTvToast.show(this, getString(R.string.debloat_restore_none))
                return@row
            }
            NearboTvDialog.Builder(this)
                .setTitle(getString(R.string.debloat_restore_confirm_title))
                .setMessage(getString(R.string.debloat_restore_confirm_message))
                .setPositiveButton(getString(R.string.debloat_restore_yes)) { restoreApps(); false }
                .setNegativeButton(getString(R.string.launcher_cancel))
                .show()
        }
        row(getString(R.string.launcher_android_settings), getString(R.string.launcher_android_settings_desc)) {
            open(LauncherTvControls(this).settingsIntent())
        }
        row(AppUpdate.settingsTitle(this), AppUpdate.statusLine(this)) { AppUpdate.checkNow(this) { refresh() } }
        val auto = AppUpdate.autoEnabled(this)
        row(getString(R.string.update_auto_title), getString(R.string.update_auto_desc), onOff(auto)) {
            AppUpdate.setAutoEnabled(this, !auto)
            refresh()
        }
        row(getString(R.string.launcher_version_title), null, BuildConfig.VERSION_NAME, VersionNoOp)
        val boot = AppPrefs.autoStartOnBoot(this)
        row(tr("Start with the TV", "开机自动启动", "開機自動啟動"),
            tr("Casting is ready as soon as the TV is on", "电视开机后即可投屏", "電視開機後即可投屏"), onOff(boot)) {
            AppPrefs.setAutoStartOnBoot(this, !boot)
            refresh()
        }
    }

    /**
     * Box optimization: find the access (root, else the TV's adb), list what may be turned off,
     * and turn the suggested apps off, with progress in a dialog.
     */
    private fun debloat() {
        val progress = NearboTvDialog.Builder(this).setTitle(getString(R.string.debloat_title))
            .setMessage(getString(R.string.debloat_detecting)).setProgress().show()
        Thread({
            val selection = DebloatShellFactory.detect(this) { s -> runOnUiThread { progress.updateMessage(s) } }
            val shell = selection.shell
            val candidates = if (shell != null) DebloatRepository.detect(this, shell) else emptyList()
            val selected = candidates.filter { it.suggested && !it.alreadyDisabled }
            runOnUiThread {
                progress.dismissImmediately()
                if (isDestroyed) { shell?.close(); return@runOnUiThread }
                val b = NearboTvDialog.Builder(this).setTitle(getString(R.string.debloat_title))
                when {
                    shell == null || selection.tier == PermissionTier.NONE ->
                        b.setMessage(getString(R.string.debloat_no_permission)).setError(true)
                            .setPositiveButton(getString(R.string.launcher_ok))
                    selected.isEmpty() -> {
                        shell.close()
                        b.setMessage(getString(if (candidates.isEmpty()) R.string.debloat_no_candidates else R.string.debloat_none_selected))
                            .setPositiveButton(getString(R.string.launcher_ok))
                    }
                    else -> b.setMessage(getString(R.string.debloat_subtitle) + "\n\n" +
                        getString(if (selection.tier == PermissionTier.ROOT) R.string.debloat_ready_root else R.string.debloat_ready_adb) +
                        "\n\n" + selected.joinToString("\n") { "· ${it.label}" })
                        .setPositiveButton(getString(R.string.debloat_action)) {
                            val work = NearboTvDialog.Builder(this).setTitle(getString(R.string.debloat_busy))
                                .setProgress(false, selected.size).show()
                            Thread({
                                val r = DebloatRepository.debloat(this, shell, selected) { i, _, pkg ->
                                    runOnUiThread { work.updateProgress(i); if (pkg.isNotEmpty()) work.updateMessage(pkg) }
                                }
                                shell.close()
                                runOnUiThread {
                                    work.dismissImmediately()
                                    NearboTvDialog.Builder(this).setTitle(getString(R.string.debloat_summary_title))
                                        .setMessage(if (r.ok) getString(R.string.debloat_summary_message, r.disabled.size, r.skipped.size)
                                        else getString(R.string.debloat_summary_failed_message, r.disabled.size, r.skipped.size, r.failed.size))
                                        .setPositiveButton(getString(R.string.debloat_close_only)).show()
                                    refresh()
                                }
                            }, "Debloat").start()
                            true
                        }
                        .setNegativeButton(getString(R.string.debloat_skip)) { shell.close(); false }
                        .setCancelable(false)
                }
                b.show()
            }
        }, "DebloatScan").start()
    }

    /** Turns back on every app turned off here, with progress in a dialog. */
    private fun restoreApps() {
        val work = NearboTvDialog.Builder(this).setTitle(getString(R.string.debloat_restoring))
            .setProgress(false, DebloatBackupStore.pendingCount(this)).show()
        Thread({
            val shell = DebloatShellFactory.detect(this).shell
            val r = shell?.use {
                DebloatRepository.restore(this, it) { i, n, _ ->
                    runOnUiThread { work.updateProgress(i); work.updateMessage(getString(R.string.debloat_restore_progress, i, n)) }
                }
            }
            runOnUiThread {
                work.dismissImmediately()
                NearboTvDialog.Builder(this)
                    .setTitle(getString(if (r != null && r.ok) R.string.debloat_restore_done else R.string.debloat_title))
                    .setMessage(when {
                        r == null -> getString(R.string.debloat_no_permission)
                        r.ok -> getString(R.string.debloat_restore_ok_message, r.enabled.size)
                        else -> getString(R.string.debloat_restore_failed_message, r.failed.size)
                    })
                    .setError(r == null || !r.ok)
                    .setPositiveButton(getString(R.string.launcher_ok)).show()
                refresh()
            }
        }, "DebloatRestore").start()
    }

    private fun remote() {
        group(R.string.settings_group_remote)
        row(getString(R.string.launcher_remote_devices), getString(R.string.launcher_remote_devices_desc)) {
            startActivity(Intent(this, NearboRemoteSettingsActivity::class.java))
        }
        val full = NearboPrefs.adbMode(this)
        val modes = listOf(tr("Full (ADB)", "完整（ADB）", "完整（ADB）"), tr("Standard", "标准", "標準"))
        row(tr("Remote mode", "遥控模式", "遙控模式"),
            tr("Full mode drives the whole TV through its ADB", "完整模式通过电视的 ADB 控制整台电视", "完整模式透過電視的 ADB 控制整台電視"),
            modes[if (full) 0 else 1]) {
            choose(tr("Remote mode", "遥控模式", "遙控模式"), modes, if (full) 0 else 1, RemoteModeSelected(full, this))
        }
        for (a in BrandRemotes.ALL) {
            val on = NearboPrefs.brandOn(this, a.id())
            brandRows += a to row(a.label(this), a.status(this), onOff(on)) {
                when {
                    a === BrandRemotes.ANDROID_TV && !BrandRemotes.androidTvPaired(this) -> pairAndroidTv(a)
                    a === BrandRemotes.SONY && NearboPrefs.sonyPsk(this).isEmpty() -> askSonyPsk()
                    else -> {
                        NearboPrefs.setBrandOn(this, a.id(), !on)
                        RemoteExecutor.get(this).changed()
                        refresh()
                    }
                }
            }
        }
        NoneRowVisibility(note(tr("No TV brand service answered on this TV", "这台电视上没有找到品牌遥控服务",
            "這台電視上沒有找到品牌遙控服務"), null), brandRows).invoke()
        val ime = row(getString(R.string.nearbo_ime_name), tr("Types what the phone sends into the TV's text boxes",
            "把手机发来的文字输入电视的输入框", "把手機發來的文字輸入電視的輸入框"), "") {
            open(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
        }
        ImeValueUpdate(ime.findViewWithTag(VALUE), this).invoke()
        val a11y = row(tr("Accessibility service", "无障碍服务", "無障礙服務"), getString(R.string.nearbo_accessibility_description), "") {
            open(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        AccessibilityValueUpdate(a11y.findViewWithTag(VALUE), this).invoke()
    }

    /** The TV shows a code; the one typed here pairs this box with the TV's remote service. */
    private fun pairAndroidTv(adapter: BrandRemotes.Adapter) {
        val pairing = BrandRemotes.beginAndroidTvPairing(this)
        NearboTvDialog.Builder(this)
            .setTitle(adapter.label(this))
            .setMessage(tr("Enter the code shown on the TV", "输入电视上显示的代码", "輸入電視上顯示的代碼"))
            .setInput(null, null, numeric = false, maxLength = 6)
            .setPositiveButton(getString(R.string.launcher_ok), AndroidTvPairingConfirm(this, pairing, adapter))
            .setNegativeButton(getString(R.string.launcher_cancel), AndroidTvPairingCancel(pairing))
            .setCancelable(false)
            .show()
    }

    private fun askSonyPsk() {
        NearboTvDialog.Builder(this)
            .setTitle(BrandRemotes.SONY.label(this))
            .setMessage(tr("The Pre-Shared Key set on the TV", "电视上设的预共享密钥", "電視上設的預共用金鑰"))
            .setInput(NearboPrefs.sonyPsk(this), null)
            .setPositiveButton(getString(R.string.launcher_ok)) { d ->
                NearboPrefs.setSonyPsk(this, d.getInput()?.text?.toString())
                BrandRemotes.probe(this) { runOnUiThread { if (!isDestroyed) refresh() }; RemoteExecutor.get(this).changed() }
                false
            }
            .setNegativeButton(getString(R.string.launcher_cancel))
            .show()
    }

    private fun diag() {
        group(R.string.settings_group_diag)
        row(getString(R.string.diag_title), getString(R.string.diag_settings_desc)) {
            DiagnosticsActivity.open(this, DiagState.REASON_USER)
        }
        val auto = DiagState.autoSend(this)
        lateinit var value: TextView
        value = row(getString(R.string.diag_auto_title), getString(R.string.diag_auto_desc), onOff(auto)) {
            if (DiagState.autoSend(this)) {
                DiagState.setAutoSend(this, false)
                refresh()
            } else {
                NearboTvDialog.Builder(this)
                    .setTitle(getString(R.string.diag_auto_confirm_title))
                    .setMessage(getString(R.string.diag_auto_confirm_message))
                    .setPositiveButton(getString(R.string.diag_auto_turn_on), AutoSendEnabler(DiagState, this, value))
                    .setNegativeButton(getString(R.string.launcher_cancel), NoOpDialogAction)
                    .show()
            }
        }.findViewWithTag(VALUE)
    }

    // ---------------- rows ----------------

    private fun onOff(on: Boolean) = getString(if (on) R.string.launcher_on else R.string.launcher_off)

    private fun open(intent: Intent) {
        runCatching { startActivity(intent) }.onFailure { Log.w(TAG, "cannot open $intent", it) }
    }

    private fun choose(title: String, items: List<String>, checked: Int, onPick: (Int) -> Unit) {
        NearboTvDialog.Builder(this).setTitle(title).setItems(items.toTypedArray(), checked, onPick).show()
    }

    private fun text(s: String, sp: Float, color: Int) = TextView(this).apply {
        text = s
        setTextColor(color)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        typeface = NearboTvTheme.titleTypeface()
    }

    private fun group(title: Int) {
        list.addView(text(getString(title), 18f, NearboTvTheme.colors(this).accent).apply {
            setPadding(dp(4), dp(18), 0, dp(8))
        })
    }

    /** A line that explains and does nothing. */
    private fun note(title: String, desc: String?): LinearLayout = lines(title, desc).also {
        it.setPadding(dp(4), dp(6), 0, dp(6))
        list.addView(it)
    }

    /** A row: title and description on the left, the present value on the right; OK runs [onClick]. */
    private fun row(title: String, desc: String?, value: String? = null, onClick: () -> Unit): LinearLayout {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(20), dp(12), dp(20), dp(12))
            tag = title
            isFocusable = true
            isClickable = true
            addView(lines(title, desc), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (value != null) addView(text(value, 16f, NearboTvTheme.colors(context).accent).apply { tag = VALUE })
            setOnClickListener { onClick() }
            NearboTvTheme.applyRowFocus(this, false)
            setOnFocusChangeListener { v, has -> NearboTvTheme.applyRowFocus(v, has); if (has) focusedRow = title }
        }
        list.addView(row, LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) })
        return row
    }

    private fun lines(title: String, desc: String?) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        val c = NearboTvTheme.colors(context)
        addView(text(title, 18f, c.text))
        desc?.let { addView(text(it, 13f, c.textWeak).apply { typeface = null }) }
    }
}
