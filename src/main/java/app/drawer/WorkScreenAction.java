/*
 * Kind 0 returns a new ViewFactory for the work screen on every call; any other kind finishes the
 * activity and returns Unit.
 */
package app.drawer;

import dev.dalsavik.herdr.ui.WorkActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** The work screen's view kit (0) and its back button (1). */
@SuppressWarnings("rawtypes")
public final class WorkScreenAction implements Function0 {
    private final WorkActivity activity;
    private final int kind;

    public WorkScreenAction(WorkActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        if (kind == 0) return new ViewFactory(activity);
        activity.finish();
        return Unit.INSTANCE;
    }
}
