/*
 * Holds every conversation in an in-memory map keyed by id, mirrors each as one SQLite row whose
 * messages column is a JSON array, and publishes a ChatSnapshot of the active conversation plus a
 * summary list through a state flow. The constructor opens the database, migrates a legacy history
 * file on first run and loads all rows. After that, the synchronized mutators change the map, and
 * most republish the snapshot and call scheduleSave, which queues a save on a one-thread executor
 * either at once or after 300 ms. Deletes go through the same executor, so they stay ordered with
 * saves. A load failure is reported through loadErrors rather than thrown.
 */
package app.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.actions.TwoArgTask;
import app.actions.ExecutorTask;
import app.actions.SaveTask;
import app.json.HerdUtils;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists and serves the whole conversation collection. Storage is off
 * the main thread (an executor writes on each mutation); the UI reads
 * from an in-memory snapshot. Pruned to the last 100 messages
 * per conversation.
 */
public final class ConversationStore {
    /**
     * A single worker thread, so saves, deletes and flush tasks never run concurrently.
     */
    public final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    /**
     * The most recent SaveJob per conversation id; scheduleSave keeps or replaces it, and
     * deleteConversation cancels and drops it.
     */
    public final LinkedHashMap<String, SaveJob> scheduledSaves = new LinkedHashMap<>();
    /**
     * Null if opening failed in the constructor; a failure in a later load step still leaves it
     * set.
     */
    public final SQLiteDatabase database;

    /**
     * Iteration order is load order (newest updated first) followed by later insertions; the
     * constructor and deleteConversation keep it non-empty.
     */
    public final LinkedHashMap<String, Conversation> conversations = new LinkedHashMap<>();
    /**
     * Ids marked by scheduleSave; deleteConversation removes a deleted id from it.
     */
    public final LinkedHashSet<String> dirtyIds = new LinkedHashSet<>();
    /**
     * Id of the conversation the snapshot shows; it must be a key of conversations whenever
     * buildSnapshot runs, which the constructor, deleteConversation and newConversation each
     * ensure.
     */
    public String activeId = "";
    public final MutableStateFlow<ChatSnapshot> snapshots;
    public final MutableStateFlow<ChatSnapshot> snapshotState;
    /**
     * Stays null unless the constructor's load fails.
     */
    public final MutableStateFlow<String> loadErrors = StateFlowKt.MutableStateFlow(null);
    public final MutableStateFlow<String> loadErrorState;

