// Stand-in for AndroidX RecyclerView (not served here): a vertical or horizontal LinearLayout that
// creates and binds a holder for each of its adapter's items, and binds again on each change (the
// holders it drops have no position from then on).
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecyclerView extends LinearLayout {
    public static final int NO_POSITION = -1;
    public static final int HORIZONTAL = LinearLayout.HORIZONTAL;
    public static final int VERTICAL = LinearLayout.VERTICAL;

    private Adapter adapter;
    private LayoutManager layoutManager;
    /**
     * Nothing here calls the animator.
     */
    private ItemAnimator itemAnimator = new SimpleItemAnimator();
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private final AdapterDataObserver rebinder = new AdapterDataObserver() {
        @Override public void onChanged() { rebuild(); }
    };

    public RecyclerView(Context context) { this(context, null); }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Adapter getAdapter() { return adapter; }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) this.adapter.unregisterAdapterDataObserver(rebinder);
        this.adapter = adapter;
        if (adapter != null) adapter.registerAdapterDataObserver(rebinder);
        rebuild();
    }

    public LayoutManager getLayoutManager() { return layoutManager; }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
            setOrientation(layoutManager.orientation);
        }
    }

    public ItemAnimator getItemAnimator() { return itemAnimator; }
    public void setItemAnimator(ItemAnimator animator) { itemAnimator = animator; }
    public void setHasFixedSize(boolean fixed) {}
    public void addOnScrollListener(OnScrollListener listener) { scrollListeners.add(listener); }
    public void removeOnScrollListener(OnScrollListener listener) { scrollListeners.remove(listener); }

    /** Every item has a view, so scrolling only tells the listeners. */
    public void scrollToPosition(int position) {
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) listener.onScrolled(this, 0, 0);
    }

    public void smoothScrollToPosition(int position) { scrollToPosition(position); }

    /** A finger's scroll: every item already shows, so the listeners hear of it and nothing moves. */
    @Override
    public void scrollBy(int x, int y) {
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) listener.onScrolled(this, x, y);
    }

    public int getChildAdapterPosition(View child) { return indexOfChild(child); }

    private final List<ViewHolder> holders = new ArrayList<>();

    public ViewHolder findViewHolderForAdapterPosition(int position) {
        return position >= 0 && position < holders.size() ? holders.get(position) : null;
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        // Each change drops every holder and creates new ones, while androidx reuses holders and
        // calls onViewRecycled, which this class never calls.
        removeAllViews();
        for (ViewHolder old : holders) old.position = NO_POSITION;
        holders.clear();
        if (adapter == null) return;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(i));
            holder.position = i;
            adapter.onBindViewHolder(holder, i, Collections.emptyList());
            addView(holder.itemView);
            holders.add(holder);
        }
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) listener.onScrolled(this, 0, 0);
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) { this.itemView = itemView; }

        public final int getAdapterPosition() { return position; }
        public final int getBindingAdapterPosition() { return position; }
        public final int getAbsoluteAdapterPosition() { return position; }
        public final int getLayoutPosition() { return position; }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<AdapterDataObserver> observers = new ArrayList<>();
        private boolean stableIds;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);
        public abstract void onBindViewHolder(VH holder, int position);
        public abstract int getItemCount();

        public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
            onBindViewHolder(holder, position);
        }

        public int getItemViewType(int position) { return 0; }
        public long getItemId(int position) { return NO_POSITION; }
        /**
         * There is no check here, while androidx throws IllegalStateException once an observer is
         * registered.
         */
        public void setHasStableIds(boolean hasStableIds) { stableIds = hasStableIds; }
        public final boolean hasStableIds() { return stableIds; }
        public void onViewRecycled(VH holder) {}
        public void registerAdapterDataObserver(AdapterDataObserver observer) { observers.add(observer); }
        public void unregisterAdapterDataObserver(AdapterDataObserver observer) { observers.remove(observer); }

        public final void notifyDataSetChanged() {
            for (AdapterDataObserver observer : new ArrayList<>(observers)) observer.onChanged();
        }

        public final void notifyItemChanged(int position) { notifyItemRangeChanged(position, 1); }

        /**
         * The payload is dropped, so onBindViewHolder always gets an empty payload list, unlike
         * androidx.
         */
        public final void notifyItemChanged(int position, Object payload) { notifyItemRangeChanged(position, 1); }

        public final void notifyItemRangeChanged(int start, int count) {
            for (AdapterDataObserver observer : new ArrayList<>(observers)) observer.onItemRangeChanged(start, count);
        }

        public final void notifyItemInserted(int position) { notifyItemRangeInserted(position, 1); }

        public final void notifyItemRangeInserted(int start, int count) {
            for (AdapterDataObserver observer : new ArrayList<>(observers)) observer.onItemRangeInserted(start, count);
        }

        public final void notifyItemRemoved(int position) { notifyItemRangeRemoved(position, 1); }

        public final void notifyItemRangeRemoved(int start, int count) {
            for (AdapterDataObserver observer : new ArrayList<>(observers)) observer.onItemRangeRemoved(start, count);
        }

        public final void notifyItemMoved(int from, int to) {
            for (AdapterDataObserver observer : new ArrayList<>(observers)) observer.onItemRangeMoved(from, to, 1);
        }
    }

    /** Each range change falls back to onChanged, which rebinds every item. */
    public abstract static class AdapterDataObserver {
        public void onChanged() {}
        public void onItemRangeChanged(int start, int count) { onChanged(); }
        public void onItemRangeChanged(int start, int count, Object payload) { onItemRangeChanged(start, count); }
        public void onItemRangeInserted(int start, int count) { onChanged(); }
        public void onItemRangeRemoved(int start, int count) { onChanged(); }
        public void onItemRangeMoved(int from, int to, int count) { onChanged(); }
    }

    public abstract static class OnScrollListener {
        /**
         * This is never called here, since only onScrolled is sent, while androidx also reports
         * scroll state changes.
         */
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {}
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {}
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
        int orientation = VERTICAL;

        public int getItemCount() {
            return recyclerView == null || recyclerView.adapter == null ? 0 : recyclerView.adapter.getItemCount();
        }

        public int getChildCount() { return recyclerView == null ? 0 : recyclerView.getChildCount(); }

        /** Every item is laid out and nothing scrolls, so there is no position to keep. */
        public android.os.Parcelable onSaveInstanceState() { return null; }

        public void onRestoreInstanceState(android.os.Parcelable state) {}

        public void scrollToPosition(int position) {
            if (recyclerView != null) recyclerView.scrollToPosition(position);
        }
    }

    public static class ItemAnimator {}
}
