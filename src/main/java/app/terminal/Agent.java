package app.terminal;

import org.json.JSONObject;

/**
 * One coding-agent session on a host that the bridge reports. Fields are filled from the bridge's
 * snapshot and changed in place by its events; several screens read them under older names
 * (cwd/directory, host/machine, stale/isStale), which are kept in step by {@link #fromJson}.
 */
public final class Agent {
    /** Presence of the agent's host as the status sheet shows it. */
    public static final class Presence {
        public final boolean online;
        public final String label;

        public Presence(boolean online, String label) {
            this.online = online;
            this.label = label;
        }
    }

    public String id = "";
    public String sessionId = "";
    public int generation;
    public String name = "";
    public String kind = "agent";
    public String nickname;
    public String title;
    public AgentState state = AgentState.IDLE;
    public String statusText;
    /** Host (machine label) the agent runs on. */
    public String host = "";
    public String machine = "";
    public String machineId = "";
    public String machineName = "";
    public String peerId;
    /** Pane the agent runs in; the bridge addresses it by session id. */
    public String paneId = "";
    /** Id of the question the agent waits on, or null. */
    public String decision;
    /** The question was answered from here and the agent hasn't moved on yet. */
    public boolean answered;
    /** Same as {@link #decision}. */
    public String approvalId;
    /** A label the user pinned for the agent, or null. */
    public String label;
    /** The user dismissed the agent's card from the inbox. */
    public boolean dismissed;
    public String directory = "";
    public String cwd = "";
    public String lastPrompt;
    /** The agent's own short note about what it is doing, or null. */
    public String note;
    /** Longer status detail (e.g. the last output line), or null. */
    public String detail;
    /** Path the agent works on inside its repository (falls back to {@link #cwd}). */
    public String path;
    public String prompt;
    public String model;
    public String updatedAt;
    public String startedAt;
    /** Percentage of the context window in use. */
    public int usage;
    public Long rank;
    public boolean hidden;
    public boolean muted;
    public boolean dimmed;
    public boolean archived;
    public boolean done;
    /** The value is from a snapshot older than the live connection. */
    public boolean stale;
    public Presence presence = new Presence(true, "");

    public Agent() {
    }

    /** Display name: nickname, then title, then the kind's id. */
    public String name() {
        if (nickname != null && !nickname.isBlank()) return nickname;
        if (title != null && !title.isBlank()) return title;
        return name.isEmpty() ? kind : name;
    }

    /** Same as {@link #name()}. */
    public String displayName() {
        return name();
    }

    /** Same as {@link #name()}. */
    public String getName() {
        return name();
    }

    /** Same as {@link #name()}. */
    public String label() {
        return name();
    }

    /** Working directory (same as {@link #cwd}). */
    public String getWorkingDir() {
        return cwd;
    }

    /** The agent's host isn't reachable, so nothing can be sent to it. */
    public boolean getOffline() {
        return !presence.online || state == AgentState.DISCONNECTED || stale;
    }

    public boolean isStale() {
        return stale;
    }

    public boolean isRunning() {
        return state == AgentState.WORKING;
    }

    /** A copy with a new state, e.g. after an event. */
    public Agent withState(AgentState newState) {
        Agent copy = copy();
        copy.state = newState;
        return copy;
    }

    public Agent copy() {
        Agent copy = new Agent();
        copy.id = id; copy.sessionId = sessionId; copy.generation = generation; copy.name = name;
        copy.kind = kind; copy.nickname = nickname; copy.title = title; copy.state = state;
        copy.statusText = statusText; copy.host = host; copy.machine = machine; copy.machineId = machineId;
        copy.machineName = machineName; copy.peerId = peerId; copy.directory = directory; copy.cwd = cwd;
        copy.lastPrompt = lastPrompt; copy.prompt = prompt; copy.model = model; copy.updatedAt = updatedAt;
        copy.startedAt = startedAt; copy.usage = usage; copy.rank = rank; copy.hidden = hidden;
        copy.muted = muted; copy.dimmed = dimmed; copy.archived = archived; copy.done = done;
        copy.stale = stale; copy.presence = presence; copy.paneId = paneId; copy.decision = decision; copy.answered = answered; copy.note = note; copy.approvalId = approvalId; copy.label = label; copy.dismissed = dismissed; copy.detail = detail; copy.path = path;
        return copy;
    }

    /** Reads a session object of the bridge's snapshot or events. */
    public static Agent fromJson(JSONObject json) {
        Agent agent = new Agent();
        agent.sessionId = json.optString("session_id", json.optString("id", ""));
        agent.id = json.optString("id", agent.sessionId);
        agent.paneId = agent.sessionId;
        agent.decision = optNullable(json, "approval_id");
        agent.approvalId = agent.decision;
        agent.label = optNullable(json, "label");
        agent.generation = json.optInt("generation", 0);
        agent.kind = json.optString("kind", json.optString("agent", "agent"));
        agent.name = agent.kind;
        agent.nickname = optNullable(json, "nickname");
        agent.title = optNullable(json, "title");
        agent.state = AgentState.fromWire(json.optString("state", "idle"));
        agent.statusText = optNullable(json, "status_text");
        agent.machineId = json.optString("machine_id", "");
        agent.machineName = json.optString("machine_name", json.optString("machine", agent.machineId));
        agent.machine = agent.machineName;
        agent.host = agent.machineName;
        // The open question the agent waits on (its approval), looked up with AgentStore.findPeer.
        agent.peerId = json.has("peer_id") ? optNullable(json, "peer_id") : agent.decision;
        agent.cwd = json.optString("cwd", json.optString("directory", ""));
        agent.directory = agent.cwd;
        agent.lastPrompt = optNullable(json, "last_prompt");
        agent.prompt = agent.lastPrompt;
        agent.note = optNullable(json, "note");
        agent.detail = optNullable(json, "detail");
        agent.path = optNullable(json, "path");
        agent.model = optNullable(json, "model");
        agent.updatedAt = optNullable(json, "updated_at");
        agent.startedAt = optNullable(json, "started_at");
        agent.usage = json.optInt("context_used", 0);
        agent.rank = json.has("rank") ? json.optLong("rank") : null;
        agent.hidden = json.optBoolean("hidden", false);
        agent.muted = json.optBoolean("muted", false);
        agent.archived = json.optBoolean("archived", false);
        agent.done = agent.state == AgentState.COMPLETED_UNSEEN;
        agent.dimmed = agent.state == AgentState.IDLE || agent.state == AgentState.DISCONNECTED;
        boolean online = json.optBoolean("online", agent.state != AgentState.DISCONNECTED);
        agent.presence = new Presence(online, agent.machineName);
        return agent;
    }

    private static String optNullable(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key, null);
    }

    @Override
    public String toString() {
        return "Agent(id=" + id + ", kind=" + kind + ", state=" + state + ", host=" + host + ")";
    }
}
