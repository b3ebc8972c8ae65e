package app.drawer;

import app.terminal.Agent;
import app.terminal.AgentState;
import dev.dalsavik.herdr.ui.AsleepActivity;
import dev.dalsavik.herdr.ui.BriefingActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Mode 0 builds a ViewFactory. Other modes look for agents that newly need attention, then close.
 */
public final class AsleepCheckTask implements kotlin.jvm.functions.Function0 {
    public final int mode;
    public final AsleepActivity activity;

    public AsleepCheckTask(AsleepActivity asleepActivity, int i) {
        this.mode = i;
        this.activity = asleepActivity;
    }

    @Override
    public final Object invoke() {
        AsleepActivity asleepActivity = this.activity;
        switch (this.mode) {
            case 0:
                return new ViewFactory(asleepActivity);
            default:
                Set<? extends AgentState> set = Briefing.ATTENTION_STATES;
                Object obj = asleepActivity.snapshot;
                ArrayList<Agent> agents = asleepActivity.getState().agents.list();
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(obj, "before");
                Iterator<Agent> it = agents.iterator();
                while (it.hasNext()) {
                    Agent next = it.next();
                    // An agent counts if it is visible, in an attention state, and its state
                    // differs from the snapshot. An id missing from the snapshot reads null and so
                    // counts as changed. The first match opens the briefing once.
                    if (!next.hidden && Briefing.ATTENTION_STATES.contains(next.state) && ((Map) obj).get(next.id) != next.state) {
                        asleepActivity.startActivityForSession(BriefingActivity.class, null);
                        break;
                    }
                }
                // Finishes whether or not a briefing was started.
                asleepActivity.finish();
                return kotlin.Unit.INSTANCE;
        }
    }
}
