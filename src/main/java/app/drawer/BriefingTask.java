/*
 * Callback for the briefing screen whose mode picks the action. Mode 0 returns a new ViewFactory
 * for the activity. Mode 1 marks the briefing dismissed and finishes the activity. Any other mode
 * posts an ExecutorTask with code 3 to the UI thread.
 */
package app.drawer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import app.actions.ExecutorTask;
import dev.dalsavik.herdr.ui.BriefingActivity;

public final class BriefingTask implements Function0 {
    public final int mode;
    public final BriefingActivity activity;

    public BriefingTask(BriefingActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        switch (this.mode) {
            case 0:
                return new ViewFactory(activity);
            case 1:
                activity.markDismissed();
                activity.finish();
                return unit;
            default:
                activity.runOnUiThread(new ExecutorTask(3, activity));
                return unit;
        }
    }
}
