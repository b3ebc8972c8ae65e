package app.actions;

import android.content.DialogInterface;

import dev.dalsavik.messages.MessagesActivity;

import java.util.List;

/**
 * Item click of the saved-recipients dialog (kind 6): the picked recipient becomes the address
 * of the compose draft and the compose screen is shown with it.
 */
public final class ItemClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final List items;
    public final MessagesActivity activity;

    public ItemClickListener(int kind, List items, MessagesActivity activity) {
        this.kind = kind;
        this.items = items;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Dialog rows keep list order, so which is the position in items.
        if (which < 0 || which >= this.items.size()) return;
        sms.Recipient recipient = (sms.Recipient) this.items.get(which);
        MessagesActivity activity = this.activity;
        activity.composeDraft = sms.ComposeDraft.copy(activity.composeDraft, recipient.address, null, 2);
        activity.onDraftChanged();
        activity.showScreen(sms.MessagesTab.COMPOSE, null);
    }
}
