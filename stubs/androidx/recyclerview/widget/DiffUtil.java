// Stand-in for androidx.recyclerview's DiffUtil (the androidx library is not served here): works
// out how an old list became a new one, from a Callback that says which items are the same and
// which of those kept their contents, and tells an adapter as removals, moves, insertions and
// changes. It keeps the longest common subsequence of same items in place (found by dynamic
// programming over what lies between the common head and tail), pairs the other same items as
// moves, and counts the rest as removed or inserted. Only the members the app calls are here.
package androidx.recyclerview.widget;

import java.util.ArrayList;
import java.util.Arrays;

public class DiffUtil {

    private DiffUtil() {
    }

    public abstract static class Callback {
        public abstract int getOldListSize();

        public abstract int getNewListSize();

        public abstract boolean areItemsTheSame(int oldItemPosition, int newItemPosition);

        public abstract boolean areContentsTheSame(int oldItemPosition, int newItemPosition);
    }

    public static DiffResult calculateDiff(Callback cb) {
        int n = cb.getOldListSize(), m = cb.getNewListSize();
        int[] newToOld = new int[m];
        Arrays.fill(newToOld, -1);
        boolean[] oldMatched = new boolean[n];
        // The common head and tail pair up directly; the table only covers what lies between.
        int head = 0;
        while (head < n && head < m && cb.areItemsTheSame(head, head)) head++;
        int tail = 0;
        while (tail < n - head && tail < m - head && cb.areItemsTheSame(n - 1 - tail, m - 1 - tail)) tail++;
        int rows = n - head - tail, cols = m - head - tail;
        // lcs[i][j]: length of the longest common subsequence of old[head+i..] and new[head+j..].
        int[][] lcs = new int[rows + 1][cols + 1];
        for (int i = rows - 1; i >= 0; i--) {
            for (int j = cols - 1; j >= 0; j--) {
                lcs[i][j] = cb.areItemsTheSame(head + i, head + j) ? lcs[i + 1][j + 1] + 1
                        : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
            }
        }
        for (int k = 0; k < head; k++) newToOld[k] = k;
        for (int k = 0; k < tail; k++) newToOld[m - 1 - k] = n - 1 - k;
        for (int i = 0, j = 0; i < rows && j < cols; ) {
            if (cb.areItemsTheSame(head + i, head + j)) {
                newToOld[head + j] = head + i;
                i++;
                j++;
            } else if (lcs[i + 1][j] >= lcs[i][j + 1]) {
                i++;
            } else {
                j++;
            }
        }
        for (int j = 0; j < m; j++) if (newToOld[j] >= 0) oldMatched[newToOld[j]] = true;
        // Same items left outside the subsequence have moved.
        boolean[] moved = new boolean[m];
        for (int j = 0; j < m; j++) {
            if (newToOld[j] >= 0) continue;
            for (int i = 0; i < n; i++) {
                if (!oldMatched[i] && cb.areItemsTheSame(i, j)) {
                    newToOld[j] = i;
                    oldMatched[i] = true;
                    moved[j] = true;
                    break;
                }
            }
        }
        boolean[] changed = new boolean[m];
        for (int j = 0; j < m; j++) changed[j] = newToOld[j] >= 0 && !cb.areContentsTheSame(newToOld[j], j);
        return new DiffResult(n, newToOld, moved, changed);
    }

    public static class DiffResult {
        private final int oldSize;
        private final int[] newToOld;
        private final boolean[] moved;
        private final boolean[] changed;

        DiffResult(int oldSize, int[] newToOld, boolean[] moved, boolean[] changed) {
            this.oldSize = oldSize;
            this.newToOld = newToOld;
            this.moved = moved;
            this.changed = changed;
        }

        /**
         * Tells the adapter, whose data is already the new list: removals from the end first, so
         * the positions before stay valid; then each moved item, in new order, goes just after the
         * placed items that precede it; then insertions in new order, and changes at their final
         * positions.
         */
        public void dispatchUpdatesTo(RecyclerView.Adapter<?> adapter) {
            int m = newToOld.length;
            boolean[] kept = new boolean[oldSize];
            for (int old : newToOld) if (old >= 0) kept[old] = true;
            for (int i = oldSize - 1; i >= 0; i--) if (!kept[i]) adapter.notifyItemRangeRemoved(i, 1);
            // The remaining items in their current order, each named by its new position.
            int[] oldToNew = new int[oldSize];
            for (int j = 0; j < m; j++) if (newToOld[j] >= 0) oldToNew[newToOld[j]] = j;
            ArrayList<Integer> current = new ArrayList<>();
            for (int i = 0; i < oldSize; i++) if (kept[i]) current.add(oldToNew[i]);
            boolean[] placed = new boolean[m];
            for (int j = 0; j < m; j++) placed[j] = newToOld[j] >= 0 && !moved[j];
            for (int j = 0; j < m; j++) {
                if (!moved[j]) continue;
                int from = current.indexOf(j);
                current.remove(from);
                int to = 0;
                for (int k = 0; k < current.size(); k++) if (placed[current.get(k)] && current.get(k) < j) to = k + 1;
                current.add(to, j);
                placed[j] = true;
                if (from != to) adapter.notifyItemMoved(from, to);
            }
            for (int j = 0; j < m; j++) if (newToOld[j] < 0) adapter.notifyItemRangeInserted(j, 1);
            for (int j = 0; j < m; j++) if (changed[j]) adapter.notifyItemRangeChanged(j, 1);
        }
    }
}
