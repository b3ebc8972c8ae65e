/*
 * Runs inside a store mutation on the workspace root and refuses a frozen workspace. It splits the
 * local array under arrayKey into dirty items (pending, or with a cache version above cutoff) and
 * the rest. It then rebuilds the array as the accepted incoming items followed by the dirty local
 * ones. Local items that are neither dirty nor in the incoming list are dropped.
 */
package app.sync;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;


import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlin.text.StringsKt;

// Merges incoming items into the local array while keeping items that changed locally after the cutoff.
public final class WorkspaceMergeTask implements Function1 {
    public final String arrayKey;
    public final ArrayList incoming;
    public final long cutoff;
    public final WorkspaceStore store;

    public WorkspaceMergeTask(String arrayKey, ArrayList incoming, long cutoff, WorkspaceStore store) {
        this.arrayKey = arrayKey;
        this.incoming = incoming;
        this.cutoff = cutoff;
        this.store = store;
    }

    @Override
    public final Object invoke(Object value) {
        try {
            JSONObject root = (JSONObject) value;
            // A frozen root aborts the whole mutation, so nothing is written.
            if (root.optBoolean("frozen")) {
                throw new IllegalStateException("This local workspace was cleared");
            }
            String key = this.arrayKey;
            JSONArray jsonArray = root.optJSONArray(key);
            List<JSONObject> localItems = jsonArray != null ? JSONArrayExtensionsKt.toJsonObjectList(jsonArray) : null;
            if (localItems == null) {
                localItems = CollectionsKt.emptyList();
            }
            JSONObject versions = root.optJSONObject("cache_versions");
            if (versions == null) {
                versions = new JSONObject();
            }
            int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(localItems, 10));
            // Index of local items by id; when ids repeat, the later item wins.
            Map<String, Object> byId = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
            for (Object item : localItems) {
                byId.put(((JSONObject) item).getString("id"), item);
            }
            ArrayList dirty = new ArrayList<>();
            for (Object entry : localItems) {
                JSONObject local = (JSONObject) entry;
                // Missing versions read as 0, so with a non-negative cutoff an untouched item is
                // dirty only when pending.
                if (local.optBoolean("pending") || versions.optLong(key + "/" + local.getString("id")) > this.cutoff) {
                    dirty.add(entry);
                }
            }
            ArrayList idList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(dirty, 10));
            for (JSONObject item : (List<JSONObject>) dirty) {
                idList.add(item.getString("id"));
            }
            Set dirtyIds = CollectionsKt.toSet(idList);
            ArrayList toUpsert = new ArrayList<>();
            for (Object candidate : this.incoming) {
                JSONObject remote = (JSONObject) candidate;
                // An incoming item is taken when its id is not dirty and it either exists locally
                // or has no version above cutoff. An id absent locally whose version is above
                // cutoff is skipped. Example: cutoff 5, local A (version 3), B (version 7), C
                // pending, incoming A, B, D. Dirty is B and C, accepted are A and D, and the
                // result is A, D, B, C.
                if (!dirtyIds.contains(remote.getString("id")) && (byId.containsKey(remote.getString("id")) || versions.optLong(key + "/" + remote.getString("id")) <= this.cutoff)) {
                    toUpsert.add(candidate);
                }
            }
            ArrayList merged = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(toUpsert, 10));
            for (JSONObject remote : (List<JSONObject>) toUpsert) {
                JSONObject local = (JSONObject) byId.get(remote.getString("id"));
                JSONObject copy = JSONArrayExtensionsKt.deepCopyJson(WorkspaceStore.pickNewer(key, local, remote));
                if (local != null) {
                    // A non-blank local_media path on the local copy is carried onto the chosen
                    // item, even when the remote version wins.
                    String localMedia = JSONArrayExtensionsKt.optStringOrEmpty("local_media", local);
                    String media = StringsKt.isBlank(localMedia) ? null : localMedia;
                    if (media != null) {
                        copy.put("local_media", media);
                    }
                }
                merged.add(copy);
            }
            root.put(key, new JSONArray(CollectionsKt.plus(merged, dirty)));
            return Unit.INSTANCE;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
