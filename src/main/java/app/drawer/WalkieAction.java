/*
 * Callback for the walkie screen: mode 0 finishes the activity and returns Unit, and every other
 * mode returns a new ViewFactory bound to the activity.
 */
package app.drawer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import dev.dalsavik.herdr.ui.WalkieActivity;

public final class WalkieAction implements Function0 {
    public final int mode;
    public final WalkieActivity activity;

    public WalkieAction(WalkieActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                activity.finish();
                return Unit.INSTANCE;
            default:
                return new ViewFactory(activity);
        }
    }
}
