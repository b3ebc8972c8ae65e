package sms;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.widget.TextView;

import dev.dalsavik.messages.MessagesActivity;

import app.actions.CheckValueSupplier;

/**
 * Result callback for one thread load. It receives either a snapshot or, when the snapshot is
 * null, a message for the status line.
 */
public final class ThreadStateUpdater implements kotlin.jvm.functions.Function2 {
    public final MessagesActivity activity;
    public final long threadId;
    public final boolean reload;
    public final long requestId;

    public ThreadStateUpdater(MessagesActivity messagesActivity, long j, boolean z, long j2) {
        this.activity = messagesActivity;
        this.threadId = j;
        this.reload = z;
        this.requestId = j2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        final MessagesSnapshot loaded = (MessagesSnapshot) obj;
        final String message = (String) obj2;
        final MessagesActivity messagesActivity = this.activity;
        long j = this.threadId;
        boolean z = this.reload;
        long j2 = this.requestId;
        // Results for a thread that is no longer shown are ignored.
        if (messagesActivity.active && messagesActivity.threadId == j) {
            if (loaded != null) {
                // First load or forced reload: take over the stored draft and render everything.
                final boolean replace = !(messagesActivity.loaded && !z);
                // The stored draft overwrites the compose fields only if the user has not edited
                // since and the result answers the latest draft request.
                if (replace && !messagesActivity.draftEdited && messagesActivity.draftRequestId == j2) {
                    messagesActivity.composeDraft = loaded.draft;
                }
                // Set before rendering, so later results without reload take the lighter render
                // path.
                messagesActivity.loaded = true;
                messagesActivity.threads = loaded.threads;
                messagesActivity.messages = loaded.messages;
                messagesActivity.mmsNotices = loaded.mmsNotices;
                messagesActivity.replyRequests = loaded.replyRequests;
                if (replace) {
                    messagesActivity.renderFull();
                } else {
                    messagesActivity.render();
                }
                // A send queued while loading runs once the thread data is present. It is cleared
                // first so it cannot run twice.
                final Draft consumeDraftRestart = messagesActivity.pendingSend;
                if (consumeDraftRestart != null) {
                    messagesActivity.pendingSend = null;
                    messagesActivity.sendDraft(consumeDraftRestart, new CheckValueSupplier(5));
                }
                // Cleared before showing, so the notice appears only once.
                final String message2 = messagesActivity.smsOnlyNotice;
                if (message2 != null) {
                    messagesActivity.smsOnlyNotice = null;
                    AlertDialog.Builder onPositiveButton = new AlertDialog.Builder(messagesActivity).setTitle("SMS only").setMessage(message2).setPositiveButton("OK", null);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(onPositiveButton, "setPositiveButton(...)");
                    messagesActivity.showDialog(onPositiveButton);
                }
                if (messagesActivity.screen == MessagesTab.CONVERSATION) {
                    // Removes notification 204 only when the conversation screen is showing.
                    messagesActivity.getSystemService(NotificationManager.class).cancel(204);
                }
            } else {
                // On failure, only the status text changes and previously loaded data stays.
                final TextView textView = messagesActivity.status;
                if (textView == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("status");
                    throw null;
                }
                textView.setText(message);
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
