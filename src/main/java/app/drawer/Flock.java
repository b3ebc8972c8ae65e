package app.drawer;

import java.util.List;

import app.terminal.Agent;
import app.terminal.Machine;

import kotlin.jvm.internal.Intrinsics;

public final class Flock  {
    public final String host;
    public final List<Agent> agents;
    public final boolean focused;
    public final Machine down;
    /** Same as {@link #focused}: the group holds the focused sheep. */
    public final boolean containsFocused;

    public Flock(String host, List<Agent> agents, boolean focused, Machine down) {
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(agents, "agents");
        this.host = host;
        this.agents = agents;
        this.focused = focused;
        this.down = down;
        this.containsFocused = focused;
    }

    /** Agents of the group that need the user (and are not stale). */
    public final int needsYouCount() {
        int count = 0;
        for (Agent agent : agents) {
            if (agent.state.needsAttention() && !agent.stale) count++;
        }
        return count;
    }

    /** Counts agents that are working and not done; an empty list gives 0. */
    public final int countWorking() {
        int count = 0;
        if (!agents.isEmpty()) {
            for (Agent agent : agents) {
                // The count can only go negative by passing Integer.MAX_VALUE; that branch calls
                // CollectionsKt.throwCountOverflow.
                if (agent.state == app.terminal.AgentState.WORKING && !agent.done && ++count < 0) {
                    kotlin.collections.CollectionsKt.throwCountOverflow();
                    throw null;
                }
            }
        }
        return count;
    }

    @Override
    public String toString() {
        return "Flock(host=" + this.host + ", agents=" + this.agents + ", focused=" + this.focused + ", down=" + this.down + ")";
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            return other instanceof Flock && Intrinsics.areEqual(this.host, ((Flock) other).host) && Intrinsics.areEqual(this.agents, ((Flock) other).agents) && this.focused == ((Flock) other).focused && Intrinsics.areEqual(this.down, ((Flock) other).down);
        }
        return true;
    }

    @Override
    public int hashCode() {
        // down is the only nullable field and adds 0 to the hash when null.
        return (((this.host.hashCode() * 31) + this.agents.hashCode()) * 31 + Boolean.hashCode(this.focused)) * 31 + (this.down == null ? 0 : this.down.hashCode());
    }

}
