/*
 * Keeps the agent's notes as a JSON array in a file: the constructor loads it into the inherited
 * notes flow, and each change hook from DialogLayout rewrites the whole file.
 */
package hermes;

import dev.dalsavik.App;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The agent's notes, kept in files/hermes-notes.json across restarts. */
public final class HermesHistory extends DialogLayout {
    private final File file;

    public HermesHistory(App app) {
        this.file = new File(app.getFilesDir(), "hermes-notes.json");
        // Loaded after the superclass has set up an empty notes list, so a missing or unreadable
        // file leaves notes empty.
        load();
    }

    private void load() {
        if (!file.exists()) {
            return;
        }
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            ArrayList<HermesNote> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws on a non-object item, which abandons the whole load.
                JSONObject item = array.getJSONObject(i);
                list.add(new HermesNote(item.optString("id"), item.optString("text"), item.optLong("created_at")));
            }
            // Set only after every item is read, so a damaged entry never leaves a partial list.
            notes.setValue(list);
        } catch (IOException | JSONException e) {
            // A damaged file starts an empty list.
        }
    }

    @Override
    protected void changed() {
        try {
            JSONArray array = new JSONArray();
            for (HermesNote note : notes.getValue()) {
                array.put(new JSONObject().put("id", note.id).put("text", note.text).put("created_at", note.createdAt));
            }
            // Files.write with no options truncates, replacing the previous contents.
            Files.write(file.toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            // Kept in memory; saved with the next change.
        }
    }
}
