// Stand-in for AndroidX RecyclerView's ListAdapter (not served here): keeps the submitted list and
// has the RecyclerView stand-in bind it again.
package androidx.recyclerview.widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final DiffUtil.ItemCallback<T> diffCallback;
    private List<T> currentList = Collections.emptyList();

    protected ListAdapter(DiffUtil.ItemCallback<T> diffCallback) { this.diffCallback = diffCallback; }

    public void submitList(List<T> list) { submitList(list, null); }

    public void submitList(List<T> list, Runnable commitCallback) {
        // No diff runs here: every item is rebound at once and the callback runs before returning,
        // unlike androidx.
        currentList = list == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(list));
        notifyDataSetChanged();
        if (commitCallback != null) commitCallback.run();
    }

    public List<T> getCurrentList() { return currentList; }
    protected T getItem(int position) { return currentList.get(position); }
    @Override public int getItemCount() { return currentList.size(); }
}
