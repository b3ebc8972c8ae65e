package app.drawer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import android.app.Activity;

import dev.dalsavik.herdr.ui.WalkieActivity;

/**
 * Mode 0 finishes the activity and returns the unit value. Any other mode builds a ViewFactory for
 * it.
 */
public final class WalkieFinishTask implements Function0 {
    public final int mode;
    public final WalkieActivity activity;

    public WalkieFinishTask(WalkieActivity walkieActivity, int i) {
        this.mode = i;
        this.activity = walkieActivity;
    }

    @Override
    public final Object invoke() {
        Activity activity = this.activity;
        switch (this.mode) {
            case 0:
                activity.finish();
                return Unit.INSTANCE;
            default:
                return new ViewFactory(activity);
        }
    }
}
