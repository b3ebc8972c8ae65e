package app.actions;

import android.view.View;

import dev.dalsavik.ChatsActivity;

import app.chat.ChatSummary;

public final class ChatLongClickListener implements View.OnLongClickListener {
    public final ChatsActivity activity;
    public final ChatSummary item;

    public ChatLongClickListener(ChatsActivity chatsActivity, ChatSummary chatSummary) {
        activity = chatsActivity;
        item = chatSummary;
    }

    @Override
    public final boolean onLongClick(View view) {
        activity.showChatOptions(item);
        return true;
    }
}
