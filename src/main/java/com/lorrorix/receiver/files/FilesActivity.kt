/*
 * Shows a TV file browser: a sidebar of places from TvFiles and a grid with the chosen place's
 * folder, category or received files. Selecting a place or folder calls reload, which reads on a
 * worker pool and posts rows back. show then swaps them into rows, refits the columns, rebinds the
 * adapter and decides where the D-pad cursor lands. A load token drops results that are no longer
 * current. Thumbnails are decoded on the same pool, kept in a small cache keyed by absolute path,
 * and checked against the cell's tag before use. The focus fields (pendingFocus, lastRow,
 * lastAway, opening) carry the cursor across rebinds and between sidebar and grid.
 */
package com.lorrorix.receiver.files

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.ThumbnailUtils
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.TextUtils
import android.util.LruCache
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrorix.receiver.NearboTvDialog
import com.lorrorix.receiver.NearboTvTheme
import com.lorrorix.receiver.NearboTvToast
import com.lorrorix.receiver.PortraitHost
import com.lorrorix.receiver.R
import com.lorrorix.receiver.store.StoreIcons
import java.io.File
import java.util.concurrent.Executors

/**
 * The files page. The left pane lists the places; picking one shows its contents in the
 * grid on the right.
 */
class FilesActivity : Activity() {

  /**
   * The selected place and the folder being shown inside its tree; reload falls back to the
   * place's root when dir is null, and Back climbs dir until it equals that root.
   */
  private var place: TvFiles.Place? = null
  private var dir: File? = null

  /** A file to select once the list is on screen, handed over by the intent. */
  private var focusFile: File? = null

  /**
   * Backing list for the grid, replaced whole by show and read by the adapter, the span lookup,
   * focusList, mediaFolder and open; it is only changed on the main thread.
   */
  private val rows = ArrayList<Row>()
  private val adapter = Adapter()
  private lateinit var list: RecyclerView
  /**
   * Shared with the span-size lookup and with fitColumns, which changes its spanCount once the
   * grid's width is known.
   */
  internal lateinit var grid: GridLayoutManager
  private lateinit var placeList: LinearLayout
  private lateinit var heading: TextView
  private lateinit var hint: TextView
  private lateinit var empty: TextView
  private lateinit var allow: TextView
  private lateinit var theme: NearboTvTheme.Colors

  /**
   * Sidebar entries keyed by place id, rebuilt by showPlaces; used to repaint them, to find the
   * focused one and to send focus to the selected place.
   */
  private val placeViews = HashMap<String, TextView>()
  private var places = emptyList<TvFiles.Place>()

  /**
   * Two worker threads for folder reads and thumbnail decoding; work hands its results back
   * through main, and the pool is shut down in onDestroy.
   */
  private val io = Executors.newFixedThreadPool(2)
  private val main = Handler(Looper.getMainLooper())
  /**
   * Decoded thumbnails keyed by absolute path; as no entry size is defined, each bitmap counts as
   * one, so at most 120 stay cached whatever their byte size.
   */
  private val thumbs = LruCache<String, Bitmap>(120)
  /**
   * Raised by each reload that reaches the worker; a result is shown only if its token is still
   * the latest, so the last place or folder picked always wins.
   */
  private var loadToken = 0

  /** A row to put focus on once it has been laid out and scrolled into view. */
  private var pendingFocus = -1

  /** The first load brings the cursor along; the ones after leave it alone. */
  private var opening = true

  /** The grid row that last had focus. */
  private var lastRow = -1

  /** Where focus was before it moved onto the sidebar. */
  private var lastAway: View? = null

  /** Selects the place whose sidebar entry has focus, once the cursor rests there. */
  private val showFocused = Runnable {
    // Reads which entry is focused at the moment the delay ends, not when it was posted, so only
    // the entry the cursor stopped on is selected.
    val focused = placeViews.entries.firstOrNull { it.value.isFocused }?.key ?: return@Runnable
    if (focused == place?.id) return@Runnable
    places.find { it.id == focused }?.let { select(it) }
  }

