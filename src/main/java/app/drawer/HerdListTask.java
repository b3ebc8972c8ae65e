package app.drawer;

import dev.dalsavik.herdr.ui.HerdListActivity;

/**
 * Mode 0 closes the list. Mode 1 clears the host filter and goes back to the first row before
 * reloading. Any other mode builds a ViewFactory.
 */
public final class HerdListTask implements kotlin.jvm.functions.Function0 {
    public final int mode;
    public final HerdListActivity activity;

    public HerdListTask(HerdListActivity herdListActivity, int i) {
        this.mode = i;
        this.activity = herdListActivity;
    }

    @Override
    public final Object invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        HerdListActivity herdListActivity = this.activity;
        switch (this.mode) {
            case 0:
                herdListActivity.finish();
                return unit;
            case 1:
                // Both fields are reset before reload so the reload reads the cleared values.
                herdListActivity.hostFilter = null;
                herdListActivity.selectedIndex = 0;
                herdListActivity.reload();
                return unit;
            default:
                return new ViewFactory(herdListActivity);
        }
    }
}
