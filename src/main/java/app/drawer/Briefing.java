/*
 * Value type for a briefing: a lead and point text, the agent it concerns (which may be null) and
 * a list of harnesses. It also holds two shared constants. One is the set of agent states that
 * call for attention, which AsleepCheckTask uses to decide whether to open the briefing screen.
 * The other is a list of number words. equals and hashCode cover all four instance fields.
 */
package app.drawer;

import app.terminal.Agent;
import app.terminal.AgentState;

import java.util.List;
import java.util.Set;

public final class Briefing {
    public static final Set ATTENTION_STATES = kotlin.collections.SetsKt.setOf(new AgentState[]{
        AgentState.APPROVAL_REQUIRED,
        AgentState.BLOCKED,
        AgentState.FAILED,
        AgentState.COMPLETED_UNSEEN
    });
    /**
     * Index equals the number, so get(0) is "no" and get(10) is "ten"; any index above 10 is out
     * of range.
     */
    public static final List<String> NUMBER_WORDS = kotlin.collections.CollectionsKt.listOf(new String[]{
        "no",
        "one", "two", "three", "four", "five", "six",
        "seven", "eight", "nine", "ten"
    });
    public final String lead;
    public final String point;
    public final Agent about;
    public final List harnesses;

    /**
     * Only lead and point are checked for null; about and harnesses are stored as given.
     */
    public Briefing(String lead, String point, Agent about, List harnesses) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(lead, "lead");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(point, "point");
        this.lead = lead;
        this.point = point;
        this.about = about;
        this.harnesses = harnesses;
    }

    public final String leadPoint() {
        // Joins with one space and then trims, e.g. lead "Two agents" with an empty point yields
        // "Two agents" with no trailing space.
        return kotlin.text.StringsKt.trim(this.lead + ' ' + this.point).toString();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Briefing)) return false;
        Briefing briefing = (Briefing) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.lead, briefing.lead)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.point, briefing.point)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.about, briefing.about)) return false;
        return kotlin.jvm.internal.Intrinsics.areEqual(this.harnesses, briefing.harnesses);
    }

    @Override
    public final int hashCode() {
        int result = (this.lead.hashCode() * 31 + this.point.hashCode()) * 31;
        Agent agent = this.about;
        // Combines lead, point, about and harnesses with multiplier 31 in that order, counting a
        // null about as 0.
        return this.harnesses.hashCode() + ((result + (agent == null ? 0 : agent.hashCode())) * 31);
    }

    @Override
    public final String toString() {
        return "Briefing(lead=" + this.lead + ", point=" + this.point + ", about=" + this.about + ", harnesses=" + this.harnesses + ")";
    }
}
