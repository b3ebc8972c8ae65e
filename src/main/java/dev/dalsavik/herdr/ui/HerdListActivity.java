/*
 * Shows the herd screen by rebuilding the whole view tree in redraw from the session store's agent
 * list, filtered by hostFilter, with selectedIndex choosing the front agent among the visible
 * ones. onVolumeKey moves that index with wraparound and calls redraw, and reload also goes
 * straight to redraw. renderKey holds a joined string of redraw's inputs so an unchanged state
 * returns before any views are built. sessionSummaries is shared between redraw's one-shot summary
 * request and the badge row, which is drawn only once a non-null summary sits under the selected
 * agent's id. All views come from styles(), a ViewFactory created lazily on first use.
 */
package dev.dalsavik.herdr.ui;

import kotlin.jvm.internal.Intrinsics;
import app.text.TextFormat;
import app.actions.StatelessFunction;
import app.text.StringUtils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.jvm.functions.Function0;

import app.actions.ActionListener;

import app.actions.ButtonClickAction;
import app.actions.ClickHandler;
import app.actions.DispatchAction;

import app.drawer.AgentKind;
import app.drawer.HerdrActivity;
import app.drawer.HerdListTask;
import app.drawer.SessionRequestFn;
import app.drawer.ViewFactory;

import app.json.HerdUtils;

import app.relay.ConnectionState;

import app.terminal.Agent;
import app.terminal.AgentState;
import app.terminal.AgentSummary;
import app.terminal.ChildEntry;

import app.agent.HerdLookups;

import app.layout.ScreenKit;

import dev.dalsavik.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.lazy.LazyValue;

import kotlin.collections.CollectionsKt;

/**
 * The Herd — the wheel home.
 * A connectivity-coloured eyebrow in the header, host-filter chips underneath, and a stage in the middle.
 * The front pane is whichever [Agent] the wheel has surfaced, with up to two thinner stacked stripes peeking off the end edge hinting at what comes next.
 * The footer reports what needs attention on the visible set on the left, the wheel position counter on the right.
 */
public final class HerdListActivity extends HerdrActivity {
    /** Redraws after the filter or selection changed. */
    public final void reload() {
        // Goes through the full redraw path, so an unchanged state still returns early on the
        // renderKey check.
        redraw();
    }

    /// Session summaries of agents, keyed by agent id.
    /// Maps agent id to `null` while the session-state request is in flight.
    public final HashMap sessionSummaries = new HashMap<>();
    /**
     * Index into the host-filtered visible list, not into the full agent list; redraw clamps it to
     * 0..size-1, and to 0 when nothing is visible.
     */
    public int selectedIndex;
    /**
     * Null shows every host; otherwise only agents whose host equals this string exactly are
     * visible.
     */
    public String hostFilter;
    /// Skip rebuilds when the rendered state hasn't changed.
    public String renderKey = "";
    /**
     * Always true; isKeyUpConsumed returns it unchanged.
     */
    public final boolean keyUpConsumed = true;

    /// Wheel step: moves the selection one visible agent, wrapping around at either end.
    @Override public final boolean onVolumeKey(boolean up) {
        // Counts with the same filter test that redraw uses to build its visible list, so the
        // count here matches that list's size.
        List list = getSessionState().store.agents();
        int visibleCount = 0;
        for (Object o : list) {
            // Counts agents that pass the host filter; a null filter counts every agent. The
            // `++visibleCount < 0` test only trips if the int count overflows.
            if ((hostFilter == null || ((Agent) o).host.equals(hostFilter)) && ++visibleCount < 0) {
                CollectionsKt.throwCountOverflow();
                throw null;
            }
        }
        // With no visible agents the wheel key is not consumed and the selection stays as it is.
        if (visibleCount == 0) return false;
        // floorMod wraps both ways: with 3 visible, index 2 stepped up gives 3 mod 3 = 0, and
        // index 0 stepped down gives -1 floorMod 3 = 2. A stale index beyond the count still lands
        // in range, e.g. 5 stepped up with 3 visible gives 0.
        selectedIndex = Math.floorMod(selectedIndex + (up ? 1 : -1), visibleCount);
        redraw();
        return true;
    }

