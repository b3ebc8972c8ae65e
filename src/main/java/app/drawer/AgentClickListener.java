/*
 * Routes one agent-screen button to its action, fixed by the code given at construction, so each
 * instance serves one button. Most codes open another screen for the agent's session through
 * startActivityForSession. Code 1 asks for text in a dialog, and code 7 runs a stop request
 * through runTask and shows its receipt. invoke returns Unit so the listener can be used as a
 * Kotlin no-argument callback.
 */
package app.drawer;

import android.app.AlertDialog;
import android.widget.EditText;
import app.relay.SessionClient;
import app.terminal.Agent;
import app.terminal.Receipt;
import dev.dalsavik.herdr.ui.AgentActivity;
import dev.dalsavik.herdr.ui.CameraActivity;
import dev.dalsavik.herdr.ui.ChangesActivity;
import dev.dalsavik.herdr.ui.DecisionActivity;
import dev.dalsavik.herdr.ui.FilesActivity;
import dev.dalsavik.herdr.ui.TerminalActivity;
import dev.dalsavik.herdr.ui.WalkieActivity;
import java.util.Collections;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Buttons of the agent screen, by code: 0 answers the agent's open question, 1 to 7 are the
 * action rows in order (Message, Walkie, Show it, Terminal, Changes, Files, Stop), and 8 is the
 * failure banner's "Open terminal".
 */
public final class AgentClickListener implements Function0<Unit> {
    private final AgentActivity activity;
    private final Agent agent;
    private final int code;

    public AgentClickListener(AgentActivity activity, Agent agent, int code) {
        this.activity = activity;
        this.agent = agent;
        this.code = code;
    }

    @Override
    public Unit invoke() {
        // Every screen opened below gets this session id, and the stop request is built from the
        // same agent.
        String session = agent.sessionId;
        switch (code) {
            case 0:
                activity.startActivityForSession(DecisionActivity.class, session);
                break;
            case 1:
                askForMessage();
                break;
            case 2:
                activity.startActivityForSession(WalkieActivity.class, session);
                break;
            case 3:
                activity.startActivityForSession(CameraActivity.class, session);
                break;
            case 5:
                activity.startActivityForSession(ChangesActivity.class, session);
                break;
            case 6:
                activity.startActivityForSession(FilesActivity.class, session);
                break;
            case 7:
                // POST actions/stop interrupts the agent's current turn.
                activity.runTask(new SessionRequestFn(agent),
                        receipt -> {
                            // The receipt comes in as Object and is cast; describeOutcome turns it
                            // into the status line text.
                            activity.showStatus(AgentActivity.describeOutcome((Receipt) receipt));
                            return Unit.INSTANCE;
                        });
                break;
            // Besides 4 and 8, any code not listed above, a negative one included, also opens the
            // terminal.
            default:
                // 4 and 8.
                activity.startActivityForSession(TerminalActivity.class, session);
                break;
        }
        return Unit.INSTANCE;
    }

    /** Asks for a line of text and sends it to the agent as a message. */
    private void askForMessage() {
        // The Send lambda captures this field and reads its text only when the button is pressed.
        EditText input = new EditText(activity);
        input.setHint("Message");
        activity.showDialog(new AlertDialog.Builder(activity)
                .setTitle("Message " + agent.name())
                .setView(input)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Send", (dialog, which) -> {
                    // Surrounding blanks are trimmed, so a message of only spaces counts as empty
                    // and nothing is sent.
                    String text = input.getText().toString().trim();
                    if (text.isEmpty()) return;
                    // launchSend hands the client over as Object; the message carries the agent's
                    // generation along with its session id, and the receipt is shown the same way
                    // as a stop's.
                    activity.launchSend(
                            client -> ((SessionClient) client).sendMessage(agent.generation, agent.sessionId, text),
                            receipt -> {
                                activity.showStatus(AgentActivity.describeOutcome((Receipt) receipt));
                                return Unit.INSTANCE;
                            });
                }));
    }
}
