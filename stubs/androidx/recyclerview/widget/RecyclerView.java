// Stand-in for androidx.recyclerview's RecyclerView (the androidx library is not served here). A
// ViewGroup that asks its adapter for view holders, binds them and lays out the rows that fall in
// view (rows of columns given by its GridLayoutManager), scrolls vertically at once or animated,
// keeps each holder's adapter position through the adapter's notify calls, and moves D-pad focus
// through its children, laying out further rows when focus runs past the last one laid out.
// Only the members the app calls are here: no touch scrolling, decorations or item animations.
package androidx.recyclerview.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.FocusFinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Arrays;

public class RecyclerView extends ViewGroup {

    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;

    /** Passed as a smooth scroll's duration, it lets the distance decide how long it takes. */
    private static final int UNDEFINED_DURATION = Integer.MIN_VALUE;

    /** Holders whose views are children now. */
    private final ArrayList<ViewHolder> attached = new ArrayList<>();
    /** Holders taken off screen, by view type, for the next rows to reuse. */
    private final SparseArray<ArrayList<ViewHolder>> pool = new SparseArray<>();
    private Adapter<?> adapter;
    private LayoutManager layout;
    /** Kept for getItemAnimator only: this stand-in animates no item changes. */
    private ItemAnimator itemAnimator;
    /** The position scrollToPosition asked for; the next layout brings it into view. */
    private int pendingScroll = NO_POSITION;
    /** Set by notifyDataSetChanged until the next layout has bound every holder again. */
    private boolean dataChanged;
    private boolean laidOut;
    /** While rows are laid out, the layout requests of the views being added are not passed up. */
    private boolean filling;
    private ValueAnimator smoothScroll;

    // State of one layout pass: where each row starts (the entry after the last row is the item
    // count), and the holders that were on screen and are not placed again yet.
    private int[] rowStart;
    private int rowCount;
    private ArrayList<ViewHolder> scrap;

    public RecyclerView(Context context) {
        super(context);
        // Focus goes to the items; the list itself takes it only when it shows none.
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) this.adapter.observers.remove(this);
        for (ViewHolder h : attached) removeView(h.itemView);
        attached.clear();
        pool.clear();
        this.adapter = adapter;
        if (this.adapter != null) this.adapter.observers.add(this);
        requestLayout();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        if (this.layout != null) this.layout.recyclerView = null;
        this.layout = layout;
        if (layout != null) layout.recyclerView = this;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    public void setItemAnimator(ItemAnimator animator) {
        itemAnimator = animator;
    }

    public ItemAnimator getItemAnimator() {
        return itemAnimator;
    }

    public int getChildAdapterPosition(View child) {
        if (child.getParent() != null && child.getParent() != this) {
            throw new IllegalArgumentException("View " + child + " is not a direct child of " + this);
        }
        ViewHolder h = holderOf(child);
        return h == null ? NO_POSITION : h.getBindingAdapterPosition();
    }

    /** The holder on screen for that position; none while a data set change awaits its layout. */
    public ViewHolder findViewHolderForAdapterPosition(int position) {
        if (dataChanged || position < 0) return null;
        for (ViewHolder h : attached) {
            if (h.getBindingAdapterPosition() == position) return h;
        }
        return null;
    }

    public void scrollToPosition(int position) {
        stopSmoothScroll();
        pendingScroll = position;
        requestLayout();
    }

    /** Scrolls the items vertically at once; x is ignored, as the grid only scrolls vertically. */
    @Override
    public void scrollBy(int x, int y) {
        scrollVertically(y);
    }

    /**
     * Scrolls by dy over duration milliseconds (worked out from the distance when undefined),
     * paced by the interpolator; it stops early at either end of the list.
     */
    public void smoothScrollBy(int dx, int dy, Interpolator interpolator, int duration) {
        stopSmoothScroll();
        if (dy == 0) return;
        if (duration == UNDEFINED_DURATION) {
            duration = Math.min(2000, (int) ((Math.abs(dy) / (float) Math.max(1, getHeight()) + 1) * 300));
        }
        ValueAnimator anim = ValueAnimator.ofInt(0, dy);
        anim.setInterpolator(interpolator != null ? interpolator : new DecelerateInterpolator());
        anim.setDuration(Math.max(0, duration));
        int[] done = {0};
        anim.addUpdateListener(a -> {
            int step = (Integer) a.getAnimatedValue() - done[0];
            int moved = scrollVertically(step);
            done[0] += moved;
            if (moved != step && a == smoothScroll) stopSmoothScroll();
        });
        smoothScroll = anim;
        anim.start();
    }

