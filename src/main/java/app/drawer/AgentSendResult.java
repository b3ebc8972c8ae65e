package app.drawer;

import app.terminal.Receipt;
import dev.dalsavik.herdr.ui.AgentActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Results of the agent screen's sends, on the main thread: 0 shows what became of a message
 * ({@link Receipt}) in the status line.
 */
public final class AgentSendResult implements Function1<Object, Unit> {
    private final AgentActivity activity;
    private final int kind;

    public AgentSendResult(AgentActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public Unit invoke(Object result) {
        if (result instanceof Receipt) {
            activity.showStatus(AgentActivity.describeOutcome((Receipt) result));
        }
        return Unit.INSTANCE;
    }
}
