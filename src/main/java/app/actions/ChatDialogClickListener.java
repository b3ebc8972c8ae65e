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

    public ChatDialogClickListener(ChatsActivity chatsActivity, ConversationSummary chatSummary, int i) {
        this.kind = i;
        this.activity = chatsActivity;
        this.chat = chatSummary;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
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
                App app2 = chatsActivity.getApp();
                Intrinsics.checkNotNullParameter(id, "conversation");
                // "Discard chat draft": the attachment record goes first, then the unsent draft.
                app2.getWorkQueue().store.removeItem("chat_attachments", id);
                app.chat.Conversation conversation = app2.getHistory().conversations.get(id);
                if (conversation != null) app2.getHistory().clearDraft(conversation.draft, id);
                // A chat made only to carry the prompt (nothing sent in it) goes with its draft.
                if (conversation != null && conversation.messages.isEmpty()) app2.getHistory().deleteConversation(id);
                break;
            case 3:
                chatsActivity.startActivity(ChatRequestJson.createIntent(chatsActivity, chatSummary.id, null));
                break;
            default:
                // i is the clicked item index: 0 renames the chat, and any other index asks to
                // remove it.
                if (i == 0) {
                    EditText createEditText = ViewFactory.createEditText(chatsActivity.getScreenBuilder(), "Chat name", chatSummary.title, 0, 4);
                    // Places the cursor after the current name.
                    createEditText.setSelection(createEditText.getText().length());
                    LinearLayout linearLayout = new LinearLayout(chatsActivity);
                    linearLayout.setPadding(chatsActivity.getScreenBuilder().dp(20), chatsActivity.getScreenBuilder().dp(4), chatsActivity.getScreenBuilder().dp(20), 0);
                    linearLayout.addView(createEditText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    AlertDialog.Builder negativeButton = new AlertDialog.Builder(chatsActivity).setTitle("Rename chat").setView(linearLayout).setPositiveButton("Save", new DialogClickListener(chatsActivity, chatSummary, createEditText, 0)).setNegativeButton("Cancel", null);
                    Intrinsics.checkNotNullExpressionValue(negativeButton, "setNegativeButton(...)");
                    chatsActivity.showDialog(negativeButton);
                    break;
                } else {
                    HermesRun hermesRun = ((HermesRunState) chatsActivity.getApp().getTimers().state.getValue()).run;
                    // A chat cannot be removed while a turn or its own Hermes run is still going.
                    if (chatsActivity.getApp().getTurns().isActive() || (hermesRun != null && hermesRun.sessionId != null && StringsKt.removePrefix(hermesRun.sessionId, "dalsavik-").equals(chatSummary.id) && (hermesRun.isRunning() || !hermesRun.saved))) {
                        chatsActivity.showToast("Finish or stop the current task before removing a chat");
                        break;
                    } else {
                        AlertDialog.Builder negativeButton2 = new AlertDialog.Builder(chatsActivity).setTitle("Remove this chat?").setMessage("The draft and saved messages will be removed from this R1. Hermes keeps its server history.").setPositiveButton("Remove", new ChatDialogClickListener(chatsActivity, chatSummary, 0)).setNegativeButton("Cancel", null);
                        Intrinsics.checkNotNullExpressionValue(negativeButton2, "setNegativeButton(...)");
                        chatsActivity.showDialog(negativeButton2);
                        break;
                    }
                }
        }
    }
}
