package app.drawer;

import android.widget.ScrollView;

/** Puts a rebuilt list back at the scroll position it had. */
public final class ScrollRestoreRunnable implements Runnable {
    private final ScrollView scroll;
    private final int y;

    public ScrollRestoreRunnable(ScrollView scroll, int y, int unused) {
        this.scroll = scroll;
        this.y = y;
    }

    @Override
    public void run() {
        scroll.scrollTo(0, y);
    }
}
