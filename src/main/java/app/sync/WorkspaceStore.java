package app.sync;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.drawer.JsonEditTask;
import app.json.JSONArrayExtensionsKt;
import app.storage.BatteryMonitor;

import collections.ArrayUtils;
import collections.CollectionCopy;
import collections.EmptyList;
import collections.ListUtils;
import collections.MapUtils;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import text.StringUtils;

import util.Common;

/**
 * Keeps the workspace JSON in memory and on disk. serialized is the last text loaded or written,
 * and every mutate starts from it.
 */
public final class WorkspaceStore {
    public volatile Long syncedAt;
    public final BatteryMonitor storage;
    public final File mediaDir;
    public String loadError;
    public volatile JSONObject workspace;
    public String serialized;
    public final Set persistedKeys;

    public WorkspaceStore(File file) {
        BatteryMonitor monitor = new BatteryMonitor(new File(file, "workspace.json"), 4);
        this.storage = monitor;
        File mediaFolder = new File(file, "media");
        mediaFolder.mkdirs();
        this.mediaDir = mediaFolder;
        JSONObject loaded = null;
        try {
            String saved = monitor.read();
            JSONObject parsed = saved != null ? new JSONObject(saved) : new JSONObject();
            // Legacy fields removed on load are written back at once, so the file matches memory.
            if (pruneLegacyFields(parsed)) {
                String pruned = parsed.toString();
                monitor.write(pruned);
            }
            loaded = parsed;
        } catch (Exception e) {
            this.loadError = "Saved workspace data could not be loaded. It has been preserved for recovery; writes are disabled.";
        }
        if (loaded == null) {
            loaded = new JSONObject();
        }
        this.workspace = loaded;
        // mutate compares against this text to skip writes that change nothing.
        String initial = this.workspace.toString();
        this.serialized = initial;
        this.persistedKeys = ArrayUtils.arrayToSet(new String[]{"notes", "prompts", "drafts", "note_drafts", "runs", "requests", "shared_chat_links", "chat_attachments"});
    }

