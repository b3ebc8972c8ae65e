package sms;

import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import dev.dalsavik.messages.MessagesActivity;

import app.actions.TwoArgTask;

/**
 * Deferred action. Kind selects the behaviour, and kinds 0 and 2 do nothing once the activity is
 * no longer active.
 */
public final class ActivityStartupTask implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final MessagesActivity activity;

    public ActivityStartupTask(MessagesActivity messagesActivity, int i) {
        this.kind = i;
        this.activity = messagesActivity;
    }

    @Override
    public final Object invoke() {
        final MessagesActivity messagesActivity;
        messagesActivity = this.activity;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        final int i = this.kind;
        int i3 = MessagesActivity.staticMarker;
        switch (i) {
            case 0:
                if (messagesActivity.active) {
                    final TextView textView = messagesActivity.status;
                    if (textView != null) {
                        textView.setText(2131165192);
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
                    final RecoveryState j = messagesActivity.recoveryState();
                    // The kind 1 updater rebuilds address labels, and the kind 0 updater opens the
                    // saved recipients dialog.
                    final RecipientsDialogUpdater coroutineBlock = new RecipientsDialogUpdater(messagesActivity, 1);
                    j.executor.execute(new TwoArgTask(16, j, coroutineBlock));
                    final RecoveryState j2 = messagesActivity.recoveryState();
                    final RecipientsDialogUpdater coroutineBlock2 = new RecipientsDialogUpdater(messagesActivity, 0);
                    j2.executor.execute(new TwoArgTask(16, j2, coroutineBlock2));
                }
                return unit;
            case 3:
                messagesActivity.refresh();
                return unit;
            default:
                // Any kind other than 0 to 3 returns a span instead of the unit value, so callers
                // must handle both result types.
                return new ForegroundColorSpan(messagesActivity.getColor(2130771973));
        }
    }
}
