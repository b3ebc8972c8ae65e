/*
 * Carries the outcome of resolving an instruction: a status, an optional session id, agent,
 * machine and project, a list of candidates and a reason. message is the only field that is not
 * final, and it is left out of toString, equals and hashCode, so setting it never changes a
 * Resolution's equality or hash.
 */
package app.terminal;

import java.util.ArrayList;

// sessionId, agent, machine and project may be null.
public final class Resolution {
    public final String status;
    public final String sessionId;
    public final String instruction;
    public final String agent;
    public final String machine;
    public final String project;
    /**
     * Raw ArrayList, so this class does not fix the element type; equality compares the elements
     * in order.
     */
    public final ArrayList candidates;
    public final String reason;
    /** The bridge's words for a failed resolution, when it gave any. */
    public String message;

    /**
     * message is not a parameter and stays null until a caller assigns it.
     */
    public Resolution(String status, String sessionId, String instruction, String agent, String machine, String project, ArrayList candidates, String reason) {
        this.status = status;
        this.sessionId = sessionId;
        this.instruction = instruction;
        this.agent = agent;
        this.machine = machine;
        this.project = project;
        this.candidates = candidates;
        this.reason = reason;
    }

    public java.lang.String toString() {
        return "Resolution(status=" + status + ", sessionId=" + sessionId + ", instruction=" + instruction + ", agent=" + agent + ", machine=" + machine + ", project=" + project + ", candidates=" + candidates + ", reason=" + reason + ")";
    }

    public int hashCode() {
        // status, instruction, candidates and reason are dereferenced directly and must be
        // non-null for hashing, while the four nullable fields each add 0 when null.
        int h = status.hashCode();
        h = h * 31 + (sessionId == null ? 0 : sessionId.hashCode());
        h = h * 31 + instruction.hashCode();
        h = h * 31 + (agent == null ? 0 : agent.hashCode());
        h = h * 31 + (machine == null ? 0 : machine.hashCode());
        h = h * 31 + (project == null ? 0 : project.hashCode());
        h = h * 31 + candidates.hashCode();
        h = h * 31 + reason.hashCode();
        return h;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Resolution)) return false;
        var o = (Resolution) other;
        // equals calls equals on the same four fields, so a null status, instruction, candidates
        // or reason here throws instead of returning false.
        return status.equals(o.status)
            && java.util.Objects.equals(sessionId, o.sessionId)
            && instruction.equals(o.instruction)
            && java.util.Objects.equals(agent, o.agent)
            && java.util.Objects.equals(machine, o.machine)
            && java.util.Objects.equals(project, o.project)
            && candidates.equals(o.candidates)
            && reason.equals(o.reason);
    }
}