    /**
     * Throws when no receipt has this id. The receipt is a copy from listItems, so the edits reach
     * storage only through putItem.
     */
    public final void acknowledgeReceipt(String id, String status, String message) {
        try {
            JSONObject receipt = findById("receipts", id);
            if (receipt == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            JSONObject updated = receipt.put("status", status).put("result", new JSONObject().put("message", message)).put("ack_pending", true);
            putItem("receipts", updated);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Completes the link only when operation and request_id match and any recorded run_id equals
     * conversationId. Any mismatch is a silent no-op. The check and the mutate share one monitor.
     */
    public final synchronized void completeSharedChatLink(String chatId, String operation, String requestId, String conversationId) {
        JSONObject link = findById("shared_chat_links", chatId);
        if (link == null) {
            return;
        }
        if (!Intrinsics.areEqual(link.optString("operation"), operation) || !Intrinsics.areEqual(link.optString("request_id"), requestId)) {
            return;
        }
        String runId = JSONArrayExtensionsKt.optStringOrEmpty("run_id", link);
        if (!StringUtils.isBlank(runId) && !runId.equals(conversationId)) {
            return;
        }
        mutate(new WorkspaceJsonFunction(link, chatId, conversationId));
    }

    /**
     * A missing link yields a null runId, so a null expectedRunId still calls removeItem.
     */
    public final synchronized void clearSharedChatLinkIfRun(String conversation, String expectedRunId) {
        JSONObject link = findById("shared_chat_links", conversation);
        String runId = link != null ? link.optString("run_id") : null;
        if (Intrinsics.areEqual(runId, expectedRunId)) {
            removeItem("shared_chat_links", conversation);
        }
    }

    /**
     * Returns the first item with a matching id, as a copy, or null when none matches.
     */
    public final JSONObject findById(String key, String id) {
        Iterator it = listItems(key).iterator();
        while (true) {
            if (!it.hasNext()) {
                return null;
            }
            JSONObject next = (JSONObject) it.next();
            if (Intrinsics.areEqual(next.optString("id"), id)) {
                return next;
            }
        }
    }

    public final List listItems(String key) {
        // Copies the whole workspace on every call, so callers may edit the returned items freely.
        // A missing key gives an empty list.
        JSONArray array = JSONArrayExtensionsKt.deepCopyJson(this.workspace).optJSONArray(key);
        List items = array != null ? JSONArrayExtensionsKt.toJsonObjectList(array) : null;
        return items == null ? EmptyList.INSTANCE : items;
    }

    public final synchronized void mutate(Function1 callback) {
        try {
            String error = this.loadError;
            // Writes stay blocked for the life of this object once loading failed.
            if (error != null) {
                throw new IllegalStateException(error.toString());
            }
            // The callback works on a fresh parse. If it throws, memory and disk are left
            // unchanged.
            JSONObject root = new JSONObject(this.serialized);
            callback.invoke(root);
            // Pruning after the callback keeps legacy fields out of every write.
            pruneLegacyFields(root);
            String updated = root.toString();
            if (updated.equals(this.serialized)) {
                return;
            }
            // The disk write comes before the in-memory fields are updated. If it throws, the old
            // state remains in memory.
            this.storage.write(updated);
            this.serialized = updated;
            this.workspace = root;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final void putItem(String key, JSONObject item) {
        mutate(new JsonEditTask(this, key, item, 6));
    }

    public final void removeItem(String key, String id) {
        mutate(new JsonEditTask(key, this, id, 5));
    }

    // Drops fields that are no longer stored; returns whether anything changed.
    public static boolean pruneLegacyFields(JSONObject root) throws JSONException {
        // Maps each array key to the fields removed from its items. Runs are handled below because
        // their fields sit inside each run's snapshot.
        Map<String, List> legacyFields = MapUtils.toMap(new Pair[]{new Pair("notes", Common.keyList("capture_hash")), new Pair("note_drafts", Common.keyList("capture_hash")), new Pair("prompts", ListUtils.listOfStrings(new String[]{"lease_token", "lease_expires_at", "state", "last_run_revision", "changed_since_run"})), new Pair("drafts", ListUtils.listOfStrings(new String[]{"lease_token", "lease_expires_at", "state", "last_run_revision", "changed_since_run"})), new Pair("receipts", Common.keyList("type"))});
        boolean changed = false;
        for (Map.Entry entry : legacyFields.entrySet()) {
            String key = (String) entry.getKey();
            List legacyKeys = (List) entry.getValue();
            JSONArray array = root.optJSONArray(key);
            if (array != null) {
                List<JSONObject> objects = JSONArrayExtensionsKt.toJsonObjectList(array);
                if (!objects.isEmpty()) {
                    Iterator itemIterator = objects.iterator();
                    boolean hit = false;
                    // The scan stops at the first item holding any listed field. Only then is the
                    // array rebuilt, so an untouched array is never rewritten.
                    search: while (itemIterator.hasNext()) {
                        JSONObject candidate = (JSONObject) itemIterator.next();
                        // An empty field list means there is nothing to remove for this key.
                        if (legacyKeys != null && legacyKeys.isEmpty()) {
                            break;
                        }
                        Iterator fields = legacyKeys.iterator();
                        while (fields.hasNext()) {
                            if (candidate.has((String) fields.next())) {
                                hit = true;
                                break search;
                            }
                        }
                    }
                    if (hit) {
                        // Once triggered, every item is rebuilt as a copy with all listed fields
                        // removed.
                        ArrayList result = new ArrayList(CollectionCopy.collectionSizeOrDefault(objects));
                        for (JSONObject item : objects) {
                            JSONObject cleaned = JSONArrayExtensionsKt.deepCopyJson(item);
                            Iterator legacyIterator = legacyKeys.iterator();
                            while (legacyIterator.hasNext()) {
                                cleaned.remove((String) legacyIterator.next());
                            }
                            result.add(cleaned);
                        }
                        root.put(key, new JSONArray(result));
                        changed = true;
                    }
                }
            }
        }
        JSONArray runItem = root.optJSONArray("runs");
        if (runItem != null) {
            List<JSONObject> runItems = JSONArrayExtensionsKt.toJsonObjectList(runItem);
            List keys = ListUtils.listOfStrings(new String[]{"last_run_revision", "last_run_id", "changed_since_run", "state", "id", "revision", "created_at", "updated_at"});
            if (!runItems.isEmpty()) {
                Iterator istatus = runItems.iterator();
                boolean hit = false;
                while (true) {
                    if (!istatus.hasNext()) {
                        break;
                    }
                    JSONObject run = (JSONObject) istatus.next();
                    JSONObject snapshot = run.optJSONObject("snapshot");
                    // Runs without a snapshot are skipped in the scan.
                    if (snapshot == null || keys.isEmpty()) {
                    } else {
                        Iterator fields = keys.iterator();
                        while (true) {
                            if (!fields.hasNext()) {
                                break;
                            }
                            if (snapshot.has((String) fields.next())) {
                                hit = true;
                                break;
                            }
                        }
                        if (hit) {
                            ArrayList cleanedRuns = new ArrayList(CollectionCopy.collectionSizeOrDefault(runItems));
                            for (JSONObject item : runItems) {
                                JSONObject cleanedRun = JSONArrayExtensionsKt.deepCopyJson(item);
                                JSONObject cleanedSnapshot = cleanedRun.optJSONObject("snapshot");
                                if (cleanedSnapshot != null) {
                                    Iterator snapshotFields = keys.iterator();
                                    while (snapshotFields.hasNext()) {
                                        cleanedSnapshot.remove((String) snapshotFields.next());
                                    }
                                }
                                cleanedRuns.add(cleanedRun);
                            }
                            root.put("runs", new JSONArray(cleanedRuns));
                            changed = true;
                        }
                    }
                }
            }
        }
        // True when any array was rewritten, which tells the loader to save.
        return changed;
    }

    // Chooses between the cached and the incoming copy of an item.
    public static JSONObject pickNewer(String key, JSONObject local, JSONObject remote) {
        // The remote copy wins outright when there is no local copy, when the key is not notes,
        // prompts or runs, or when the remote copy is pending.
        if (local == null || !ArrayUtils.arrayToSet(new String[]{"notes", "prompts", "runs"}).contains(key) || remote.optBoolean("pending")) {
            return remote;
        }
        // A run that is finished locally is never replaced by a remote copy that is not finished.
        if (Intrinsics.areEqual(key, "runs") && ArrayUtils.arrayToSet(new String[]{"completed", "failed", "cancelled", "interrupted"}).contains(local.optString("status")) && !ArrayUtils.arrayToSet(new String[]{"completed", "failed", "cancelled", "interrupted"}).contains(remote.optString("status"))) {
            return local;
        }
        // The remote copy wins only if neither revision nor updated_at is newer locally; missing
        // values count as 0. Local rev 3 at 100 against remote rev 4 at 90 keeps the local copy.
        return local.optLong("revision") <= remote.optLong("revision") && local.optLong("updated_at") <= remote.optLong("updated_at") ? remote : local;
    }

    /**
     * Advances one counter shared by all items and records it under "kind/id", the same key the
     * merge checks against its cutoff. With cache_clock at 7, "notes/a1" becomes 8. A missing
     * clock starts at 1.
     */
    public static void bumpCacheVersion(String kind, JSONObject root, String id) throws JSONException {
        long clock = root.optLong("cache_clock") + 1;
        root.put("cache_clock", clock);
        JSONObject versions = root.optJSONObject("cache_versions");
        if (versions == null) {
            versions = new JSONObject();
        }
        root.put("cache_versions", versions.put(kind + "/" + id, clock));
    }

    // Rethrows a checked exception unchanged.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