    @Override public final boolean isKeyUpConsumed() {
        return keyUpConsumed;
    }

    @Override public final void redraw() {
        List agents = getSessionState().store.agents();
        ArrayList visible = new ArrayList<>();
        for (Object e : agents) {
            Agent a = (Agent) e;
            if (hostFilter == null || a.host.equals(hostFilter)) visible.add(e);
        }
        int lastIndex = visible.size() - 1;
        // Clamps the index after the filter may have shrunk the list; with no visible agents
        // lastIndex is -1, the upper bound becomes 0, and getOrNull below yields null.
        selectedIndex = ScreenKit.coerceIn(selectedIndex, 0, lastIndex < 0 ? 0 : lastIndex);
        final Agent sel = (Agent) CollectionsKt.getOrNull(visible, selectedIndex);

        // Fire a one-shot request for the selected agent's session summary the first time we see it.
        if (sel != null && !sessionSummaries.containsKey(sel.id)) {
            // Stores a null placeholder before sending, so later redraws see containsKey true and
            // do not send again for this id while the entry stays in the map.
            sessionSummaries.put(sel.id, null);
            launchSend(new SessionRequestFn(this, sel), new ActionListener(11, this, sel));
        }

        // Bail out if nothing shown would change.
        String key = CollectionsKt.joinToString(java.util.Arrays.asList(hostFilter, selectedIndex, getSessionState().store.connection, sel != null ? (AgentSummary) sessionSummaries.get(sel.id) : null, CollectionsKt.joinToString(agents, ", ", "", "", -1, "...", new StatelessFunction(10))), "|", "", "", -1, "...", null);
        if (Intrinsics.areEqual(key, renderKey)) return;
        renderKey = key;

        // Drives both the header wording and its colour below.
        final boolean live = getSessionState().store.connection == ConnectionState.LIVE;
        ArrayList hostNames = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(agents, 10));
        for (Object o : agents) {
            hostNames.add(((Agent) o).host);
        }
        // distinct keeps the first-seen order of hosts, which fixes the order of the host chips
        // and gives the host count in the header.
        final List<String> hosts = CollectionsKt.distinct(hostNames);

        LinearLayout root = new LinearLayout(this);
        // Orientation 1 is vertical, so header, chips, stage and footer stack top to bottom.
        root.setOrientation(1);
        root.setPadding(styles().scale(22), styles().scale(22), styles().scale(22), styles().scale(18));

        // ---- header -----------------------------------------------------------
        ViewFactory viewFactory = styles();
        // When live with two hosts this reads "LIVE · 2 HOSTS"; otherwise it is the connection
        // label uppercased with the root locale.
        String baseHeader = live ? "LIVE \u00b7 " + hosts.size() + " " + (hosts.size() == 1 ? "HOST" : "HOSTS") : connectionLabel().toUpperCase(Locale.ROOT);
        final SpannableStringBuilder header = new SpannableStringBuilder(baseHeader);
        // Colours the entire header text; flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
        header.setSpan(new ForegroundColorSpan(getColor(live ? R.color.r1_herdr_cyan : R.color.r1_herdr_text_secondary)), 0, header.length(), 33);

        root.addView(viewFactory.createHeaderRow("The Herd", header, new HerdListTask(this, 0)));