    private void stopSmoothScroll() {
        ValueAnimator anim = smoothScroll;
        smoothScroll = null;
        if (anim != null) anim.cancel();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopSmoothScroll();
        super.onDetachedFromWindow();
    }

    /**
     * Looks for the next item in the direction among those laid out. Up or down past the last
     * row laid out, further rows are laid out (off screen, a third of the height at a time)
     * until one holds an item to go to; focusing it then scrolls it into view. Nothing found in
     * the list leaves the search to the views around it.
     */
    @Override
    public View focusSearch(View focused, int direction) {
        FocusFinder finder = FocusFinder.getInstance();
        View found = finder.findNextFocus(this, focused, direction);
        boolean vertical = direction == FOCUS_UP || direction == FOCUS_DOWN;
        int extra = 0;
        while (found == null && vertical && adapter != null && layout != null) {
            extra += Math.max(1, getHeight() / 3);
            if (!layoutMore(direction == FOCUS_UP, extra)) break;
            found = finder.findNextFocus(this, focused, direction);
        }
        return found != null ? found : super.focusSearch(focused, direction);
    }

    /** A child taking focus asks its layout manager to bring the focused view on screen. */
    @Override
    public void requestChildFocus(View child, View focused) {
        if (layout != null && focused != null) {
            Rect rect = new Rect(0, 0, focused.getWidth(), focused.getHeight());
            offsetDescendantRectToMyCoords(focused, rect);
            offsetRectIntoDescendantCoords(child, rect);
            layout.requestChildRectangleOnScreen(this, child, rect, !laidOut, false);
        }
        super.requestChildFocus(child, focused);
    }

    @Override
    public void requestLayout() {
        if (!filling) super.requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
    }

    /**
     * Lays the rows out again around the focused item, else the first item on screen, or, after
     * scrollToPosition, around the asked position: at the top when it lies above the view, at
     * the bottom when below, where it is when it is already in full view.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = itemCount();
        int top = getPaddingTop(), bottom = getHeight() - getPaddingBottom();
        int target = pendingScroll;
        pendingScroll = NO_POSITION;
        ViewHolder first = firstHolder(count);
        ViewHolder anchor = null;
        if (target >= 0 && target < count) {
            ViewHolder h = holderAt(target, count);
            View v = h == null ? null : h.itemView;
            // A jump leaves the focused item behind, wherever it is.
            if (v == null) {
                boolean after = first != null && target > first.position;
                fill(target, after ? bottom : top, after, 0, 0, false);
            } else if (v.getTop() < top) {
                fill(target, top, false, 0, 0, false);
            } else if (v.getBottom() > bottom) {
                fill(target, bottom, true, 0, 0, false);
            } else {
                anchor = h;
            }
        }
        if (target < 0 || target >= count || anchor != null) {
            if (anchor == null) anchor = focusedHolder(count);
            if (anchor == null) anchor = first;
            if (anchor == null) fill(0, top, false, 0, 0, true);
            else fill(anchor.position, rowTop(anchor), false, 0, 0, true);
        }
        dataChanged = false;
        laidOut = true;
    }

    /**
     * Returns how far it scrolled: less than asked at either end of the list. A long way goes
     * a view's height at a time, so the views scrolled off are reused for those coming in.
     */
    private int scrollVertically(int dy) {
        int done = 0;
        while (done != dy) {
            ViewHolder first = firstHolder(itemCount());
            if (first == null) break;
            int limit = Math.max(1, getHeight());
            int step = Math.max(-limit, Math.min(limit, dy - done));
            int was = rowTop(first);
            int moved = was - fill(first.position, was - step, false, 0, 0, true);
            done += moved;
            if (moved != step) break;
        }
        invalidate();
        return done;
    }

    /** Lays out more rows above or below; false when there were none left to add. */
    private boolean layoutMore(boolean up, int extra) {
        ViewHolder first = firstHolder(itemCount());
        if (first == null) return false;
        int before = attached.size();
        fill(first.position, rowTop(first), false, up ? extra : 0, up ? 0 : extra, true);
        return attached.size() > before;
    }

