/*
 * Runs one of several actions on a MessagesActivity, picked by the kind fixed at construction.
 * Kind 0 shows a loading text in the status view, kind 1 opens the compose screen, kind 2 queues
 * two recipient loads, and kind 3 refreshes. Kinds 0 and 2 do nothing while the activity is
 * inactive. Every other kind returns a colour span instead of Unit.
 */
package sms;

import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import dev.dalsavik.R;
import dev.dalsavik.messages.MessagesActivity;

import app.actions.TwoArgTask;

public final class ActivityStartupTask implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final MessagesActivity activity;

    public ActivityStartupTask(MessagesActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        final MessagesActivity messagesActivity;
        messagesActivity = this.activity;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        final int kind = this.kind;
        switch (kind) {
            case 0:
                // If the activity is active but its status view was never assigned, an
                // uninitialized-property exception is thrown rather than the step being skipped.
                if (messagesActivity.active) {
                    final TextView textView = messagesActivity.status;
                    if (textView != null) {
                        textView.setText(R.string.messages_loading);
                    } else {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("status");
                        throw null;
                    }
                }
                return unit;
            case 1:
                messagesActivity.showScreen(MessagesTab.COMPOSE, null);
                return unit;
            case 2:
                // Queue both recipient loads on the store's executor.
                if (messagesActivity.active) {
                    final RecipientStore recipients = messagesActivity.recoveryState();
                    final RecipientsDialogUpdater labelsUpdater = new RecipientsDialogUpdater(messagesActivity, 1);
                    // Each load gets its own callback: kind 1 rebuilds the address labels and kind
                    // 0 shows the recipients dialog. Both run on the store's executor, so their
                    // order on screen depends on that executor.
                    recipients.executor.execute(new TwoArgTask(16, recipients, labelsUpdater));
                    final RecipientStore recipients2 = messagesActivity.recoveryState();
                    final RecipientsDialogUpdater dialogUpdater = new RecipientsDialogUpdater(messagesActivity, 0);
                    recipients2.executor.execute(new TwoArgTask(16, recipients2, dialogUpdater));
                }
                return unit;
            case 3:
                messagesActivity.refresh();
                return unit;
            // Kinds 4 and up return a ForegroundColorSpan in the secondary text colour, so callers
            // using such a kind must treat the result as a span and not as Unit.
            default:
                return new ForegroundColorSpan(messagesActivity.getColor(R.color.text_secondary));
        }
    }
}
