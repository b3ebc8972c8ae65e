package app.text;

import app.json.HerdUtils;
import app.terminal.Agent;

/** How an agent is named and described on the herd screen. */
public final class AgentText {
    private AgentText() {
    }

    /** The agent's status, "Last known: …" for a stale one. */
    public static String statusText(Agent agent) {
        return HerdUtils.statusLabel(agent);
    }

    /** The agent's title or its sheep's name. */
    public static String displayName(Agent agent) {
        return HerdUtils.agentNameOf(agent);
    }
}