        // ---- host chips -------------------------------------------------------
        final HorizontalScrollView chips = new HorizontalScrollView(this);
        chips.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(chips.getContext());
        {
            // The ALL chip counts every agent and is the selected chip exactly when no host filter
            // is set.
            row.addView(createFilterChip("ALL", agents.size(), hostFilter == null, new HerdListTask(this, 1)));
            for (final String host : hosts) {
                String hostLabel = host.toUpperCase(Locale.ROOT);
                int hostCount = 0;
                for (Object o : agents) {
                    // Counts over the full agent list, so each chip shows the host's total
                    // regardless of the current filter.
                    if (((Agent) o).host.equals(host) && ++hostCount < 0) {
                        CollectionsKt.throwCountOverflow();
                        throw null;
                    }
                }
                // A host chip is drawn as selected when the filter equals that host.
                row.addView(createFilterChip(hostLabel, hostCount, Intrinsics.areEqual(hostFilter, host), new DispatchAction(14, this, host)));
            }
        }
        chips.addView(row);
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so the chip strip spans the width and is as
        // tall as its chips.
        LinearLayout.LayoutParams chipsLp = new LinearLayout.LayoutParams(-1, -2);
        chipsLp.topMargin = styles().scale(18);
        root.addView(chips, chipsLp);

