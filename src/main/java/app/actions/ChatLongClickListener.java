/*
 * Opens the chat options for one conversation summary when its view is long-pressed, using the
 * activity and summary captured at construction.
 */
package app.actions;

import android.view.View;

import dev.dalsavik.ChatsActivity;

import app.chat.ConversationSummary;

public final class ChatLongClickListener implements View.OnLongClickListener {
    public final ChatsActivity activity;
    public final ConversationSummary item;

    public ChatLongClickListener(ChatsActivity chatsActivity, ConversationSummary chatSummary) {
        activity = chatsActivity;
        item = chatSummary;
    }

    @Override
    public final boolean onLongClick(View view) {
        activity.showChatOptions(item);
        // Returning true consumes the long press.
        return true;
    }
}
