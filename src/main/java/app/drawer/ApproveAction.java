/*
 * Shows one of two dialogs for a revision from the changes screen, chosen by kind when the action
 * is invoked. The feedback path hands the revision straight to the activity. The approve path
 * reads the activity's selected agent and builds a confirmation dialog summarising agent, host,
 * repo, base, revision and file count. Its positive button hands agent and revision to a
 * DialogClickListener of kind 2.
 */
package app.drawer;

import android.app.AlertDialog;

import app.actions.DialogClickListener;
import app.terminal.Agent;
import app.terminal.RevisionInfo;
import kotlin.Unit;
import dev.dalsavik.herdr.ui.ChangesActivity;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

// Kind 0 opens the feedback dialog for the revision; any other kind asks to approve it.
public final class ApproveAction implements Function0 {
    public final int kind;
    public final ChangesActivity activity;
    public final RevisionInfo revision;

    public ApproveAction(ChangesActivity activity, RevisionInfo revision, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.revision = revision;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        RevisionInfo revision = this.revision;
        ChangesActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                activity.showFeedbackDialog(revision, null, null);
                return unit;
            }
            default: {
                Agent agent = activity.selectedAgent();
                // With no agent selected no dialog appears and the call does nothing.
                if (agent != null) {
                    // The base is cut to its first 10 characters, or shown as "none" when null,
                    // and the revision to its first 16.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("Approve this revision?").setMessage(agent.name() + " on " + agent.host + "\nRepo " + revision.repo + "\nBase " + (revision.base != null ? StringsKt.take(revision.base, 10) : "none") + "\nRevision " + StringsKt.take(revision.revision, 16) + "\n" + revision.files.size() + " files\n\nThis is a Herdr review acknowledgment of exactly this revision. It does not commit, push, merge or approve a pull request.").setNegativeButton("Cancel", null).setPositiveButton("Approve", new DialogClickListener(activity, agent, revision, 2));
                    Intrinsics.checkNotNullExpressionValue(builder, "setPositiveButton(...)");
                    activity.showDialog(builder);
                }
                return unit;
            }
        }
    }
}
