package app.terminal;

import org.json.JSONObject;

/**
 * One agent the bridge proposes for a delegated task: its session, harness kind, machine and
 * working directory.
 */
public final class Choice {
    public final String id;
    public final String sessionId;
    public final String kind;
    public final String machine;
    public final String workingDir;

    public Choice(String sessionId, String kind, String machine, String workingDir) {
        this.id = sessionId;
        this.sessionId = sessionId;
        this.kind = kind;
        this.machine = machine;
        this.workingDir = workingDir;
    }

    /** A candidate of the resolve answer. */
    public static Choice fromJson(JSONObject json) {
        return new Choice(json.optString("session_id", json.optString("id", "")),
                json.optString("agent", json.optString("kind", "agent")),
                json.optString("machine", ""),
                json.optString("project", json.optString("cwd", "")));
    }

    /** The candidate for an agent already in the herd. */
    public static Choice of(Agent agent) {
        return new Choice(agent.sessionId, agent.kind, agent.machine, agent.cwd);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Choice && ((Choice) other).sessionId.equals(sessionId);
    }

    @Override
    public int hashCode() {
        return sessionId.hashCode();
    }

    @Override
    public String toString() {
        return "Choice(sessionId=" + sessionId + ", kind=" + kind + ", machine=" + machine + ")";
    }
}
