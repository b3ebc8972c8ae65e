/*
 * Bundles many small UI and background actions into one class that works both as a Kotlin
 * no-argument function and as a click listener; onClick simply runs invoke. The integer kind
 * selects a branch that casts target and payload to the types it needs, so each creator must pass
 * a matching pair. Most branches start or finish activities, redraw a screen or change app
 * settings and return Unit; kind 7 instead fetches and returns a session's file changes, and kind
 * 22 returns the result of an SMS post.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dev.dalsavik.App;
import dev.dalsavik.ChatsActivity;
import dev.dalsavik.HomeActivity;
import dev.dalsavik.QuickControlsActivity;
import dev.dalsavik.herdr.ui.AgentActivity;
import dev.dalsavik.herdr.ui.BriefingActivity;
import dev.dalsavik.herdr.ui.ChangesActivity;
import dev.dalsavik.herdr.ui.DecisionActivity;
import dev.dalsavik.herdr.ui.DelegateActivity;
import dev.dalsavik.herdr.ui.FilesActivity;
import dev.dalsavik.herdr.ui.HerdActivity;
import dev.dalsavik.herdr.ui.HerdListActivity;
import dev.dalsavik.herdr.ui.SetupActivity;
import dev.dalsavik.herdr.ui.TerminalActivity;
import dev.dalsavik.herdr.ui.WalkieActivity;
import dev.dalsavik.herdr.ui.WorkActivity;
import dev.dalsavik.messages.MessagesActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.chat.ChatConfig;
import app.chat.ConversationSummary;
import app.drawer.PairingTask;
import app.drawer.SendPrompt;
import app.drawer.StatusSheet;
import app.relay.SessionClient;
import app.relay.PairingLink;
import app.terminal.Agent;
import app.terminal.Choice;
import app.terminal.FileChange;
import app.terminal.FileEntry;
import app.terminal.Machine;
import app.terminal.Peer;
import app.terminal.RevisionInfo;
import kotlinx.coroutines.BuildersKt;
import kotlin.collections.CollectionsKt;
import app.chat.ChatMessage;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import app.actions.FailureHandler;
import hermes.HermesClient;
import app.actions.ActionListener;
import app.sync.ChatRequestJson;
import okhttp3.WebSocket;
import realtime.TerminationEvent;
import realtime.VoiceSession;
import sms.TextMessage;
import sms.MessagesRepository;
import sms.RetryDialogListener;
import sms.SmsThread;
import sms.MessagesTab;
import app.json.JsonUtils;

public final class DispatchAction implements Function0, android.view.View.OnClickListener {
    public final int kind;
    /**
     * Object acted on; for kind 2 it is the reply message and may be null, for kinds 16 to 18 a
     * status sheet.
     */
    public final Object target;
    /**
     * Argument of the action, such as an Agent, a Class to start or a JSON prompt; for kind 2 it
     * holds the home activity.
     */
    public final Object payload;

    public DispatchAction(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /** As a click listener the action runs on click (e.g. the herd's "Hide host" button). */
    @Override
    public final void onClick(android.view.View view) {
        invoke();
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        Object payload = this.payload;
        Object target = this.target;
        // Default destination, replaced by DecisionActivity in kind 6 when the agent has an open
        // decision.
        Class<?> activityClass = AgentActivity.class;
        try {
            switch (kind) {
                case 0:
                    JSONObject prompt = (JSONObject) payload;
                    // optString tolerates a missing prompt_id, while getString throws
                    // JSONException when id is absent, which leaves invoke through rethrow.
                    String promptId = prompt.optString("prompt_id");
                    ((ChatsActivity) target).startActivity(ChatRequestJson.createIntent((Context) target, promptId, prompt.getString("id")));
                    return Unit.INSTANCE;
                case 1:
                    ((ChatsActivity) target).showChatOptions((ConversationSummary) payload);
                    return Unit.INSTANCE;
                case 2:
                    ChatMessage reply = (ChatMessage) target;
                    // A null reply makes the action a no-op.
                    if (reply != null) {
                        HomeActivity homeActivity = (HomeActivity) payload;
                        TurnTracker turns = homeActivity.getApp().getTurns();
                        CheckValueSupplier valueSupplier = new CheckValueSupplier(1);
                        // say returns false when the turn tracker refuses to speak; the user then
                        // gets a toast instead of silence.
                        if (!turns.say(reply.text, valueSupplier)) {
                            homeActivity.toast("Speech is unavailable while busy or quiet");
                        }
                    }
                    return Unit.INSTANCE;
                case 3:
                    Context context = (Context) target;
                    // The payload is the Class of the activity to open, started from the target
                    // context.
                    context.startActivity(new Intent(context, (Class<?>) payload));
                    return Unit.INSTANCE;
                case 4:
                    HomeActivity home = (HomeActivity) target;
                    // The menu is hidden first, then the menu item's callback runs.
                    home.hideMenu();
                    ((Function0) payload).invoke();
                    return Unit.INSTANCE;
                case 5:
                    boolean quiet = ((ChatConfig) target).quietMode;
                    // Flips quiet mode: SettingsUpdater kind 0 writes the negated value. Example:
                    // quiet false builds an update setting it true, and on success the pending
                    // turns are cleared because the app has just gone quiet.
                    SettingsUpdater settingsUpdater = new SettingsUpdater(0, !quiet);
                    QuickControlsActivity quickControlsActivity = (QuickControlsActivity) payload;
                    // refresh and the turn clearing happen only when updateConfig reports success;
                    // a false result leaves the screen as it is.
                    if (quickControlsActivity.updateConfig(settingsUpdater, false)) {
                        if (!quiet) {
                            quickControlsActivity.getApp().getTurns().clear();
                        }
                        quickControlsActivity.refresh();
                    }
                    return Unit.INSTANCE;
                case 6:
                    BriefingActivity briefingActivity = (BriefingActivity) target;
                    // The briefing is marked seen and finished before the agent's screen opens, so
                    // it is no longer on the back stack.
                    briefingActivity.markSeen();
                    briefingActivity.finish();
                    Agent agent = (Agent) payload;
                    if (agent.decision != null && !agent.answered) {
                        activityClass = DecisionActivity.class;
                    }
                    briefingActivity.startActivityForSession(activityClass, agent.sessionId);
                    return Unit.INSTANCE;
                case 7:
                    // Reads v1/sessions/<payload>/changes through the session client as a JSON
                    // object.
                    JSONObject changes = ((SessionClient) target).getJson(CollectionsKt.listOf(new String[]{"v1", "sessions", (String) payload, "changes"}));
                    String repoName = changes.optString("repo_name");
                    String repoId = changes.optString("repo_id");
                    String baseCommit = JsonUtils.optStringOrNull("base_commit", changes);
                    // fingerprint is required and throws JSONException if absent; repo name and id
                    // fall back through optString, and base_commit becomes null when missing.
                    String fingerprint = changes.getString("fingerprint");
                    Iterable files = JsonUtils.jsonObjects(changes.optJSONArray("files"));
                    // Sized to the number of files when known, else to 10.
                    ArrayList fileChanges = new ArrayList(CollectionsKt.collectionSizeOrDefault(files, 10));
                    Iterator it = files.iterator();
                    while (it.hasNext()) {
                        JSONObject file = (JSONObject) it.next();
                        // file_id and path are required per file; old_path may be null, the counts
                        // default to 0 and content to text.
                        String fileId = file.getString("file_id");
                        String path = file.getString("path");
                        String oldPath = JsonUtils.optStringOrNull("old_path", file);
                        String status = file.optString("status");
                        int additions = file.optInt("additions");
                        int deletions = file.optInt("deletions");
                        String content = file.optString("content", "text");
                        fileChanges.add(new FileChange(fileId, path, oldPath, status, additions, deletions, content));
                    }
                    // The returned value is the parsed revision, not Unit, so callers of this kind
                    // read the result of invoke.
                    return new RevisionInfo(repoName, repoId, baseCommit, fingerprint, fileChanges);
                case 8:
                    ((ChangesActivity) target).submitFileFeedback((FileChange) payload);
                    return Unit.INSTANCE;
                case 9:
                    DecisionActivity decisionActivity = (DecisionActivity) target;
                    decisionActivity.finish();
                    decisionActivity.startActivityForSession(AgentActivity.class, ((Agent) payload).sessionId);
                    return Unit.INSTANCE;
                case 10:
                    ((DecisionActivity) target).startActivityForSession(TerminalActivity.class, ((Peer) payload).sessionId);
                    return Unit.INSTANCE;
                case 11:
                    DelegateActivity delegateActivity = (DelegateActivity) target;
                    delegateActivity.finish();
                    delegateActivity.startActivityForSession(AgentActivity.class, ((Choice) payload).sessionId);
                    return Unit.INSTANCE;
                case 12:
                    FilesActivity filesActivity = (FilesActivity) target;
                    filesActivity.getClass();
                    FileEntry fileEntry = (FileEntry) payload;
                    String entryPath = fileEntry.path;
                    // A directory clears the current listing and redraws before fetching, so the
                    // old entries are gone while the new path loads.
                    if (fileEntry.directory) {
                        filesActivity.listing = null;
                        filesActivity.redraw();
                        filesActivity.fetch(entryPath);
                    } else {
                        // Files are checked in order: withheld paths only toast, a non-empty
                        // change status opens ChangesActivity for that file in the current
                        // session, and unchanged files only toast.
                        if (fileEntry.withheld) {
                            filesActivity.toast("Withheld: this path may contain secrets, so the bridge never sends it.");
                        } else if (fileEntry.status != null && !fileEntry.status.isEmpty()) {
                            filesActivity.startActivity(new Intent(filesActivity, ChangesActivity.class).putExtra("herdr.session", filesActivity.getSessionId()).putExtra("herdr.changes.file", entryPath));
                        } else {
                            filesActivity.toast("No changes in " + fileEntry.name + ". Contents stay on the host.");
                        }
                    }
                    return Unit.INSTANCE;
                case 13:
                    HerdActivity herdActivity = (HerdActivity) target;
                    // The machine's name is added to the herd's hidden hosts before the redraw.
                    herdActivity.hiddenHosts.add(((Machine) payload).name);
                    herdActivity.refresh();
                    return Unit.INSTANCE;
                case 14:
                    String query = (String) payload;
                    HerdListActivity herdListActivity = (HerdListActivity) target;
                    herdListActivity.hostFilter = query;
                    // The selection resets to the first entry because the new filter changes which
                    // hosts are listed.
                    herdListActivity.selectedIndex = 0;
                    herdListActivity.redraw();
                    return Unit.INSTANCE;
                case 15:
                    SetupActivity setupActivity = (SetupActivity) target;
                    // The pairing flag stops a second pairing from starting while it stays set; it
                    // is set and drawn before the coroutine launches.
                    if (!setupActivity.pairing) {
                        PairingLink pairingLink = (PairingLink) payload;
                        String address = pairingLink.url;
                        String code = pairingLink.code;
                        setupActivity.pairing = true;
                        setupActivity.redraw();
                        PairingTask pairingTask = new PairingTask(setupActivity, address, code, null);
                        // Starts the pairing task on the activity's coroutine scope with an empty
                        // extra context and default start, so it is scheduled at once.
                        BuildersKt.launch(setupActivity.scope, kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, pairingTask);
                    }
                    return Unit.INSTANCE;
                case 16:
                    StatusSheet statusSheet = (StatusSheet) target;
                    statusSheet.open(DecisionActivity.class, ((Agent) payload).sessionId);
                    return Unit.INSTANCE;
                case 17:
                    StatusSheet statusSheet2 = (StatusSheet) target;
                    // Opens the given screen with no session id.
                    statusSheet2.open((Class) payload, null);
                    return Unit.INSTANCE;
                case 18:
                    StatusSheet statusSheet3 = (StatusSheet) target;
                    ChatConfig patch = (ChatConfig) payload;
                    Object result;
                    try {
                        // Any failure of the store update counts as a null result, which keeps the
                        // sheet open and skips the quiet check.
                        result = appOf(statusSheet3).getStore().update(new FailureHandler(10, patch));
                    } catch (Throwable error) {
                        result = null;
                    }
                    if (result != null) {
                        // If the saved config is quiet, pending turns are cleared before the sheet
                        // hides.
                        if (((ChatConfig) result).quietMode) {
                            appOf(statusSheet3).getTurns().clear();
                        }
                        statusSheet3.hide();
                    }
                    return Unit.INSTANCE;
                case 19:
                    Agent agent2 = (Agent) payload;
                    String name = agent2.name();
                    StringBuilder sb = new StringBuilder("Sends “/compact” to ");
                    sb.append(name);
                    sb.append(" on ");
                    // Example: agent web on host beta gives “Sends “/compact” to web on beta. It
                    // summarizes…”, submitted with the single prompt /compact.
                    String description = sb.append(agent2.machine).append(". It summarizes the session so far and keeps working from the summary.").toString();
                    List commands = CollectionsKt.listOf("/compact");
                    SendPrompt sendPrompt = new SendPrompt(description, commands);
                    ((ActionListener) target).submit(sendPrompt);
                    return Unit.INSTANCE;
                case 20:
                    ((WalkieActivity) target).startActivityForSession(DecisionActivity.class, ((Agent) payload).sessionId);
                    return Unit.INSTANCE;
                case 21:
                    ((WorkActivity) target).startActivityForSession(TerminalActivity.class, ((Agent) payload).sessionId);
                    return Unit.INSTANCE;
                case 22:
                    // Posts the payload string to /v1/sms with the Hermes client and returns its
                    // result.
                    return ((HermesClient) target).postPath((String) payload, "/v1/sms");
                case 23:
                    ((MessagesActivity) target).navigate(MessagesTab.CONVERSATION, ((SmsThread) payload).peer);
                    return Unit.INSTANCE;
                case 24:
                    MessagesActivity messagesActivity = (MessagesActivity) target;
                    messagesActivity.getClass();
                    AlertDialog.Builder title = new AlertDialog.Builder(messagesActivity).setTitle("Message options");
                    String[] options = {"Use as a new draft", "Message details"};
                    TextMessage lastMessage = (TextMessage) payload;
                    // Choosing an item is handled by a RetryDialogListener bound to the activity
                    // and the message.
                    AlertDialog.Builder items = title.setItems(options, new RetryDialogListener(messagesActivity, lastMessage, 0));
                    messagesActivity.presentDialog(items);
                    return Unit.INSTANCE;
                case 25:
                    MessagesRepository repository = ((MessagesActivity) target).getRepository();
                    repository.getClass();
                    String id = (String) payload;
                    TwoArgTask deleteTask = new TwoArgTask(15, repository, id);
                    // The delete runs on the repository's executor, not on the caller's thread.
                    repository.executor.execute(deleteTask);
                    return Unit.INSTANCE;
                case 26:
                    // With a null result nothing more happens.
                    TerminationEvent shutdown = ((VoiceSession) target).shutdown(null);
                    if (shutdown != null) {
                        String text = (String) payload;
                        WebSocket voiceSocket = shutdown.socket;
                        // Short-circuit order matters: close runs only after send succeeds. A null
                        // text, missing socket, failed send or failed close cancels the socket at
                        // once; 1000 is the WebSocket normal-closure code.
                        if (text == null || voiceSocket == null || !voiceSocket.send(text) || !voiceSocket.close(1000, null)) {
                            if (voiceSocket != null) {
                                voiceSocket.cancel();
                            }
                        } else {
                            ExecutorTask executorTask = new ExecutorTask(17, voiceSocket);
                            // After a successful send and close, the task gets the socket three
                            // seconds later on the session's shared scheduler.
                            VoiceSession.scheduler.schedule(executorTask, 3L, TimeUnit.SECONDS);
                        }
                    }
                    return Unit.INSTANCE;
                default:
                    App application = (App) target;
                    BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) payload;
                    try {
                        // Reports to the radio whether the screen is interactive and whether a
                        // turn is active, both read now.
                        application.getRadio().onStateChanged(application.getScreen().powerManager.isInteractive(), application.getTurns().isActive());
                    } finally {
                        // finally always finishes the pending broadcast, even when onStateChanged
                        // throws.
                        pendingResult.finish();
                    }
                    return Unit.INSTANCE;
            }
        } catch (Throwable thrown) {
            // Every branch's exception, including those from JSON parsing in kinds 0 and 7, goes
            // out as thrown.
            throw rethrow(thrown);
        }
    }

    /** The app of a shown status sheet, read through its container view. */
    private static App appOf(StatusSheet sheet) {
        return (App) sheet.getContainer().getContext().getApplicationContext();
    }

    // Rethrows checked exceptions (such as JSONException) without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
