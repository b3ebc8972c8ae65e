package app.sync;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The store's item edits, run inside {@link WorkspaceStore#mutate}: kind 6 puts an item (replacing
 * the one with its id, else appending), kind 5 removes the item with an id. Both record the edit
 * in the cache clock, which the merge checks.
 */
public final class JsonEditTask implements Function1<JSONObject, Unit> {
    public final int kind;
    public final String key;
    public final WorkspaceStore store;
    public final JSONObject item;
    public final String id;

    /** Put (kind 6). */
    public JsonEditTask(WorkspaceStore store, String key, JSONObject item, int kind) {
        this.kind = kind;
        this.key = key;
        this.store = store;
        this.item = item;
        this.id = item.optString("id");
    }

    /** Remove (kind 5). */
    public JsonEditTask(String key, WorkspaceStore store, String id, int kind) {
        this.kind = kind;
        this.key = key;
        this.store = store;
        this.item = null;
        this.id = id;
    }

    @Override
    public Unit invoke(JSONObject root) {
        try {
            JSONArray array = root.optJSONArray(key);
            List<JSONObject> items = array != null ? JSONArrayExtensionsKt.toJsonObjectList(array) : new ArrayList<>();
            List<JSONObject> next = new ArrayList<>();
            boolean replaced = false;
            for (JSONObject existing : items) {
                if (existing.optString("id").equals(id)) {
                    if (kind == 6 && !replaced) {
                        next.add(new JSONObject(item.toString()));
                        replaced = true;
                    }
                    continue;
                }
                next.add(existing);
            }
            if (kind == 6 && !replaced) {
                next.add(new JSONObject(item.toString()));
            }
            root.put(key, new JSONArray(next));
            WorkspaceStore.bumpCacheVersion(key, root, id);
            return Unit.INSTANCE;
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
