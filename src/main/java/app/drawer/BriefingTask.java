package app.drawer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import app.actions.ExecutorTask;
import dev.dalsavik.herdr.ui.BriefingActivity;

/**
 * Mode 0 builds a ViewFactory. Mode 1 resets and then closes the activity. Other modes post
 * ExecutorTask 3 to the UI thread.
 */
public final class BriefingTask implements Function0 {
    public final int mode;
    public final BriefingActivity activity;

    public BriefingTask(BriefingActivity briefingActivity, int i) {
        this.mode = i;
        this.activity = briefingActivity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        BriefingActivity briefingActivity = this.activity;
        switch (this.mode) {
            case 0:
                return new ViewFactory(briefingActivity);
            case 1:
                briefingActivity.markDismissed();
                briefingActivity.finish();
                return unit;
            default:
                // Posted through runOnUiThread so this mode can be invoked from any thread.
                briefingActivity.runOnUiThread(new ExecutorTask(3, briefingActivity));
                return unit;
        }
    }
}
