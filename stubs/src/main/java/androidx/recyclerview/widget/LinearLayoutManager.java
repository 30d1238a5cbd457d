// Stand-in for AndroidX RecyclerView's LinearLayoutManager (not served here): sets the direction
// in which the RecyclerView stand-in lays out its item views, all of which are shown.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;
    private boolean stackFromEnd;

    public LinearLayoutManager(Context context) { this(context, VERTICAL, false); }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        // reverseLayout is dropped and stackFromEnd is only stored, so the item order never
        // changes, unlike androidx.
        this.orientation = orientation;
    }

    public int getOrientation() { return orientation; }
    public boolean getStackFromEnd() { return stackFromEnd; }
    public void setStackFromEnd(boolean stackFromEnd) { this.stackFromEnd = stackFromEnd; }
    public int findFirstVisibleItemPosition() { return getItemCount() == 0 ? RecyclerView.NO_POSITION : 0; }
    public int findLastVisibleItemPosition() { return getItemCount() - 1; }
    public int findLastCompletelyVisibleItemPosition() { return getItemCount() - 1; }
}
