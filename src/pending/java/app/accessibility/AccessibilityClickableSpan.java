/*
 * Turns a click on a span of text into an accessibility action. onClick passes the stored action
 * ID to the listener, with a new bundle holding the span's ID under
 * "ACCESSIBILITY_CLICKABLE_SPAN_ID", so the listener can tell which span was clicked.
 */
package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AccessibilityClickableSpan extends ClickableSpan {
    private final int actionId;
    private final Season listener;
    private final int spanId;

    public AccessibilityClickableSpan(int spanId, Season listener, int actionId) {
        this.spanId = spanId;
        this.listener = listener;
        this.actionId = actionId;
    }

    @Override
    public final void onClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.spanId);
        this.listener.onAccessibilityAction(this.actionId, bundle);
    }
}
