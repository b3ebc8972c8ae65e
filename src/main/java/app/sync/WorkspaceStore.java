/*
 * Keeps the workspace as one JSON object persisted to workspace.json through AtomicTextFile, with
 * a media folder beside it. Reads go through listItems and findById over the volatile in-memory
 * object. Writes after construction go through the synchronized mutate, which edits a fresh parse
 * of the last saved text, prunes legacy fields, and writes the file only when the text changed. It
 * then swaps in the new object and ticks the changes flow. Host merges use cache_clock,
 * cache_versions and pickNewer to decide which copy of an item survives; a failed load blocks all
 * writes.
 */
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

import app.storage.AtomicTextFile;

import kotlin.collections.SetsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.Pair;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;


public final class WorkspaceStore {
    public volatile Long syncedAt;
    public final AtomicTextFile storage;
    public final File mediaDir;
    /**
     * Non-null after a failed load; mutate then throws with this message, so no write can
     * overwrite the preserved file.
     */
    public String loadError;
    /**
     * Current parsed workspace, replaced as a whole by mutate; readers see either the old or the
     * new object.
     */
    public volatile JSONObject workspace;
    /**
     * Text form of the workspace as last loaded or written; mutate parses from it and compares
     * against it to skip no-op writes.
     */
    public String serialized;
    public final Set persistedKeys;

    /**
     * Java runs the changes and cache initializers before this body, even though they appear later
     * in the class.
     */
    public WorkspaceStore(File dir) {
        AtomicTextFile jsonFile = new AtomicTextFile(new File(dir, "workspace.json"), 4);
        this.storage = jsonFile;
        File mediaFolder = new File(dir, "media");
        mediaFolder.mkdirs();
        this.mediaDir = mediaFolder;
        JSONObject loaded = null;
        try {
            String saved = jsonFile.read();
            // When read returns null, the workspace starts empty.
            JSONObject parsed = saved != null ? new JSONObject(saved) : new JSONObject();
            // Legacy fields are stripped at load and the cleaned text is written back at once.
            if (pruneLegacyFields(parsed)) {
                String pruned = parsed.toString();
                jsonFile.write(pruned);
            }
            loaded = parsed;
        } catch (Exception e) {
            // Any read, parse or write failure lands here; the store then runs on an empty object
            // with writes blocked.
            this.loadError = "Saved workspace data could not be loaded. It has been preserved for recovery; writes are disabled.";
        }
        if (loaded == null) {
            loaded = new JSONObject();
        }
        this.workspace = loaded;
        String initial = this.workspace.toString();
        this.serialized = initial;
        this.persistedKeys = SetsKt.setOf(new String[]{"notes", "prompts", "drafts", "note_drafts", "runs", "requests", "shared_chat_links", "chat_attachments"});
    }

