package app.drawer;

import dev.dalsavik.herdr.ui.ChangesActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** The changes page's back arrow (0, like the back key) and "Back to files" (1). */
public final class PageAction implements Function0<Unit> {
    private final ChangesActivity activity;
    private final int kind;

    public PageAction(ChangesActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public Unit invoke() {
        if (kind == 0) {
            activity.onBackPressed();
        } else {
            activity.fileDetail = null;
            activity.redraw();
        }
        return Unit.INSTANCE;
    }
}
