/*
 * Renders one agent's pending Git changes and drives review actions from them. The public fields
 * (revision, fileDetail, hunkIndex, errorMessage, revisionChanged) are the screen's whole state:
 * redraw turns them into a fresh page and skips the rebuild when a key built from them is
 * unchanged. reloadRevision and submitFileFeedback launch calls in the activity's coroutine scope
 * through GuardedCall, which hands each outcome to a ChangesReadResult callback. While a file diff
 * is open, the volume keys step hunkIndex and back closes the diff before it finishes the screen.
 * onPause and onResume keep the shared AgentStore's sessionId and resume point in step with this
 * screen.
 */
package dev.dalsavik.herdr.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.actions.ThreeArgAction;
import app.actions.DispatchAction;
import app.drawer.ChangesReadResult;
import app.drawer.ApproveAction;
import app.drawer.ChangesPageTask;
import app.drawer.FeedbackSender;
import app.drawer.GuardedCall;
import app.drawer.PageAction;
import app.drawer.HerdrActivity;
import app.relay.AgentStore;
import app.relay.ApiError;
import app.relay.SessionClient;
import app.terminal.Agent;
import app.terminal.DiffDetail;
import app.terminal.DiffLine;
import app.terminal.FileChange;
import app.terminal.Hunk;
import app.terminal.Receipt;
import app.terminal.ReceiptStatus;
import app.terminal.RevisionInfo;
import app.ui.PageLayout;
import app.ui.FontCache;
import app.ui.ViewFactory;
import kotlin.ranges.RangesKt;
import kotlinx.coroutines.BuildersKt;
import kotlin.Pair;
import app.text.TextFormat;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;

/**
 * Shows one agent's uncommitted Git changes in three modes: the file list for a revision, a single
 * file's diff shown one hunk at a time, or an error message. Every mode is redrawn from scratch by
 * redraw.
 */
public final class ChangesActivity extends HerdrActivity {
    /** The settings-style kit of this screen. */
    public final ViewFactory views() {
        return viewFactory();
    }

    /** The agent whose changes are shown, or null when the herd no longer has it. */
    public final app.terminal.Agent selectedAgent() {
        return findSession();
    }

    /**
     * The revision's file list. While it is null, redraw shows the reading caption and onResume
     * calls reloadRevision.
     */
    public RevisionInfo revision;
    /**
     * The open file's diff. When it is non-null, redraw shows the hunk view, isKeyUpConsumed
     * returns true, and back closes the diff instead of finishing.
     */
    public DiffDetail fileDetail;
    /**
     * Index of the hunk shown. Every use clamps it into range, so a value left over from an
     * earlier file still picks a valid hunk.
     */
    public int hunkIndex;
    /**
     * When non-null, redraw shows only this text where the file list or diff would go, whatever
     * revision and fileDetail hold.
     */
    public String errorMessage;
    /**
     * Set when a feedback receipt reports the revision changed. It adds the warning caption above
     * every mode of the page.
     */
    public boolean revisionChanged;
    /**
     * Key of the last drawn state, compared in redraw so that an unchanged state skips the
     * rebuild.
     */
    public String lastRenderKey = "";

    /**
     * Shows the accepted text or the shared outcome text. When the receipt's detail tail is
     * revision_changed, it also sets the flag and reads the revision again, so the next redraw
     * carries the warning caption.
     */
    public static final void onFeedbackResult(ChangesActivity activity, Receipt receipt) {
        activity.showStatus(receipt.status == ReceiptStatus.ACCEPTED ? "Review recorded for this revision." : HerdrActivity.describeOutcome(receipt));
        if (Intrinsics.areEqual(receipt.detailTail(), "revision_changed")) {
            activity.revisionChanged = true;
            activity.reloadRevision();
        }
    }

    /**
     * Maps the two API error codes this screen knows to specific wording. Any other error,
     * including an ApiError with another code, gets the shared HerdrActivity message.
     */
    public static String errorMessageFor(Throwable error) {
        if (error instanceof ApiError apiError) {
            if (Intrinsics.areEqual(apiError.code, "diff_unavailable_remote")) {
                return "Diffs for this machine need a bridge adapter running on it.";
            }
            if (Intrinsics.areEqual(apiError.code, "not_a_repository")) {
                return "This agent's folder isn't a Git repository.";
            }
        }
        return HerdrActivity.errorMessage(error);
    }