    public ConversationStore(File dir) {
        // With remove-on-cancel on, cancelled saves leave the queue immediately instead of waiting
        // out their delay.
        this.executor.setRemoveOnCancelPolicy(true);
        this.loadErrorState = this.loadErrors;
        SQLiteDatabase db = null;
        try {
            dir.mkdirs();
            // mkdirs runs first so the database file can be created inside the directory; it does
            // nothing if the directory exists.
            db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "conversations.db"), null);
            db.execSQL("CREATE TABLE IF NOT EXISTS conversations (id TEXT PRIMARY KEY, title TEXT NOT NULL, messages TEXT NOT NULL, draft TEXT NOT NULL, updated INTEGER NOT NULL, scroll_y INTEGER NOT NULL, follow_latest INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS history_meta (name TEXT PRIMARY KEY, value TEXT NOT NULL)");
            // The legacy import, the active marker and the version bump share this transaction: if
            // any step throws, endTransaction rolls all of them back, the version stays 0 and the
            // import is tried again on the next start.
            db.beginTransaction();
            try {
                // Fresh database: import the legacy history file if there is one.
                if (db.getVersion() == 0) {
                    File legacy = new File(dir, "history.json");
                    Conversation first = null;
                    if (legacy.exists()) {
                        JSONObject legacyJson = new JSONObject(FilesKt.readText(legacy, Charsets.UTF_8));
                        String legacyId = legacyJson.getString("convId");
                        JSONArray legacyMessages = legacyJson.getJSONArray("messages");
                        // The legacy conversation keeps its stored id, and its title is then
                        // derived from its first user message.
                        first = new Conversation(legacyId, parseMessages(legacyMessages), 122);
                        first = Conversation.copy(first, deriveTitle(first.messages), null, null, 0L, 0, false, 125);
                    } else {
                        String id = UUID.randomUUID().toString();
                        first = new Conversation(id, null, 126);
                    }
                    writeConversation(db, first);
                    db.execSQL("INSERT OR REPLACE INTO history_meta(name,value) VALUES('active',?)", new String[]{first.id});
                    db.setVersion(1);
                }
                // Any version other than 1 after migration is refused; the exception passes
                // through endTransaction, which rolls back, and lands in the outer catch.
                if (db.getVersion() != 1) throw new IllegalArgumentException("Unsupported conversation database");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Rows arrive newest first, so the map's first key is the most recently updated
            // conversation.
            Cursor rows = db.rawQuery("SELECT id,title,messages,draft,updated,scroll_y,follow_latest FROM conversations ORDER BY updated DESC", null);
            try {
                while (rows.moveToNext()) {
                    String id = rows.getString(0);
                    String title = rows.getString(1);
                    JSONArray messagesJson = new JSONArray(rows.getString(2));
                    ArrayList messages = parseMessages(messagesJson);
                    String draft = rows.getString(3);
                    // follow_latest is stored as 0 or 1; any non-zero value reads as true.
                    this.conversations.put(id, new Conversation(id, title, messages, draft, rows.getLong(4), rows.getInt(5), rows.getInt(6) != 0));
                }
            } catch (Throwable error) {
                HerdUtils.closeWithSuppressed(rows, error);
                throw error;
            }
            HerdUtils.closeWithSuppressed(rows, null);
            rows = db.rawQuery("SELECT value FROM history_meta WHERE name='active'", null);
            try {
                // Without an 'active' row, activeId stays empty and is replaced by the check after
                // the try.
                if (rows.moveToFirst()) this.activeId = rows.getString(0);
            } catch (Throwable error) {
                HerdUtils.closeWithSuppressed(rows, error);
                throw error;
            }
            HerdUtils.closeWithSuppressed(rows, null);
        } catch (Exception error) {
            // Any failure while opening, migrating or loading lands here; conversations keeps
            // whatever rows were read before it, and construction continues.
            this.loadErrors.setValue("Saved chats could not be opened. Existing history is preserved; restart to retry.");
        }
        this.database = db;
        // An empty store, from a failed load or an empty table, still gets one fresh conversation,
        // so there is always one to show.
        if (this.conversations.isEmpty()) {
            String id = UUID.randomUUID().toString();
            this.conversations.put(id, new Conversation(id, null, 126));
        }
        // Example: if the stored active id has no row, the first key (the most recently updated
        // loaded conversation) becomes active.
        if (!this.conversations.containsKey(this.activeId)) {
            Set<String> set = this.conversations.keySet();
            this.activeId = CollectionsKt.first(set);
        }
        // The first snapshot is built only now, once activeId is a key, because buildSnapshot
        // looks it up with getValue.
        this.snapshots = StateFlowKt.MutableStateFlow(buildSnapshot());
        this.snapshotState = this.snapshots;
    }

    public final void flush() {
        try {
            // Queues an ExecutorTask on the single executor thread and blocks the caller for up to
            // 5 seconds until it finishes; a timeout, interruption or task failure from get is
            // thrown on unchanged through rethrowUnchecked.
            Future<?> pending = this.executor.submit(new ExecutorTask(2, this));

            pending.get(5L, TimeUnit.SECONDS);
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }

    public final ChatSnapshot buildSnapshot() {
        String activeId = this.activeId;
        LinkedHashMap<String, Conversation> conversations = this.conversations;
        // MapsKt.getValue throws NoSuchElementException when the key is absent, hence the activeId
        // rule.
        Conversation active = MapsKt.getValue(conversations, activeId);
        Collection values = conversations.values();
        Iterable sorted = CollectionsKt.sortedWith(values, new UpdatedDescComparator());

        ArrayList list = new ArrayList();
        for (Conversation it : (Iterable<Conversation>) sorted) {
            ChatMessage last = CollectionsKt.lastOrNull(it.messages);
            String text = last != null ? last.text : null;
            if (text == null) text = "";
            // The preview is the last message's text with line breaks turned into spaces and cut
            // to 100 characters; for example, two lines "hi" and "there" become "hi there", and a
            // conversation without messages gets an empty preview.
            String preview = StringsKt.take(text.replace('\n', ' '), 100);
            list.add(new ConversationSummary(it.id, it.title, preview, it.updated));
        }

        return new ChatSnapshot(active.id, active.messages, active.draft, active.title, active.scrollY, active.followLatest, list);
    }

    public final String currentId() {
        // Reads the id from the last published snapshot rather than from activeId, so it reflects
        // the most recent publishSnapshot.
        return this.snapshots.getValue().id;
    }

    public final synchronized void appendMessage(String role, String text, String conversation, String deliveryKey) {
        Conversation existing = this.conversations.get(conversation);
        if (existing == null) return;
        // An empty delivery key skips the duplicate check; a non-empty key that any stored message
        // already carries makes the call a no-op, so a redelivered message is stored once.
        if (deliveryKey.length() > 0) {
            List messages = existing.messages;
            if (!messages.isEmpty()) {
                for (Object item : messages) {
                    ChatMessage it = (ChatMessage) item;
                    if (Intrinsics.areEqual(it.deliveryKey, deliveryKey)) return;
                }
            }
        }

        // The new message takes the current time (mask 116 sets bit 4), and the list is cut to its
        // last 100 entries; for example, 100 stored messages plus one new one drops the oldest.
        List messages = CollectionsKt.takeLast(CollectionsKt.plus(existing.messages, new ChatMessage(role, text, 0L, deliveryKey, 116)), 100);
        // The title is derived again only while it is still the placeholder "New chat", and the
        // current time is passed as the updated value.
        this.conversations.put(conversation, Conversation.copy(existing, Intrinsics.areEqual(existing.title, "New chat") ? deriveTitle(messages) : existing.title, messages, null, System.currentTimeMillis(), 0, false, 105));
        this.publishSnapshot();
        // Delay 0 replaces any pending save for this conversation.
        this.scheduleSave(conversation, 0L);
    }

    public final synchronized void updateDraft(String text, String conversation) {
        Conversation existing = this.conversations.get(conversation);
        if (existing == null) return;
        // Setting the same draft again changes nothing and schedules no save.
        if (Intrinsics.areEqual(existing.draft, text)) return;

        this.conversations.put(conversation, Conversation.copy(existing, null, null, text, 0L, 0, false, 119));
        this.publishSnapshot();
        // The 300 ms delay batches typing: while a delayed save for this id is still pending,
        // scheduleSave keeps it rather than pushing it back, so it runs about 300 ms after the
        // first unsaved keystroke.
        this.scheduleSave(conversation, 300L);
    }

    public final synchronized void clearDraft(String text, String conversation) {
        Conversation existing = this.conversations.get(conversation);
        if (existing == null) return;
        // Clears only when the stored draft, trimmed, equals the given text, trimmed, so a draft
        // edited since the text was taken survives; for example, stored "hello " with text "hello"
        // clears, but stored "hello world" does not.
        if (!Intrinsics.areEqual(StringsKt.trim(existing.draft).toString(), StringsKt.trim(text).toString()))
            return;

        this.conversations.put(conversation, Conversation.copy(existing, null, null, "", 0L, 0, false, 119));
        this.publishSnapshot();
        this.scheduleSave(conversation, 0L);
    }

    public final synchronized void upsertShared(String id, String title, List messages) {
        // Only ids with the shared- prefix are accepted; any other id throws
        // IllegalArgumentException.
        if (!StringsKt.startsWith(id, "shared-", false))
            throw new IllegalArgumentException("Failed requirement.");

        Conversation existing = this.conversations.get(id);
        if (existing == null) existing = new Conversation(id, null, 126);

        List trimmed = CollectionsKt.takeLast(messages, 100);
        // latest becomes the largest timestamp across all given messages, not only the kept last
        // 100; for an empty list it stays null, and the existing updated value is passed instead.
        Long latest = null;
        Iterator iterator = messages.iterator();
        if (iterator.hasNext()) {
            latest = ((ChatMessage) iterator.next()).timestamp;
            while (iterator.hasNext()) {
                Long candidate = ((ChatMessage) iterator.next()).timestamp;
                if (latest.compareTo(candidate) < 0) latest = candidate;
            }
        }

        Conversation merged = Conversation.copy(existing, title, trimmed, null, latest != null ? latest : existing.updated, 0, false, 105);
        Conversation current = this.conversations.get(id);
        // Publishes and saves only when the merged copy differs from what is stored; a new id
        // compares against null, so it is always added.
        if (!Intrinsics.areEqual(current, merged)) {
            this.conversations.put(id, merged);
            this.publishSnapshot();
            this.scheduleSave(id, 0L);
        }
    }

    public final synchronized void updateScroll(int offset, boolean followLatest, String conversation) {
        Conversation existing = this.conversations.get(conversation);
        if (existing == null) return;
        // Negative offsets are clamped to 0.
        if (offset < 0) offset = 0;

        // The snapshot is not republished here, so subscribers see the new scroll values only at
        // the next publish; the save waits 300 ms, like a draft edit.
        this.conversations.put(conversation, Conversation.copy(existing, null, null, null, 0L, offset, followLatest, 31));
        this.scheduleSave(conversation, 300L);
    }

    public final boolean selectConversation(String id) {
        synchronized (this) {
            // An unknown id leaves activeId untouched and returns false without publishing or
            // saving.
            if (this.conversations.containsKey(id)) {
                this.activeId = id;
                this.publishSnapshot();
                this.scheduleSave(id, 0L);
                return true;
            }
        }
        return false;
    }

    public final synchronized void renameConversation(String id, String title) {
        Conversation existing = this.conversations.get(id);
        if (existing == null) return;
        // The title is trimmed and cut to 80 characters; a blank title such as three spaces falls
        // back to the derived one: the first user message's text, or "New chat".
        String trimmed = StringsKt.take(StringsKt.trim(title).toString(), 80);
        this.conversations.put(id, Conversation.copy(existing, trimmed.length() == 0 ? deriveTitle(existing.messages) : trimmed, null, null, 0L, 0, false, 125));
        this.publishSnapshot();
        this.scheduleSave(id, 0L);
    }

    /**
     * Ordering matters here. The pending save is cancelled and the dirty mark dropped before the
     * TwoArgTask is queued. With a single executor thread, a save that is already running finishes
     * before the delete, so it cannot bring the row back afterwards.
     */
    public final synchronized void deleteConversation(String id) {
        // Unknown ids return before anything is cancelled or queued.
        if (this.conversations.remove(id) == null) return;

        // Cancel any pending save for this conversation.
        SaveJob pending = this.scheduledSaves.remove(id);
        if (pending != null) {
            Future future = pending.future;
            if (future != null) future.cancel(false);
        }
        this.dirtyIds.remove(id);

        // Deleting the last conversation replaces it with a fresh one, so activeId can still
        // resolve.
        if (this.conversations.isEmpty()) {
            String newId = UUID.randomUUID().toString();
            this.conversations.put(newId, new Conversation(newId, null, 126));
        }

        // When the active conversation is deleted, the remaining one with the largest updated
        // value becomes active; the strict comparison keeps the earliest in map order on ties, so
        // updated values 5, 9, 9 pick the first 9.
        if (Intrinsics.areEqual(this.activeId, id)) {
            Iterator iterator = this.conversations.values().iterator();
            if (!iterator.hasNext()) throw new NoSuchElementException();
            Object first = iterator.next();
            if (iterator.hasNext()) {
                long maxValue = ((Conversation) first).updated;
                do {
                    Object o = iterator.next();
                    long value = ((Conversation) o).updated;
                    if (maxValue < value) {
                        maxValue = value;
                        first = o;
                    }
                } while (iterator.hasNext());
            }
            this.activeId = ((Conversation) first).id;
        }
        this.publishSnapshot();
        this.executor.execute(new TwoArgTask(5, this, id));
    }

    public final void publishSnapshot() {
        ChatSnapshot snapshot = this.buildSnapshot();
        this.snapshots.setValue(snapshot);
    }

    public final void scheduleSave(String id, long delayMillis) {
        // The id is marked dirty before any early return, including when an existing delayed save
        // is kept.
        this.dirtyIds.add(id);
        // A delayed save keeps an earlier one that has not run yet.
        if (delayMillis > 0L) {
            SaveJob pending = this.scheduledSaves.get(id);
            if (pending != null) {
                Future future = pending.future;
                if (future != null && !future.isDone()) return;
            }
        }
        // Every other case cancels the old job without interrupting it, so a save already running
        // completes, and then queues a new one; for example, a draft edit scheduled at 300 ms is
        // replaced by an immediate save when a message is appended.
        SaveJob previous = this.scheduledSaves.remove(id);
        if (previous != null) {
            Future future = previous.future;
            if (future != null) future.cancel(false);
        }
        SaveJob job = new SaveJob();
        this.scheduledSaves.put(id, job);
        job.future = this.executor.schedule(new SaveTask(1, this, job, id), delayMillis, TimeUnit.MILLISECONDS);
    }

    public static void writeConversation(SQLiteDatabase database, Conversation conversation) {
        try {
            JSONArray messages = new JSONArray();
            for (ChatMessage message : conversation.messages) {
                JSONObject json = new JSONObject().put("role", message.role).put("text", message.text).put("at", message.timestamp).put("deliveryKey", message.deliveryKey);
                String promptId = message.promptId;
                // The prompt object is written only for messages with a non-empty prompt id;
                // parseMessages reads a missing object back as empty fields with revision 0.
                if (promptId.length() > 0) {
                    json.put("prompt", new JSONObject().put("id", promptId).put("title", message.promptTitle).put("revision", message.promptRevision));
                }
                messages.put(json);
            }
            ContentValues row = new ContentValues();
            row.put("id", conversation.id);
            row.put("title", conversation.title);
            row.put("messages", messages.toString());
            row.put("draft", conversation.draft);
            row.put("updated", Long.valueOf(conversation.updated));
            row.put("scroll_y", Integer.valueOf(conversation.scrollY));
            row.put("follow_latest", Integer.valueOf(conversation.followLatest ? 1 : 0));
            // CONFLICT_REPLACE replaces an existing row with this id. A result of -1 means the
            // insert failed.
            if (database.insertWithOnConflict("conversations", null, row, SQLiteDatabase.CONFLICT_REPLACE) == -1L) throw new IllegalStateException("Check failed.");
        } catch (Throwable error) {
            // JSON and database errors leave unwrapped through rethrowUnchecked, so callers see
            // the original exception type.
            throw rethrowUnchecked(error);
        }
    }

    public static ArrayList parseMessages(JSONArray array) throws JSONException {
        // Only the last 100 entries are read.
        IntRange indices = RangesKt.until(Math.max(0, array.length() - 100), array.length());
        ArrayList messages = new ArrayList();
        // Example: an array of 130 entries yields indices 30 to 129, which are the last 100 in
        // their stored order.
        IntIterator iterator = indices.iterator();

        while (iterator.hasNext()) {
            JSONObject source = array.getJSONObject(iterator.nextInt());
            JSONObject prompt = source.optJSONObject("prompt");
            // role and text are required, and a missing one throws JSONException; at defaults to 0
            // and deliveryKey to an empty string.
            String role = source.getString("role");
            String text = source.getString("text");
            long at = source.optLong("at");
            String deliveryKey = source.optString("deliveryKey");
            String promptId = prompt != null ? prompt.optString("id") : null;
            if (promptId == null) promptId = "";
            String title = prompt != null ? prompt.optString("title") : null;
            if (title == null) title = "";
            long revision = prompt != null ? prompt.optLong("revision") : 0L;
            messages.add(new ChatMessage(role, text, at, deliveryKey, promptId, title, revision));
        }

        return messages;
    }

    public static String deriveTitle(List messages) {
        ChatMessage firstUser = null;
        // Only the first message with role "user" counts; messages with other roles are skipped.
        for (Object item : messages) {
            if (Intrinsics.areEqual(((ChatMessage) item).role, "user")) {
                firstUser = (ChatMessage) item;
                break;
            }
        }
        if (firstUser != null) {
            String text = firstUser.text;
            if (text != null) {
                // Line breaks become spaces and the result is at most 48 characters; with no user
                // message the placeholder is returned, which appendMessage treats as still
                // untitled.
                return StringsKt.take(text.replace('\n', ' '), 48);
            }
        }
        return "New chat";
    }

    // Names other screens use for the members above.

    /** The load error shown on Home, or null. */
    public final MutableStateFlow<String> getLoadError() {
        return loadErrors;
    }

    /** The published snapshots; each change of any conversation emits a new one. */
    public final MutableStateFlow<ChatSnapshot> getMessages() {
        return snapshots;
    }

    public final void saveScroll(int offset, boolean followLatest, String conversation) {
        // Delegates unchanged, so it also leaves the snapshot unpublished.
        updateScroll(offset, followLatest, conversation);
    }

    public final boolean select(String id) {
        return selectConversation(id);
    }

    public final void rename(String id, String title) {
        renameConversation(id, title);
    }

    public final void delete(String id) {
        deleteConversation(id);
    }

    public final String currentConversationId() {
        return currentId();
    }

    public final String currentChatId() {
        return currentId();
    }

    /** Whether a conversation with this id is stored. */
    public final synchronized boolean exists(String id) {
        return this.conversations.containsKey(id);
    }

    /** Removes the conversation from this device (the server keeps its own history). */
    public final void archive(String id) {
        deleteConversation(id);
    }

    /** Starts a new, empty conversation and makes it the active one; returns its id. */
    public final synchronized String newConversation() {
        String id = UUID.randomUUID().toString();
        this.conversations.put(id, new Conversation(id, null, 126));
        this.activeId = id;
        this.publishSnapshot();
        this.scheduleSave(id, 0L);
        return id;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked, and T is inferred as RuntimeException at each call, so the
        // original throwable leaves unwrapped without a throws clause; the declared return is
        // never reached, which lets callers write throw rethrowUnchecked(...).
        throw (T) thrown;
    }
}
