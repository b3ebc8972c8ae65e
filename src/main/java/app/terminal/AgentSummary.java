package app.terminal;

import java.util.ArrayList;
import java.util.List;

/**
 * What the bridge's insight call reports about one session (also called its Insight): model and
 * effort, context use, subagents and tasks, a usage-limit message, recent messages and the current
 * step. {@link #id} is the session it is about, when known.
 */
public final class AgentSummary {
    public String id;
    public final String model;
    public final String effort;
    /** Context tokens in use; null when not reported. */
    public final Integer used;
    /** Context window size; null when not reported. */
    public final Integer window;
    public final List<ChildEntry> subagents;
    /** Same as {@link #subagents}, as a list the agent screen joins with {@link #tasks}. */
    public final ArrayList<ChildEntry> children;
    /** Background tasks; never null. */
    public final ArrayList<ChildEntry> tasks;
    /** Same as {@link #used}. */
    public final Integer contextUsed;
    /** Same as {@link #window}. */
    public final Integer contextMax;
    /** Same as {@link #limitMessage}: why the agent is paused, or null when it is not. */
    public final String pausedReason;
    /** Who serves the model (e.g. "anthropic"); null when not reported. */
    public String provider;
    /** Usage-limit message: null without a limit, "" for a limit without text. */
    public final String limitMessage;
    public final List<SessionMessage> messages;
    public final String step;
    /** Same as {@link #step}: what the agent is doing now. */
    public final String activity;
    /** Same as {@link #step}. */
    public final String status;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public AgentSummary(String model, String effort, Integer used, Integer window, List subagents, List tasks,
            String limitMessage, List messages, String step) {
        this.model = model;
        this.effort = effort;
        this.used = used;
        this.window = window;
        this.subagents = subagents;
        this.children = subagents == null ? new ArrayList<>() : new ArrayList<ChildEntry>(subagents);
        this.tasks = tasks == null ? new ArrayList<>() : new ArrayList<ChildEntry>(tasks);
        this.contextUsed = used;
        this.contextMax = window;
        this.pausedReason = limitMessage;
        this.limitMessage = limitMessage;
        this.messages = messages;
        this.step = step;
        this.activity = step;
        this.status = step;
    }

    /** Percent of the context window in use, or null when either number is missing. */
    public Integer usedPercent() {
        if (used == null || window == null || window <= 0) return null;
        return (int) Math.min(100L, Math.round(used * 100.0 / window));
    }

    @Override
    public String toString() {
        return "AgentSummary(id=" + id + ", model=" + model + ", provider=" + provider + ", effort=" + effort
                + ", used=" + used + ", window=" + window + ", subagents=" + children + ", tasks=" + tasks
                + ", limit=" + limitMessage + ", step=" + step + ")";
    }
}