    @Override
    public final void redraw() {
        DiffDetail diff = fileDetail;
        RevisionInfo rev = revision;
        // Concatenates every field that shapes the page, and a null becomes the text null. For
        // example, no error, revision abc, no diff, hunk 0 and no change give
        // nullabcnullnull0false. Hunk contents are not part of the key; only the diff's ref and
        // change id are.
        String key = errorMessage + (rev != null ? rev.revision : null) + (diff != null ? diff.ref : null) + (diff != null ? diff.change.id : null) + hunkIndex + revisionChanged;
        // Rebuild the page only when the visible content changed.
        if (Intrinsics.areEqual(key, lastRenderKey)) return;
        lastRenderKey = key;
        ViewFactory pageViews = views();
        String title;
        if (diff != null) {
            String path = diff.change.path;
            // The title is the last path segment, and a path with no slash is used whole:
            // src/app/Main.kt gives Main.kt and README gives README.
            title = StringsKt.substringAfterLast(path, '/', path);
        } else {
            Agent agent = findSession();
            String name;
            // Falls back to Agent when the agent is gone or its name is null.
            if (agent == null || (name = agent.getName()) == null) name = "Agent";
            title = name.concat(" · Changes");
        }
        PageLayout page = pageViews.createPage(title, new PageAction(this, 0));
        setWheelScrollTarget(page.scrollView);
        ViewGroup content = page.content;
        if (this.revisionChanged) {
            content.addView(views().createCaption("The code changed while you were reviewing. Your earlier review no longer applies; this is the new revision."));
        }
        // Precedence is error first, then still reading, then the file diff, then the file list.
        if (this.errorMessage != null) {
            ViewFactory messageViews = views();
            String message = this.errorMessage;
            Intrinsics.checkNotNull(message);
            content.addView(ViewFactory.createBodyText(messageViews, message, 16f, 4));
        } else if (rev == null) {
            content.addView(views().createCaption("Reading Git on the host…"));
        } else if (diff != null) {
            FileChange change = diff.change;
            int redacted = diff.redactedCount;
            // When nothing is redacted, the suffix is empty. For example, 3 added and 1 deleted
            // line read as the kind, then · +3 −1.
            String stats = change.kind + " · +" + change.additions + " −" + change.deletions + (redacted > 0 ? TextFormat.wrapCount(redacted, " · ", " redacted") : "");
            content.addView(ViewFactory.createLabel(views(), stats, 2130771973, 10f, 8));
            ArrayList hunks = diff.hunks;
            // With no hunks, the file's status picks the reason text, and any status not listed
            // gets the generic line.
            if (hunks.isEmpty()) {
                TextView empty = ViewFactory.createBodyText(views(), switch (change.status) {
                    case "binary" -> "Binary file. Its contents aren't shown.";
                    case "too_large" -> "This change is too large to show on the R1.";
                    case "withheld" -> "Withheld: this path may contain secrets, so the bridge never sends it.";
                    default -> "No line changes to show.";
                }, 16f, 4);
                empty.setPadding(0, views().dp(14), 0, views().dp(14));
                content.addView(empty);
            } else {
                // Hunks is non-empty here, so the upper bound is at least 0 and coerceIn gets a
                // valid range. With 5 hunks, an index of 7 shows the fifth hunk and -1 shows the
                // first.
                Hunk hunk = (Hunk) hunks.get(RangesKt.coerceIn(this.hunkIndex, 0, hunks.size() - 1));
                ViewFactory views = views();
                // The label shows the clamped index plus one, so index 2 of 4 hunks reads Hunk 3
                // of 4.
                String hunkLabel = "Hunk " + (RangesKt.coerceIn(this.hunkIndex, 0, hunks.size() - 1) + 1) + " of " + hunks.size() + " · " + hunk.header;
                TextView hunkView = ViewFactory.createLabel(views, hunkLabel, 2130771968, 10f, 8);
                hunkView.setPadding(0, views().dp(8), 0, views().dp(6));
                content.addView(hunkView);

                // One selectable TextView; spans color each line's number gutter, marker and code.
                TextView lines = new TextView(this);
                Context context = lines.getContext();
                Typeface typeface = FontCache.INSTANCE.getTypeface(context, 400);
                lines.setTypeface(typeface);
                lines.setTextSize(12f);
                lines.setLineSpacing(views().dp(3), 1f);
                int colorBodyText = getColor(2130771976);
                lines.setTextColor(colorBodyText);
                lines.setTextIsSelectable(true);
                SpannableStringBuilder diffText = new SpannableStringBuilder();
                for (DiffLine line : (ArrayList<DiffLine>) hunk.lines) {
                    int start = diffText.length();
                    String kind = line.kind;
                    // Deleted lines get the minus sign and their old line number. Added and
                    // context lines use the new number, and context lines get a blank marker.
                    String prefix = kind.equals("add") ? "+" : (kind.equals("del") ? "−" : " ");
                    Integer number = kind.equals("del") ? line.oldNumber : line.newNumber;
                    // Right-align the line number in a four-character gutter.
                    String numberText = "    ";
                    // A null number leaves four blanks. 42 becomes two spaces and then 42, while
                    // numbers over four digits are not cut, so 12345 widens the gutter on that
                    // line.
                    if (number != null) {
                        String digits = number.toString();
                        StringBuilder padded = new StringBuilder(4);
                        for (int i = digits.length(); i < 4; i++) padded.append(' ');
                        padded.append(digits);
                        numberText = padded.toString();
                    }
                    // The span range from start to the new length covers the whole appended line,
                    // including its newline.
                    diffText.append(numberText + " " + prefix + " " + line.text + "\n");
                    // Each kind gets a pair: the first value is passed to getColor for the line's
                    // text color, and the second is used directly as a background color. Context
                    // lines get 0 as the second value.
                    Pair colors = kind.equals("add") ? new Pair(Integer.valueOf(2130771991), Integer.valueOf(573883498)) : (kind.equals("del") ? new Pair(Integer.valueOf(2130771974), Integer.valueOf(587160698)) : new Pair(Integer.valueOf(2130771973), Integer.valueOf(0)));
                    int markerColor = ((Number) colors.getFirst()).intValue();
                    int wash = ((Number) colors.getSecond()).intValue();
                    diffText.setSpan(new ForegroundColorSpan(getColor(markerColor)), start, diffText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // A wash of 0 skips the background span, so context lines keep the view's own
                    // background.
                    if (wash != 0) diffText.setSpan(new BackgroundColorSpan(wash), start, diffText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                lines.setText(diffText);
                Drawable rounded = ViewFactory.createRoundedBackground(views(), 2130771977, 14);
                lines.setBackground(rounded);
                lines.setPadding(views().dp(8), views().dp(10), views().dp(8), views().dp(10));
                ViewGroup.MarginLayoutParams margins = new LinearLayout.LayoutParams(-1, -2);
                margins.bottomMargin = views().dp(10);
                lines.setLayoutParams(margins);
                content.addView(lines);
                content.addView(views().createCaption("Turn the wheel for the next hunk."));
                // Both hunk actions receive the diff and hunk drawn here as constructor arguments.
                content.addView(ViewFactory.createButton(views(), "Explain this hunk", false, false, new ThreeArgAction(this, diff, hunk, 1), 6));
                content.addView(ViewFactory.createButton(views(), "Request changes to this hunk", false, false, new ChangesPageTask(this, rev, diff, hunk, 0), 6));
            }
            // This button appears whether or not the file had hunks.
            content.addView(ViewFactory.createButton(views(), "Back to files", false, false, new PageAction(this, 1), 6));
        } else {
            ViewFactory subjectViews = views();
            // The base is cut to 7 characters and the revision to 8. Shorter strings are kept
            // whole, and a missing base reads none.
            String subject = rev.branch + " · base " + (rev.baseRevision != null ? StringsKt.take(rev.baseRevision, 7) : "none") + " · rev " + StringsKt.take(rev.revision, 8);
            TextView label = ViewFactory.createLabel(subjectViews, subject, 2130771973, 10f, 8);
            label.setPadding(0, 0, 0, views().dp(10));
            content.addView(label);
            ArrayList files = rev.files;
            if (files.isEmpty()) content.addView(ViewFactory.createBodyText(views(), "No uncommitted changes.", 16f, 4));
            else {
                for (FileChange file : (ArrayList<FileChange>) files) {
                    // Builds the state text from each file's status; a status not listed is shown
                    // as it comes.
                    String state = switch (file.status) {
                        case "binary" -> "binary";
                        case "deleted" -> "deleted −" + file.deletions;
                        case "text" -> "+" + file.additions + " −" + file.deletions;
                        case "too_large" -> "too large to show";
                        case "withheld" -> "withheld: may hold secrets";
                        default -> file.status;
                    };
                    // A renamed file shows its old path, an arrow, then its new path.
                    String fileLabel = (file.oldPath != null ? file.oldPath + " → " : "") + file.path;
                    content.addView(views().createListItem(fileLabel, file.kind + " · " + state, null, new DispatchAction(8, this, file)));
                }
                // The review buttons appear only when the revision has files, so an empty revision
                // offers neither request nor approval.
                content.addView(views().createSectionHeader("Review"));
                content.addView(ViewFactory.createButton(views(), "Request changes", false, false, new ApproveAction(this, rev, 0), 6));
                content.addView(ViewFactory.createButton(views(), "Approve this revision", true, false, new ApproveAction(this, rev, 1), 4));
            }
        }
        // Each rebuild replaces the whole content view with the new page.
        setContentView(page.root);
    }

    /**
     * Returns silently when there is no session id or no client. Otherwise it launches the read in
     * the activity's coroutine scope, and GuardedCall passes the outcome to ChangesReadResult in
     * mode 1.
     */
    public final void reloadRevision() {
        String id = getSessionId();
        if (id == null) return;
        SessionClient client = getSessionState().client();
        if (client == null) return;
        DispatchAction work = new DispatchAction(7, client, id);
        ChangesReadResult callback = new ChangesReadResult(this, 1);
        BuildersKt.launch(scope, kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new GuardedCall(callback, work, null));
    }

    /**
     * Also requires a loaded revision. The work carries that revision's id along with the file,
     * and its outcome goes to ChangesReadResult in mode 0.
     */
    public final void submitFileFeedback(FileChange file) {
        String id = getSessionId();
        if (id == null) return;
        RevisionInfo rev = this.revision;
        if (rev == null) return;
        String revision = rev.revision;
        SessionClient client = getSessionState().client();
        if (client == null) return;
        ChangesPageTask work = new ChangesPageTask(client, id, file, revision, 1);
        ChangesReadResult callback = new ChangesReadResult(this, 0);
        BuildersKt.launch(scope, kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new GuardedCall(callback, work, null));
    }

    /**
     * Does nothing when the agent is gone. With a title, the message reads On title (detail), and
     * the bracket part is dropped when the detail is null. Without a title, it reads On revision
     * and the first 8 characters. FeedbackSender receives the entry field and the full scope for
     * the Send button.
     */
    public final void showFeedbackDialog(RevisionInfo rev, String scopedTitle, String scopedDetail) {
        Agent agent = findSession();
        if (agent == null) return;
        EditText entry = ViewFactory.createEditText(views(), "What should change?", null, 147457, 2);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle("Feedback to " + agent.getName()).setMessage(scopedTitle != null ? TextFormat.concat("On ", scopedTitle, scopedDetail != null ? TextFormat.concat(" (", scopedDetail, ")") : "") : "On revision " + StringsKt.take(rev.revision, 8)).setView(entry).setNegativeButton("Cancel", null).setPositiveButton("Send", new FeedbackSender(entry, this, agent, rev, scopedTitle, scopedDetail));
        showDialog(dialog);
    }

    /** The wheel steps through hunks while a file diff is open. */
    @Override public final boolean isKeyUpConsumed() { return fileDetail != null; }

    /**
     * With no diff open, it returns false so the key is not consumed. With a diff open, it always
     * consumes the key, even when there are no hunks. Up moves forward: at hunk 3 of 3, up keeps
     * index 2, and redraw then finds the key unchanged and skips the rebuild.
     */
    @Override public final boolean onVolumeKey(boolean up) {
        DiffDetail detail = fileDetail;
        if (detail == null) return false;
        int count = detail.hunks.size();
        if (count == 0) return true;
        hunkIndex = RangesKt.coerceIn(hunkIndex + (up ? 1 : -1), 0, count - 1);
        redraw();
        return true;
    }

    @Override public final void onBackPressed() {
        // Clearing fileDetail returns to the file list. hunkIndex is left as it is and is clamped
        // when the next file opens.
        if (fileDetail != null) { fileDetail = null; redraw(); } else finish();
    }

    @Override public final void onPause() {
        // Clears the store only when it still holds this screen's session id, so a different id in
        // the store is left untouched.
        if (Intrinsics.areEqual(getSessionState().store.sessionId, getSessionId())) {
            AgentStore store = getSessionState().store;
            store.sessionId = null;
            // Recomputed after sessionId is cleared.
            store.resumePoint = store.computeResumePoint();
        }
        super.onPause();
    }

    @Override public final void onResume() {
        super.onResume();
        AgentStore store = getSessionState().store;
        // Without a session id the store refreshes its resume point.
        if ((store.sessionId = getSessionId()) == null) {
            store.resumePoint = store.computeResumePoint();
        }
        // Reads only while no revision is loaded, so later resumes keep the revision already
        // shown.
        if (this.revision == null) reloadRevision();
    }
}
