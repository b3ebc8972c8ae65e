/*
 * Shows one agent's terminal pane as styled text and keeps it current by polling. refresh hands
 * the fetch to a shared single-thread executor through a Kotlin continuation, and awaitResult
 * posts show or showFailure to the UI thread. Those two schedule the next refresh only while
 * active is true, which onResume sets and onPause clears, so polling stops in the background.
 * fetchSnapshot turns the bridge JSON into TermLine and Span objects, and render turns them into
 * colored text. Keys and typed commands go through runCommand, which refreshes once the request
 * finishes, and the first key waits behind a confirmation dialog.
 */
package dev.dalsavik.herdr.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import app.drawer.ResultHandler;
import app.drawer.TerminalActions;
import app.drawer.TerminalCommand;
import app.drawer.TerminalResumeContinuation;
import app.drawer.ViewFactory;
import app.drawer.HerdrActivity;
import app.relay.SessionClient;
import app.terminal.Agent;
import app.terminal.Span;
import app.terminal.TermLine;
import app.terminal.TerminalSnapshot;
import dev.dalsavik.R;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;

/**
 * The live terminal pane of one agent: the bridge's redacted snapshot of its screen, refreshed
 * every two seconds while shown, key buttons, a command line, and "explain" (the selection or the
 * last 30 lines) through {@link TerminalActions}.
 */
public final class TerminalActivity extends HerdrActivity {
    /** Keys offered as buttons under the pane, in bridge key names. */
    public static final List<String> EXTRA_KEYS = List.of("esc", "tab", "up", "down", "enter", "ctrl-c");

    /**
     * Static and single-threaded, so fetches from every instance run one at a time in submission
     * order.
     */
    private static final ExecutorService FETCHES = Executors.newSingleThreadExecutor();
    /** Completion of a refresh: the result was already shown by {@link #awaitResult}. */
    private static final Continuation<Object> DONE = new Continuation<Object>() {
        @Override
        public kotlin.coroutines.CoroutineContext getContext() {
            return kotlin.coroutines.EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
        }
    };

    /** The pane text; set once the screen is built. */
    public TextView output;
    /** The last snapshot shown, or null before the first one arrives. */
    public TerminalSnapshot snapshot;
    /** True while the pane refreshes itself. */
    public boolean active = true;
    /** The user confirmed the warning that keys reach a live session. */
    public boolean confirmed;
    /** The first key, held until {@link #confirmed}. */
    private String waitingKey;

    private TextView status;
    private EditText commandLine;
    /**
     * A single instance, so removeCallbacks can find and cancel exactly the runnable that
     * postDelayed queued.
     */
    private final Runnable refresher = this::refresh;

