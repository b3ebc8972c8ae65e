/*
 * One-shot pre-draw listener that scrolls a ScrollView to the bottom of its content once layout
 * has given that content a height.
 */
package app.drawer;

import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public final class ScrollToBottomListener implements ViewTreeObserver.OnPreDrawListener {
    public final ScrollView scroll;
    public final LinearLayout content;

    public ScrollToBottomListener(ScrollView scroll, LinearLayout content) {
        this.scroll = scroll;
        this.content = content;
    }

    @Override
    public final boolean onPreDraw() {
        ScrollView scrollView = this.scroll;
        // Unregisters itself first, so the scroll happens only on the first draw after
        // registration; returning true lets that draw go ahead.
        scrollView.getViewTreeObserver().removeOnPreDrawListener(this);
        scrollView.scrollTo(0, this.content.getHeight());
        return true;
    }
}
