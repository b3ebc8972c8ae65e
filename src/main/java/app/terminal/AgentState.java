package app.terminal;

/**
 * What a coding agent on the bridge is doing. {@link #wire} is the bridge's spelling,
 * {@link #label} the one shown on screen.
 */
public enum AgentState {
    APPROVAL_REQUIRED("approval_required", "Needs approval"),
    BLOCKED("blocked", "Blocked"),
    FAILED("failed", "Failed"),
    COMPLETED_UNSEEN("completed_unseen", "Done"),
    WORKING("working", "Working"),
    IDLE("idle", "Idle"),
    DISCONNECTED("disconnected", "Disconnected");

    public final String wire;
    public final String label;

    AgentState(String wire, String label) {
        this.wire = wire;
        this.label = label;
    }

    /** Approval, blocked, failed and unseen completions wait on the user. */
    public boolean needsAttention() {
        return this == APPROVAL_REQUIRED || this == BLOCKED || this == FAILED || this == COMPLETED_UNSEEN;
    }

    /** Same as {@link #needsAttention()}; the herd screens ask it this way. */
    public boolean isActive() {
        return needsAttention();
    }

    /** Parses the bridge's state name; unknown names count as idle. */
    public static AgentState fromWire(String value) {
        if (value != null) {
            for (AgentState state : values()) {
                if (state.wire.equalsIgnoreCase(value) || state.name().equalsIgnoreCase(value)) return state;
            }
        }
        return IDLE;
    }
}
