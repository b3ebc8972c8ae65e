/*
 * Builds one directory listing of a session's repository from the bridge's JSON, turning each
 * object of "entries" into a FileEntry.
 */
package app.terminal;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** One directory of a session's repository as the bridge lists it. */
public final class DirectoryListing {
    public final String repo;
    /** Path from the repository root; "" is the root. */
    public final String path;
    public final ArrayList<FileEntry> entries;

    public DirectoryListing(String repo, String path, ArrayList<FileEntry> entries) {
        this.repo = repo;
        this.path = path;
        this.entries = entries;
    }

    /** Reads the answer of GET v1/sessions/{id}/files. */
    public static DirectoryListing fromJson(JSONObject json) {
        ArrayList<FileEntry> entries = new ArrayList<>();
        JSONArray array = json.optJSONArray("entries");
        // A missing "entries" array leaves the listing empty rather than null.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                // Elements that are not JSON objects are skipped.
                if (entry == null) continue;
                // An entry is a directory when "type" is "dir" or "directory" is true; an absent
                // status reads as "" (clean).
                entries.add(new FileEntry(entry.optString("name"), entry.optString("path"),
                        "dir".equals(entry.optString("type")) || entry.optBoolean("directory"),
                        entry.optString("status", ""), entry.optBoolean("withheld")));
            }
        }
        // The repo name falls back to "repo_name", then to "".
        return new DirectoryListing(json.optString("repo", json.optString("repo_name", "")), json.optString("path", ""), entries);
    }
}
