package hermes;

import org.json.JSONObject;

/** The server's answer to a run submission: its run id and the status it reports. */
public final class SubmitResult {
    public final String submissionId;
    public final String status;

    public SubmitResult(String submissionId, String status) {
        this.submissionId = submissionId;
        this.status = status;
    }

    /** Reads {"run_id"|"id", "status"}; a missing status counts as "queued". */
    public static SubmitResult fromJson(JSONObject json) {
        String id = json.optString("run_id", json.optString("id", ""));
        String status = json.optString("status", "");
        return new SubmitResult(id, status.isEmpty() ? "queued" : status);
    }
}
