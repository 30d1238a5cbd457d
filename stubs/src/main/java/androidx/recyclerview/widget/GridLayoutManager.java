// Stand-in for AndroidX RecyclerView's GridLayoutManager (not served here): lays items out in one
// column through the LinearLayoutManager stand-in; the span count is kept.
package androidx.recyclerview.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    private final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        // A count below 1 is kept here, while androidx throws IllegalArgumentException.
        this.spanCount = spanCount;
    }

    public int getSpanCount() { return spanCount; }
}
