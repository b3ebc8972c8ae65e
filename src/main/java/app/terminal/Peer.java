package app.terminal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A question an agent put to the user (an approval or a choice), as the bridge's snapshot lists
 * it. {@link #id} is the agent's session id, which answers are sent to; {@link #displayName} is the
 * host the agent runs on.
 */
public final class Peer {
    public final String id;
    public final String sessionId;
    public final String approvalId;
    public final int generation;
    public final String question;
    public final String detail;
    public final String displayName;
    public final List<Option> options;

    public Peer(String approvalId, String sessionId, int generation, String question, String detail,
            String displayName, List<Option> options) {
        this.approvalId = approvalId;
        this.id = sessionId;
        this.sessionId = sessionId;
        this.generation = generation;
        this.question = question;
        this.detail = detail;
        this.displayName = displayName;
        this.options = options;
    }

    /** Reads an entry of the snapshot's "approvals" array. */
    public static Peer fromJson(JSONObject json) {
        List<Option> options = new ArrayList<>();
        JSONArray choices = json.optJSONArray("choices");
        if (choices != null) {
            for (int i = 0; i < choices.length(); i++) options.add(new Option(i, choices.optString(i)));
        }
        return new Peer(
                json.optString("id", json.optString("request_id", "")),
                json.optString("session_id", ""),
                json.optInt("generation", 0),
                json.optString("description", json.optString("question", "")),
                json.isNull("command") ? null : json.optString("command", null),
                json.optString("machine_name", json.optString("machine", "")),
                options);
    }

    @Override
    public String toString() {
        return "Peer(id=" + id + ", approvalId=" + approvalId + ", question=" + question + ")";
    }
}
