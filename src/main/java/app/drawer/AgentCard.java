package app.drawer;

import app.terminal.Agent;

/** A sheep on the herd screen: the agent, whether it is the focused one, and where it stands. */
public final class AgentCard {
    public final Agent agent;
    public final boolean focused;
    public final Placement placement;

    public AgentCard(Agent agent, boolean focused, Placement placement) {
        this.agent = agent;
        this.focused = focused;
        this.placement = placement;
    }

    @Override
    public String toString() {
        return "AgentCard(" + agent.id + ", " + placement + (focused ? ", focused" : "") + ")";
    }
}
