package app.actions;

import app.chat.Conversation;
import app.chat.ConversationStore;
import app.chat.SaveJob;

/**
 * Delayed save of one conversation (kind 1, scheduled by ConversationStore.scheduleSave). It
 * writes only while its job is still the one scheduled for the id and the id is still dirty, so
 * a rescheduled or cancelled save never writes a stale copy.
 */
public final class SaveTask implements Runnable {
    public final int kind;
    public final ConversationStore store;
    public final SaveJob job;
    public final String id;

    public SaveTask(int kind, ConversationStore store, SaveJob job, String id) {
        this.kind = kind;
        this.store = store;
        this.job = job;
        this.id = id;
    }

    @Override
    public final void run() {
        ConversationStore store = this.store;
        Conversation conversation;
        synchronized (store) {
            if (store.scheduledSaves.get(this.id) != this.job) return;
            store.scheduledSaves.remove(this.id);
            if (!store.dirtyIds.remove(this.id)) return;
            conversation = store.conversations.get(this.id);
        }
        if (conversation != null) {
            ConversationStore.writeConversation(store.database, conversation);
        }
    }
}
