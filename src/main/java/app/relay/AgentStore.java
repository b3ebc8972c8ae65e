package app.relay;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.terminal.Agent;
import app.terminal.AgentState;
import app.terminal.Machine;
import app.terminal.Peer;
import app.terminal.HerdSnapshot;
import app.terminal.TerminalEvent;

/**
 * The herd as last seen from the bridge: hosts, agents and their open questions, plus the state of
 * the connection. Screens read the public fields; {@link HerdrConnection} changes them through
 * {@link #apply(HerdSnapshot)}, {@link #applyEvent} and {@link #setConnection}.
 */
public final class AgentStore {
    /** Connection state; {@link #connection} is the same value under the name most screens use. */
    public ConnectionState state = ConnectionState.UNPAIRED;
    public ConnectionState connection = ConnectionState.UNPAIRED;
    public List<Agent> agents = new ArrayList<>();
    public List<Machine> machines = new ArrayList<>();
    public List<Peer> peers = new ArrayList<>();
    /** Event cursor to resume the stream from. */
    public String cursor;
    /** ISO time of the last snapshot ("last seen"), null before the first one. */
    public String syncedAt;
    /** The session a screen is showing right now, or null. */
    public String sessionId;
    /** Event cursor saved when the user last left a session screen. */
    public String resumePoint;
    /** The session the agent screen is showing right now, or null (its twin of {@link #sessionId}). */
    public String activeSession;
    /** Event cursor saved when the user last left the agent screen (its twin of {@link #resumePoint}). */
    public String agentResumePoint;
    /** Last state seen per session, to tell which notices are new. */
    private final Map<String, AgentState> lastStates = new LinkedHashMap<>();

    public synchronized void setConnection(ConnectionState value) {
        state = value;
        connection = value;
    }

    /** Where the event stream stands now, to pick up from later. */
    public synchronized String computeResumePoint() {
        return cursor;
    }

    /** The same as {@link #computeResumePoint()}. */
    public String load() {
        return computeResumePoint();
    }

    public synchronized ArrayList<Agent> list() {
        return new ArrayList<>(agents);
    }

    public ArrayList<Agent> agentList() {
        return list();
    }

    public ArrayList<Agent> agents() {
        return list();
    }

    public synchronized Agent find(String sessionId) {
        if (sessionId == null) return null;
        for (Agent agent : agents) {
            if (sessionId.equals(agent.sessionId) || sessionId.equals(agent.id)) return agent;
        }
        return null;
    }

    /** The same as {@link #find}. */
    public Agent byId(String sessionId) {
        return find(sessionId);
    }

    /** The open question of a session (peer id = session id), or null. */
    public synchronized Peer findPeer(String id) {
        if (id == null) return null;
        for (Peer peer : peers) {
            if (id.equals(peer.id) || id.equals(peer.approvalId)) return peer;
        }
        return null;
    }

    /** The same as {@link #findPeer}. */
    public Peer peerFor(String id) {
        return findPeer(id);
    }

    /** Forgets everything, e.g. when the phone is unpaired. */
    public synchronized void clear() {
        agents = new ArrayList<>();
        machines = new ArrayList<>();
        peers = new ArrayList<>();
        cursor = null;
        syncedAt = null;
        lastStates.clear();
    }

    /**
     * Replaces the herd with a snapshot and returns a notice for every agent that newly entered a
     * state that needs the user.
     */
    @SuppressWarnings("unchecked")
    public synchronized List<Notice> apply(HerdSnapshot snapshot) {
        List<Agent> fresh = new ArrayList<>();
        for (Object item : snapshot.agents) fresh.add((Agent) item);
        machines = new ArrayList<>((List<Machine>) snapshot.machines);
        peers = new ArrayList<>();
        for (Object item : snapshot.approvals) peers.add((Peer) item);
        cursor = snapshot.cursor;
        syncedAt = snapshot.syncedAt;
        agents = fresh;
        List<Notice> notices = new ArrayList<>();
        for (Agent agent : fresh) {
            Notice notice = noteState(agent);
            if (notice != null) notices.add(notice);
        }
        return notices;
    }

    /**
     * Applies one event of the bridge's stream: session changes replace or remove the agent;
     * machine events flip the host's connected flag. Returns a notice when an agent newly needs the
     * user.
     */
    public synchronized Notice applyEvent(TerminalEvent event) {
        cursor = event.cursor;
        syncedAt = event.occurredAt;
        if (event.type.startsWith("machine.")) {
            List<Machine> updated = new ArrayList<>();
            for (Machine machine : machines) {
                if (machine.id.equals(event.machineId)) {
                    boolean online = !event.type.equals("machine.disconnected");
                    machine = new Machine(machine.id, machine.label, machine.kind, event.occurredAt, machine.herdrVersion, online);
                }
                updated.add(machine);
            }
            machines = updated;
            return null;
        }
        if (event.type.equals("session.removed")) {
            Agent gone = find(event.sessionId);
            if (gone != null) agents.remove(gone);
            lastStates.remove(event.sessionId);
            return null;
        }
        if (event.type.startsWith("approval.")) {
            Peer existing = findPeer(event.sessionId);
            if (existing != null) peers.remove(existing);
            if (!event.type.equals("approval.resolved")) peers.add(Peer.fromJson(event.data));
        }
        org.json.JSONObject session = event.data.optJSONObject("session");
        if (session == null) return null;
        Agent agent = Agent.fromJson(session);
        Agent old = find(agent.sessionId);
        List<Agent> updated = new ArrayList<>(agents);
        if (old != null) updated.set(updated.indexOf(old), agent);
        else updated.add(agent);
        agents = updated;
        return noteState(agent);
    }

    private Notice noteState(Agent agent) {
        AgentState previous = lastStates.put(agent.sessionId, agent.state);
        if (!agent.state.needsAttention() || agent.state == previous || agent.hidden || agent.muted) return null;
        return new Notice(agent.sessionId, agent.state, agent.name() + " on " + agent.host + ": " + agent.state.label);
    }
}
