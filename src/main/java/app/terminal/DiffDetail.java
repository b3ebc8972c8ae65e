package app.terminal;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The diff of one changed file (also called a change reference): which file ({@link #change},
 * also {@link #file}), the bridge's reference of this diff, its hunks and how many lines the bridge
 * redacted.
 */
public final class DiffDetail {
    public final String ref;
    public final FileChange change;
    /** Same as {@link #change}. */
    public final FileChange file;
    public final ArrayList<Hunk> hunks;
    public final int redactedCount;

    public DiffDetail(String ref, FileChange change, ArrayList<Hunk> hunks, int redactedCount) {
        this.ref = ref;
        this.change = change;
        this.file = change;
        this.hunks = hunks;
        this.redactedCount = redactedCount;
    }

    /** Reads the answer of GET v1/sessions/{id}/changes/{file_id}. */
    public static DiffDetail fromJson(FileChange change, JSONObject json) {
        JSONObject diff = json.optJSONObject("diff") != null ? json.optJSONObject("diff") : json;
        ArrayList<Hunk> hunks = new ArrayList<>();
        JSONArray array = diff.optJSONArray("hunks");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject hunk = array.optJSONObject(i);
                if (hunk == null) continue;
                ArrayList<DiffLine> lines = new ArrayList<>();
                JSONArray lineArray = hunk.optJSONArray("lines");
                if (lineArray != null) {
                    for (int j = 0; j < lineArray.length(); j++) {
                        JSONObject line = lineArray.optJSONObject(j);
                        if (line == null) continue;
                        lines.add(new DiffLine(line.optString("kind", "ctx"),
                                line.isNull("old") ? null : line.optInt("old"),
                                line.isNull("new") ? null : line.optInt("new"),
                                line.optString("text")));
                    }
                }
                hunks.add(new Hunk(hunk.optString("header"), lines));
            }
        }
        return new DiffDetail(diff.optString("ref", change.id), change, hunks, diff.optInt("redacted", 0));
    }
}