    /**
     * Marks a receipt as handled: sets status, a result holding message, and ack_pending true,
     * then stores it. A missing receipt throws IllegalArgumentException. Holding the store monitor
     * keeps the lookup and the write from interleaving with other synchronized store calls.
     */
    public final synchronized void acknowledgeReceipt(String id, String status, String message) {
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
     * conversationId. Any mismatch is a silent no-op. The check and the mutate share one jsonFile.
     */
    public final synchronized void completeSharedChatLink(String chatId, String operation, String requestId, String conversationId) {
        // A missing link ends the call quietly, like any other mismatch.
        JSONObject link = findById("shared_chat_links", chatId);
        if (link == null) {
            return;
        }
        if (!Intrinsics.areEqual(link.optString("operation"), operation) || !Intrinsics.areEqual(link.optString("request_id"), requestId)) {
            return;
        }
        String runId = JSONArrayExtensionsKt.optStringOrEmpty("run_id", link);
        // A blank run_id counts as unset and accepts any conversationId; for example, run_id "r1"
        // with conversationId "r2" stops here.
        if (!StringsKt.isBlank(runId) && !runId.equals(conversationId)) {
            return;
        }
        mutate(new SharedChatLinkCompletion(link, chatId, conversationId));
    }

    /**
     * Removes the link only when its run_id equals expectedRunId; a missing link yields null,
     * which matches only a null expectedRunId.
     */
    public final synchronized void clearSharedChatLinkIfRun(String conversation, String expectedRunId) {
        JSONObject link = findById("shared_chat_links", conversation);
        String runId = link != null ? link.optString("run_id") : null;
        if (Intrinsics.areEqual(runId, expectedRunId)) {
            removeItem("shared_chat_links", conversation);
        }
    }

    /**
     * Linear scan in list order, returning the first item whose id matches, or null when none
     * does.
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

    public final List<JSONObject> listItems(String key) {
        // Works on deepCopyJson of the current workspace; a missing or non-array key gives an
        // empty list rather than null.
        JSONArray array = JSONArrayExtensionsKt.deepCopyJson(this.workspace).optJSONArray(key);
        List items = array != null ? JSONArrayExtensionsKt.toJsonObjectList(array) : null;
        return items == null ? CollectionsKt.emptyList() : items;
    }

    /**
     * Every write after construction ends here; the store monitor makes callbacks run one at a
     * time.
     */
    public final synchronized void mutate(Function1 callback) {
        try {
            String error = this.loadError;
            if (error != null) {
                throw new IllegalStateException(error.toString());
            }
            // Starts from a fresh parse of serialized rather than workspace, so a callback that
            // throws part way leaves the live object and the file untouched.
            JSONObject root = new JSONObject(this.serialized);
            callback.invoke(root);
            // Pruning after the callback keeps merged data from bringing legacy fields back.
            pruneLegacyFields(root);
            String updated = root.toString();
            // Equal text means the callback changed nothing; returning here skips the disk write
            // and the changes tick.
            if (updated.equals(this.serialized)) {
                return;
            }
            // The file is written before the in-memory fields change, so a failed write leaves
            // serialized and workspace on the old state.
            this.storage.write(updated);
            this.serialized = updated;
            this.workspace = root;
            touch();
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

    /** Emits a new value after every write, so screens can redraw on changes. */
    public final MutableStateFlow<Long> changes = StateFlowKt.MutableStateFlow(0L);

    /** This store, under the name the shared-chat poller reads. */
    public final WorkspaceStore cache = this;

    /** Wakes the collectors of {@link #changes} without writing. */
    public final void touch() {
        // Adds one, so the new value differs from the old and collectors are woken.
        changes.setValue(changes.getValue() + 1);
    }

    /** Same as {@link #findById}. */
    public final JSONObject find(String key, String id) {
        return findById(key, id);
    }

    /** Same as {@link #findById}. */
    public final JSONObject get(String key, String id) {
        return findById(key, id);
    }

    /** Same as {@link #findById}. */
    public final JSONObject getValue(String key, String id) {
        return findById(key, id);
    }

    /** Same as {@link #listItems}. */
    public final List<JSONObject> list(String key) {
        return listItems(key);
    }

    /** Records an entry with this id under key when none exists yet. */
    public final void put(String key, String id) {
        // Leaves an existing entry as it is; otherwise stores an object holding only the id.
        if (findById(key, id) == null) {
            try {
                putItem(key, new JSONObject().put("id", id));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A copy of the whole workspace JSON. */
    public final JSONObject getState() {
        return JSONArrayExtensionsKt.deepCopyJson(this.workspace);
    }

    /** The host's message for a lost device, or null. */
    public final String getLostMessage() {
        String message = JSONArrayExtensionsKt.optStringOrEmpty("lost_message", this.workspace);
        // Missing and blank messages both read as null.
        return StringsKt.isBlank(message) ? null : message;
    }

    public final void setLostMessage(String message) {
        mutate(value -> {
            JSONObject root = (JSONObject) value;
            try {
                // Null removes the key, so getLostMessage then returns null.
                if (message == null) {
                    root.remove("lost_message");
                } else {
                    root.put("lost_message", message);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return kotlin.Unit.INSTANCE;
        });
    }

    /** The host clock up to which changes were merged. */
    public final long getLastRevision() {
        // Reads 0 when no revision has been stored.
        return this.workspace.optLong("last_revision");
    }

    public final void setLastRevision(long clock) {
        mutate(value -> {
            JSONObject root = (JSONObject) value;
            try {
                root.put("last_revision", clock);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return kotlin.Unit.INSTANCE;
        });
    }

    /**
     * Merges the host's list for path ("notes", "prompts", "runs") into the cache; items edited
     * here after clockBefore (the cache clock read before the GET) are kept.
     */
    public final void mergeLive(String path, List<JSONObject> items, long clockBefore) {
        // The items are placed in a new ArrayList before the merge task runs.
        mutate(new WorkspaceMergeTask(path, new ArrayList(items), clockBefore, this));
    }

    /** Stores the host's resume point unless a newer one is already kept. */
    public final void applyResume(JSONObject resume) {
        mutate(value -> {
            JSONObject root = (JSONObject) value;
            try {
                JSONObject current = root.optJSONObject("resume");
                // Equal revisions replace the stored resume: with 7 stored, an incoming 7 replaces
                // it while an incoming 6 is ignored.
                if (current == null || current.optLong("revision") <= resume.optLong("revision")) {
                    root.put("resume", JSONArrayExtensionsKt.deepCopyJson(resume));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return kotlin.Unit.INSTANCE;
        });
    }

    // Drops fields that are no longer stored; returns whether anything changed.
    public static boolean pruneLegacyFields(JSONObject root) throws JSONException {
        // Each entry maps a top-level array to the keys removed from every item in it.
        Map<String, List> legacyFields = MapsKt.mapOf(new Pair[]{new Pair("notes", CollectionsKt.listOf("capture_hash")), new Pair("note_drafts", CollectionsKt.listOf("capture_hash")), new Pair("prompts", CollectionsKt.listOf(new String[]{"lease_token", "lease_expires_at", "state", "last_run_revision", "changed_since_run"})), new Pair("drafts", CollectionsKt.listOf(new String[]{"lease_token", "lease_expires_at", "state", "last_run_revision", "changed_since_run"})), new Pair("receipts", CollectionsKt.listOf("type"))});
        boolean changed = false;
        for (Map.Entry entry : legacyFields.entrySet()) {
            String key = (String) entry.getKey();
            List legacyKeys = (List) entry.getValue();
            JSONArray array = root.optJSONArray(key);
            if (array != null) {
                List<JSONObject> objects = JSONArrayExtensionsKt.toJsonObjectList(array);
                // Scans first and rebuilds only when some item carries a legacy key, so clean
                // arrays are left as they are and changed stays false.
                if (!objects.isEmpty()) {
                    Iterator itemIterator = objects.iterator();
                    boolean hit = false;
                    search: while (itemIterator.hasNext()) {
                        JSONObject candidate = (JSONObject) itemIterator.next();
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
                        // Rebuilds from copies, removing every listed key from every item, and
                        // replaces the array.
                        ArrayList result = new ArrayList(CollectionsKt.collectionSizeOrDefault(objects, 10));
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
        // Runs are handled separately because their legacy keys sit inside each run's snapshot
        // object, not on the run itself.
        JSONArray runArray = root.optJSONArray("runs");
        if (runArray != null) {
            List<JSONObject> runItems = JSONArrayExtensionsKt.toJsonObjectList(runArray);
            List keys = CollectionsKt.listOf(new String[]{"last_run_revision", "last_run_id", "changed_since_run", "state", "id", "revision", "created_at", "updated_at"});
            if (!runItems.isEmpty()) {
                Iterator runIterator = runItems.iterator();
                boolean hit = false;
                while (true) {
                    if (!runIterator.hasNext()) {
                        break;
                    }
                    JSONObject run = (JSONObject) runIterator.next();
                    JSONObject snapshot = run.optJSONObject("snapshot");
                    // Runs without a snapshot are skipped in the scan; in the rebuild their copy
                    // is kept unchanged.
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
                            ArrayList cleanedRuns = new ArrayList(CollectionsKt.collectionSizeOrDefault(runItems, 10));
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
        // True when any array was rewritten; the constructor uses this to decide whether to save
        // the cleaned text.
        return changed;
    }

    // Chooses between the cached and the incoming copy of an item.
    public static JSONObject pickNewer(String key, JSONObject local, JSONObject remote) {
        // The incoming copy wins when there is no local copy, when key is outside notes, prompts
        // and runs, or when the incoming item is pending.
        if (local == null || !SetsKt.setOf(new String[]{"notes", "prompts", "runs"}).contains(key) || remote.optBoolean("pending")) {
            return remote;
        }
        // A run already finished locally is not moved back by an unfinished remote copy; for
        // example, local completed against remote running keeps local.
        if (Intrinsics.areEqual(key, "runs") && SetsKt.setOf(new String[]{"completed", "failed", "cancelled", "canceled", "interrupted"}).contains(local.optString("status")) && !SetsKt.setOf(new String[]{"completed", "failed", "cancelled", "canceled", "interrupted"}).contains(remote.optString("status"))) {
            return local;
        }
        // Otherwise the incoming copy wins only if neither its revision nor its updated_at is
        // lower than local's. For example, local revision 4 at 100 against remote revision 5 at 90
        // keeps local, while equal values pick remote.
        return local.optLong("revision") <= remote.optLong("revision") && local.optLong("updated_at") <= remote.optLong("updated_at") ? remote : local;
    }

    /**
     * Advances the workspace cache clock by one and stamps kind/id with the new value, which
     * WorkspaceMergeTask compares with its cutoff. For example, clock 7 makes notes/n1 version 8;
     * a missing clock starts from 0.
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
        // The cast to T is unchecked, so the original throwable leaves without wrapping; the
        // method never returns.
        throw (T) thrown;
    }
}
