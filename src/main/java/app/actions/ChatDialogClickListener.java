package app.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.chat.ConversationSummary;
import app.sync.ChatRequestJson;
import app.ui.ViewFactory;

import dev.dalsavik.App;
import dev.dalsavik.ChatsActivity;

import hermes.HermesRun;
import hermes.HermesRunState;


import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Kind 0 removes the chat, 1 opens it (selects it and closes the list), 2 discards an attached
 * chat's unsent draft, and 3 opens the shared chat. Other kinds handle a menu.
 */
public final class ChatDialogClickListener implements DialogInterface.OnClickListener {
    // Selects which action this instance performs.
    public final int kind;
    public final ChatsActivity activity;
    public final ConversationSummary chat;

    public ChatDialogClickListener(ChatsActivity chatsActivity, ConversationSummary chatSummary, int kind) {
        this.kind = kind;
        this.activity = chatsActivity;
        this.chat = chatSummary;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ChatsActivity chatsActivity = this.activity;
        ConversationSummary chatSummary = this.chat;
        switch (this.kind) {
            case 0:
                chatsActivity.getApp().getHistory().deleteConversation(chatSummary.id);
                break;
            case 1:
                // "Open chat": the chat becomes the current one and Home shows it.
                chatsActivity.getApp().getHistory().selectConversation(chatSummary.id);
                chatsActivity.finish();
                break;
            case 2:
                // Skipped while a turn is active or when the chat already has a
                // "shared_chat_links" entry.
                if (chatsActivity.getApp().getTurns().isActive() || chatsActivity.getApp().getWorkQueue().store.find("shared_chat_links", chatSummary.id) != null) {
                    break;
                }
                String id = chatSummary.id;
                App app = chatsActivity.getApp();
                Intrinsics.checkNotNullParameter(id, "conversation");
                // "Discard chat draft": the attachment record goes first, then the unsent draft.
                app.getWorkQueue().store.removeItem("chat_attachments", id);
                app.chat.Conversation conversation = app.getHistory().conversations.get(id);
                if (conversation != null) app.getHistory().clearDraft(conversation.draft, id);
                // A chat made only to carry the prompt (nothing sent in it) goes with its draft.
                if (conversation != null && conversation.messages.isEmpty()) app.getHistory().deleteConversation(id);
                break;
            case 3:
                chatsActivity.startActivity(ChatRequestJson.createIntent(chatsActivity, chatSummary.id, null));
                break;
            default:
                // which is the clicked item index: 0 renames the chat, and any other index asks to
                // remove it.
                if (which == 0) {
                    EditText nameField = ViewFactory.createEditText(chatsActivity.getScreenBuilder(), "Chat name", chatSummary.title, 0, 4);
                    // Places the cursor after the current name.
                    nameField.setSelection(nameField.getText().length());
                    LinearLayout panel = new LinearLayout(chatsActivity);
                    panel.setPadding(chatsActivity.getScreenBuilder().dp(20), chatsActivity.getScreenBuilder().dp(4), chatsActivity.getScreenBuilder().dp(20), 0);
                    panel.addView(nameField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    AlertDialog.Builder rename = new AlertDialog.Builder(chatsActivity).setTitle("Rename chat").setView(panel).setPositiveButton("Save", new DialogClickListener(chatsActivity, chatSummary, nameField, 0)).setNegativeButton("Cancel", null);
                    Intrinsics.checkNotNullExpressionValue(rename, "setNegativeButton(...)");
                    chatsActivity.showDialog(rename);
                    break;
                } else {
                    HermesRun hermesRun = ((HermesRunState) chatsActivity.getApp().getHermes().state.getValue()).run;
                    // A chat cannot be removed while a turn or its own Hermes run is still going.
                    if (chatsActivity.getApp().getTurns().isActive() || (hermesRun != null && hermesRun.sessionId != null && StringsKt.removePrefix(hermesRun.sessionId, "dalsavik-").equals(chatSummary.id) && (hermesRun.isRunning() || !hermesRun.saved))) {
                        chatsActivity.showToast("Finish or stop the current task before removing a chat");
                        break;
                    } else {
                        AlertDialog.Builder confirm = new AlertDialog.Builder(chatsActivity).setTitle("Remove this chat?").setMessage("The draft and saved messages will be removed from this R1. Hermes keeps its server history.").setPositiveButton("Remove", new ChatDialogClickListener(chatsActivity, chatSummary, 0)).setNegativeButton("Cancel", null);
                        Intrinsics.checkNotNullExpressionValue(confirm, "setNegativeButton(...)");
                        chatsActivity.showDialog(confirm);
                        break;
                    }
                }
        }
    }
}
