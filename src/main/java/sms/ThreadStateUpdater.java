/*
 * Callback for a thread load. It records the thread id, the reload flag and the draft request id
 * when created. On a result, it copies the snapshot's threads, messages, MMS notices and reply
 * requests into the activity and renders them. It then sends a waiting draft, shows any SMS-only
 * notice, and on the conversation screen cancels a notification. A null snapshot means failure,
 * and the message goes to the status view.
 */
package sms;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.widget.TextView;

import dev.dalsavik.messages.MessagesActivity;

import app.actions.CheckValueSupplier;

public final class ThreadStateUpdater implements kotlin.jvm.functions.Function2 {
    public final MessagesActivity activity;
    public final long threadId;
    public final boolean reload;
    public final long requestId;

    public ThreadStateUpdater(MessagesActivity activity, long threadId, boolean reload, long requestId) {
        this.activity = activity;
        this.threadId = threadId;
        this.reload = reload;
        this.requestId = requestId;
    }

    @Override
    public final Object invoke(Object snapshot, Object error) {
        final MessagesSnapshot loaded = (MessagesSnapshot) snapshot;
        final String message = (String) error;
        final MessagesActivity messagesActivity = this.activity;
        long threadId = this.threadId;
        boolean reload = this.reload;
        long requestId = this.requestId;
        // Results for a thread that is no longer shown are ignored.
        if (messagesActivity.active && messagesActivity.threadId == threadId) {
            if (loaded != null) {
                // First load or forced reload: take over the stored draft and render everything.
                final boolean replace = !(messagesActivity.loaded && !reload);
                // The stored draft is adopted only if the user has not edited the draft and this
                // load's request id still matches the activity's. This stops an older load from
                // overwriting a newer draft.
                if (replace && !messagesActivity.draftEdited && messagesActivity.draftRequestId == requestId) {
                    messagesActivity.composeDraft = loaded.draft;
                }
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
                // The pending send is cleared before sendDraft is called, so a later load does not
                // send the same draft again.
                final Draft pendingSend = messagesActivity.pendingSend;
                if (pendingSend != null) {
                    messagesActivity.pendingSend = null;
                    messagesActivity.sendDraft(pendingSend, new CheckValueSupplier(5));
                }
                // The SMS-only notice is also cleared as soon as it is read, so its dialog appears
                // once.
                final String notice = messagesActivity.smsOnlyNotice;
                if (notice != null) {
                    messagesActivity.smsOnlyNotice = null;
                    AlertDialog.Builder builder = new AlertDialog.Builder(messagesActivity).setTitle("SMS only").setMessage(notice).setPositiveButton("OK", null);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(builder, "setPositiveButton(...)");
                    messagesActivity.showDialog(builder);
                }
                // The notification is cancelled only while the conversation screen is shown; on
                // other screens it stays posted.
                if (messagesActivity.screen == MessagesTab.CONVERSATION) {
                    messagesActivity.getSystemService(NotificationManager.class).cancel(204);
                }
            } else {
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
