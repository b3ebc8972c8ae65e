/*
 * A zero-argument callback whose mode picks an action on a TerminalActivity. Mode 0 finishes the
 * activity, mode 2 sets confirmed and then calls onConfirmed, and any other mode returns a new
 * ViewFactory. Mode 1 gathers text to explain: the output selection if it is not blank, otherwise
 * the last snapshot lines that are not redacted. It then asks for confirmation in a dialog whose
 * Send button passes the agent and the text to DialogClickListener.
 */
package app.drawer;

import android.app.AlertDialog;
import android.widget.TextView;

import dev.dalsavik.herdr.ui.TerminalActivity;

import app.actions.DialogClickListener;
import kotlin.jvm.functions.Function0;
import app.terminal.Agent;
import app.terminal.TermLine;
import app.terminal.TerminalSnapshot;
import app.actions.StatelessFunction;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class TerminalActions implements Function0 {
    public final int mode;
    public final TerminalActivity activity;

    public TerminalActions(TerminalActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        TerminalActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                activity.finish();
                return unit;
            }
            case 1: {
                Agent agent = activity.currentAgent();
                // With no current agent, mode 1 does nothing and just returns Unit.
                if (agent != null) {
                    TextView output = activity.output;
                    // output is read again before each use, and each read throws
                    // UninitializedPropertyAccessException if the view was never set.
                    if (output == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("output");
                        throw null;
                    }
                    boolean hasSelection = output.hasSelection();
                    String toExplain = "";
                    String selected;
                    if (hasSelection) {
                        TextView outputForText = activity.output;
                        if (outputForText == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("output");
                            throw null;
                        }
                        CharSequence text = outputForText.getText();
                        TextView outputForStart = activity.output;
                        if (outputForStart == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("output");
                            throw null;
                        }
                        int selectionStart = outputForStart.getSelectionStart();
                        TextView outputForEnd = activity.output;
                        if (outputForEnd == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("output");
                            throw null;
                        }
                        selected = text.subSequence(selectionStart, outputForEnd.getSelectionEnd()).toString();
                    } else {
                        selected = "";
                    }
                    // A selection made only of whitespace counts as no selection.
                    if (kotlin.text.StringsKt.isBlank(selected)) {
                        // Without a selection, fall back to the recent visible lines.
                        TerminalSnapshot terminalSnapshot = activity.snapshot;
                        String joined;
                        if (terminalSnapshot != null) {
                            // The last 30 lines are taken first and redacted lines dropped
                            // afterwards, so fewer may remain: 30 lines with 4 redacted leaves 26.
                            Iterable recentLines = kotlin.collections.CollectionsKt.takeLast(terminalSnapshot.lines, 30);
                            ArrayList kept = new ArrayList();
                            for (Object line : recentLines) {
                                if (!((TermLine) line).redacted) {
                                    kept.add(line);
                                }
                            }
                            // A limit of -1 means no limit, so the "..." truncation marker never
                            // appears.
                            joined = kotlin.collections.CollectionsKt.joinToString(kept, "\n", "", "", -1, "...", new StatelessFunction(18));
                        } else {
                            // With no snapshot, toExplain stays "", and the blank check below
                            // shows a message instead of a dialog.
                            joined = null;
                        }
                        if (joined != null) {
                            toExplain = joined;
                        }
                    } else {
                        toExplain = selected;
                    }
                    if (kotlin.text.StringsKt.isBlank(toExplain)) {
                        activity.showMessage("Nothing to explain yet");
                    } else {
                        // The line count comes from the joined text, so 26 kept lines read "the
                        // last 26 lines". Cancel has no listener and only dismisses the dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("Ask " + agent.name() + " to explain?").setMessage("Sends " + (kotlin.text.StringsKt.isBlank(selected) ? "the last " + kotlin.text.StringsKt.lines(toExplain).size() + " lines" : "your selection") + " (" + toExplain.length() + " characters, secrets redacted) to " + agent.name() + " on " + agent.machine + ", asking it not to change anything yet.").setNegativeButton("Cancel", null).setPositiveButton("Send", new DialogClickListener(activity, agent, toExplain, 4));
                        Intrinsics.checkNotNullExpressionValue(builder, "setPositiveButton(...)");
                        activity.showDialog(builder);
                    }
                }
                return unit;
            }
            case 2:
                // confirmed is set first so that onConfirmed already sees it as true.
                activity.confirmed = true;
                activity.onConfirmed();
                return unit;
            default: {
                // Each call builds a fresh ViewFactory.
                return new ViewFactory(activity);
            }
        }
    }
}
