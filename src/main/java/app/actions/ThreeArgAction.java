/*
 * Runs one of twelve numbered small actions, or a default one, chosen by kind, and reads its three
 * stored objects as that branch needs. The branches clear a conversation draft, confirm sending a
 * diff hunk for explanation, send decisions and delegations, start bridge pairing, send a
 * voice-session frame, open or retry workspace items, and detect prompt edits. Most return Unit.
 * Case 7 returns the route result and the default returns whether the prompt fields changed.
 */
package app.actions;

import android.app.AlertDialog;
import android.text.Editable;
import android.widget.EditText;
import android.widget.FrameLayout;

import app.chat.ConversationStore;
import dev.dalsavik.herdr.ui.ChangesActivity;
import dev.dalsavik.herdr.ui.DecisionActivity;
import dev.dalsavik.herdr.ui.DelegateActivity;
import dev.dalsavik.herdr.ui.SetupActivity;
import dev.dalsavik.messages.MessagesActivity;
import dev.dalsavik.workspace.WorkspaceActivity;
import app.drawer.DecisionState;
import app.drawer.PairingTask;
import app.drawer.ReceiptAction;
import app.drawer.ReceiptCallback;
import app.drawer.HerdrActivity;
import app.actions.ActionListener;
import hermes.HermesRoute;
import java.util.ArrayList;
import org.json.JSONObject;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import realtime.VoiceSession;
import sms.Draft;
import sync.PromptSaveTask;
import app.terminal.Agent;
import app.terminal.Hunk;
import app.terminal.DiffDetail;
import app.terminal.Choice;
import app.terminal.Option;
import app.terminal.Peer;
import app.terminal.Receipt;
import app.actions.StatelessFunction;

// Several small actions in one class; kind selects which one runs.
public final class ThreeArgAction implements kotlin.jvm.functions.Function0 {
    /**
     * Selects the branch run by invoke(); each branch casts owner, extra and payload to its own types,
     * so a wrong kind for the given objects fails with a ClassCastException.
     */
    public final int kind;
    public final Object owner;
    public final Object extra;
    public final Object payload;

    /**
     * Argument order here is kind, owner, extra, then a String payload.
     */
    public ThreeArgAction(int kind, Object owner, Object extra, String payload) {
        this.kind = kind;
        this.owner = owner;
        this.extra = extra;
        this.payload = payload;
    }