    /**
     * Lays out the rows around the row of anchorPos, whose top (or bottom, with alignEnd) goes
     * at anchorEdge. Rows are added below and above until the view is covered, plus extraAbove
     * and extraBelow pixels, and (with keepFocus) on to the focused item when it lies within a
     * view's height more, so that focus keeps its view while it is scrolled in. Rows that would leave a gap at
     * either end of the list are pushed back against the edge. Views of rows no longer laid out
     * go to the pool. Returns the anchor row's final top.
     */
    private int fill(int anchorPos, int anchorEdge, boolean alignEnd, int extraAbove, int extraBelow,
            boolean keepFocus) {
        int count = itemCount();
        scrap = new ArrayList<>(attached);
        attached.clear();
        ArrayList<ViewHolder> dropped = new ArrayList<>();
        int result = anchorEdge;
        filling = true;
        try {
            if (count > 0) {
                int spans = layout.spans();
                rowStart = new int[count + 1];
                rowCount = 0;
                int used = spans;
                for (int p = 0; p < count; p++) {
                    int size = spanOf(p, spans);
                    if (used + size > spans) {
                        rowStart[rowCount++] = p;
                        used = 0;
                    }
                    used += size;
                }
                rowStart[rowCount] = count;

                View focusedChild = keepFocus ? getFocusedChild() : null;
                ViewHolder fh = focusedChild == null ? null : holderOf(focusedChild);
                int focusRow = fh != null && fh.position >= 0 && fh.position < count ? rowOf(fh.position) : -1;
                int top = getPaddingTop(), bottom = getHeight() - getPaddingBottom();
                int fillTop = (getClipToPadding() ? top : 0) - extraAbove;
                int fillBottom = (getClipToPadding() ? bottom : getHeight()) + extraBelow;

                ArrayList<Row> rows = new ArrayList<>();
                Row anchor = measureRow(rowOf(Math.min(anchorPos, count - 1)), spans);
                anchor.top = alignEnd ? anchorEdge - anchor.height : anchorEdge;
                rows.add(anchor);
                extendDown(rows, fillBottom, focusRow, spans);
                extendUp(rows, fillTop, focusRow, spans);
                Row last = rows.get(rows.size() - 1);
                if (last.index == rowCount - 1 && last.top + last.height < bottom) {
                    shift(rows, bottom - last.top - last.height);
                    extendUp(rows, fillTop, -1, spans);
                }
                Row first = rows.get(0);
                if (first.index == 0 && first.top > top) {
                    shift(rows, top - first.top);
                    extendDown(rows, fillBottom, -1, spans);
                }
                result = anchor.top;
                // Rows wholly outside the band are dropped, except the focused one.
                while (rows.size() > 1 && rows.get(0).index != focusRow
                        && rows.get(0).top + rows.get(0).height <= fillTop) {
                    dropped.addAll(Arrays.asList(rows.remove(0).holders));
                }
                while (rows.size() > 1 && rows.get(rows.size() - 1).index != focusRow
                        && rows.get(rows.size() - 1).top >= fillBottom) {
                    dropped.addAll(Arrays.asList(rows.remove(rows.size() - 1).holders));
                }
                for (Row row : rows) {
                    for (int i = 0; i < row.holders.length; i++) {
                        View v = row.holders[i].itemView;
                        LayoutParams lp = (LayoutParams) v.getLayoutParams();
                        int x = row.left[i] + lp.leftMargin, y = row.top + lp.topMargin;
                        v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
                        attached.add(row.holders[i]);
                    }
                }
            }
            dropped.addAll(scrap);
            for (ViewHolder h : dropped) {
                if (h.itemView.getParent() == this) removeView(h.itemView);
                h.position = NO_POSITION;
                h.stale = true;
                ArrayList<ViewHolder> free = pool.get(h.viewType);
                if (free == null) pool.put(h.viewType, free = new ArrayList<>());
                free.add(h);
            }
        } finally {
            filling = false;
            scrap = null;
        }
        return result;
    }

    private void extendDown(ArrayList<Row> rows, int limit, int focusRow, int spans) {
        Row last = rows.get(rows.size() - 1);
        while (last.index + 1 < rowCount && (last.top + last.height < limit
                || last.index < focusRow && last.top + last.height < limit + getHeight())) {
            Row next = measureRow(last.index + 1, spans);
            next.top = last.top + last.height;
            rows.add(next);
            last = next;
        }
    }

    private void extendUp(ArrayList<Row> rows, int limit, int focusRow, int spans) {
        Row first = rows.get(0);
        while (first.index > 0 && (first.top > limit
                || first.index > focusRow && focusRow >= 0 && first.top > limit - getHeight())) {
            Row prev = measureRow(first.index - 1, spans);
            prev.top = first.top - prev.height;
            rows.add(0, prev);
            first = prev;
        }
    }

    private static void shift(ArrayList<Row> rows, int dy) {
        for (Row row : rows) row.top += dy;
    }