        // ---- stage: stacked stripes behind the front pane ---------------------
        final FrameLayout stage = new FrameLayout(this);
        int depth = 0;
        // Peeks at up to two agents after the selected one in visible order without wrapping, so
        // selecting the last visible agent shows no stripes.
        for (Object peek : CollectionsKt.take(CollectionsKt.drop(visible, selectedIndex + 1), 2)) {
            int i = depth;
            depth += 1;
            if (i < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            Agent peekAgent = (Agent) peek;
            View stripe = new View(stage.getContext());
            stripe.setBackground(styles().roundedBackground(HerdLookups.kindFor(peekAgent.kind).titleRes, 32));
            // Each stripe is 120 scaled units wide and full height, pinned by gravity 8388613
            // (Gravity.END) to the end edge.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(styles().scale(120), -1, 8388613);
            // Worked through: the first peek has i=0 and depth 1, so margins of 12 top and bottom
            // and 14 at the end; the second has i=1 and depth 2, so margins of 24 and 0 at the
            // end, making it shorter and flush with the edge. Both are added before the card, so
            // the card draws on top of them.
            lp.topMargin = lp.bottomMargin = styles().scale(depth * 12);
            lp.setMarginEnd(styles().scale(14 - i * 14));
            stage.addView(stripe, lp);
        }

        // ---- front pane: the selected agent ---------------------------------
        if (sel == null) {
            // Shown when no agent passes the filter; gravity 17 centres it in the stage.
            TextView empty = ViewFactory.createTextWithDefaults(styles(), "No agents here.", 22, R.color.r1_herdr_text_secondary, 600, false, 16);
            stage.addView(empty, new FrameLayout.LayoutParams(-2, -2, 17));
        } else {
            LinearLayout card = new LinearLayout(this);
            AgentKind kind = HerdLookups.kindFor(sel.kind);
            card.setOrientation(1);
            card.setBackground(styles().roundedBackground(kind.titleRes, 32));
            card.setPadding(styles().scale(28), styles().scale(28), styles().scale(28), styles().scale(24));
            // Stale agents are drawn at 60% opacity.
            if (sel.stale) card.setAlpha(0.6f);

            // eyebrow: host · path, then the agent's icon
            LinearLayout eyebrow = new LinearLayout(card.getContext());
            {
                // Gravity 16 centres the eyebrow's text and icon vertically.
                eyebrow.setGravity(16);
                // Falls back to cwd when the path has no tail, and drops a blank cwd so
                // listOfNotNull leaves just the host, e.g. host "box" with tail "api" gives "BOX ·
                // api", while no folder gives "BOX".
                String folder = HerdUtils.pathTail(sel.path);
                if (folder == null) {
                    folder = sel.cwd;
                    if (StringUtils.isBlankOrNull(folder)) folder = null;
                }
                TextView eyebrowText = styles().createText(CollectionsKt.joinToString(CollectionsKt.listOfNotNull(new String[]{sel.host.toUpperCase(Locale.ROOT), folder}), " \u00b7 ", "", "", -1, "...", null), 13, kind.subtitleRes, 600, true);
                eyebrowText.setMaxLines(1);
                eyebrowText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                // Zero width with weight 1 lets the text take all remaining room and pushes the
                // icon to the end.
                eyebrow.addView(eyebrowText, new LinearLayout.LayoutParams(0, -2, 1.0f));
                ImageView glyph = new ImageView(eyebrow.getContext());
                glyph.setImageResource(kind.iconRes);
                glyph.setColorFilter(getColor(kind.subtitleRes));
                LinearLayout.LayoutParams glyphLp = new LinearLayout.LayoutParams(styles().scale(42), styles().scale(42));
                TextFormat.applyMargins(12, styles(), glyphLp);
                eyebrow.addView(glyph, glyphLp);
            }
            card.addView(eyebrow);
            // This zero-height weighted spacer and the one after the note split leftover height,
            // keeping the name and note between the eyebrow at the top and the badge and state
            // rows at the bottom.
            card.addView(new View(card.getContext()), new LinearLayout.LayoutParams(-1, 0, 1.0f));

            // the agent's name, large.
            TextView name = ViewFactory.createTextWithDefaults(styles(), HerdUtils.agentNameOf(sel), 44, kind.subtitleRes, 700, false, 16);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setLetterSpacing(-0.03f);
            card.addView(name);

            // the note, or the detail text when there is no note
            String note = sel.note;
            // The detail text stands in only when the note is blank or null; when both are blank
            // no text view is added.
            String body = StringUtils.isBlankOrNull(note) ? sel.detail : note;
            if (!StringUtils.isBlankOrNull(body)) {
                TextView noteView = ViewFactory.createTextWithDefaults(styles(), body, 20, kind.subtitleRes, 500, false, 16);
                noteView.setMaxLines(2);
                noteView.setEllipsize(TextUtils.TruncateAt.END);
                noteView.setPadding(0, styles().scale(6), 0, 0);
                card.addView(noteView);
            }
            card.addView(new View(card.getContext()), new LinearLayout.LayoutParams(-1, 0, 1.0f));

            // Status, subagent and task badges, once the session summary has arrived.
            AgentSummary summary = (AgentSummary) sessionSummaries.get(sel.id);
            // Null both while the request is in flight (the placeholder) and for any agent whose
            // reply has not been stored, so the badge row is left out.
            if (summary != null) {
                LinearLayout badgeRow = new LinearLayout(card.getContext());
                {
                    if (summary.status != null) {
                        Locale locale = Locale.ROOT;
                        String statusLabel = summary.status.toUpperCase(locale);
                        // The status badge is the only solid one, using the kind's subtitle colour
                        // as its fill.
                        badgeRow.addView(createBadge(statusLabel, kind.subtitleRes, kind.titleRes, true));
                    }
                    // Count of running subagents.
                    int subagentCount = 0;
                    // Only running entries count, and subagents and tasks are counted the same
                    // way, e.g. three subagents with two running show "2 SUBAGENTS".
                    for (Object child : summary.subagents) {
                        if (((ChildEntry) child).running && ++subagentCount < 0) {
                            CollectionsKt.throwCountOverflow();
                            throw null;
                        }
                    }
                    if (subagentCount > 0) {
                        String subagentWord = subagentCount == 1 ? "SUBAGENT" : "SUBAGENTS";
                        badgeRow.addView(createBadge(subagentCount + " " + subagentWord, kind.subtitleRes, kind.titleRes, false));
                    }

                    int taskCount = 0;
                    for (Object task : summary.tasks) {
                        if (((ChildEntry) task).running && ++taskCount < 0) {
                            CollectionsKt.throwCountOverflow();
                            throw null;
                        }
                    }
                    if (taskCount > 0) {
                        String taskWord = taskCount == 1 ? "TASK" : "TASKS";
                        badgeRow.addView(createBadge(taskCount + " " + taskWord, kind.subtitleRes, kind.titleRes, false));
                    }
                }
                LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(-1, -2);
                badgeLp.bottomMargin = styles().scale(16);
                card.addView(badgeRow, badgeLp);
            }

            // the state line + select cue.
            LinearLayout state = new LinearLayout(card.getContext());
            state.setGravity(16);
            {
                String stateText = sel.state.label;
                // Stale agents get the "Last known: " prefix here and in the content description
                // below.
                if (sel.stale) stateText = "Last known: " + stateText;
                state.addView(ViewFactory.createTextWithDefaults(styles(), stateText, 20, kind.subtitleRes, 600, false, 16), new LinearLayout.LayoutParams(0, -2, 1.0f));
                // big select orb with a cue arrow
                ImageView select = new ImageView(state.getContext());
                Drawable cue = getDrawable(R.drawable.r1_herdr_ic_next);
                Intrinsics.checkNotNull(cue);
                // mutate gives this drawable its own state, so tinting it does not change other
                // users of the same resource.
                Drawable tintedCue = cue.mutate();
                tintedCue.setTint(getColor(R.color.r1_herdr_text_opaque));
                select.setImageDrawable(tintedCue);
                select.setScaleType(ImageView.ScaleType.CENTER);
                GradientDrawable oval = new GradientDrawable();
                // Shape 1 is OVAL, giving a round coloured orb behind the arrow.
                oval.setShape(1);
                oval.setColor(getColor(kind.subtitleRes));
                select.setBackground(oval);
                select.setImportantForAccessibility(2); // no-accessibility
                int selectSize = styles().scale(68);
                state.addView(select, new LinearLayout.LayoutParams(selectSize, selectSize));
            }
            card.addView(state);
            card.setClickable(true);
            String descText = sel.stale ? "Last known: " + sel.state.label : sel.state.label;
            // Reads, for example, "<kind label> on box. Working. Tap to open." with the stale
            // prefix added before the state when needed.
            card.setContentDescription(kind.label + " on " + sel.host + ". " + descText + ". Tap to open.");
            card.setOnClickListener(new ClickHandler(7, this, sel));

            // the front pane has a fixed width and sits at the start edge of the stage.
            int cardW = styles().scale(404);
            stage.addView(card, new FrameLayout.LayoutParams(cardW, -1));
        }
        // Height 0 with weight 1 gives the stage all height left after header, chips and footer.
        LinearLayout.LayoutParams stageLp = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        stageLp.topMargin = styles().scale(18);
        root.addView(stage, stageLp);

        // ---- footer: what needs attention .. the wheel position ---------------
        {
            LinearLayout footer = new LinearLayout(root.getContext());
            footer.setGravity(16);
            {
                int needing;
                // Counts cover visible agents only; stale agents are excluded from the needs-you
                // count but still counted as working or idle.
                if (visible.isEmpty()) {
                    needing = 0;
                } else {
                    needing = 0;
                    for (Object o : visible) {
                        if (((Agent) o).state.needsAttention() && !((Agent) o).stale && ++needing < 0) {
                            CollectionsKt.throwCountOverflow();
                            throw null;
                        }
                    }
                }

                int working;
                if (visible.isEmpty()) {
                    working = 0;
                } else {
                    working = 0;
                    for (Object o : visible) {
                        if (((Agent) o).state == AgentState.WORKING && ++working < 0) {
                            CollectionsKt.throwCountOverflow();
                            throw null;
                        }
                    }
                }

                int idle;
                if (visible.isEmpty()) {
                    idle = 0;
                } else {
                    idle = 0;
                    for (Object o : visible) {
                        if (((Agent) o).state == AgentState.IDLE && ++idle < 0) {
                            CollectionsKt.throwCountOverflow();
                            throw null;
                        }
                    }
                }

                // the "needs you" count goes first and tinted, when there is one; then working and idle.
                String needsLabel = TextFormat.countLabel(needing, " needs you");
                // The needs-you part is left out when zero, while the working and idle labels are
                // always passed in, so the first part is the needs-you label only when needing is
                // positive.
                ArrayList parts = new ArrayList(CollectionsKt.listOfNotNull(new String[]{needing > 0 ? needsLabel : null, TextFormat.countLabel(working, " working"), TextFormat.countLabel(idle, " idle")}));
                SpannableStringBuilder spanned = new SpannableStringBuilder(CollectionsKt.joinToString(parts, " \u00b7 ", "", "", -1, "...", null));
                // Colours only the first part amber, which is the needs-you label because it leads
                // whenever needing is positive.
                if (needing > 0) spanned.setSpan(new ForegroundColorSpan(getColor(R.color.r1_herdr_amber)), 0, ((String) parts.get(0)).length(), 33);
                footer.addView(ViewFactory.createTextWithDefaults(styles(), spanned, 18, R.color.r1_herdr_text_secondary, 0, false, 24), new LinearLayout.LayoutParams(0, -2, 1.0f));
                // wheel position counter: index / total
                StringBuilder counter = new StringBuilder();
                // Shows a 1-based position, e.g. index 0 of 4 reads "1 / 4", and "0 / 0" when
                // nothing is visible.
                counter.append(visible.isEmpty() ? "0" : selectedIndex + 1);
                counter.append(" / ");
                counter.append(visible.size());
                footer.addView(styles().createText(counter.toString(), 16, R.color.r1_herdr_text_opaque, 700, true));
            }
            LinearLayout.LayoutParams footerLp = new LinearLayout.LayoutParams(-1, -2);
            footerLp.topMargin = styles().scale(18);
            root.addView(footer, footerLp);
        }
        // Replaces the whole screen with the freshly built tree on every rebuild that got past the
        // renderKey check.
        setContentView(root);
    }

