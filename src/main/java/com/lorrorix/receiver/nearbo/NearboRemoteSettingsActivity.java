/*
 * Builds a paired-devices settings screen entirely in code and keeps its device list in step with
 * the trust data. build() lays out a vertical page and stores the list container, the empty-state
 * text and the status line in fields. refresh() fills the list from the live service when one
 * exists, else from the trust store file in the app's files directory. Each unpair action takes
 * the same two routes and then calls refresh(). build() must run before refresh() or
 * updateA11yStatus(), because they use the views it creates.
 */
package com.lorrorix.receiver.nearbo;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.lorrorix.receiver.NearboTvDialog;
import com.lorrorix.receiver.NearboTvTheme;
import com.lorrorix.receiver.PortraitHost;

import java.io.File;

/**
 * Paired-devices settings screen for the remote control:
 * - toggle: "Only paired devices" - when on, only phones that are already paired can connect;
 * - the paired-device list: each row lets the user revoke that device's trust ("解除配对"), and
 * "Unpair all" revokes every paired device at once.
 */
public final class NearboRemoteSettingsActivity extends Activity {

  /**
   * Log tag for the unpair-all results and read failures.
   */
  private static final String TAG = "NearboRemoteSettings";

  /**
   * Row container inside the scroll view; refresh() clears it and rebuilds it from scratch on
   * every call.
   */
  private LinearLayout list;
  /**
   * Shown when there are no paired devices or the store can't be read; hidden once at least one
   * row exists.
   */
  private TextView empty;
  /**
   * Stays null until build() runs; updateA11yStatus() checks for that.
   */
  private TextView a11yStatus;
  /**
   * Set in build() and read again by refresh() for every row, so refresh() depends on build()
   * having run.
   */
  private NearboTvTheme.Colors theme;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    hideSystemUi();
    // Wrap the content in the portrait host.
    setContentView(PortraitHost.wrap(this, build()));
    // Must follow setContentView, since refresh() uses the list and empty fields that build()
    // assigns. onResume runs next and refreshes again; removeAllViews keeps that from duplicating
    // rows.
    refresh();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Returning from system settings (where the user enables the accessibility service) must refresh
    // the device list and the accessibility status line right away.
    hideSystemUi();
    refresh();
    // The status line gets its text only here, so it reflects the service state at each return to
    // the screen, not changes made while the screen is open.
    updateA11yStatus();
  }

  private View build() {
    LinearLayout page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setPadding(dp(64), dp(30), dp(64), dp(24));
    // Assigned before any view below reads its colors.
    theme = NearboTvTheme.INSTANCE.colors(this);
    page.setBackground(NearboTvTheme.INSTANCE.pageBackground(this));

    TextView title = new TextView(this);
    title.setText(NearboText.t(this, "Remote control & devices", "遥控与已配对设备", "遙控與已配對裝置"));
    title.setTextColor(theme.getText());
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
    title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    page.addView(title);

    TextView subtitle = new TextView(this);
    subtitle.setText(NearboText.t(this,
        "Paired phones can control this TV. Turn this on and only phones already paired can connect; a new phone gets no code.",
        "已配对的手机可以遥控这台电视。打开后只有已经配对过的手机能连接，新手机不会显示配对码。",
        "已配對的手機可以遙控這台電視。打開後只有已經配對過的手機能連線，新手機不會顯示配對碼。"));
    subtitle.setTextColor(theme.getTextWeak());
    subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    subtitle.setPadding(0, dp(8), 0, dp(18));
    page.addView(subtitle);

    Switch onlyOwn = new Switch(this);
    onlyOwn.setText(NearboText.t(this, "Only paired devices", "只允许已配对的设备", "只允許已配對的裝置"));
    onlyOwn.setTextColor(theme.getText());
    onlyOwn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    // The initial state is set before the listener is attached, so showing the saved value doesn't
    // fire a write back to the prefs.
    onlyOwn.setChecked(NearboPrefs.onlyOwnDevices(this));
    onlyOwn.setPadding(dp(20), dp(12), dp(20), dp(12));
    // Make the switch reachable with the d-pad.
    focusable(onlyOwn);
    // Each flip saves the setting right away and redraws the list.
    onlyOwn.setOnCheckedChangeListener((b, on) -> {
      NearboPrefs.setOnlyOwnDevices(this, on);
      refresh();
    });
    page.addView(onlyOwn, rowParams());

    a11yStatus = new TextView(this);
    a11yStatus.setTextColor(theme.getTextWeak());
    a11yStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    a11yStatus.setPadding(dp(4), dp(8), 0, dp(8));
    page.addView(a11yStatus);

    TextView label = new TextView(this);
    label.setText(NearboText.t(this, "Paired devices", "已配对设备", "已配對裝置"));
    label.setTextColor(theme.getAccent());
    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    label.setPadding(dp(4), dp(12), 0, dp(8));
    // "Unpair all" sits at the end of the section header.
    LinearLayout sectionHeader = new LinearLayout(this);
    sectionHeader.setOrientation(LinearLayout.HORIZONTAL);
    sectionHeader.setGravity(Gravity.CENTER_VERTICAL);
    // Zero width with weight 1 lets the label take all spare width, which pushes the button to the
    // row's end.
    sectionHeader.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    Button unpairAll = new Button(this);
    unpairAll.setText(NearboText.t(this, "Unpair all", "全部取消配对", "全部取消配對"));
    unpairAll.setAllCaps(false);
    unpairAll.setTextColor(theme.getDanger());
    capsule(unpairAll);
    focusable(unpairAll);
    // Nothing is removed on click; unpairAll() runs only from the dialog's positive button.
    unpairAll.setOnClickListener(v -> new NearboTvDialog.Builder(this)
        .setTitle(NearboText.t(this, "Unpair every device?", "取消全部配对？", "取消全部配對？"))
        .setMessage(NearboText.t(this,
            "All phones must enter a code again to connect.",
            "所有手机都要重新输入配对码才能连接。",
            "所有手機都要重新輸入配對碼才能連線。"))
        .setPositiveButton(NearboText.t(this, "Unpair all", "全部取消", "全部取消"), d -> {
          unpairAll();
          return false;
        })
        .setDangerPositive(true)
        .setNegativeButton(NearboText.t(this, "Cancel", "取消", "取消"), d -> false)
        .show());
    LinearLayout.LayoutParams allParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    allParams.setMarginStart(dp(12));
    sectionHeader.addView(unpairAll, allParams);
    page.addView(sectionHeader);

    ScrollView scroll = new ScrollView(this);
    list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(list);
    // -1 is MATCH_PARENT; zero height with weight 1 makes the scroll view take the height left
    // between the header and the empty-state text.
    page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

    empty = new TextView(this);
    empty.setText(NearboText.t(this, "No paired devices yet.", "还没有已配对设备。", "還沒有已配對裝置。"));
    empty.setTextColor(theme.getTextWeak());
    empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    empty.setPadding(dp(4), dp(12), 0, 0);
    page.addView(empty);
    return page;
  }

  /** Remove every paired device, through the live service if there is one, else from the trust store file. */
  private void unpairAll() {
    // May be null, so each step below picks between the service and the file.
    NearboTvService svc = NearboTvService.live();
    java.util.List<com.selbevia.protocol.trust.TrustEntry> devices = null;
    com.selbevia.protocol.trust.FileTrustStore store = null;
    try {
      // The store is opened even when the service is live, but it is only written to when there is
      // no service.
      store = new com.selbevia.protocol.trust.FileTrustStore(
          new File(getFilesDir(), "nearbo-trust.json").toPath());
      // Read the full set once, from the live service if there is one, else from the store file.
      devices = svc != null ? svc.trustedDevices() : store.list();
    } catch (Exception e) {
      // On failure devices stays null, nothing is removed, and the list is still redrawn below.
      android.util.Log.w(TAG, "could not read paired devices", e);
    }
    if (devices != null) {
      for (com.selbevia.protocol.trust.TrustEntry e : devices) {
        if (svc != null) {
          svc.revoke(e.deviceId());
        } else if (store != null) {
          // A failed remove is skipped so the loop goes on to the remaining entries.
          try { store.remove(e.deviceId()); } catch (Exception ignored) { }
        }
      }
      // The count is the number of entries read, not the number of removals that succeeded.
      android.util.Log.i(TAG, "UNPAIR_ALL count=" + devices.size());
    }
    refresh();
  }

  /** Updates the status line: "未开启" when the accessibility service isn't on yet, "已开启" once it is. */
  private void updateA11yStatus() {
    // Returns without effect if build() hasn't created the status view yet.
    if (a11yStatus == null) {
      return;
    }
    String state = NearboAccessibilityService.isConnected()
        ? NearboText.t(this, "Status: on", "状态：已开启", "狀態：已開啟")
        : NearboText.t(this, "Status: off", "状态：未开启", "狀態：未開啟");
    // Two lines: the fixed explanation, then the on/off state chosen above.
    a11yStatus.setText(NearboText.t(this,
        "Remote Back/Home needs the Nearbo accessibility service (off by default). Please turn it on yourself in system settings.",
        "遥控的返回/主页需要近连无障碍服务（默认关闭），请自行到系统设置开启。",
        "遙控的返回/主頁需要近連無障礙服務（預設關閉），請自行到系統設定開啟。") + "\n" + state);
  }

  private void refresh() {
    // Old rows go first so repeated calls never stack duplicates.
    list.removeAllViews();
    NearboTvService svc = NearboTvService.live();
    java.util.List<com.selbevia.protocol.trust.TrustEntry> paired;
    // The service's view of trusted devices comes first; the file is read only without a live
    // service.
    if (svc != null) {
      paired = svc.trustedDevices();
    } else {
      paired = null;
      try {
        // Without a live service, read the trust store file directly.
        paired = new com.selbevia.protocol.trust.FileTrustStore(
            new File(getFilesDir(), "nearbo-trust.json").toPath()).list();
      } catch (Exception e) {
        // unreadable store: fall through to the empty state
      }
    }
    // Null covers an unreadable store file, so it and an empty list both show the empty-state
    // text.
    if (paired == null || paired.isEmpty()) {
      empty.setVisibility(View.VISIBLE);
      return;
    }
    empty.setVisibility(View.GONE);
    for (com.selbevia.protocol.trust.TrustEntry e : paired) {
      LinearLayout row = new LinearLayout(this);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(dp(20), dp(12), dp(14), dp(12));
      row.setBackground(rowBackground());

      LinearLayout texts = new LinearLayout(this);
      texts.setOrientation(LinearLayout.VERTICAL);
      TextView name = new TextView(this);
      // Fall back to the device id so a row is never blank when the name is empty.
      name.setText(e.name().isEmpty() ? e.deviceId() : e.name());
      name.setTextColor(theme.getText());
      name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
      texts.addView(name);
      TextView sub = new TextView(this);
      // Trust level plus a shortened device id: first six and last four characters.
      sub.setText(((e.level() == com.selbevia.protocol.trust.TrustLevel.OWN
          ? NearboText.t(this, "My device", "我的设备", "我的裝置")
          : NearboText.t(this, "Paired", "已配对", "已配對")) + " · " + e.deviceId().substring(0, 6) + "…"
          + e.deviceId().substring(e.deviceId().length() - 4)));
      sub.setTextColor(theme.getTextWeak());
      sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
      texts.addView(sub);
      row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

      Button un = new Button(this);
      un.setText(NearboText.t(this, "Unpair", "解除配对", "解除配對"));
      un.setAllCaps(false);
      un.setTextColor(theme.getDanger());
      capsule(un);
      focusable(un);
      // The lambda captures this row's entry, so each button revokes only its own device.
      un.setOnClickListener(v -> {
        // The service is looked up again at click time, because it may have started or stopped
        // since the list was drawn.
        NearboTvService sv = NearboTvService.live();
        if (sv != null) {
          sv.revoke(e.deviceId());
        } else {
          try {
            new com.selbevia.protocol.trust.FileTrustStore(
                new File(getFilesDir(), "nearbo-trust.json").toPath()).remove(e.deviceId());
          } catch (Exception ignored) { }
        }
        // Rebuilds the whole list, which drops the revoked row or shows the empty state.
        refresh();
      });
      row.addView(un, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      list.addView(row, rowParams());
    }
  }

  private GradientDrawable rowBackground() {
    // One shared row style from the theme, used for every device row.
    return NearboTvTheme.INSTANCE.rowBackground(this, false, 18);
  }

  // Capsule button: roomy padding so the label isn't clipped at 15sp, and an explicit minimum width
  // so short labels stay wide enough to read.
  private void capsule(Button b) {
    // This clears the TextView minimums from the default button style, so only the View minimums
    // set below apply: 110dp wide and 44dp high.
    b.setMinWidth(0);
    b.setMinimumWidth(dp(110));
    b.setMinHeight(0);
    b.setMinimumHeight(dp(44));
    b.setSingleLine(true);
    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    b.setPadding(dp(22), dp(10), dp(22), dp(10));
    // Removes the default press animation on elevation, so pressed buttons don't lift or cast a
    // changing shadow.
    b.setStateListAnimator(null);
  }

  private void focusable(View v) {
    v.setFocusable(true);
    // The unfocused style is applied first so the view looks right before any focus change; the
    // listener then switches it as d-pad focus moves.
    NearboTvTheme.INSTANCE.applyRowFocus(v, false);
    v.setOnFocusChangeListener((child, has) -> NearboTvTheme.INSTANCE.applyRowFocus(child, has));
  }

  private LinearLayout.LayoutParams rowParams() {
    // Double-brace init makes a fresh params object on each call, full width with a 10dp gap
    // below, so rows never share one instance.
    return new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT) {{
      bottomMargin = dp(10);
    }};
  }

  private int dp(int value) {
    // Scales by screen density and rounds, e.g. density 1.5 gives dp(22) = 33 px and dp(64) = 96
    // px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private void hideSystemUi() {
    // Sticky immersive mode hides the status and navigation bars. It runs in onCreate and onResume
    // so the bars are hidden again whenever the screen comes back.
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
  }
}
