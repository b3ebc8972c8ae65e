package app.json;

import java.util.ArrayList;
import java.util.List;

import app.drawer.AgentCard;
import app.drawer.Placement;
import app.terminal.Agent;
import app.terminal.AgentState;
import app.terminal.Machine;
import kotlin.Pair;

/** The herd screen's words and sheep positions, worked out from the agents. */
public final class HerdViewModel {
    private HerdViewModel() {
    }

    /**
     * Title and subtitle: who needs the user ("Two need you."), else whether the herd works or
     * rests; the subtitle counts working and idle sheep and hosts that are down.
     */
    public static Pair<String, String> summarize(List<Agent> agents, List<Machine> offlineHosts, int hostCount) {
        int needing = 0;
        int working = 0;
        int idle = 0;
        for (Agent agent : agents) {
            if (agent.stale) continue;
            if (agent.state.needsAttention()) needing++;
            else if (agent.state == AgentState.WORKING) working++;
            else idle++;
        }
        String title;
        if (agents.isEmpty()) title = "Nothing’s running.";
        else if (needing == 1) title = "One needs you.";
        else if (needing > 1) title = capitalize(HerdUtils.numberWord(needing)) + " need you.";
        else if (working > 0) title = "The herd is working.";
        else title = "All quiet.";
        List<String> parts = new ArrayList<>();
        if (working > 0) parts.add(working + " working");
        if (idle > 0) parts.add(idle + " idle");
        if (!offlineHosts.isEmpty()) parts.add(offlineHosts.size() + " of " + hostCount + (hostCount == 1 ? " host" : " hosts") + " down");
        return new Pair<>(title, String.join(" · ", parts));
    }

    /**
     * Up to six sheep: the focused agent in front, the others around it in list order. The front
     * card comes last so it is drawn above the rest.
     */
    public static List<AgentCard> buildCards(List<Agent> agents, Agent focused) {
        Placement[] around = {Placement.LEFT, Placement.RIGHT, Placement.BACK_LEFT, Placement.BACK_RIGHT, Placement.BACK};
        List<AgentCard> cards = new ArrayList<>();
        AgentCard front = null;
        int next = 0;
        for (Agent agent : agents) {
            if (focused != null && agent.id.equals(focused.id) && front == null) {
                front = new AgentCard(agent, true, Placement.FRONT);
            } else if (next < around.length) {
                cards.add(new AgentCard(agent, false, around[next++]));
            }
        }
        if (front != null) cards.add(front);
        return cards;
    }

    private static String capitalize(String word) {
        return word.isEmpty() ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1);
    }
}
