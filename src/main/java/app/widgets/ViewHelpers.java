package app.widgets;

import android.view.ViewGroup;

import app.drawer.ViewFactory;

/** Layout helpers of the herd screens. */
public final class ViewHelpers {
    private ViewHelpers() {
    }

    /** Start margin of {@code units} reference units. */
    public static void applyMargin(int units, ViewFactory factory, ViewGroup.MarginLayoutParams params) {
        params.setMarginStart(factory.scale(units));
    }
}
