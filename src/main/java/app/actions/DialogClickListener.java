/*
 * Handles dialog button and list clicks for several screens, with kind choosing the screen and
 * action. The host is cast to the activity that kind belongs to, and data and extra are cast to
 * the chat, agent, revision, text, draft, callback or lists that kind needs. Chat renames go
 * straight to history. Agent, review and text requests run through the host's runTask with a
 * result callback for that screen. The prompt-picker kinds open or create notes prompts on the
 * workspace screen.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import app.actions.ScreenCallback;
import app.chat.ConversationSummary;
import app.drawer.AgentCommand;
import app.drawer.AgentSendResult;
import app.drawer.HerdrActivity;
import app.drawer.ResultHandler;
import app.actions.TextAction;
import app.actions.BoundCallback;
import app.sync.NewPromptFromNotesJob;
import app.actions.AgentRequest;
import app.terminal.Agent;
import app.terminal.RevisionInfo;
import app.ui.BaseActivity;
import app.ui.ViewFactory;

import dev.dalsavik.ChatsActivity;
import dev.dalsavik.herdr.ui.AgentActivity;
import dev.dalsavik.herdr.ui.ChangesActivity;
import dev.dalsavik.herdr.ui.TerminalActivity;
import dev.dalsavik.messages.MessagesActivity;
import dev.dalsavik.workspace.WorkspaceActivity;

import sms.Draft;
import sms.MessagesTab;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    // Selects which action this instance performs.
    public final int kind;
    public final BaseActivity host;
    public final Object extra;
    public final Object data;

    /**
     * The second argument is stored as data and the third as extra. For example, kind 0 needs a
     * ConversationSummary and an EditText in that order.
     */
    public DialogClickListener(BaseActivity host, Object data, Object extra, int kind) {
        this.kind = kind;
        this.host = host;
        this.data = data;
        this.extra = extra;
    }

    /**
     * This kind 7 constructor stores the title field as extra and the list as data, the reverse of
     * the general constructor's argument order.
     */
    public DialogClickListener(WorkspaceActivity activity, EditText titleField, List prompts) {
        this.kind = 7;
        this.host = activity;
        this.extra = titleField;
        this.data = prompts;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Each cast below assumes the constructor got the types its kind expects; a mismatch
        // throws ClassCastException, which the catch rethrows unchanged.
        try {
            BaseActivity host = this.host;
            Object data = this.data;
            Object extra = this.extra;
            switch (this.kind) {
                case 0: {
                    ((ChatsActivity) host).getApp().getHistory().renameConversation(((ConversationSummary) data).id, ((EditText) extra).getText().toString());
                    return;
                }
                case 1: {
                    Agent agent = (Agent) extra;
                    AgentCommand command = (AgentCommand) data;
                    AgentRequest block = new AgentRequest(5, command, agent);
                    AgentActivity activity = (AgentActivity) host;
                    activity.runTask(block, new AgentSendResult(activity, 0));
                    return;
                }
                case 2: {
                    Agent agent = (Agent) data;
                    RevisionInfo revision = (RevisionInfo) extra;
                    AgentRequest block = new AgentRequest(7, agent, revision);
                    HerdrActivity screen = (ChangesActivity) host;
                    // The callback is bound to ChangesActivity.reviewed, which takes a Receipt, so
                    // the review outcome comes back to that method.
                    screen.runTask(block, new BoundCallback(1, screen, ChangesActivity.class, "reviewed",
                            "reviewed(Ldev/dalsavik/herdr/model/Receipt;)V", 0, 6));
                    return;
                }
                case 3: {
                    Agent agent = (Agent) data;
                    String text = (String) extra;
                    // Kinds 3 and 4 differ only in TextAction mode (0 here, 2 for the terminal)
                    // and in the screen and handler that receive the result.
                    TextAction action = new TextAction(agent, text, 0);
                    HerdrActivity screen = (ChangesActivity) host;
                    screen.runTask(action, new ScreenCallback(5, screen));
                    return;
                }
                case 4: {
                    Agent agent = (Agent) data;
                    String text = (String) extra;
                    TextAction action = new TextAction(agent, text, 2);
                    TerminalActivity activity = (TerminalActivity) host;
                    activity.runTask(action, new ResultHandler(activity, 0));
                    return;
                }
                case 5: {
                    Draft draft = (Draft) data;
                    MessagesActivity activity = (MessagesActivity) host;
                    activity.draft = draft;
                    activity.showTab(MessagesTab.COMPOSE, null);
                    ((Function0) extra).invoke();
                    return;
                }
                case 6: {
                    List list = (List) extra;
                    WorkspaceActivity activity = (WorkspaceActivity) host;
                    if (which == 0) {
                        EditText text = ViewFactory.createEditText(activity.getFactory(), "Prompt title", "New prompt", 0, 4);
                        // Create builds a kind 7 listener through the three-argument constructor
                        // and passes this kind's extra list on as that listener's data.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("New prompt")
                                .setView(text).setPositiveButton("Create", new DialogClickListener(activity, text, list))
                                .setNegativeButton("Cancel", null);
                        Intrinsics.checkNotNullExpressionValue(builder, "setNegativeButton(...)");
                        activity.showDialog(builder);
                    } else {
                        // The first entry is "New prompt", so existing prompts start at index 1.
                        String id = ((JSONObject) ((List) data).get(which - 1)).getString("id");
                        Intrinsics.checkNotNullExpressionValue(id, "getString(...)");
                        // For example, which 3 reads the id of the prompt at index 2 of data and
                        // then opens that prompt with the extra list.
                        WorkspaceActivity.openById(activity, id, list, 0, false, 26);
                    }
                    return;
                }
                default: {
                    // Kind 7 lands here, and so does any other kind not listed above.
                    EditText text = (EditText) extra;
                    List list = (List) data;
                    WorkspaceActivity activity = (WorkspaceActivity) host;
                    // Creation runs through launch with a NewPromptFromNotesJob holding the title field and
                    // the list.
                    WorkspaceActivity.launch(activity, new NewPromptFromNotesJob(activity, text, list, null));
                    return;
                }
            }
        } catch (Throwable thrown) {
            // The throw keyword here only ends this path; sneakyThrow always throws and never
            // returns a value.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, including checked ones, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at run time, so the original throwable, checked or
        // not, is thrown as it is.
        throw (T) thrown;
    }
}
