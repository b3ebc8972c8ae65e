package app.drawer;

import dev.dalsavik.herdr.ui.AgentActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Small actions of the agent screen: 0 builds its view kit (for the lazy holder), 1 is the
 * "Wait for the reset" button of the out-of-usage banner, 2 the page's back arrow.
 */
public final class AgentScreenAction implements Function0<Object> {
    private final AgentActivity activity;
    private final int kind;

    public AgentScreenAction(AgentActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                return new ViewFactory(activity);
            case 1:
                // Nothing is sent: the agent picks the task up by itself once its usage resets.
                activity.showNotice("It will carry on after the reset.");
                activity.finish();
                return Unit.INSTANCE;
            default:
                activity.finish();
                return Unit.INSTANCE;
        }
    }
}