  /**
   * Order matters: theme must be set before build reads its colours, and build assigns the
   * lateinit views that showPlaces, the listeners and select use. select comes last so the first
   * load still sees opening as true.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    theme = NearboTvTheme.colors(this)
    setContentView(PortraitHost.wrap(this, build()))
    places = TvFiles.places(this)
    showPlaces()
    // Tracks where focus came from so a jump into the sidebar can be sent back to the grid or to
    // the selected place.
    list.viewTreeObserver.addOnGlobalFocusChangeListener { _, v ->
      if (v == null) return@addOnGlobalFocusChangeListener
      // Place entries are direct children of placeList, so a parent check tells sidebar from
      // everything else.
      val inBar = v.parent === placeList
      if (!inBar) {
        lastAway = v
        return@addOnGlobalFocusChangeListener
      }
      val from = lastAway
      lastAway = null
      // Focus that reaches the sidebar from outside the grid goes back to the last row.
      if (from != null && from !== allow && !isInList(from) && lastRow >= 0) {
        list.post {
          list.findViewHolderForAdapterPosition(lastRow)?.itemView?.requestFocus()
        }
        return@addOnGlobalFocusChangeListener
      }
      // Otherwise it moves to the selected place's entry.
      if (from != null) {
        // Coming from the grid or the Allow button, focus snaps to the current place's entry
        // instead of whichever entry the D-pad hit; between entries lastAway is already null, so
        // moving along the sidebar is left alone.
        placeViews[place?.id]?.takeIf { it !== v }?.let { target -> list.post { target.requestFocus() } }
      }
    }
    // The hint text follows the input mode: one wording for a pointer, another for the D-pad.
    list.viewTreeObserver.addOnTouchModeChangeListener { showHint() }
    showHint()
    focusFile = intent?.getStringExtra(EXTRA_FOCUS)?.let { File(it) }
    val asked = intent?.getStringExtra(EXTRA_PLACE)
    // An id that matches no place, or no extra at all, opens the first place.
    select(places.find { it.id == asked } ?: places.first())
  }

  /**
   * An open page is reused for a new intent. Unlike onCreate, a missing or unknown place keeps the
   * current one, and the new focus file then waits for the next show.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    focusFile = intent.getStringExtra(EXTRA_FOCUS)?.let { File(it) }
    places = TvFiles.places(this)
    showPlaces()
    val asked = intent.getStringExtra(EXTRA_PLACE)
    val found = places.find { it.id == asked } ?: return
    // Lets the coming show move the cursor even if it is outside the grid.
    opening = true
    select(found)
  }

  private fun showHint() {
    hint.setText(
      if (list.isInTouchMode) R.string.files_hint_mouse else R.string.files_hint
    )
  }

  override fun onResume() {
    super.onResume()
    // The immersive, full-screen flags are applied again each time the page returns.
    window.decorView.systemUiVisibility = (
      View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        or View.SYSTEM_UI_FLAG_FULLSCREEN
        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      )
    // Rebuild the sidebar only if the places changed while the page was away.
    val now = TvFiles.places(this)
    // Places are compared by id plus folder path, in order; a label change alone does not rebuild
    // the sidebar.
    if (now.map { it.id + it.dir } != places.map { it.id + it.dir }) {
      places = now
      showPlaces()
    }
    // Reloads on every return so files added or deleted elsewhere appear; a load started in
    // onCreate may still be running, and its older token makes its result be dropped.
    if (place != null) reload()
  }

  override fun onDestroy() {
    // Interrupts running work; anything that still posts back is ignored through the isDestroyed
    // check in reload.
    io.shutdownNow()
    super.onDestroy()
  }

  /**
   * Builds the view tree in code: a root frame holding a row with the fixed-width sidebar panel
   * (title, hint, spacer, scrolling place list) and the content panel (heading over a stage where
   * the grid and the empty message overlap). It assigns the lateinit views as it goes.
   */
  private fun build(): View {
    val root = FrameLayout(this).apply { background = NearboTvTheme.pageBackground(this@FilesActivity) }

    val panel = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(22), dp(26), dp(22), dp(22))
      background = NearboTvTheme.panelBackground(this@FilesActivity)
    }
    panel.addView(TextView(this).apply {
      setText(R.string.store_app_files)
      setTextColor(theme.text)
      textSize = 32f
      typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
      includeFontPadding = false
    })
    hint = TextView(this).apply {
      setText(R.string.files_hint)
      setTextColor(theme.textWeak)
      textSize = 13f
      setPadding(0, dp(10), 0, dp(26))
      visibility = View.GONE
    }
    panel.addView(hint)
    panel.addView(View(this), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(30)))

    // The places, in a ScrollView so a short screen still reaches them all.
    placeList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    panel.addView(ScrollView(this).apply {
      isVerticalScrollBarEnabled = false
      overScrollMode = View.OVER_SCROLL_NEVER
      // The ScrollView itself takes no focus, so D-pad focus lands directly on the place entries.
      isFocusable = false
      addView(placeList, ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
      ))
    }, LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
    ))
    val body = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    body.addView(panel, LinearLayout.LayoutParams(dp(260), ViewGroup.LayoutParams.MATCH_PARENT).apply {
      setMargins(dp(30), dp(28), dp(10), dp(28))
    })

    val content = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      background = NearboTvTheme.panelBackground(this@FilesActivity)
      clipToOutline = true
      setPadding(dp(20), dp(18), dp(20), dp(10))
    }
    heading = text(18f, theme.textWeak, bold = true).apply {
      maxLines = 1
      // Truncating at the start keeps the deepest folder names readable when the path is long.
      ellipsize = TextUtils.TruncateAt.START
      setPadding(dp(8), dp(4), 0, dp(6))
      visibility = View.GONE
    }
    content.addView(heading)

    // The grid and the empty-state message share one frame.
    val stage = FrameLayout(this)
    // Starts at four columns; fitColumns sets the real count once the width is known.
    val manager = GridLayoutManager(this, 4)
    manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
      // A header takes every span, so each group title starts its own line and its files start
      // below it.
      override fun getSpanSize(position: Int): Int =
        if (rows.getOrNull(position) is Row.Header) manager.spanCount else 1
    }
    grid = manager
    list = RecyclerView(this).apply {
      layoutManager = grid
      adapter = this@FilesActivity.adapter
      // With no item animator, notifyDataSetChanged rebinds in place and tiles don't fade or slide
      // when a folder changes.
      itemAnimator = null
      // A focused tile scales up; without this it would be cropped at the panel's edge.
      clipChildren = false
      clipToPadding = false
      setPadding(dp(6), dp(8), dp(6), dp(8))
      isVerticalScrollBarEnabled = false
    }
    stage.addView(list, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
    ))
    // Refit the columns when the width changes.
    list.addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
      if (right - left != oldRight - oldLeft) fitColumns()
    }

    val message = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
    }
    empty = text(18f, theme.textDim).apply {
      gravity = Gravity.CENTER
      setLineSpacing(0f, 1.3f)
    }
    message.addView(empty)
    // Runtime permission requests exist only from API 23, so below that the button does nothing;
    // the answer arrives in onRequestPermissionsResult under ASK_STORAGE.
    allow = button(getString(R.string.files_allow_storage)).apply {
      visibility = View.GONE
      setOnClickListener {
        if (Build.VERSION.SDK_INT >= 23) {
          requestPermissions(TvFiles.storagePermissions(), ASK_STORAGE)
        }
      }
    }
    message.addView(allow, LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, dp(52)
    ).apply { topMargin = dp(22) })
    stage.addView(message, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
    ))
    content.addView(stage, LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
    ))

    body.addView(content, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
      setMargins(dp(10), dp(28), dp(30), dp(28))
    })
    root.addView(body, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
    ))
    return root
  }

  /**
   * Replaces every sidebar entry and the id map, so it runs again whenever places is reassigned.
   */
  private fun showPlaces() {
    placeList.removeAllViews()
    placeViews.clear()
    for (p in places) {
      val v = TextView(this).apply {
        text = p.label
        textSize = 19f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(20), 0, dp(12), 0)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        isFocusable = true
        isClickable = true
        setOnFocusChangeListener { view, focused ->
          paintPlace(view as TextView, p, focused)
          // A place is loaded only once the cursor rests on it.
          main.removeCallbacks(showFocused)
          // The 220 ms delay means skimming past entries loads none of them; each focus change
          // cancels the pending select.
          if (focused) main.postDelayed(showFocused, 220)
        }
        NearboTvTheme.clickOnRemoteOk(this)
        setOnClickListener {
          // Clicking the current place does not reload it, but still moves the cursor into the
          // grid.
          if (place?.id != p.id) select(p)
          focusList()
        }
      }
      paintPlace(v, p, false)
      placeViews[p.id] = v
      placeList.addView(v, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(56)
      ).apply { bottomMargin = dp(8) })
    }
  }

  /**
   * Focus beats selection: a focused entry uses the focus colours even if it is the current place,
   * and an entry that is neither has no background.
   */
  private fun paintPlace(v: TextView, p: TvFiles.Place, focused: Boolean) {
    val current = place?.id == p.id
    v.background = when {
      focused -> NearboTvTheme.rounded(theme.buttonFocus, 18f, this)
      current -> NearboTvTheme.rounded(theme.soft, 18f, this)
      else -> null
    }
    v.setTextColor(
      when {
        focused -> theme.buttonFocusText
        current -> theme.text
        else -> theme.textWeak
      }
    )
  }

  private fun select(p: TvFiles.Place) {
    place = p
    dir = p.dir
    // Every entry is repainted so the previous place loses its highlight and the new one gains it.
    placeViews.forEach { (id, v) -> paintPlace(v, places.first { it.id == id }, v.isFocused) }
    reload()
  }

  /** Re-reads the current folder on a worker and rebuilds the grid when it's back. */
  private fun reload() {
    val here = place ?: return
    val folder = dir ?: here.dir
    // The place's name plus the path of the folder under the place's root.
    val inside = folder.relativeTo(here.dir).path
    heading.text = "${here.label}  ›  " + inside.replace("/", "  ›  ")
    // The path shows only inside a subfolder of a real folder place.
    heading.visibility = if (folder != here.dir && here.category == null) View.VISIBLE else View.GONE

    // Checked on the main thread before any worker starts; the message comes with the Allow button
    // and no rows.
    if (here.shared && !TvFiles.canReadShared(this)) {
      show(emptyList(), getString(R.string.files_need_storage), needsPermission = true)
      return
    }
    // Results of an older load are dropped when they come back.
    val token = ++loadToken
    io.execute {
      // Three sources: a category collects files across storage; a received place at its root is
      // grouped by sender and day; anything else is listed as a plain folder.
      val out: List<Row> = here.category?.let { category ->
        TvFiles.collect(this@FilesActivity, category).map { f ->
          Row.Item(f, TvFiles.kind(f), TvFiles.size(this@FilesActivity, f.length()))
        }
      } ?: if (here.received && folder == here.dir) receivedRows(folder) else folderRows(folder)
      main.post {
        if (token != loadToken || isDestroyed) return@post
        // Received places have their own empty message; it is only seen when no Item rows came
        // back.
        show(out, getString(if (here.received) R.string.files_empty_received else R.string.files_empty))
      }
    }
  }

  /** Received files, newest first, grouped under sender and day. */
  private fun receivedRows(root: File): List<Row> {
    // Walks every subfolder, skips files whose own names start with a dot, and dates each file by
    // its recorded origin, or by its modification time with a blank sender when none is recorded.
    val stamped = root.walkTopDown()
      .filter { it.isFile && !it.name.startsWith(".") }
      .map { it to (TvFiles.origin(this, it) ?: TvFiles.Origin("", it.lastModified())) }
      .sortedByDescending { it.second.at }

    val out = ArrayList<Row>()
    var lastGroup: String? = null
    for ((f, origin) in stamped) {
      val sender = origin.sender.ifBlank { getString(R.string.files_unknown_sender) }
      // The header text combines sender and day, so one sender on two days gives two groups.
      val group = getString(R.string.files_group, sender, TvFiles.day(origin.at))
      // Headers are emitted only when the group changes between neighbours; if another sender's
      // file falls between two files of the same group, that group gets a second header.
      if (group != lastGroup) {
        out.add(Row.Header(group))
        lastGroup = group
      }
      out.add(Row.Item(f, TvFiles.kind(f), TvFiles.size(this, f.length())))
    }
    return out
  }

  /** A folder's visible contents: subfolders by name first, then the files. */
  private fun folderRows(folder: File): List<Row> {
    // A folder that can't be listed gives null here, which becomes an empty list and so the empty
    // message.
    val children = folder.listFiles()?.filterNot { it.name.startsWith(".") }.orEmpty()
    val (folders, files) = children.partition { it.isDirectory }
    val out = ArrayList<Row>()
    // Folders sort by name ignoring case, and their detail line counts only their entries not
    // starting with a dot, or 0 when they can't be listed.
    folders.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }).forEach { f ->
      out.add(
        Row.Item(
          f, TvFiles.Kind.FOLDER,
          getString(R.string.files_folder_count, f.list()?.count { !it.startsWith(".") } ?: 0)
        )
      )
    }
    // Files follow the folders, newest first.
    files.sortedByDescending { it.lastModified() }.forEach { f ->
      out.add(Row.Item(f, TvFiles.kind(f), TvFiles.size(this, f.length())))
    }
    return out
  }

  /**
   * Installs a new row list and decides where the cursor goes. The focused file is read before the
   * rows are replaced, because afterwards its position would point into the new list.
   */
  private fun show(out: List<Row>, emptyText: String, needsPermission: Boolean = false) {
    // Remember the focused file so the cursor can stay on it after the rebind.
    val hadFocus = list.hasFocus()
    val focused = list.focusedChild
    val at = focused?.let { list.getChildAdapterPosition(it) } ?: RecyclerView.NO_POSITION
    // Only a file tile is remembered; a focused header or no focus gives null.
    val workingOn = (rows.getOrNull(at) as? Row.Item)?.file

    rows.clear()
    rows.addAll(out)
    // Refits before notifying, since new rows can turn a folder into a media folder with larger
    // cells.
    fitColumns()
    adapter.notifyDataSetChanged()

    // Headers alone still count as nothing to show.
    val nothingToShow = rows.none { it is Row.Item }
    empty.text = emptyText
    empty.visibility = if (nothingToShow) View.VISIBLE else View.GONE
    allow.visibility = if (needsPermission) View.VISIBLE else View.GONE
    // INVISIBLE, not GONE: the grid keeps its size behind the message.
    list.visibility = if (nothingToShow) View.INVISIBLE else View.VISIBLE

    // A file asked for by the intent brings the cursor to the grid.
    val gotoFile = focusFile
    focusFile = null
    val first = opening
    opening = false
    // The cursor moves only if the grid had it, on the first load, when nothing on screen has
    // focus, or when the intent named a file; a reload while the cursor is in the sidebar leaves
    // it there.
    val moveFocus = hadFocus || first || currentFocus == null || gotoFile != null
    if (needsPermission && moveFocus) {
      allow.requestFocus()
    } else if (moveFocus) {
      // With an intent file, nearAt is -1, so a missing file lands on the first file instead of
      // the old position.
      if (!focusList(near = gotoFile ?: workingOn, nearAt = if (gotoFile != null) -1 else at)) {
        // Nothing to focus in the grid: fall back to the selected place.
        placeViews[place?.id]?.requestFocus()
      }
    }
  }

  /** Whether this folder is mostly photos and videos, and should therefore be shown large. */
  private fun mediaFolder(): Boolean {
    // Mostly means at least half: 3 media tiles out of 6 items gives 6 >= 6 and counts; 2 out of 5
    // gives 4 < 5 and doesn't. No items means no.
    val items = rows.filterIsInstance<Row.Item>()
    if (items.isEmpty()) return false
    return items.count { it.media } * 2 >= items.size
  }

  private fun fitColumns() {
    // For example, 900 usable pixels at density 2: plain cells of 200 px give 4 columns, media
    // cells of 340 px give 2, raised to the minimum of 3.
    val usable = list.width - list.paddingLeft - list.paddingRight
    if (usable <= 0) return
    val cell = if (mediaFolder()) MEDIA_CELL_DP else CELL_DP
    val columns = (usable / dp(cell)).coerceAtLeast(3)
    // Changed after the current layout pass has finished.
    if (columns != grid.spanCount) list.post { grid.spanCount = columns }
  }

  /**
   * Walks up the parent chain, so views nested inside a tile also count as in the grid.
   */
  private fun isInList(v: View): Boolean {
    var p = v.parent
    while (p != null) {
      if (p === list) return true
      p = p.parent
    }
    return false
  }

  /**
   * Hands the cursor to the grid: the row of [near] if it is there, else the nearest file
   * at or before [nearAt], else the first file. A row not laid out yet is scrolled to and
   * focused when it is bound.
   */
  private fun focusList(near: File? = null, nearAt: Int = RecyclerView.NO_POSITION): Boolean {
    // While the Allow button shows, it takes the cursor instead of the grid.
    if (allow.visibility == View.VISIBLE) return allow.requestFocus()
    val i = if (near != null) rows.indexOfFirst { it is Row.Item && it.file == near } else -1
    val target = when {
      i >= 0 -> i
      // Scans back from the old position for a file: with rows [Header, Item, Item, Header, Item]
      // and nearAt 3, row 3 is a header, so row 2 is picked. A position past the end is first
      // clamped to the last row.
      nearAt >= 0 -> (minOf(nearAt, rows.size - 1) downTo 0).firstOrNull { rows[it] is Row.Item }
        ?: rows.indexOfFirst { it is Row.Item }
      else -> rows.indexOfFirst { it is Row.Item }
    }
    if (target < 0) return false
    // A tile already on screen takes focus now; otherwise the grid scrolls and onBindViewHolder
    // focuses it when that position is bound. False means there is no file row at all.
    val holder = list.findViewHolderForAdapterPosition(target)
    holder?.itemView?.let { return it.requestFocus() }
    pendingFocus = target
    list.scrollToPosition(target)
    return true
  }

  /**
   * Reloads only when every requested permission is granted; a partial grant or an empty result,
   * as when the request is cancelled, shows the error toast.
   */
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode != ASK_STORAGE) return
    if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
      reload()
    } else {
      NearboTvToast.error(this, getString(R.string.files_storage_denied))
    }
  }

  /**
   * A folder is entered in place; any other file is handed to FileOpen with an optional list to
   * page through.
   */
  private fun open(item: Row.Item) {
    if (item.kind == TvFiles.Kind.FOLDER) {
      dir = item.file
      reload()
      return
    }
    // Page through what the folder shows of this kind, in the order it shows it.
    val page = rows.filterIsInstance<Row.Item>().filter { it.kind == item.kind }.map { it.file }
    // Only received files and categories page through their siblings; text never does.
    val siblings = if ((place?.received != true && place?.category == null) ||
      item.kind == TvFiles.Kind.TEXT
    ) {
      null
    } else {
      page
    }
    // siblings is null for plain folder places and for text files, so those open on their own.
    FileOpen.open(this, item.file, siblings)
  }

  /**
   * The which index follows the order of labels: 0 open, 1 delete, 2 details.
   */
  private fun actions(item: Row.Item) {
    val labels = arrayOf(
      getString(R.string.store_open),
      getString(R.string.files_delete),
      getString(R.string.files_details)
    )
    NearboTvDialog.Builder(this)
      .setTitle(item.file.name)
      .setItems(labels) { which ->
        when (which) {
          0 -> open(item)
          1 -> confirmDelete(item)
          2 -> details(item)
        }
      }
      .setNegativeButton(getString(android.R.string.cancel))
      .show()
  }

  private fun confirmDelete(item: Row.Item) {
    NearboTvDialog.Builder(this)
      .setTitle(getString(R.string.files_delete_title, item.file.name))
      .setMessage(
        getString(
          if (item.kind == TvFiles.Kind.FOLDER) R.string.files_delete_folder_body
          else R.string.files_delete_body
        )
      )
      .setPositiveButton(getString(R.string.files_delete)) {
        // Failures are swallowed; the reload afterwards shows whether the file is gone.
        runCatching {
          if (item.kind == TvFiles.Kind.FOLDER) item.file.deleteRecursively() else item.file.delete()
        }
        reload()
        false
      }
      .setDangerPositive(true)
      .setNegativeButton(getString(android.R.string.cancel))
      .show()
  }

  /**
   * Back is acted on when the key goes up. The key-down is swallowed under the same condition,
   * checked before dir changes, so the activity never sees a lone key-down.
   */
  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // Back goes up a folder before it leaves the page; its key-down is swallowed as well
    // so it doesn't reach the activity.
    if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
      val here = place
      val folder = dir
      if (here != null && folder != null && folder != here.dir) {
        // Climbing stops at the place root, where the condition above fails and Back leaves the
        // page as usual.
        dir = folder.parentFile
        reload()
        return true
      }
    }
    if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN &&
      place != null && dir != null && dir != place!!.dir
    ) return true
    return super.dispatchKeyEvent(event)
  }

  /**
   * Collects one line per known fact and shows them as a single message; the local rows shadows
   * the grid's rows field.
   */
  private fun details(item: Row.Item) {
    val f = item.file
    val rows = ArrayList<String>()
    rows.add(getString(R.string.files_detail_type, typeName(item.kind, f)))
    // Size is listed only for files, not folders.
    if (f.isFile) rows.add(getString(R.string.files_detail_size, TvFiles.size(this, f.length())))
    rows.add(getString(R.string.files_detail_date, TvFiles.date(f.lastModified())))
    // The sender line appears only when an origin with a non-blank sender is recorded.
    TvFiles.origin(this, f)?.sender?.takeIf { it.isNotBlank() }?.let {
      rows.add(getString(R.string.files_detail_from, it))
    }
    rows.add(getString(R.string.files_detail_path, f.absolutePath))
    NearboTvDialog.Builder(this)
      .setTitle(f.name)
      .setMessage(rows.joinToString("\n"))
      .setPositiveButton(getString(android.R.string.ok))
      .show()
  }

  /**
   * Every kind has its own string, except OTHER, which uses the upper-cased TvFiles.ext result or
   * the generic name when that is blank.
   */
  private fun typeName(kind: TvFiles.Kind, f: File): String = when (kind) {
    TvFiles.Kind.FOLDER -> getString(R.string.files_type_folder)
    TvFiles.Kind.PHOTO -> getString(R.string.files_type_photo)
    TvFiles.Kind.VIDEO -> getString(R.string.files_type_video)
    TvFiles.Kind.MUSIC -> getString(R.string.files_type_music)
    TvFiles.Kind.APK -> getString(R.string.files_type_apk)
    TvFiles.Kind.TEXT -> getString(R.string.files_type_text)
    TvFiles.Kind.OTHER -> TvFiles.ext(f).uppercase().ifBlank { getString(R.string.files_type_other) }
  }

  /**
   * Relies on the child order set up in onCreateViewHolder: image, name, detail line. Every
   * listener is set again on each bind, because holders are reused for other files.
   */
  private fun bindItem(row: LinearLayout, item: Row.Item) {
    val icon = row.getChildAt(0) as ImageView
    (row.getChildAt(1) as TextView).text = item.file.name
    (row.getChildAt(2) as TextView).text = item.meta

    icon.scaleType = ImageView.ScaleType.FIT_CENTER
    // Media stills already have rounded corners drawn in by picture, so only other kinds need the
    // outline clip.
    icon.clipToOutline = !item.media
    // The path in the tag lets a late thumbnail find out whether this image view still shows the
    // same file.
    icon.tag = item.file.absolutePath
    row.contentDescription = item.file.name

    // Photos and videos show nothing until their thumbnail arrives; other kinds get a
    // badge meanwhile.
    icon.setImageDrawable(
      thumbs.get(item.file.absolutePath)?.let { BitmapDrawable(resources, it) }
        ?: if (item.media) null else badge(item)
    )
    // Photos, videos and APKs get a decoded image; other kinds keep their badge.
    val wantsThumb = item.kind in setOf(TvFiles.Kind.PHOTO, TvFiles.Kind.VIDEO, TvFiles.Kind.APK)
    if (wantsThumb && thumbs.get(item.file.absolutePath) == null) {
      io.execute {
        // A decode that throws or returns null leaves the blank tile or badge in place and caches
        // nothing.
        val bmp = runCatching { thumbnail(item) }.getOrNull() ?: return@execute
        thumbs.put(item.file.absolutePath, bmp)
        // The cell may have been rebound to another file since this was decoded.
        main.post {
          if (icon.tag == item.file.absolutePath) {
            icon.setImageDrawable(BitmapDrawable(resources, bmp))
          }
        }
      }
    }

    // A reused holder gets the background that matches its current focus, not the one from the
    // previous file.
    row.background = if (row.isFocused) {
      NearboTvTheme.listRowBackground(this, true)
    } else {
      null
    }
    row.setOnFocusChangeListener { v, focused ->
      v.background = if (focused) NearboTvTheme.listRowBackground(this, true) else null
      if (focused) {
        NearboTvTheme.roundShadow(v)
        // Records the row so focus sent from outside can return to it through the global focus
        // listener.
        lastRow = list.getChildAdapterPosition(v)
      }
      v.animate().scaleX(if (focused) 1.05f else 1f).scaleY(if (focused) 1.05f else 1f)
        .setDuration(120).start()
    }
    row.setOnClickListener { open(item) }
    row.setOnLongClickListener { actions(item); true }
    // On a remote, holding OK or pressing Menu opens the actions.
    var menuOpen = false
    row.setOnKeyListener { _, code, event ->
      when (code) {
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
          // Holding OK opens the actions once; a short press opens the file.
          if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount > 0) {
            if (!menuOpen) { menuOpen = true; actions(item) }
          } else if (event.action == KeyEvent.ACTION_UP) {
            if (!menuOpen) open(item)
            menuOpen = false
          }
          true
        }
        KeyEvent.KEYCODE_MENU -> {
          // Actions open when Menu comes up; both OK and Menu are consumed, so they go no further.
          if (event.action == KeyEvent.ACTION_UP) actions(item); true
        }
        else -> false
      }
    }
  }

  /** A still for a media tile, with rounded corners; videos get a play symbol on top. */
  private fun picture(item: Row.Item): Bitmap? {
    // Targets the media cell size, so a still is at most MEDIA_CELL_DP on its longer side.
    val size = dp(MEDIA_CELL_DP)
    val frame = (if (item.kind == TvFiles.Kind.PHOTO) {
      // Read the dimensions first to pick a sample rate.
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeFile(item.file.path, bounds)
      var sample = 1
      // Doubles the sample while half the longer side still reaches the target: a 4000×3000 photo
      // with a 170-px target stops at 16, decoding at 250×188.
      while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= size) sample *= 2
      BitmapFactory.decodeFile(item.file.path, BitmapFactory.Options().apply {
        inSampleSize = sample
      })
    } else {
      ThumbnailUtils.createVideoThumbnail(
        item.file.path, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND
      )
    }) ?: return null

    // Scaled to fit, never up, rather than cropped.
    val fit = minOf(1f, size / maxOf(frame.width, frame.height).toFloat())
    // Continuing the example, fit is 170/250 = 0.68, giving 170×127; smaller frames keep fit at 1,
    // and each side is at least 1 pixel.
    val scaled = Bitmap.createScaledBitmap(
      frame,
      maxOf(1, (frame.width * fit).toInt()),
      maxOf(1, (frame.height * fit).toInt()),
      true
    )
    // Round the corners.
    val out = Bitmap.createBitmap(scaled.width, scaled.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    val bounds = RectF(0f, 0f, out.width.toFloat(), out.height.toFloat())
    // Drawing the scaled frame through a clamped shader into a rounded rectangle leaves the
    // corners transparent.
    canvas.drawRoundRect(bounds, dp(9).toFloat(), dp(9).toFloat(),
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
      })
    if (item.kind == TvFiles.Kind.VIDEO) {
      // A play symbol centred on the frame.
      canvas.save()
      // The circle's radius is 12% of the shorter side, and the triangle is sized from it, so the
      // symbol scales with the still.
      val r = out.width.coerceAtMost(out.height) * 0.12f
      canvas.translate(out.width / 2f, out.height / 2f)
      canvas.drawCircle(0f, 0f, r, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(140, 0, 0, 0)
      })
      canvas.drawPath(Path().apply {
        moveTo(-r * 0.35f, -r * 0.5f)
        lineTo(r * 0.55f, 0f)
        lineTo(-r * 0.35f, r * 0.5f)
        close()
      }, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
      canvas.restore()
    }
    return out
  }

  /** A coloured tile with the file's extension on it; folders use the files app icon. */
  private fun badge(item: Row.Item): Drawable {
    // Folders use an app-style icon instead of an extension tile.
    if (item.kind == TvFiles.Kind.FOLDER) {
      return StoreIcons.appIcon(
        this, R.drawable.ic_own_files, 0xFFF2B233.toInt(), StoreIcons.FILES
      )
    }
    // The tile's colour is chosen from the file's kind, with one shared colour for every other
    // kind.
    val color = when (item.kind) {
      TvFiles.Kind.PHOTO -> 0xFF27AE60
      TvFiles.Kind.VIDEO -> 0xFFE2574C
      TvFiles.Kind.MUSIC -> 0xFF9B51E0
      TvFiles.Kind.APK -> 0xFF16A085
      TvFiles.Kind.TEXT -> 0xFF607D8B
      else -> 0xFF8A97A0
    }
    val s = dp(ICON_DP)
    val bitmap = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color.toInt() }
    canvas.drawRoundRect(RectF(0f, 0f, s.toFloat(), s.toFloat()), s * 0.24f, s * 0.24f, bg)
    // Up to four letters of the extension, upper-cased; a file without one shows a question mark.
    val tag = TvFiles.ext(item.file).uppercase().take(4).ifBlank { "?" }
    val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      this.color = Color.WHITE
      typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
      textAlign = Paint.Align.CENTER
      // Four letters do not fit at the size three do.
      textSize = s * if (tag.length <= 3) 0.30f else 0.24f
    }
    // Moves the baseline by half the ascent plus descent so the letters sit centred vertically,
    // not on the middle line.
    val centre = s / 2f - (text.descent() + text.ascent()) / 2f
    canvas.drawText(tag, s / 2f, centre, text)
    return BitmapDrawable(resources, bitmap)
  }

  /**
   * Media kinds always return the rounded still from picture; an APK gets its own icon read from
   * the archive, and kinds without an image return null.
   */
  private fun thumbnail(item: Row.Item): Bitmap? {
    // Photos and videos get the large rounded still.
    if (item.media) return picture(item)
    val size = dp(ICON_DP)
    return when (item.kind) {
      TvFiles.Kind.PHOTO -> {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(item.file.path, bounds)
        // The largest sample that keeps both sides at least twice the icon.
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= size * 2 && bounds.outHeight / (sample * 2) >= size * 2) {
          sample *= 2
        }
        BitmapFactory.decodeFile(item.file.path, BitmapFactory.Options().apply {
          inSampleSize = sample
        })?.let { ThumbnailUtils.extractThumbnail(it, size * 2, size * 2) }
      }
      TvFiles.Kind.VIDEO -> ThumbnailUtils.createVideoThumbnail(
        item.file.path, MediaStore.Images.Thumbnails.MINI_KIND
      )?.let { ThumbnailUtils.extractThumbnail(it, size * 2, size * 2) }
      TvFiles.Kind.APK -> {
        // An archive the package manager can't parse yields no thumbnail.
        val info = packageManager.getPackageArchiveInfo(item.file.path, 0)?.applicationInfo
          ?: return null
        // The icon is loaded from the archive itself.
        info.sourceDir = item.file.path
        info.publicSourceDir = item.file.path
        info.loadIcon(packageManager)?.let { drawable ->
          val px = size * 2
          // The icon is drawn into a square twice the icon size for sharpness when shown at
          // ICON_DP.
          val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
          drawable.setBounds(0, 0, bmp.width, bmp.height)
          drawable.draw(Canvas(bmp))
          bmp
        }
      }
      else -> null
    }
  }

  /**
   * A focusable text button whose background and text colours change with focus, and which
   * responds to OK on the remote.
   */
  private fun button(label: String): TextView = text(17f, NearboTvTheme.buttonText(this, false), bold = true).apply {
    text = label
    gravity = Gravity.CENTER
    setPadding(dp(28), 0, dp(28), 0)
    isFocusable = true
    isClickable = true
    background = NearboTvTheme.buttonBackground(this@FilesActivity, false, true)
    setOnFocusChangeListener { view, focused ->
      view.background = NearboTvTheme.buttonBackground(this@FilesActivity, focused, true)
      (view as TextView).setTextColor(NearboTvTheme.buttonText(this@FilesActivity, focused))
    }
    NearboTvTheme.clickOnRemoteOk(this)
  }

  /**
   * The shared text factory: sp size, colour, and either a bold medium or a normal sans-serif
   * face, without font padding.
   */
  private fun text(sp: Float, color: Int, bold: Boolean = false): TextView = TextView(this).apply {
    setTextColor(color)
    textSize = sp
    includeFontPadding = false
    typeface = if (bold) Typeface.create("sans-serif-medium", Typeface.BOLD)
    else Typeface.create("sans-serif", Typeface.NORMAL)
  }

  /**
   * Rounds to the nearest pixel: dp(9) at density 1.5 is 13.5, which becomes 14.
   */
  private fun dp(value: Int): Int = Math.round(value * resources.displayMetrics.density)

  /**
   * A grid entry is either a full-width group title or a file tile.
   */
  private sealed class Row {
    class Header(val text: String) : Row()
    class Item(val file: File, val kind: TvFiles.Kind, val meta: String) : Row() {
      /**
       * Photos and videos get square picture tiles and count toward the media-folder check.
       */
      val media get() = kind == TvFiles.Kind.PHOTO || kind == TvFiles.Kind.VIDEO
    }
  }

  private class Holder(view: View) : RecyclerView.ViewHolder(view)

  /**
   * Reads rows directly, so any change to rows must be followed by a notify, as show does.
   */
  private inner class Adapter : RecyclerView.Adapter<Holder>() {

    override fun getItemCount(): Int = rows.size

    /**
     * 0 is a header, 1 an icon tile with name and details, 2 a square picture tile.
     */
    override fun getItemViewType(position: Int): Int = when (val row = rows[position]) {
      is Row.Header -> 0
      is Row.Item -> if (row.media) 2 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
      // Header rows are a bare TextView, which onBindViewHolder casts back.
      if (viewType == 0) {
        return Holder(text(15f, theme.textWeak, bold = true).apply {
          setPadding(dp(8), dp(16), 0, dp(8))
          layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
          )
        })
      }
      val media = viewType == 2
      val item = object : LinearLayout(this@FilesActivity) {
        // A media tile is square, as tall as its column is wide.
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
          super.onMeasure(widthMeasureSpec, if (media) widthMeasureSpec else heightMeasureSpec)
        }
      }.apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        isFocusable = true
        isFocusableInTouchMode = true
        isClickable = true
        setPadding(dp(6), dp(6), dp(6), dp(6))
        layoutParams = RecyclerView.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { setMargins(dp(3), dp(3), dp(3), dp(3)) }
      }
      item.addView(ImageView(this@FilesActivity).apply {
        clipToOutline = true
        // The corner radius follows the view's size when it's measured, so icon and picture tiles
        // share the same 9 dp corner.
        outlineProvider = object : ViewOutlineProvider() {
          override fun getOutline(view: View, outline: Outline) {
            outline.setRoundRect(0, 0, view.width, view.height, dp(9).toFloat())
          }
        }
      }, if (media) LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
      ) else LinearLayout.LayoutParams(dp(ICON_DP), dp(ICON_DP)))
      // A media tile is the picture alone; its name and details are hidden.
      if (media) item.setPadding(dp(3), dp(3), dp(3), dp(3))
      // Name and detail views are still added to media tiles, only hidden, so bindItem can find
      // the same three children in every tile.
      item.addView(text(13f, theme.text, bold = true).apply {
        if (media) visibility = View.GONE
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.MIDDLE
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(0, dp(6), 0, 0)
      }, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
      ))
      item.addView(text(11f, theme.textWeak).apply {
        if (media) visibility = View.GONE
        maxLines = 1
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(0, dp(2), 0, 0)
      }, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
      ))
      return Holder(item)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
      when (val row = rows[position]) {
        is Row.Header -> (holder.itemView as TextView).text = row.text
        is Row.Item -> {
          bindItem(holder.itemView as LinearLayout, row)
          // Completes a focusList call that had to scroll first; the marker is cleared so a later
          // rebind doesn't grab focus again.
          if (position == pendingFocus) {
            pendingFocus = -1
            // Posted so the tile is attached and laid out before it takes focus.
            holder.itemView.post { holder.itemView.requestFocus() }
          }
        }
      }
    }
  }

  companion object {
    /**
     * Request code that ties the Allow button's request to its result.
     */
    private const val ASK_STORAGE = 41
    /**
     * Sizes in dp: the badge icon, and the plain and media cell widths that fitColumns divides the
     * grid by.
     */
    private const val ICON_DP = 48
    private const val CELL_DP = 100
    private const val MEDIA_CELL_DP = 170

    const val FILES_BLUE = -13664019

    /** Where the page opens. Left out, it falls back to the first place. */
    const val EXTRA_PLACE = "place"

    /** A file to land the cursor on once the page is there. */
    const val EXTRA_FOCUS = "focus"
  }
}