    /** The agent this terminal belongs to, or null when the herd no longer has it. */
    public Agent currentAgent() {
        return findSession();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewFactory ui = new ViewFactory(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(ui.scale(14), ui.scale(14), ui.scale(14), ui.scale(10));
        page.setBackgroundColor(getColor(R.color.bg));
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(ui.createTitle("Terminal", 26), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(ui.createPillButton("Close", R.color.raised, R.color.text, 44, v -> new TerminalActions(this, 0).invoke()));
        page.addView(header);

        status = ui.createText("Reading the pane…", 13, R.color.text_secondary, 600, true);
        page.addView(status);

        output = new TextView(this);
        output.setTypeface(Typeface.MONOSPACE);
        output.setTextColor(getColor(R.color.text));
        output.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, ui.scale(13));
        // Selectable text; show leaves the pane untouched while a selection exists.
        output.setTextIsSelectable(true);
        // The horizontal scroller inside the vertical one keeps long terminal lines unwrapped and
        // lets them scroll both ways.
        HorizontalScrollView wide = new HorizontalScrollView(this);
        wide.addView(output);
        ScrollView pane = new ScrollView(this);
        pane.addView(wide);
        page.addView(pane, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setWheelScrollTarget(pane);

        LinearLayout keys = new LinearLayout(this);
        keys.setGravity(Gravity.CENTER_VERTICAL);
        for (String key : EXTRA_KEYS) {
            // Each key gets an equal-weight button; the row scrolls sideways when the keys outgrow
            // the width.
            TextView button = ui.createPillButton(key, R.color.raised, R.color.text, 44, v -> sendKey(key));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            params.setMarginEnd(ui.scale(4));
            keys.addView(button, params);
        }
        HorizontalScrollView keyRow = new HorizontalScrollView(this);
        keyRow.addView(keys);
        page.addView(keyRow);

        LinearLayout commandRow = new LinearLayout(this);
        commandRow.setGravity(Gravity.CENTER_VERTICAL);
        commandLine = new EditText(this);
        commandLine.setHint("Run a command");
        commandLine.setSingleLine(true);
        commandRow.addView(commandLine, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        commandRow.addView(ui.createPillButton("Run", R.color.accent, R.color.on_accent, 48, v -> runTyped()));
        commandRow.addView(ui.createPillButton("Explain", R.color.raised, R.color.text, 48, v -> new TerminalActions(this, 1).invoke()));
        page.addView(commandRow);
        setContentView(page);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling restarts with an immediate fetch rather than waiting out the old delay.
        active = true;
        refresh();
    }

    @Override
    protected void onPause() {
        // Clearing active stops a fetch already in flight from scheduling another refresh when it
        // lands; removing the callback cancels the one already queued.
        active = false;
        if (output != null) output.removeCallbacks(refresher);
        super.onPause();
    }

    /** Fetches the pane again and, while active, schedules the next refresh. */
    public void refresh() {
        // output is null only before onCreate has built the screen.
        if (output == null) return;
        // Drops any queued refresh so a manual refresh, such as the one after a command, does not
        // leave two timers running.
        output.removeCallbacks(refresher);
        TerminalResumeContinuation continuation = new TerminalResumeContinuation(this, DONE);
        Object result = awaitResult(this, continuation);
        // COROUTINE_SUSPENDED means the fetch went to the executor and its result arrives later
        // through the continuation; any other value came back without suspending.
        if (result != IntrinsicsKt.getCOROUTINE_SUSPENDED()) show((TerminalSnapshot) result);
    }

    /**
     * Suspending fetch of the pane. Resumed through {@code continuation} with the snapshot (or the
     * error); when the continuation comes back resumed (its state has the sign bit set), its
     * result is shown and returned.
     */
    public static Object awaitResult(TerminalActivity activity, Continuation<Object> continuation) {
        if (continuation instanceof TerminalResumeContinuation) {
            TerminalResumeContinuation resumed = (TerminalResumeContinuation) continuation;
            // A continuation whose state has the sign bit set is treated as resumed: with
            // resumeState 0x80000001 the check passes and the state becomes 0x00000001 before the
            // stored result is read.
            if ((resumed.resumeState & Integer.MIN_VALUE) != 0) {
                resumed.resumeState &= Integer.MAX_VALUE;
                Object result = resumed.result;
                // Posting keeps view updates on the UI thread whichever thread calls in; anything
                // that is not a snapshot, such as a wrapped failure, is shown as a failure.
                if (result instanceof TerminalSnapshot) activity.runOnUiThread(() -> activity.show((TerminalSnapshot) result));
                else activity.runOnUiThread(() -> activity.showFailure());
                return result;
            }
        }
        Agent agent = activity.currentAgent();
        SessionClient client = activity.getSessionState().client();
        // Without an agent or a client, no fetch is made and no refresh is scheduled, so polling
        // stops until refresh is called again.
        if (agent == null || client == null) {
            activity.runOnUiThread(() -> activity.status.setText(agent == null ? "THIS AGENT IS GONE" : "NOT PAIRED"));
            return null;
        }
        // The network call runs off the UI thread, and catching Throwable turns any error into a
        // Kotlin failure result, so the continuation is resumed on every path.
        FETCHES.execute(() -> {
            Object outcome;
            try {
                outcome = fetchSnapshot(client, agent.sessionId);
            } catch (Throwable error) {
                outcome = ResultKt.createFailure(error);
            }
            continuation.resumeWith(outcome);
        });
        // Tells refresh that the result will come later through the continuation.
        return IntrinsicsKt.getCOROUTINE_SUSPENDED();
    }

    /** GET v1/sessions/{id}/terminal: the redacted screen of the session's pane. */
    public static TerminalSnapshot fetchSnapshot(SessionClient client, String sessionId) {
        JSONObject json = client.getJson(List.of("v1", "sessions", sessionId, "terminal"));
        // Accepts the pane either nested under "terminal" or as the top-level object.
        JSONObject pane = json.optJSONObject("terminal") != null ? json.optJSONObject("terminal") : json;
        ArrayList<TermLine> lines = new ArrayList<>();
        JSONArray array = pane.optJSONArray("lines");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject line = array.optJSONObject(i);
                // A line given as a bare string instead of an object becomes plain text with no
                // spans that is not redacted.
                if (line == null) {
                    lines.add(new TermLine(array.optString(i), new ArrayList<>(), false));
                    continue;
                }
                ArrayList<Span> spans = new ArrayList<>();
                JSONArray spanArray = line.optJSONArray("spans");
                if (spanArray != null) {
                    for (int j = 0; j < spanArray.length(); j++) {
                        JSONObject span = spanArray.optJSONObject(j);
                        if (span == null) continue;
                        spans.add(new Span(span.optInt("start"), span.optInt("end"),
                                span.isNull("fg") ? null : span.optInt("fg"), span.optBoolean("bold")));
                    }
                }
                lines.add(new TermLine(line.optString("text"), spans, line.optBoolean("redacted")));
            }
        }
        // Missing fields default to empty strings, zero counts and not truncated.
        return new TerminalSnapshot(lines, pane.optString("cwd", ""), pane.optString("stream", ""),
                pane.optInt("redactions"), pane.optInt("neutralized"), pane.optBoolean("truncated"),
                pane.optString("captured_at", ""));
    }

    private void show(TerminalSnapshot fresh) {
        // A fetch can land after the activity is gone, and its result is dropped then.
        if (isDestroyed() || output == null) return;
        snapshot = fresh;
        // A selection in progress is kept: the pane is only redrawn when nothing is selected.
        if (!output.hasSelection()) output.setText(render(fresh));
        // For example, cwd /srv/app with 2 redactions and truncated gives "/SRV/APP · 2 REDACTED ·
        // TRUNCATED"; an empty cwd shows "LIVE".
        StringBuilder line = new StringBuilder(fresh.cwd.isEmpty() ? "LIVE" : fresh.cwd);
        if (fresh.redactions > 0) line.append(" · ").append(fresh.redactions).append(" REDACTED");
        if (fresh.truncated) line.append(" · TRUNCATED");
        status.setText(line.toString().toUpperCase(java.util.Locale.ROOT));
        // The 2-second delay is counted from when this result is shown, not from when the fetch
        // started.
        if (active) output.postDelayed(refresher, 2000);
    }

    private void showFailure() {
        if (isDestroyed() || status == null) return;
        status.setText("CAN’T REACH THE PANE");
        // Failures retry after 5 seconds instead of 2, and the same active check stops retries in
        // the background.
        if (active) output.postDelayed(refresher, 5000);
    }

    private static CharSequence render(TerminalSnapshot fresh) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (Object item : fresh.lines) {
            TermLine line = (TermLine) item;
            // base is where this line starts in the combined text, because span offsets are
            // relative to the line.
            int base = text.length();
            // Redacted lines show a fixed placeholder and skip their spans, whose offsets would
            // not fit it.
            text.append(line.redacted ? "•••• redacted ••••" : line.text);
            if (!line.redacted) {
                for (Object spanItem : line.spans) {
                    Span span = (Span) spanItem;
                    // Offsets are clamped to the line's own text: on a 10-character line, a span
                    // from -3 to 15 covers 0 to 10, and empty or reversed ranges are skipped.
                    int start = base + Math.max(0, Math.min(span.start, line.text.length()));
                    int end = base + Math.max(0, Math.min(span.end, line.text.length()));
                    if (end <= start) continue;
                    // Colors arrive as RGB, and OR-ing in 0xFF000000 makes them opaque, so
                    // 0x00FF00 becomes 0xFF00FF00.
                    if (span.fg != null) text.setSpan(new ForegroundColorSpan(0xFF000000 | span.fg), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (span.bold) text.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            text.append('\n');
        }
        return text;
    }

    /** Confirmed the first key press; sends the key that waited for it. */
    public void onConfirmed() {
        showMessage("Keys go to the live session.");
        scheduleAutoHide();
        // The held key is taken and cleared before sending, so sendKey can hold a key again if it
        // is still not confirmed.
        String key = waitingKey;
        waitingKey = null;
        if (key != null) sendKey(key);
    }

    /** Sends a key; the first one waits until the user confirms ({@link TerminalActions} kind 2) that keys reach the live session. */
    private void sendKey(String key) {
        Agent agent = currentAgent();
        if (agent == null) return;
        // Only the latest key is held, so pressing several before confirming keeps the last one;
        // Cancel leaves it held for a later confirmation.
        if (!confirmed) {
            waitingKey = key;
            showDialog(new android.app.AlertDialog.Builder(this).setTitle("Send keys to " + agent.name() + "?")
                    .setMessage("Keys go straight to the live session on " + agent.machine + ", as if typed there.")
                    .setNegativeButton("Cancel", null).setPositiveButton("Send", (dialog, which) -> new TerminalActions(this, 2).invoke()));
            return;
        }
        // Through runCommand, the pane refreshes after each key request finishes.
        runCommand(new TerminalCommand(agent, key, 0), new ResultHandler(this, 1));
    }

    private void runTyped() {
        Agent agent = currentAgent();
        String command = commandLine.getText().toString().trim();
        // A blank input or a missing agent sends nothing and leaves the text in the field.
        if (agent == null || command.isEmpty()) return;
        commandLine.setText("");
        runCommand(new TerminalCommand(agent, command, 1), new ResultHandler(this, 1));
    }

    /** Runs a terminal request and refreshes the pane after it. */
    public void runCommand(Function1 command, Function1 done) {
        runTask(command, result -> {
            // The caller's handler runs first, then the pane is fetched again to show what the
            // command did.
            done.invoke(result);
            refresh();
            return kotlin.Unit.INSTANCE;
        });
    }
}
