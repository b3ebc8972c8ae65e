/*
 * Shows a herd summary page built from the agent store: a heading, the summary's lead (or "Hello."
 * when it is empty) and point, a scrolling list of agents that need attention, and a Done button.
 * render builds the whole view tree from scratch and runs both when the activity is created and on
 * every redraw. Tapping a row hands its agent to DispatchAction. markSeen and markDismissed write
 * to the session state's shared preferences.
 */
package dev.dalsavik.herdr.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import app.actions.DispatchAction;
import app.drawer.AgentKind;
import app.drawer.Briefing;
import app.drawer.BriefingTask;
import app.drawer.ViewFactory;
import app.drawer.HerdrActivity;
import app.json.HerdUtils;
import app.terminal.Agent;
import app.terminal.AgentState;
import dev.dalsavik.R;
import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * The spoken-style summary of the herd: a greeting with what got done, failed or is working, the
 * agent that waits on the user, and one row per agent that needs attention (a row opens the
 * agent's decision when it has an unanswered question, otherwise the agent).
 */
public final class BriefingActivity extends HerdrActivity {
    /** Prefs key of the time the briefing was last read. */
    public static final String SEEN_AT = "briefing_seen_at";

    /**
     * Created on the first render and reused by later ones, so every redraw shares one
     * ViewFactory.
     */
    public final Lazy<ViewFactory> views = LazyKt.lazy(() -> (ViewFactory) new BriefingTask(this, 0).invoke());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        render();
    }

    /**
     * A redraw replaces the whole content view rather than updating rows in place.
     */
    @Override
    public void redraw() {
        render();
    }

    /** Builds the briefing from the current herd. */
    public void render() {
        ViewFactory ui = views.getValue();
        // One list feeds both the summary and the attention filter, so the two describe the same
        // agents.
        ArrayList<Agent> agents = getSessionState().agentStore.list();
        Briefing briefing = HerdUtils.buildHerdSummary(agents, LocalTime.now());

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(ui.scale(22), ui.scale(22), ui.scale(22), ui.scale(18));
        page.setBackgroundColor(getColor(R.color.bg));
        page.addView(ui.createText("BRIEFING", 14, R.color.accent, 600, true));
        TextView lead = ui.createTitle(briefing.lead.isEmpty() ? "Hello." : briefing.lead, 30);
        lead.setPadding(0, ui.scale(8), 0, 0);
        page.addView(lead);
        TextView point = ui.createText(briefing.point, 22, R.color.text, 500, false);
        point.setPadding(0, ui.scale(10), 0, ui.scale(14));
        point.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        page.addView(point);

        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        for (Agent agent : attention(agents)) {
            rows.addView(row(ui, agent), rowParams(ui));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(rows);
        // Height 0 with weight 1 gives the list the space left between the header and the Done
        // button; the ScrollView scrolls when rows overflow it.
        page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setWheelScrollTarget(scroll);
        page.addView(ui.createPillButton("Done", R.color.accent, R.color.on_accent, 60, v -> new BriefingTask(this, 1).invoke()));
        setContentView(page);
    }

    /**
     * Keeps the store's order and drops stale or hidden agents; of the rest, only those whose
     * state is in Briefing.ATTENTION_STATES get a row, so an empty result leaves the list blank.
     */
    private static List<Agent> attention(List<Agent> agents) {
        List<Agent> result = new ArrayList<>();
        for (Agent agent : agents) {
            if (!agent.stale && !agent.hidden && Briefing.ATTENTION_STATES.contains(agent.state)) result.add(agent);
        }
        return result;
    }

    private LinearLayout row(ViewFactory ui, Agent agent) {
        AgentKind kind = AgentKind.of(agent.kind);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(ui.roundedBackground(R.color.surface, 20));
        row.setPadding(ui.scale(14), ui.scale(12), ui.scale(14), ui.scale(12));
        row.addView(ViewFactory.agentIcon(ui, kind, 44));
        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(ui.scale(12), 0, 0, 0);
        text.addView(ui.createText(HerdUtils.agentNameOf(agent), 18, R.color.text, 700, false));
        // An approval that was already answered reads "Answered" instead of the state's label.
        String status = agent.state == AgentState.APPROVAL_REQUIRED && agent.answered ? "Answered" : agent.state.label;
        // Locale.ROOT keeps upper-casing independent of the device language, such as the Turkish
        // dotted i.
        text.addView(ui.createText((status + " · " + agent.host).toUpperCase(java.util.Locale.ROOT), 13, R.color.text_secondary, 600, true));
        row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        // The spoken description repeats the visible name and status.
        row.setContentDescription(HerdUtils.agentNameOf(agent) + ", " + status + ". Tap to open.");
        row.setClickable(true);
        // The lambda captures this row's agent, so each row dispatches its own.
        row.setOnClickListener(v -> new DispatchAction(6, this, agent).invoke());
        return row;
    }

    private static LinearLayout.LayoutParams rowParams(ViewFactory ui) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = ui.scale(8);
        return params;
    }

    /** Remembers that the briefing was read now. */
    public void markSeen() {
        // Stores wall-clock milliseconds under SEEN_AT; apply writes to disk in the background.
        prefs().edit().putLong(SEEN_AT, System.currentTimeMillis()).apply();
    }

    /** The briefing was dismissed: it counts as read, and the lock screen starts counting afresh. */
    public void markDismissed() {
        // Two separate edits: first the read time, then removing "asleep_states".
        markSeen();
        prefs().edit().remove("asleep_states").apply();
    }

    private SharedPreferences prefs() {
        return getSessionState().prefs;
    }
}
