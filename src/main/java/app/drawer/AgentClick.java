package app.drawer;

import android.view.View;

import app.actions.ClickHandler;
import app.terminal.Agent;
import dev.dalsavik.herdr.ui.AgentActivity;
import dev.dalsavik.herdr.ui.HerdActivity;

/** Taps on the herd screen: 0 a sheep (select it, or open it when already selected), 1 its speech bubble (the open decision, else the agent, as ClickHandler 7). */
public final class AgentClick implements View.OnClickListener {
    private final HerdActivity activity;
    private final Agent agent;
    private final int kind;

    public AgentClick(HerdActivity activity, Agent agent, int kind) {
        this.activity = activity;
        this.agent = agent;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 1) {
            new ClickHandler(7, activity, agent).onClick(view);
        } else if (agent.id.equals(activity.selectedAgent)) {
            activity.startActivityForSession(AgentActivity.class, agent.sessionId);
        } else {
            activity.selectedAgent = agent.id;
            activity.refresh();
        }
    }
}
