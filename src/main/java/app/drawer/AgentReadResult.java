package app.drawer;

import app.terminal.AgentSummary;
import dev.dalsavik.herdr.ui.AgentActivity;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Results of the agent screen's bridge reads, on the main thread: 2 stores the insight, 3 the
 * event list; either way the screen re-renders.
 */
public final class AgentReadResult implements Function1<Object, Unit> {
    private final AgentActivity activity;
    private final int kind;

    public AgentReadResult(AgentActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Unit invoke(Object result) {
        if (kind == 2) {
            if (result instanceof AgentSummary) activity.summary = (AgentSummary) result;
        } else if (result instanceof List) {
            activity.events = (List) result;
        }
        activity.redraw();
        return Unit.INSTANCE;
    }
}
