package sms;

import android.app.AlertDialog;
import android.content.DialogInterface;

import dev.dalsavik.messages.MessagesActivity;

/**
 * Kind 0 handles the first retry dialog: item 1 shows the message details and any other item asks before
 * drafting. Any other kind opens a draft from the stored message.
 */
public final class RetryDialogListener implements DialogInterface.OnClickListener {
    public final MessagesActivity activity;
    public final TextMessage message;
    public final int kind;

    public RetryDialogListener(MessagesActivity activity, TextMessage message, int kind) {
        this.kind = kind; this.activity = activity; this.message = message;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MessagesActivity current = activity;
        TextMessage record = message;
        switch (kind) {
            case 0: {
                // Item 1 shows the message details; any other choice offers a draft instead.
                if (which == 1) current.showDetails(record);
                else {
                    // This asks again because the earlier text may already have arrived. Its
                    // positive button reuses this class with kind 1, which only drafts.
                    AlertDialog.Builder builder = new AlertDialog.Builder(current).setTitle("Create another text?")
                            .setMessage("The earlier text may already have arrived, even if its status is unknown. This creates a draft; review it before sending again.")
                            .setPositiveButton("Create draft", new RetryDialogListener(current, record, 1))
                            .setNegativeButton("Cancel", null);
                    current.showDialog(builder);
                }
                return;
            }
            default: {
                // Only the address and body are copied into the draft. Nothing is sent from here.
                MessagesActivity.openDraft(current, new Draft(record.address, record.body));
                return;
            }
        }
    }
}