    /**
     * Here kind comes last and payload comes before extra. Using the wrong constructor swaps extra
     * and payload, and the casts in invoke then fail.
     */
    public ThreeArgAction(Object owner, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final Object invoke() {
        // Only the default branch reads this flag, and it clears it when nothing differs.
        boolean changed = true;
        switch (this.kind) {
            case 0: {
                // Kind 0: owner is the TurnRunner, extra the ConversationTurn and payload the
                // draft text, which is cleared for that conversation.
                ConversationStore history = ((TurnRunner) this.owner).app.getHistory();
                String conversation = ((ConversationTurn) this.extra).conversation;
                history.clearDraft((String) this.payload, conversation);
                return Unit.INSTANCE;
            }
            case 1: {
                String filePath = ((DiffDetail) this.payload).file.path;
                ChangesActivity changesActivity = (ChangesActivity) this.owner;
                // With no matching session, the branch shows nothing.
                Agent agent = changesActivity.findSession();
                if (agent != null) {
                    Hunk hunk = (Hunk) this.extra;
                    String header = hunk.header;
                    StatelessFunction lineFormat = new StatelessFunction(7);
                    ArrayList lines = hunk.lines;
                    // Builds the path, a space, the hunk header and a newline, then every line
                    // joined by newlines. The -1 means no limit, and each line is formatted by
                    // StatelessFunction kind 7.
                    String hunkText = filePath + " " + header + "\n" + CollectionsKt.joinToString(lines, "\n", "", "", -1, "...", lineFormat);
                    // Cancel only closes the dialog. Send hands the built hunk text and the agent
                    // to a DialogClickListener of kind 3.
                    AlertDialog.Builder builder = new AlertDialog.Builder(changesActivity).setTitle("Ask " + agent.name() + " to explain this hunk?").setMessage("Sends this hunk of " + filePath + " (" + lines.size() + " lines, secrets redacted) to " + agent.name() + " on " + agent.machine + ", asking it not to change anything yet.").setNegativeButton("Cancel", null).setPositiveButton("Send", new DialogClickListener(changesActivity, agent, hunkText, 3));
                    Intrinsics.checkNotNullExpressionValue(builder, "setPositiveButton(...)");
                    changesActivity.showDialog(builder);
                }
                return Unit.INSTANCE;
            }
            case 2: {
                Option option = (Option) this.extra;
                // Kind 2: the DecisionActivity owner is used through its HerdrActivity type to
                // send the receipt with the chosen option.
                HerdrActivity herdrActivity = (DecisionActivity) this.owner;
                herdrActivity.getClass();
                Receipt receipt = (Receipt) this.payload;
                herdrActivity.launchSend(new ReceiptAction(receipt, 0), new ReceiptCallback(herdrActivity, receipt, option, 0));
                return Unit.INSTANCE;
            }
            case 3: {
                // Kind 3: the state is reset to DEFAULT and redrawn before launchSend is called.
                DecisionState decisionState = DecisionState.DEFAULT;
                DecisionActivity decisionActivity = (DecisionActivity) this.owner;
                decisionActivity.state = decisionState;
                decisionActivity.redraw();
                Option option = (Option) this.extra;
                Peer peer = (Peer) this.payload;
                decisionActivity.launchSend(new ActionListener(8, peer, option), new ActionListener(9, decisionActivity, option));
                return Unit.INSTANCE;
            }
            case 4: {
                Receipt receipt = (Receipt) this.payload;
                ReceiptAction receiptAction = new ReceiptAction(receipt, 1);
                Choice choice = (Choice) this.extra;
                DelegateActivity activity = (DelegateActivity) this.owner;
                activity.launchSend(receiptAction, new ReceiptCallback(activity, choice, receipt));
                return Unit.INSTANCE;
            }
            case 5: {
                ((FrameLayout) this.owner).removeView((FrameLayout) this.payload);
                HerdrActivity herdrActivity = (HerdrActivity) this.extra;
                herdrActivity.scrimLayer = null;
                herdrActivity.openDelegate("");
                return Unit.INSTANCE;
            }
            case 6: {
                SetupActivity setupActivity = (SetupActivity) this.owner;
                // Kind 6: a tap while pairing is in progress does nothing. The URL and code must
                // both be non-blank, and whitespace alone counts as blank; otherwise the same
                // toast is shown.
                if (!setupActivity.pairing) {
                    EditText urlField = (EditText) this.payload;
                    Editable urlText = urlField.getText();
                    Intrinsics.checkNotNullExpressionValue(urlText, "getText(...)");
                    if (!StringsKt.isBlank(urlText)) {
                        EditText codeField = (EditText) this.extra;
                        Editable codeText = codeField.getText();
                        Intrinsics.checkNotNullExpressionValue(codeText, "getText(...)");
                        if (!StringsKt.isBlank(codeText)) {
                            String url = urlField.getText().toString();
                            String code = codeField.getText().toString();
                            // Setting pairing and redrawing before the launch makes any further
                            // tap fall into the check above.
                            setupActivity.pairing = true;
                            setupActivity.redraw();
                            PairingTask pairingTask = new PairingTask(setupActivity, url, code, null);
                            BuildersKt.launch(setupActivity.scope, kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, pairingTask);
                        } else {
                            setupActivity.showToast("Enter the bridge URL and code");
                        }
                    } else {
                        setupActivity.showToast("Enter the bridge URL and code");
                    }
                }
                return Unit.INSTANCE;
            }
            case 7:
                // Kind 7 returns the route result itself rather than Unit.
                return ((HermesRoute) this.owner).route((String) this.payload, (String) this.extra);
            case 8: {
                String text = (String) this.payload;
                MessagesActivity messagesActivity = (MessagesActivity) this.owner;
                // Kind 8: submits the draft with a DispatchAction of kind 25 that carries the
                // text.
                DispatchAction action = new DispatchAction(25, messagesActivity, text);
                messagesActivity.submitDraft((Draft) this.extra, action);
                return Unit.INSTANCE;
            }
            case 9: {
                VoiceSession voiceSession = (VoiceSession) this.owner;
                okhttp3.WebSocket socket = (okhttp3.WebSocket) this.extra;
                String message = (String) this.payload;
                // Kind 9: a closed session cancels the socket passed in. An open one reports
                // socket_open and then sends under the session-state lock. The send uses
                // sessionState.connection, and only when the session is neither closing nor
                // stopped and has a connection.
                if (!voiceSession.closed) {
                    voiceSession.events.invoke("socket_open", voiceSession.state.snapshot());
                    realtime.SessionState sessionState = voiceSession.state;
                    synchronized (sessionState) {
                        if (!sessionState.closing && !sessionState.stopped) {
                            okhttp3.WebSocket openSocket = sessionState.connection;
                            if (openSocket != null) {
                                // The size is counted in UTF-8 bytes, so a non-ASCII character
                                // counts as more than one.
                                byte[] bytes = message.getBytes(kotlin.text.Charsets.UTF_8);
                                Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                                long length = bytes.length;
                                // With maxBuffered 1000, buffered 600, a queueSize() of 300 and a
                                // 200-byte message, the sum is 1100, so the request fails even
                                // though 200 may be under maxPayload.
                                if (length > sessionState.maxPayload || sessionState.buffered + openSocket.queueSize() + length > sessionState.maxBuffered) {
                                    sessionState.fail("Voice session request too large");
                                } else {
                                    if (!openSocket.send(message)) {
                                        sessionState.fail("Voice session request failed");
                                    } else {
                                        // After a successful send, the socket queue size at that
                                        // moment is recorded.
                                        sessionState.lastFrameSize = openSocket.queueSize();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    socket.cancel();
                }
                return Unit.INSTANCE;
            }
            case 10: {
                // A missing scroll_y becomes 0, because scrollY falls back to 0.
                int scrollY = ((JSONObject) this.extra).optInt("scroll_y");
                String id = (String) this.payload;
                WorkspaceActivity.openById((WorkspaceActivity) this.owner, id, null, scrollY, false, 22);
                return Unit.INSTANCE;
            }
            case 11: {
                WorkspaceActivity workspaceActivity = (WorkspaceActivity) this.owner;
                // Kind 11: any changed draft is saved first, then the prompt save task runs
                // through launchRetry.
                workspaceActivity.saveDraftIfChanged();
                JSONObject block = (JSONObject) this.payload;
                String text = block.optString("text");
                JSONObject prompt = (JSONObject) this.extra;
                WorkspaceActivity.launchRetry(workspaceActivity, new PromptSaveTask(workspaceActivity, block, prompt, text, null));
                return Unit.INSTANCE;
            }
            default: {
                // The default compares both fields with the prompt. optString gives an empty
                // string for a missing key, so an empty field matches a missing key. For example,
                // title "A" against prompt title "A" with equal text returns false.
                String title = ((EditText) this.owner).getText().toString();
                JSONObject prompt = (JSONObject) this.payload;
                if (Intrinsics.areEqual(title, prompt.optString("title")) && Intrinsics.areEqual(((EditText) this.extra).getText().toString(), prompt.optString("text"))) {
                    changed = false;
                }
                return Boolean.valueOf(changed);
            }
        }
    }
}
