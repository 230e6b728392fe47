package com.lorrorix.receiver

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Binds [LauncherEntry]s into [TileCell]s. The RecyclerView recycles views, so click/focus/key
 * actions read the CURRENT binding position via the bindingAdapterPosition inside each
 * listener instead of a captured value.
 *
 * Artwork never blocks a tile: the bitmap is produced off the main thread and applied on the
 * main thread only if the artwork gate still accepts the bound identity.
 */
class LauncherTileAdapter(
    private val tileW: Int,
    private val tileH: Int,
    private val listener: Listener,
) : RecyclerView.Adapter<LauncherTileAdapter.VH>() {

    interface Listener {
        /** A tile received focus. */
        fun onTileFocused(pos: Int, cell: TileCell)
        fun onTileClicked(pos: Int, cell: TileCell)
        /** Remote key pressed while the tile owns focus. Return true to consume. */
        fun onTileKey(pos: Int, cell: TileCell, keyCode: Int): Boolean
    }

    class VH(val cell: TileCell) : RecyclerView.ViewHolder(cell)

    var entries: List<LauncherEntry> = ArrayList()
        private set
    /** Leading entries that are dock tiles. */
    var dockCount: Int = 0
    private var dockHidden: Boolean = false
    /** Grid columns. */
    var columns: Int = 5
    /** Last remote-arrow direction, passed to the focus look. */
    var lastDx: Int = 0
    var lastDy: Int = 0
    /** Rebinds all tiles so visible artwork repaints. */
    fun refreshArtwork() {
        // An empty adapter sends no range change.
        if (itemCount > 0) notifyItemRangeChanged(0, itemCount)
    }

    private val loader: ExecutorService = Executors.newFixedThreadPool(2)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val artGate = LauncherArtworkGate()

    fun invalidateArtwork() {
        artGate.invalidate()
    }

    /**
     * Sends no notify; takes effect when tiles are next bound.
     */
    fun setDockHidden(hidden: Boolean) {
        dockHidden = hidden
    }

    /**
     * Submit fully-built entries. Stable ids combine a per-key id with the occurrence index so
     * duplicate keys keep distinct RecyclerView identities.
     */
    fun submit(list: List<LauncherEntry>) {
        val old = entries
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = list.size
            override fun areItemsTheSame(oi: Int, ni: Int) = old[oi].key == list[ni].key
            override fun areContentsTheSame(oi: Int, ni: Int) = old[oi] == list[ni]
        })
        // Replaced before dispatchUpdatesTo so itemCount matches the new list while updates are
        // applied; the copy keeps later changes to the caller's list out.
        entries = list.toMutableList()
        val occurrences = HashMap<String, Int>()
        val keyIds = HashMap<String, Long>()
        var nextKeyId = 1L
        // Ids are rebuilt before dispatch so getItemId already sees the new list; key ids count
        // from 1 in order of first appearance.
        ids = LongArray(list.size) { index ->
            val key = list[index].key
            val occurrence = occurrences.getOrDefault(key, 0)
            occurrences[key] = occurrence + 1
            val keyId = keyIds.getOrPut(key) { nextKeyId++ }
            // Key id sits above the low 8 bits and the occurrence index fills them; e.g. key id 2,
            // third occurrence: 2 shl 8 or 2 = 514.
            keyId shl 8 or occurrence.toLong()
        }
        diff.dispatchUpdatesTo(this)
    }

    private var ids = LongArray(0)

    override fun getItemId(position: Int): Long {
        val current = ids
        // Out of range falls back to the position itself.
        return if (position in current.indices) current[position] else position.toLong()
    }

    override fun getItemCount() = entries.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val cell = TileCell(parent.context, tileW, tileH)
        cell.layoutParams = RecyclerView.LayoutParams(tileW, tileH)
        val vh = VH(cell)

        // One listener per cell, reading the live position at event time.
        cell.setOnFocusChangeListener { _, hasFocus ->
            val pos = vh.bindingAdapterPosition
            // Only dock tiles show their focus label above the tile.
            cell.focusLabelAbove = pos != RecyclerView.NO_POSITION && pos < dockCount
            // The label placement is set first so the focus look uses it.
            cell.setFocusedLook(hasFocus, lastDx, lastDy, cell.focusLabelEnabled)
            if (hasFocus && pos != RecyclerView.NO_POSITION) listener.onTileFocused(pos, cell)
        }
        cell.setOnClickListener {
            val pos = vh.bindingAdapterPosition
            // Skips NO_POSITION, which is negative.
            if (pos >= 0) listener.onTileClicked(pos, cell)
        }
        cell.setOnKeyListener { _, keyCode, event ->
            val pos = vh.bindingAdapterPosition
            // Only ACTION_DOWN is forwarded to the listener.
            event.action == KeyEvent.ACTION_DOWN && pos >= 0 &&
                listener.onTileKey(pos, cell, keyCode)
        }
        return vh
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val entry = entries[position]
        val cell = holder.cell
        val spacer = entry.kind == LauncherEntryKind.SPACER

        // This always yields false for every entry.
        cell.focusLabelEnabled = showsOuterFocusLabel(
            entry.kind,
            ownPackage = entry.app?.component?.packageName == cell.context.packageName,
            hasBanner = entry.app?.banner != null,
        )
        // Hidden dock tiles and spacers are invisible and leave focus traversal.
        val dockCollapsed = dockHidden && position < dockCount
        // INVISIBLE keeps the grid slot, so later tiles do not shift.
        cell.visibility = if (dockCollapsed || spacer) View.INVISIBLE else View.VISIBLE
        cell.isFocusable = !dockCollapsed && !spacer

        // The app stamp is part of identity, so a changed stamp under the same key reloads art;
        // entries without an app use 0.
        val identity = entry.key + "@" + (entry.app?.stamp ?: 0L)
        val artworkGeneration = artGate.current()
        // Spacers still record identity and generation so a later bind as a real tile never
        // matches stale art.
        if (spacer) {
            cell.image.setImageDrawable(null)
            cell.tag = identity
            cell.boundGeneration = artworkGeneration
            return
        }
        cell.label.text = entry.label
        cell.contentDescription = entry.label

        // Keep the current image only if identity and artwork generation are unchanged.
        val sameImage = cell.tag == identity &&
            cell.boundGeneration == artworkGeneration
        // Stored before loading so a late result from the previous binding fails the gate check.
        cell.tag = identity
        cell.boundGeneration = artworkGeneration
        // Matching identity with no drawable, from an unfinished or failed load, loads again.
        if (sameImage && cell.image.drawable != null) return
        // Clears the recycled cell so it never shows the previous entry's art.
        cell.image.setImageDrawable(null)

        val ctx = cell.context
        val w = tileW
        val h = tileH
        // The loader may already be shut down; a rejected task is ignored.
        runCatching {
            loader.execute {
                // On failure the error is logged and the tile stays blank.
                val bmp = runCatching { LauncherArt.tile(ctx, entry, w, h) }
                    .onFailure { Log.w("LauncherTiles", "tile art failed: ${entry.key}", it) }
                    .getOrNull() ?: return@execute
                // Views are touched only on the main thread.
                mainHandler.post {
                    // Apply only if the gate still accepts this binding.
                    if (artGate.accepts(artworkGeneration, identity, cell.tag as? String)) {
                        cell.image.setImageBitmap(bmp)
                    }
                }
            }
        }
    }

    fun shutdown() {
        artGate.close()
        // Queued loads still run; later binds get rejected tasks, which runCatching absorbs.
        loader.shutdown()
    }
}

/**
 * Returns false for every input; all parameters are ignored.
 */
fun showsOuterFocusLabel(
    @Suppress("UNUSED_PARAMETER") kind: LauncherEntryKind,
    @Suppress("UNUSED_PARAMETER") ownPackage: Boolean,
    @Suppress("UNUSED_PARAMETER") hasBanner: Boolean,
): Boolean = false