    /**
     * Obtains, binds, adds and measures the views of one row. Each takes the width of its
     * columns; then, as in a grid, every one is made as tall as the row's tallest.
     */
    private Row measureRow(int index, int spans) {
        int from = rowStart[index];
        Row row = new Row(index, rowStart[index + 1] - from);
        int inner = getWidth() - getPaddingLeft() - getPaddingRight();
        int space = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
        int[] width = new int[row.holders.length];
        int span = 0;
        for (int i = 0; i < row.holders.length; i++) {
            int size = spanOf(from + i, spans);
            row.left[i] = getPaddingLeft() + span * inner / spans;
            width[i] = getPaddingLeft() + (span + size) * inner / spans - row.left[i];
            span += size;
            ViewHolder h = obtain(from + i);
            row.holders[i] = h;
            LayoutParams lp = (LayoutParams) h.itemView.getLayoutParams();
            int heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : lp.height == LayoutParams.MATCH_PARENT ? MeasureSpec.makeMeasureSpec(space, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            measureChild(h.itemView, lp, width[i], heightSpec);
            row.height = Math.max(row.height, h.itemView.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        for (int i = 0; i < row.holders.length; i++) {
            View v = row.holders[i].itemView;
            LayoutParams lp = (LayoutParams) v.getLayoutParams();
            int inside = row.height - lp.topMargin - lp.bottomMargin;
            if (v.getMeasuredHeight() != inside) {
                measureChild(v, lp, width[i], MeasureSpec.makeMeasureSpec(Math.max(0, inside), MeasureSpec.EXACTLY));
            }
        }
        return row;
    }

    private static void measureChild(View v, LayoutParams lp, int width, int heightSpec) {
        int avail = Math.max(0, width - lp.leftMargin - lp.rightMargin);
        int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(avail,
                        lp.width == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        v.measure(widthSpec, heightSpec);
    }

    /**
     * The holder for a position: the one that showed that item (by stable id after a data set
     * change, else by position), else a pooled one of its view type, else a new one. It is bound
     * unless it still shows the item unchanged, and added as a child.
     */
    @SuppressWarnings("unchecked")
    private ViewHolder obtain(int position) {
        Adapter<ViewHolder> a = (Adapter<ViewHolder>) adapter;
        int type = a.getItemViewType(position);
        long id = a.stableIds ? a.getItemId(position) : NO_ID;
        ViewHolder h = null;
        for (int i = 0; i < scrap.size() && h == null; i++) {
            ViewHolder s = scrap.get(i);
            boolean same = s.invalid && a.stableIds ? s.itemId == id : s.position == position;
            if (same && s.viewType == type) h = scrap.remove(i);
        }
        if (h == null) {
            ArrayList<ViewHolder> free = pool.get(type);
            if (free != null && !free.isEmpty()) h = free.remove(free.size() - 1);
        }
        if (h == null) {
            h = a.onCreateViewHolder(this, type);
            h.viewType = type;
        }
        if (h.stale || h.invalid || h.position != position) {
            h.position = position;
            h.itemId = id;
            h.stale = false;
            h.invalid = false;
            a.onBindViewHolder(h, position);
        }
        ViewGroup.LayoutParams lp = h.itemView.getLayoutParams();
        if (!(lp instanceof LayoutParams)) {
            h.itemView.setLayoutParams(lp = lp == null ? generateDefaultLayoutParams() : generateLayoutParams(lp));
        }
        ((LayoutParams) lp).holder = h;
        if (h.itemView.getParent() != this) addView(h.itemView);
        return h;
    }

    private int spanOf(int position, int spans) {
        return Math.min(spans, Math.max(1, layout.spanSize(position)));
    }

    private int rowOf(int position) {
        int r = Arrays.binarySearch(rowStart, 0, rowCount, position);
        return r >= 0 ? r : -r - 2;
    }

    private int itemCount() {
        return adapter == null || layout == null ? 0 : adapter.getItemCount();
    }

    private static int rowTop(ViewHolder h) {
        return h.itemView.getTop() - ((LayoutParams) h.itemView.getLayoutParams()).topMargin;
    }

    /** The holder on screen with the lowest position still in the list. */
    private ViewHolder firstHolder(int count) {
        ViewHolder first = null;
        for (ViewHolder h : attached) {
            if (h.position >= 0 && h.position < count && (first == null || h.position < first.position)) first = h;
        }
        return first;
    }

    private ViewHolder holderAt(int position, int count) {
        for (ViewHolder h : attached) {
            if (h.position == position && position < count) return h;
        }
        return null;
    }

    private ViewHolder focusedHolder(int count) {
        View child = getFocusedChild();
        ViewHolder h = child == null ? null : holderOf(child);
        return h != null && h.position >= 0 && h.position < count ? h : null;
    }

    static ViewHolder holderOf(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp instanceof LayoutParams ? ((LayoutParams) lp).holder : null;
    }

    // Adapter changes: positions of the holders on screen follow at once, and the next layout
    // binds what changed.

    void onDataSetChanged() {
        for (ViewHolder h : attached) h.invalid = true;
        dataChanged = true;
        requestLayout();
    }

    void onItemRangeChanged(int start, int count) {
        for (ViewHolder h : attached) {
            if (h.position >= start && h.position < start + count) h.stale = true;
        }
        requestLayout();
    }

    void onItemRangeInserted(int start, int count) {
        for (ViewHolder h : attached) {
            if (h.position >= start) h.position += count;
        }
        requestLayout();
    }

    void onItemRangeRemoved(int start, int count) {
        for (ViewHolder h : attached) {
            if (h.position >= start + count) h.position -= count;
            else if (h.position >= start) h.position = NO_POSITION;
        }
        requestLayout();
    }

    void onItemMoved(int from, int to) {
        for (ViewHolder h : attached) {
            if (h.position == from) h.position = to;
            else if (from < to && h.position > from && h.position <= to) h.position--;
            else if (from > to && h.position >= to && h.position < from) h.position++;
        }
        requestLayout();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    /** One row of a layout pass: its holders, their left edges, its top and height. */
    private static final class Row {
        final int index;
        final ViewHolder[] holders;
        final int[] left;
        int top;
        int height;

        Row(int index, int size) {
            this.index = index;
            holders = new ViewHolder[size];
            left = new int[size];
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final ArrayList<RecyclerView> observers = new ArrayList<>();
        boolean stableIds;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /** Read at bind time once stable ids are on; after a data set change they match views to items. */
        public long getItemId(int position) {
            return NO_ID;
        }

        public void setHasStableIds(boolean hasStableIds) {
            stableIds = hasStableIds;
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView rv : observers) rv.onDataSetChanged();
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            for (RecyclerView rv : observers) rv.onItemRangeChanged(positionStart, itemCount);
        }

        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            for (RecyclerView rv : observers) rv.onItemRangeInserted(positionStart, itemCount);
        }

        public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
            for (RecyclerView rv : observers) rv.onItemRangeRemoved(positionStart, itemCount);
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            for (RecyclerView rv : observers) rv.onItemMoved(fromPosition, toPosition);
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int viewType;
        long itemId = NO_ID;
        /** The item changed since the last bind. */
        boolean stale = true;
        /** A data set change came after the last bind, so the position means nothing yet. */
        boolean invalid;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The item's position in the adapter now, or NO_POSITION when it shows no item. */
        public final int getBindingAdapterPosition() {
            return invalid ? NO_POSITION : position;
        }
    }

    /** Lays out a RecyclerView's items; GridLayoutManager says how they fall into rows. */
    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        /** Columns in a row. */
        abstract int spans();

        /** Columns the item at that position takes. */
        abstract int spanSize(int position);

        void requestLayout() {
            if (recyclerView != null) recyclerView.requestLayout();
        }

        public int getPosition(View view) {
            ViewHolder h = holderOf(view);
            return h == null ? NO_POSITION : h.position;
        }

        /**
         * Scrolls so that rect (in child's coordinates) is on screen: a rectangle above the view
         * or taller than it shows its top, one below shows its bottom. Returns whether it
         * scrolled. focusedChildVisible is false on every call this stand-in makes.
         */
        public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect,
                boolean immediate, boolean focusedChildVisible) {
            int top = parent.getPaddingTop(), bottom = parent.getHeight() - parent.getPaddingBottom();
            int rectTop = child.getTop() + rect.top, rectBottom = rectTop + rect.height();
            int above = Math.min(0, rectTop - top), below = Math.max(0, rectBottom - bottom);
            int dy = above != 0 ? above : Math.min(rectTop - top, below);
            if (dy == 0) return false;
            if (immediate) parent.scrollBy(0, dy);
            else parent.smoothScrollBy(0, dy, null, UNDEFINED_DURATION);
            return true;
        }
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        ViewHolder holder;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /** The type setItemAnimator takes; this stand-in runs no item animations. */
    public abstract static class ItemAnimator {
    }
}
