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
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

/**
 * Mode 0 closes the activity, 1 offers to explain terminal text to the current agent, 2 confirms,
 * and any other mode returns a new ViewFactory.
 */
public final class TerminalActions implements Function0 {
    public final int mode;
    public final TerminalActivity activity;

    public TerminalActions(TerminalActivity terminalActivity, int i) {
        this.mode = i;
        this.activity = terminalActivity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        TerminalActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                List list = TerminalActivity.EXTRA_KEYS;
                activity.finish();
                return unit;
            }
            case 1: {
                List list = TerminalActivity.EXTRA_KEYS;
                Agent agent = activity.currentAgent();
                // Without a current agent, nothing happens and no message is shown.
                if (agent != null) {
                    TextView textView = activity.output;
                    if (textView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("output");
                        throw null;
                    }
                    boolean hasSelection = textView.hasSelection();
                    String string = "";
                    String selected;
                    if (hasSelection) {
                        TextView textView1 = activity.output;
                        if (textView1 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("output");
                            throw null;
                        }
                        CharSequence text = textView1.getText();
                        TextView textView2 = activity.output;
                        if (textView2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("output");
                            throw null;
                        }
                        int selectionStart = textView2.getSelectionStart();
                        TextView textView3 = activity.output;
                        if (textView3 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("output");
                            throw null;
                        }
                        // The selection is read from the output TextView, which must be
                        // initialized by now.
                        selected = text.subSequence(selectionStart, textView3.getSelectionEnd()).toString();
                    } else {
                        selected = "";
                    }
                    if (kotlin.text.StringsKt.isBlank(selected)) {
                        // Without a selection, fall back to the recent visible lines.
                        TerminalSnapshot terminalSnapshot = activity.snapshot;
                        String joined;
                        if (terminalSnapshot != null) {
                            Iterable recentLines = kotlin.collections.CollectionsKt.takeLast(terminalSnapshot.lines, 30);
                            ArrayList arrayList = new ArrayList();
                            for (Object obj : recentLines) {
                                // Lines marked redacted are dropped here, so they never reach the
                                // agent.
                                if (!((TermLine) obj).redacted) {
                                    arrayList.add(obj);
                                }
                            }
                            joined = kotlin.collections.CollectionsKt.joinToString(arrayList, "\n", "", "", -1, "...", new StatelessFunction(18));
                        } else {
                            joined = null;
                        }
                        if (joined != null) {
                            string = joined;
                        }
                    } else {
                        string = selected;
                    }
                    // An empty selection plus an empty or missing snapshot ends here with a
                    // message and no dialog.
                    if (kotlin.text.StringsKt.isBlank(string)) {
                        activity.showMessage("Nothing to explain yet");
                    } else {
                        // The line count in the message is that of the joined fallback text and is
                        // shown only when no selection was used. The character count is always
                        // that of the text actually sent. Only "Send" passes the text on.
                        AlertDialog.Builder builderSetPositiveButton = new AlertDialog.Builder(activity).setTitle("Ask " + agent.name() + " to explain?").setMessage("Sends " + (kotlin.text.StringsKt.isBlank(selected) ? "the last " + kotlin.text.StringsKt.lines(string).size() + " lines" : "your selection") + " (" + string.length() + " characters, secrets redacted) to " + agent.name() + " on " + agent.machine + ", asking it not to change anything yet.").setNegativeButton("Cancel", null).setPositiveButton("Send", new DialogClickListener(activity, agent, string, 4));
                        Intrinsics.checkNotNullExpressionValue(builderSetPositiveButton, "setPositiveButton(...)");
                        activity.showDialog(builderSetPositiveButton);
                    }
                }
                return unit;
            }
            case 2:
                // The flag is set before the callback so onConfirmed already sees it.
                activity.confirmed = true;
                activity.onConfirmed();
                return unit;
            default: {
                List list = TerminalActivity.EXTRA_KEYS;
                // Every call builds a new factory for the activity.
                return new ViewFactory(activity);
            }
        }
    }
}
