// Stand-in for AndroidX RecyclerView's item animator (not served here): items change without animation.
package androidx.recyclerview.widget;

/**
 * Concrete here, unlike the abstract AndroidX class, and nothing animates.
 */
public class SimpleItemAnimator extends RecyclerView.ItemAnimator {
    private boolean supportsChangeAnimations = true;

    public boolean getSupportsChangeAnimations() { return supportsChangeAnimations; }
    public void setSupportsChangeAnimations(boolean supports) { supportsChangeAnimations = supports; }
}
