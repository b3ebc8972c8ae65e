/*
 * Callback for the herd list screen, keyed by mode. Mode 0 finishes the activity. Mode 1 clears
 * the host filter, moves the selection to the first entry and reloads. Any other mode returns a
 * new ViewFactory.
 */
package app.drawer;

import dev.dalsavik.herdr.ui.HerdListActivity;

public final class HerdListTask implements kotlin.jvm.functions.Function0 {
    public final int mode;
    public final HerdListActivity activity;

    public HerdListTask(HerdListActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        switch (this.mode) {
            case 0:
                activity.finish();
                return unit;
            case 1:
                // Filter and index are reset before reload, so the reload sees the unfiltered list
                // starting from the top.
                activity.hostFilter = null;
                activity.selectedIndex = 0;
                activity.reload();
                return unit;
            default:
                return new ViewFactory(activity);
        }
    }
}
