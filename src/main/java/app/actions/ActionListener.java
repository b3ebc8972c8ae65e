package app.actions;

import android.app.AlertDialog;

import app.drawer.SendPrompt;
import app.relay.SessionClient;
import app.terminal.Agent;
import app.terminal.Option;
import app.terminal.Receipt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Bridge request steps and their result handlers, chosen by kind. As a function it is either a
 * request (given the session client, returns the result) or a handler (given the result).
 * <ul>
 * <li>2: realtime speech listener of one turn: hands the session's transcript text to the turn.</li>
 * <li>6: an agent screen's prompt sender; see {@link #submit}.</li>
 * <li>8: request, answers a peer's decision with an option.</li>
 * <li>9: handler, shows the outcome of that answer on the decision screen.</li>
 * <li>10: request, lists one directory of an agent's repository.</li>
 * <li>11: handler, stores a fetched agent insight in the herd list and re-renders it.</li>
 * <li>12: handler, reloads the messages screen after a repository task for a thread.</li>
 * </ul>
 */
public final class ActionListener implements Function1 {
    public final int kind;
    public final Object owner;
    public final Object arg;

    public ActionListener(int kind, Object owner, Object arg) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 2: {
                // The ref holds this turn's realtime session; each text it hears goes to the turn.
                ((TurnTracker) this.owner).deliverTranscript((String) value);
                return Unit.INSTANCE;
            }
            case 6:
                submit((SendPrompt) value);
                return Unit.INSTANCE;
            case 8: {
                app.terminal.Peer peer = (app.terminal.Peer) this.owner;
                Option option = (Option) this.arg;
                // Options are numbered from 1 in the agent's prompt.
                return ((SessionClient) value).sendMessage(peer.generation, peer.sessionId, String.valueOf(option.index + 1));
            }
            case 9: {
                dev.dalsavik.herdr.ui.DecisionActivity activity = (dev.dalsavik.herdr.ui.DecisionActivity) this.owner;
                Receipt receipt = (Receipt) value;
                activity.receipt = receipt;
                activity.answer = (Option) this.arg;
                activity.showStatus(receipt.status == app.terminal.ReceiptStatus.ACCEPTED
                        ? "Answered “" + ((Option) this.arg).label + "”."
                        : app.drawer.HerdrActivity.describeOutcome(receipt));
                return Unit.INSTANCE;
            }
            case 10:
                return ((SessionClient) value).listFiles((String) this.owner, (String) this.arg);
            case 12: {
                // Messages: a repository task for a thread finished (on the repository's thread);
                // the screen reloads on the UI thread.
                dev.dalsavik.messages.MessagesActivity activity = (dev.dalsavik.messages.MessagesActivity) this.owner;
                activity.runOnUiThread(activity::refresh);
                return Unit.INSTANCE;
            }
            default: {
                // 11
                dev.dalsavik.herdr.ui.HerdListActivity activity = (dev.dalsavik.herdr.ui.HerdListActivity) this.owner;
                Agent agent = (Agent) this.arg;
                activity.sessionSummaries.put(agent.id, value);
                activity.redraw();
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * Kind 6: asks before sending a prompt sequence to the agent. The description says what will
     * be sent; on "Send" the commands go out in order.
     */
    public final void submit(SendPrompt prompt) {
        dev.dalsavik.herdr.ui.AgentActivity activity = (dev.dalsavik.herdr.ui.AgentActivity) this.owner;
        Agent agent = (Agent) this.arg;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Send to " + agent.name() + "?")
                .setMessage(prompt.description)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Send", (dialog, which) ->
                        activity.runTask(new AgentRequest(9, prompt.commands, agent), new ScreenCallback(6, activity)));
        activity.showDialog(builder);
    }
}
