package app.actions;

import android.view.View;

import app.chat.ConversationStore;

import kotlin.jvm.functions.Function0;

import java.util.ArrayList;

/**
 * Runnables posted to handlers and executors across the app; kind picks the job and target is
 * the object it works on.
 * <ul>
 * <li>0: quick controls, writes the chosen brightness (posted 180 ms after the last change).</li>
 * <li>2: conversation store, writes every dirty conversation (the flush barrier).</li>
 * <li>3: briefing screen, re-renders on the UI thread.</li>
 * <li>5: a herd sheep, drops back after its bounce.</li>
 * <li>6: a question bubble, fades in.</li>
 * <li>16: voice session, the 50 ms housekeeping tick.</li>
 * <li>17: voice socket, cancels it 3 s after a graceful close.</li>
 * <li>18: power dispatcher, applies the newest pending power settings.</li>
 * <li>21: runs a Function0 (posted to the main thread).</li>
 * </ul>
 */
public final class ExecutorTask implements Runnable {
    public final int kind;
    public final Object target;

    public ExecutorTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                dev.dalsavik.QuickControlsActivity activity = (dev.dalsavik.QuickControlsActivity) this.target;
                // Saved into the power settings and applied through root; a refused save shows a toast.
                activity.applyBrightness(activity.brightness);
                return;
            }
            case 2:
                writeDirty((ConversationStore) this.target);
                return;
            case 3:
                ((dev.dalsavik.herdr.ui.BriefingActivity) this.target).render();
                return;
            case 5:
                ((View) this.target).animate().translationY(0f).setDuration(160L).start();
                return;
            case 6: {
                View bubble = (View) this.target;
                bubble.setAlpha(0f);
                bubble.animate().alpha(1f).setDuration(160L).start();
                return;
            }
            case 16: {
                realtime.VoiceSession session = (realtime.VoiceSession) this.target;
                // The tick arms the next one itself; a notice it queued goes out after it.
                new realtime.VoiceTickTask(session, 1).invoke();
                session.flushNotice();
                return;
            }
            case 17:
                ((okhttp3.WebSocket) this.target).cancel();
                return;
            case 18:
                ((dispatch.CoalescingDispatcher) this.target).drain();
                return;
            default:
                ((Function0) this.target).invoke();
        }
    }

    /** Writes the conversations marked dirty; the set is taken and cleared under the store lock. */
    static void writeDirty(ConversationStore store) {
        ArrayList<app.chat.Conversation> dirty = new ArrayList<>();
        synchronized (store) {
            for (String id : store.dirtyIds) {
                app.chat.Conversation conversation = store.conversations.get(id);
                if (conversation != null) dirty.add(conversation);
            }
            store.dirtyIds.clear();
        }
        for (app.chat.Conversation conversation : dirty) {
            ConversationStore.writeConversation(store.database, conversation);
        }
    }
}
