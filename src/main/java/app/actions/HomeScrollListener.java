/*
 * Runs on every scroll of the home list. It decides whether the view is within 48 dp of the end
 * and shows or hides the input tap to match. It also records the position in chat history when a
 * scroll key is set.
 */
package app.actions;

import android.view.View;
import android.view.ViewGroup;

import dev.dalsavik.HomeActivity;
import dev.dalsavik.R;
import kotlin.jvm.internal.Intrinsics;

/** Tracks whether the home list is scrolled to the bottom and stores the scroll position. */
public final class HomeScrollListener implements View.OnScrollChangeListener {
    public final HomeActivity activity;
    public HomeScrollListener(HomeActivity activity) { this.activity = activity; }
    @Override public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        HomeActivity home = this.activity;
        ViewGroup scrollView = home.scrollView;
        if (scrollView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("scroll");
            throw null;
        }
        View child = scrollView.getChildAt(0);
        // Content height falls back to 0 when there is no child, so an empty list always counts as
        // at the bottom.
        int height = child != null ? child.getHeight() : 0;
        ViewGroup group = home.scrollView;
        if (group == null) {
            Intrinsics.throwUninitializedPropertyAccessException("scroll");
            throw null;
        }
        // Example, if dp(48) is 144 px: viewport 1000, content 3000 and scrollY 1900 give 2900 >=
        // 2856, so atBottom is true.
        home.atBottom = group.getHeight() + scrollY >= height - home.dp(48);
        home.findViewById(R.id.input_tap).setVisibility(home.atBottom ? View.GONE : View.VISIBLE);
        // An empty key leaves nothing to store the position under, so nothing is saved.
        if (home.scrollKey.length() > 0) {
            home.getApp().getHistory().updateScroll(scrollY, home.atBottom, home.scrollKey);
        }
    }
}