    // ------------------------------------------------------------------ helpers
    /// One host-filter chip showing a label and a count; the selected chip is drawn inverted.
    public final TextView createFilterChip(String label, int count, boolean selected, Function0 action) {
        // Text is the label, two spaces, then the count, e.g. "ALL  5"; on unselected chips the
        // span from label.length() dims only the count.
        SpannableStringBuilder tail = new SpannableStringBuilder(label + "  " + count);
        if (!selected) tail.setSpan(new ForegroundColorSpan(getColor(R.color.r1_herdr_text_secondary)), label.length(), tail.length(), 33);
        TextView chip = styles().createText(tail, 13, selected ? R.color.r1_herdr_black : R.color.r1_herdr_text_opaque, 600, true);
        // A 999 corner radius turns the background into a pill; the selected chip swaps to an
        // opaque fill with black text.
        chip.setBackground(styles().roundedBackground(selected ? R.color.r1_herdr_text_opaque : R.color.r1_herdr_cyan_ghost, 999));
        chip.setGravity(17);
        chip.setMinHeight(styles().scale(36));
        chip.setPadding(styles().scale(14), 0, styles().scale(14), 0);
        chip.setClickable(true);
        chip.setOnClickListener(new ButtonClickAction(action, 5));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMarginEnd(styles().scale(8));
        chip.setLayoutParams(lp);
        return chip;
    }

    /**
     * Each call reads themeProvider; the first one creates the factory through HerdListTask(this,
     * 2) and later calls reuse it.
     */
    public final ViewFactory styles() { return (ViewFactory) themeProvider.getValue(); }
    /// Lazily created [ViewFactory].
    public final LazyValue themeProvider = new LazyValue(new HerdListTask(this, 2));

    /**
     * Solid badges use the dark colour for text on a tint fill; other badges use tint-coloured
     * text on a translucent black fill.
     */
    public final TextView createBadge(String text, int tint, int dark, boolean solid) {
        TextView view = styles().createText(text, 14, solid ? dark : tint, 600, true);
        GradientDrawable fill = new GradientDrawable();
        fill.setCornerRadius(styles().scale(999));
        fill.setColor(solid ? getColor(tint) : 520093696); // 0x1F000000 translucent
        view.setBackground(fill);
        view.setPadding(styles().scale(12), styles().scale(7), styles().scale(12), styles().scale(7));
        view.setMaxLines(1);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMarginEnd(styles().scale(8));
        view.setLayoutParams(lp);
        return view;
    }
}
