package hermes;

import org.json.JSONObject;

/**
 * One event of a run's event stream: its type (message.delta, run.completed, ...), the sequence
 * number when the server gives one, the session id, and the event data.
 */
public final class RunEvent {
    public final String type;
    public final Long sequence;
    public final String sessionId;
    public final JSONObject data;

    public RunEvent(String type, Long sequence, String sessionId, JSONObject data) {
        this.type = type;
        this.sequence = sequence;
        this.sessionId = sessionId;
        this.data = data;
    }

    /**
     * Reads {"type", "sequence"?, "session_id"?, "data"?}. Fields other than these are kept in the
     * data when no "data" object is given.
     */
    public static RunEvent fromJson(JSONObject json) {
        Long sequence = json.has("sequence") && !json.isNull("sequence") ? json.optLong("sequence") : null;
        String session = json.has("session_id") && !json.isNull("session_id") ? json.optString("session_id") : null;
        JSONObject data = json.optJSONObject("data");
        return new RunEvent(json.optString("type"), sequence, session, data != null ? data : json);
    }
}
