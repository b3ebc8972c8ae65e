/*
 * Reads the note when Send is pressed and, when it is not blank, runs the review request through
 * the activity's runTask, handing the receipt to ChangesActivity.onFeedbackResult. filePath and
 * hunkHeader are passed on as given, so the request covers the whole revision or one file and hunk
 * depending on what the dialog was built with.
 */
package app.drawer;

import android.content.DialogInterface;
import android.widget.EditText;

import app.relay.SessionClient;
import app.terminal.Agent;
import app.terminal.RevisionInfo;
import dev.dalsavik.herdr.ui.ChangesActivity;
import kotlin.Unit;

/**
 * "Send" of the feedback dialog: asks the agent for changes to the revision (or to one file and
 * hunk of it) with the typed note, then shows the receipt.
 */
public final class FeedbackSender implements DialogInterface.OnClickListener {
    private final EditText entry;
    private final ChangesActivity activity;
    private final Agent agent;
    private final RevisionInfo revision;
    private final String filePath;
    private final String hunkHeader;

    public FeedbackSender(EditText entry, ChangesActivity activity, Agent agent, RevisionInfo revision,
            String filePath, String hunkHeader) {
        this.entry = entry;
        this.activity = activity;
        this.agent = agent;
        this.revision = revision;
        this.filePath = filePath;
        this.hunkHeader = hunkHeader;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String note = entry.getText().toString().trim();
        // A blank or whitespace-only note sends nothing; the status line only asks for text.
        if (note.isEmpty()) {
            activity.showStatus("Say what should change.");
            return;
        }
        // The revision sent is the one captured when the dialog was built, not whatever the screen
        // shows by the time Send is pressed.
        activity.runTask(client -> ((SessionClient) client).review(agent.sessionId, revision.revision, note, filePath, hunkHeader, false),
                receipt -> {
                    ChangesActivity.onFeedbackResult(activity, (app.terminal.Receipt) receipt);
                    return Unit.INSTANCE;
                });
    }
}
