/*
 * Picks its job by kind: 1 returns a new ViewFactory for the inbox, and every other kind closes
 * the inbox and returns Unit.
 */
package app.drawer;

import dev.dalsavik.herdr.ui.HerdActivityFeed;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** The inbox's back button (0) and its view kit (1). */
public final class FeedAction implements Function0<Object> {
    private final HerdActivityFeed activity;
    private final int kind;

    public FeedAction(HerdActivityFeed activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        if (kind == 1) return new ViewFactory(activity);
        activity.finish();
        return Unit.INSTANCE;
    }
}
