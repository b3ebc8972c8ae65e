/*
 * Handles a dialog button for one recipient of MessagesActivity. The pressed button is ignored,
 * and only the kind set at construction picks the action.
 */
package sms;

import android.content.DialogInterface;

import dev.dalsavik.messages.MessagesActivity;

/**
 * Kind 0 opens an empty draft to the recipient. Any other kind queues the deletion of the
 * recipient's thread.
 */
public final class ResendDialogListener implements DialogInterface.OnClickListener {
    public final MessagesActivity activity;
    public final Recipient recipient;
    public final int kind;

    public ResendDialogListener(MessagesActivity activity, Recipient recipient, int kind) {
        this.kind = kind; this.activity = activity; this.recipient = recipient;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Recipient target = recipient;
        MessagesActivity current = activity;
        switch (kind) {
            case 0: {
                MessagesActivity.openDraft(current, new Draft(target.address, ""));
                return;
            }
            default: {
                MessagesRepository repository = current.getRepository();
                // The deletion and the refresh run together on the repository executor. The
                // refresh starts only after the thread is deleted, and neither one blocks the
                // click handler.
                Runnable task = () -> {
                    repository.deleteThread(target.threadId);
                    MessagesActivity.refreshOpen();
                };
                repository.executor.execute(task);
                return;
            }
        }
    }
}
