package app.terminal;

import java.util.Collections;
import java.util.List;

/**
 * A subagent or a background task of a session, from the bridge's insight (also called a work
 * item). Subagents have a type and may report a model and context use; tasks have a command, an
 * exit code once done, and the tail of their output.
 */
public final class ChildEntry {
    /** The subagent's description or the task's command. */
    public final String title;
    /** Same as {@link #title}. */
    public final String name;
    /** Same as {@link #title}. */
    public final String action;
    /** Same as {@link #title}: the row text on the agent screen. */
    public final String label;
    /** The subagent's type as its owner name (e.g. "Explore"); null for a task. */
    public final String agentName;
    /** Subagent type, or null for a task. */
    public final String type;
    /** The bridge's state word, e.g. "working", "running", "done", "failed". */
    public final String status;
    /** Working (subagent) or running (task). */
    public final boolean running;
    /** True for a subagent, false for a task. */
    public final boolean isAgent;
    public final String startedAt;
    public final String endedAt;
    public final String step;
    public final String model;
    public final Integer contextTokens;
    public final Integer exitCode;
    public final List<String> tail;

    /**
     * Bits of {@code defaults} reset trailing arguments: 512 the exit code and 1024 the tail (a
     * subagent, 1536), 64 the step, 128 the model and 256 the context use (a task, 448).
     */
    @SuppressWarnings("unchecked")
    public ChildEntry(String title, String type, String status, boolean running, String startedAt, String endedAt,
            String step, String model, Integer contextTokens, Integer exitCode, List tail, int defaults) {
        this.title = title;
        this.name = title;
        this.action = title;
        this.label = title;
        this.type = type;
        this.agentName = type;
        this.status = status;
        this.running = running;
        this.isAgent = (defaults & 1024) != 0;
        this.startedAt = startedAt;
        this.endedAt = endedAt;
        this.step = (defaults & 64) != 0 ? null : step;
        this.model = (defaults & 128) != 0 ? null : model;
        this.contextTokens = (defaults & 256) != 0 ? null : contextTokens;
        this.exitCode = (defaults & 512) != 0 ? null : exitCode;
        this.tail = (defaults & 1024) != 0 || tail == null ? Collections.emptyList() : (List<String>) tail;
    }

    @Override
    public String toString() {
        return "ChildEntry(title=" + title + ", status=" + status + ", agent=" + isAgent
                + ", exit=" + exitCode + ")";
    }
}
