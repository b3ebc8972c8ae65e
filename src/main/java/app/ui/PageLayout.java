package app.ui;

import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A page built by {@link ViewFactory#createPage}: the root column, the body that screens fill,
 * the scroll view around the body (the wheel's target) and the header row with the back button.
 */
public final class PageLayout {
    public final LinearLayout root;
    public final LinearLayout body;
    public final ScrollView scroll;
    public final LinearLayout header;
    /** The body and the scroll view under the names some screens use. */
    public final LinearLayout content;
    public final ScrollView scrollView;
    public final ScrollView scroller;

    public PageLayout(LinearLayout root, LinearLayout body, ScrollView scroll, LinearLayout header) {
        this.root = root;
        this.body = body;
        this.scroll = scroll;
        this.header = header;
        this.content = body;
        this.scrollView = scroll;
        this.scroller = scroll;
    }

    /** The root, as the content view of a screen. */
    public LinearLayout getView() {
        return root;
    }

    /** The scroll view, as the wheel's target. */
    public ScrollView getScrollTarget() {
        return scroll;
    }

    public ScrollView getWheelTarget() {
        return scroll;
    }
}
