/*
 * Runs one of several deferred HomeActivity tasks chosen by kind: scrolling the list to its end,
 * starting talk, closing the menu sheet, or polling the live state. Kind 3 and any higher kind
 * both poll. Each task reads late-initialized views that throw if used before they are assigned,
 * so these runnables must run only after the activity has set them up.
 */
package app.actions;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import dev.dalsavik.HomeActivity;
import dev.dalsavik.R;
import kotlin.jvm.internal.Intrinsics;

/** Runnables posted by HomeActivity, selected by kind. */
public final class HomeActivityRunnable implements Runnable {
    public final int kind; public final HomeActivity activity;
    public HomeActivityRunnable(HomeActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override public final void run() {
        switch (kind) {
            case 0:
                HomeActivity home = this.activity;
                // Scrolling happens only while the list is pinned to the bottom, so a runnable
                // posted after the user scrolls away does nothing.
                if (home.atBottom) {
                    ScrollView scrollView = home.scrollView;
                    if (scrollView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("scroll"); throw null;
                    }
                    ViewGroup viewGroup = home.listContainer;
                    if (viewGroup == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("list"); throw null;
                    }
                    int offset;
                    // With no list entries and no visible live block there is nothing to reach, so
                    // the target is 0. Otherwise the target is the height of the scroll view's
                    // only child, which ScrollView clamps to its maximum scroll.
                    if (viewGroup.getChildCount() == 0 && home.findViewById(R.id.live_container).getVisibility() != View.VISIBLE) {
                        offset = 0;
                    } else {
                        ViewGroup content = home.scrollView;
                        if (content == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("scroll"); throw null;
                        }
                        offset = content.getChildAt(0).getHeight();
                    }
                    scrollView.scrollTo(0, offset);
                    // The tap-to-input hint is hidden once the bottom is reached.
                    home.findViewById(R.id.input_tap).setVisibility(View.GONE);
                }
                return;
            case 1:
                this.activity.startTalk();
                return;
            case 2:
                HomeActivity home2 = this.activity;
                View view = home2.menuSheet;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("menuSheet"); throw null;
                }
                // Hiding before clearing means the emptied sheet is never shown; the menu click
                // rebuilds its children on the next open.
                view.setVisibility(View.GONE);
                ViewGroup sheet = home2.menuSheet;
                if (sheet == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("menuSheet"); throw null;
                }
                sheet.removeAllViews();
                return;
            case 3:
                HomeActivity.pollLive(this.activity);
                return;
            default:
                HomeActivity.pollLive(this.activity);
        }
    }
}
