package app.terminal;

import org.json.JSONObject;

/**
 * One entry of the herd's timeline as the bridge lists it (GET v1/events): its type (e.g.
 * "agent.completed", "agent.blocked", "machine.connected"), when it happened, which agent and
 * machine it is about, and its payload.
 */
public final class HerdEvent {
    public final String id;
    public final String type;
    public final String time;
    public final String agentId;
    public final String machineId;
    public final JSONObject payload;

    public HerdEvent(String id, String type, String time, String agentId, String machineId, JSONObject payload) {
        this.id = id;
        this.type = type;
        this.time = time;
        this.agentId = agentId;
        this.machineId = machineId;
        this.payload = payload;
    }

    public static HerdEvent fromJson(JSONObject json) {
        JSONObject payload = json.optJSONObject("payload");
        return new HerdEvent(json.optString("event_id"), json.optString("type"), json.optString("occurred_at"),
                json.optString("session_id", null), json.optString("machine_id", null),
                payload != null ? payload : new JSONObject());
    }
}
