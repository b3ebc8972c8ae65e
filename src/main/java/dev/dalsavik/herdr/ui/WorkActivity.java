/*
 * Builds a screen that lists either the subagents or the background tasks of one agent session,
 * depending on the `herdr.tasks` intent extra. `redraw` rebuilds the whole view tree from the
 * agent returned by `findSession` and the `AgentSummary` held in `state`. It puts running children
 * first and then picks one body: a message for a missing agent, a loading message, a message for
 * an unreadable session, the tasks layout or the subagents layout. A footer of hints follows.
 * `onStart` launches a coroutine on `scope` with a `StatusPoller` for the session id, or redraws
 * once when there is no id. `onStop` cancels that job. The static helpers `durationSeconds` and
 * `statusOf` produce the duration and status text used by the rows.
 */
package dev.dalsavik.herdr.ui;

import kotlin.collections.CollectionsKt;

import kotlin.text.StringsKt;

import kotlinx.coroutines.Job;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import android.view.View;
import android.widget.ScrollView;

import app.agent.HerdLookups;

import app.actions.DispatchAction;

import app.drawer.HerdrActivity;
import app.drawer.WorkScreenAction;
import app.drawer.ScrollRestoreRunnable;
import app.drawer.StatusPoller;
import app.drawer.ViewFactory;

import app.terminal.AgentSummary;
import app.terminal.ChildEntry;

import durations.DurationText;

import widgets.WidgetsKt;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.Result.Failure;
import app.lazy.LazyValue;

import java.util.Collections;

/**
 * Shows the lead's work in one of two modes, chosen by the {@code herdr.tasks} intent extra:
 * {@code false} (the default) lists the lead's {@code subagents}; {@code true} lists the lead's
 * background {@code tasks}.
 */
public final class WorkActivity extends HerdrActivity {
    /**
     * Summary whose `tasks` or `subagents` list `redraw` shows. When it is null, an agent exists
     * and `loaded` is true, the body is the "session file can't be read" message instead.
     */
    public AgentSummary state;
    /**
     * While this is false and an agent is found, `redraw` shows only the "Reading the session…"
     * message. It does not build either list.
     */
    public boolean loaded;
    /**
     * The job launched in `onStart` and cancelled in `onStop`. It stays null when `onStart` finds
     * no session id.
     */
    public Job subscription;
    /**
     * The scroll view built by the previous `redraw`. It is kept so the next rebuild can read its
     * scroll offset before replacing it.
     */
    public ScrollView scrollView;
    /**
     * `getUi` reads this value on every call and casts it to `ViewFactory`.
     */
    public final LazyValue uiLazy;

    public WorkActivity() {
        this.uiLazy = new LazyValue(new WorkScreenAction(this, 0));
    }

    public final ViewFactory getUi() {
        return (ViewFactory) uiLazy.getValue();
    }

    /** Lead mode shows {@code subagents}; tasks mode shows the lead's background {@code tasks}. */
    public final boolean isTasksMode() {
        // A missing extra reads as false, which selects subagents mode. The intent is read again
        // on every call, so `redraw` asks several times but gets one answer for the same intent.
        return getIntent().getBooleanExtra("herdr.tasks", false);
    }

    @Override
    public final String getHint() {
        // The agent's own name is used only when it is non-null, not blank and not equal to its
        // kind ignoring case. For example, name "coder" with kind "Coder" falls back to the kind's
        // label. The same rule is repeated in `redraw` for the lead card, the unreadable message
        // and the footer.
        var agent = findSession();
        String who;
        if (agent != null) {
            var name = agent.name;
            who = name != null && !StringsKt.isBlank(name) && !name.equalsIgnoreCase(agent.kind)
                ? name : HerdLookups.kindOf(agent.kind).label;
        } else {
            // Used when `findSession` finds no agent, giving "Tell this agent what to do."
            who = "this agent";
        }
        return "Tell " + who + " what to do.";
    }

    @Override
    public final void redraw() {
        var agent = findSession();
        // `state` is read once into a local, so every part of this rebuild works from the same
        // summary.
        var summary = this.state;
        var all = isTasksMode()
            ? (summary != null ? summary.tasks : null)
            : (summary != null ? summary.subagents : null);
        // A null summary or a null list is treated as an empty list. The tasks header then reads
        // "0 tasks" and the body shows the empty message.
        if (all == null) {
            all = Collections.emptyList();
        }
        // Running children first, then the rest, each group in its original order.
        var running = new ArrayList<>();
        Iterator allIt = all.iterator();
        while (allIt.hasNext()) {
            var child = allIt.next();
            if (((ChildEntry) child).running) {
                running.add(child);
            }
        }
        var idleList = new ArrayList<>();
        Iterator idleIt = all.iterator();
        while (idleIt.hasNext()) {
            var child = idleIt.next();
            if (!((ChildEntry) child).running) {
                idleList.add(child);
            }
        }
        // Two passes keep each group stable. For example, [A idle, B running, C idle, D running]
        // becomes [B, D, A, C].
        var rows = CollectionsKt.plus((java.util.Collection) running, (Iterable) idleList);
        var kind = agent != null ? HerdLookups.kindOf(agent.kind) : null;
        // For example, "Label · host". It is null without an agent, and `listOfNotNull` then drops
        // it from the header subtitle.
        var leadOfLabel = agent != null ? kind.label + " · " + agent.machine : null;

        var ui = getUi();
        var root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        root.setPadding(ui.scale(22), ui.scale(22), ui.scale(22), ui.scale(18));

        // In tasks mode the subtitle counts every entry. Three tasks with a lead label give "3
        // tasks · Label · host", one task gives "1 task", and no agent gives just "3 tasks". In
        // subagents mode it is "of Label · host", or null when there is no agent.
        var header = WidgetsKt.createPickerRow(ui,
            isTasksMode() ? "Running" : "Subagents",
            isTasksMode()
                ? CollectionsKt.joinToString(CollectionsKt.listOfNotNull(new String[]{
                    all.size() + " " + (all.size() == 1 ? "task" : "tasks"),
                    leadOfLabel}), " · ", "", "", -1, "...", null)
                : (leadOfLabel != null ? "of " + leadOfLabel : null),
            2130837512,
            new WorkScreenAction(this, 1));
        root.addView(header);

        var list = new android.widget.LinearLayout(this);
        list.setOrientation(android.widget.LinearLayout.VERTICAL);
        list.setPadding(0, ui.scale(18), 0, ui.scale(8));

        // Keep the previous scroll position so a rebuild doesn't jump the list back to the top.
        var savedScroll = this.scrollView != null ? this.scrollView.getScrollY() : 0;
        var scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(list);
        // The restore is posted rather than applied now, so it runs after this method returns and
        // the new tree has been set as content.
        scroll.post(new ScrollRestoreRunnable(scroll, savedScroll, 0));
        // Replaced on every rebuild, so the next `redraw` reads the offset from the view the user
        // has been scrolling.
        this.scrollView = scroll;
        setWheelScrollTarget(scroll);
        // Height 0 with weight 1 lets the scroll view take the space left between the header and
        // the footer.
        root.addView(scroll, new android.widget.LinearLayout.LayoutParams(-1, 0, 1f));

        // A missing agent is checked before `loaded`, so a vanished agent never shows the loading
        // message.
        if (agent == null) {
            list.addView(ViewFactory.createTextWithDefaults(ui, "This agent is no longer reported by its machine.", 18, 2130771973, 0, false, 24));
        } else if (!loaded) {
            list.addView(ViewFactory.createTextWithDefaults(ui, "Reading the session…", 18, 2130771973, 0, false, 24));
        } else {
            // Tasks mode needs a non-null summary. Without one, and with `loaded` true, control
            // falls to the final unreadable message rather than the subagents branch.
            if (summary != null && this.isTasksMode()) {
                var tasks = rows;
                if (tasks.isEmpty()) {
                    list.addView(ViewFactory.createTextWithDefaults(ui, "No background commands in this session.", 18, 2130771973, 0, false, 24));
                } else {
                    var agentUi = HerdLookups.kindOf(agent.kind);
                    // The first task gets a card; the remaining ones are listed as rows below it.
                    var current = (ChildEntry) CollectionsKt.firstOrNull(tasks);
                    var card = new android.widget.LinearLayout(this);
                    card.setOrientation(android.widget.LinearLayout.VERTICAL);
                    card.setBackground(ui.roundedBackground(2130771977, 24));
                    card.setPadding(ui.scale(20), ui.scale(18), ui.scale(20), ui.scale(18));

                    var cardTop = new android.widget.LinearLayout(card.getContext());
                    cardTop.setGravity(android.view.Gravity.CENTER_VERTICAL);
                    cardTop.addView(WidgetsKt.createDot(ui, agentUi.accent, 10, false));
                    var leadLabel = ui.createText((agentUi.label + " · " + agent.machine).toUpperCase(Locale.ROOT), 14, 2130771973, 600, true);
                    leadLabel.setMaxLines(1);
                    var labelLp = new android.widget.LinearLayout.LayoutParams(0, -2, 1f);
                    labelLp.setMarginStart(ui.scale(8));
                    cardTop.addView(leadLabel, labelLp);
                    // A running task has no `endedAt`, so its duration is measured up to now. An
                    // unparsable start gives null, and the label is left empty.
                    var duration = durationSeconds(current.startedAt, current.endedAt);
                    cardTop.addView(ui.createText(duration != null ? DurationText.format(duration.longValue()) : "", 13, 2130771971, 600, true));
                    card.addView(cardTop);

                    var title = ui.createText(current.title, 17, 2130771971, 500, true);
                    title.setLetterSpacing(0f);
                    title.setMaxLines(2);
                    title.setEllipsize(android.text.TextUtils.TruncateAt.END);
                    title.setPadding(0, ui.scale(12), 0, 0);
                    card.addView(title);

                    // An empty tail falls back to a single `statusOf` line, for example "exit 2"
                    // for a task that ended with code 2.
                    List tailLines = current.tail;
                    if (tailLines.isEmpty()) {
                        var status = statusOf(current);
                        tailLines = status != null ? Collections.singletonList(status) : Collections.emptyList();
                    }
                    Iterator it = tailLines.iterator();
                    while (it.hasNext()) {
                        // Every tail line of a failed task uses the failed colour. Other statuses
                        // share one colour.
                        var tail = ui.createText((String) it.next(), 14, current.status.equals("failed") ? 2130771974 : 2130771973, 400, true);
                        tail.setLetterSpacing(0f);
                        tail.setMaxLines(1);
                        tail.setEllipsize(android.text.TextUtils.TruncateAt.END);
                        tail.setPadding(0, ui.scale(6), 0, 0);
                        card.addView(tail);
                    }
                    var cardLp = new android.widget.LinearLayout.LayoutParams(-1, -2);
                    cardLp.bottomMargin = ui.scale(4);
                    list.addView(card, cardLp);

                    // Skips the task already shown in the card. With only one task, no rows
                    // follow.
                    var leaves = CollectionsKt.drop(tasks, 1);
                    Iterator leafIt = leaves.iterator();
                    while (leafIt.hasNext()) {
                        var leaf = (ChildEntry) leafIt.next();
                        var row = new android.widget.LinearLayout(this);
                        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                        row.setPadding(ui.scale(20), ui.scale(14), ui.scale(20), ui.scale(14));
                        // Dot colour is chosen in order: running first, then failed, then
                        // everything else.
                        var rowIcon = WidgetsKt.createDot(ui, leaf.running ? 2130771991 : leaf.status.equals("failed") ? 2130771974 : 2130771973, 10, true);
                        row.addView(rowIcon);
                        var rowLines = new android.widget.LinearLayout(row.getContext());
                        rowLines.setOrientation(android.widget.LinearLayout.VERTICAL);
                        var rowTitle = ui.createText(leaf.title, 15, 2130771971, 500, true);
                        rowTitle.setLetterSpacing(0f);
                        rowTitle.setMaxLines(1);
                        rowTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
                        rowLines.addView(rowTitle);
                        // For example, "exit 1 · last output line". When the tail is empty,
                        // `lastOrNull` gives null and the line is just "exit 1".
                        var sub = CollectionsKt.joinToString(CollectionsKt.listOfNotNull(new String[]{
                            statusOf(leaf), (String) CollectionsKt.lastOrNull(leaf.tail)}), " · ", "", "", -1, "...", null);
                        var subText = ui.createText(sub, 14, leaf.status.equals("failed") ? 2130771974 : 2130771973, 400, true);
                        subText.setLetterSpacing(0f);
                        subText.setMaxLines(1);
                        subText.setEllipsize(android.text.TextUtils.TruncateAt.END);
                        subText.setPadding(0, ui.scale(3), 0, 0);
                        rowLines.addView(subText);
                        var rowsLp = new android.widget.LinearLayout.LayoutParams(0, -2, 1f);
                        rowsLp.setMarginStart(ui.scale(14));
                        rowsLp.setMarginEnd(ui.scale(8));
                        row.addView(rowLines, rowsLp);
                        var leafFinished = leaf.endedAt;
                        // A missing `endedAt` measures up to now, so a running row's time keeps
                        // growing across redraws.
                        var leafDuration = durationSeconds(leaf.startedAt, leafFinished);
                        var durationView = ui.createText(leafDuration != null ? DurationText.format(leafDuration.longValue()) : "", 13, 2130771973, 400, true);
                        durationView.setGravity(android.view.Gravity.END);
                        // A fixed scaled width of 56 keeps the durations in every row lined up at
                        // the end.
                        row.addView(durationView, new android.widget.LinearLayout.LayoutParams(ui.scale(56), -2));
                        list.addView(row);
                    }
                }
            } else if (summary != null) {
                // Subagents mode, reached with a summary when `herdr.tasks` is false.
                var agentUi = HerdLookups.kindOf(agent.kind);
                var children = rows;
                // Lead card above the children.
                var lead = new android.widget.LinearLayout(this);
                lead.setGravity(android.view.Gravity.CENTER_VERTICAL);
                lead.setBackground(ui.roundedBackground(agentUi.accent, 24));
                lead.setPadding(ui.scale(20), ui.scale(16), ui.scale(20), ui.scale(16));
                var leadLabels = new android.widget.LinearLayout(lead.getContext());
                leadLabels.setOrientation(android.widget.LinearLayout.VERTICAL);
                var agentName = agent.name;
                var leadName = ViewFactory.createTextWithDefaults(ui,
                    agentName != null && !StringsKt.isBlank(agentName) && !agentName.equalsIgnoreCase(agent.kind)
                        ? agentName : HerdLookups.kindOf(agent.kind).label,
                    22, agentUi.onAccent, 700, false, 16);
                leadLabels.addView(leadName);
                // Falls back from the title to the prompt, and then to the directory, when each
                // earlier one is blank.
                var leadSub = ViewFactory.createTextWithDefaults(
                    ui,
                    StringsKt.isBlank(agent.title)
                        ? (StringsKt.isBlank(agent.prompt) ? agent.directory : agent.prompt)
                        : agent.title,
                    16,
                    agentUi.onAccent,
                    500,
                    false,
                    16);
                leadSub.setMaxLines(2);
                leadSub.setEllipsize(android.text.TextUtils.TruncateAt.END);
                leadSub.setPadding(0, ui.scale(2), 0, 0);
                leadLabels.addView(leadSub);
                var leadLp = new android.widget.LinearLayout.LayoutParams(0, -2, 1f);
                lead.addView(leadLabels, leadLp);
                lead.addView(ui.createText("LEAD", 14, agentUi.onAccent, 600, true));
                list.addView(lead);
                // The empty message is still placed under the lead card, so the lead is shown even
                // with no children.
                if (children.isEmpty()) {
                    var empty = ViewFactory.createTextWithDefaults(ui, "No subagents in this session.", 18, 2130771973, 0, false, 24);
                    empty.setPadding(0, ui.scale(18), 0, 0);
                    list.addView(empty);
                } else {
                    var tree = new android.widget.LinearLayout(this);
                    tree.setOrientation(android.widget.LinearLayout.VERTICAL);
                    Iterator it = children.iterator();
                    while (it.hasNext()) {
                        var child = (ChildEntry) it.next();
                        var card = new android.widget.LinearLayout(this);
                        card.setOrientation(android.widget.LinearLayout.VERTICAL);
                        // Running children get taller padding (16 against 14) and a rounded
                        // background. Finished ones have no background.
                        card.setPadding(ui.scale(18), ui.scale(child.running ? 16 : 14), ui.scale(18), ui.scale(child.running ? 16 : 14));
                        if (child.running) {
                            card.setBackground(ui.roundedBackground(2130771977, 20));
                        }

                        var top = new android.widget.LinearLayout(card.getContext());
                        top.setGravity(android.view.Gravity.CENTER_VERTICAL);
                        var glyph = WidgetsKt.createDot(ui, agentUi.accent, 12, false);
                        // Finished children are dimmed to 0.55 alpha.
                        glyph.setAlpha(child.running ? 1f : 0.55f);
                        top.addView(glyph);

                        var text = new android.widget.LinearLayout(card.getContext());
                        text.setOrientation(android.widget.LinearLayout.VERTICAL);
                        // The heading is the name when there is one, otherwise the title. A "done"
                        // status uses a different colour from other statuses.
                        var titleText = ViewFactory.createTextWithDefaults(
                            ui,
                            child.name != null ? child.name : child.title,
                            child.running ? 21 : 18,
                            child.status.equals("done") ? 2130771973 : 2130771971,
                            child.running ? 700 : 600,
                            false,
                            16);
                        titleText.setMaxLines(1);
                        titleText.setEllipsize(android.text.TextUtils.TruncateAt.END);
                        text.addView(titleText);

                        // Running children show how long they have been going; finished ones when they ended.
                        String elapsed;
                        if (child.running) {
                            var seconds = durationSeconds(child.startedAt, null);
                            if (seconds != null) {
                                // `seconds` counts from the child's start to now.
                                long value = seconds.longValue();
                                // Under a minute is shown as plain seconds, so 42 gives "42s"; a
                                // minute or more goes through DurationText.format.
                                elapsed = value < 60L ? value + "s" : DurationText.format(value);
                            } else {
                                elapsed = null;
                            }
                        } else {
                            // For a finished child this counts from its end to now. A child that
                            // ended 300 seconds ago with status "done" reads as "done " followed
                            // by `DurationText.format` of a 300-second `Duration`.
                            var seconds = durationSeconds(child.endedAt, null);
                            if (seconds != null) {
                                Duration since = Duration.ofSeconds(seconds.longValue());
                                elapsed = child.status + " " + DurationText.format(since);
                            } else {
                                elapsed = null;
                            }
                        }
                        // The title goes on the subline only when the name took the heading, so it
                        // is never shown twice.
                        var subBits = CollectionsKt.listOfNotNull(new String[]{
                            child.name != null ? child.title : null,
                            elapsed});
                        var sub = CollectionsKt.joinToString(subBits, " · ", "", "", -1, "...", null);
                        // With no title bit and no elapsed text, the join is empty and no subline
                        // is added.
                        if (!StringsKt.isBlank(sub)) {
                            var subText = ui.createText(sub, 14, 2130771973, 400, true);
                            subText.setLetterSpacing(0f);
                            subText.setMaxLines(2);
                            subText.setEllipsize(android.text.TextUtils.TruncateAt.END);
                            subText.setPadding(0, ui.scale(2), 0, 0);
                            text.addView(subText);
                        }
                        var textLp = new android.widget.LinearLayout.LayoutParams(0, -2, 1f);
                        textLp.setMarginStart(ui.scale(14));
                        textLp.setMarginEnd(ui.scale(10));
                        top.addView(text, textLp);

                        // Finished children are checked for "failed" and then "stopped". Any other
                        // status, not only "done", gets the DONE badge.
                        top.addView(child.running
                            ? ui.createText(isTasksMode() ? "RUNNING" : "WORKING", 14, agentUi.accent, 600, true)
                            : (child.status.equals("failed")
                                ? ui.createText("FAILED", 14, 2130771974, 600, true)
                                : (child.status.equals("stopped")
                                    ? ui.createText("STOPPED", 14, 2130771973, 600, true)
                                    : ui.createText("DONE", 14, 2130771991, 600, true))));
                        card.addView(top);

                        if (child.running) {
                            var doing = child.action;
                            if (doing != null) {
                                var action = ui.createText("› " + doing, 14, 2130771973, 400, true);
                                action.setLetterSpacing(0f);
                                action.setMaxLines(2);
                                action.setEllipsize(android.text.TextUtils.TruncateAt.END);
                                action.setPadding(0, ui.scale(12), 0, 0);
                                card.addView(action);
                            }
                            var tokens = child.contextTokens;
                            // Integer division truncates, so 45,678 tokens give "45K context" and
                            // anything under 1000 gives "0K context".
                            var tokenStr = tokens != null ? (tokens.intValue() / 1000 + "K context") : null;
                            // When both the model and the token count are null, the line is blank
                            // and skipped.
                            var modelLine = CollectionsKt.joinToString(CollectionsKt.listOfNotNull(new String[]{child.model, tokenStr}), " · ", "", "", -1, "...", null);
                            if (!StringsKt.isBlank(modelLine)) {
                                var modelText = ui.createText(modelLine.toUpperCase(Locale.ROOT), 13, 2130771973, 500, true);
                                modelText.setMaxLines(1);
                                modelText.setPadding(0, ui.scale(6), 0, 0);
                                card.addView(modelText);
                            }
                        }

                        var cardLp = new android.widget.LinearLayout.LayoutParams(-1, -2);
                        cardLp.topMargin = ui.scale(8);
                        tree.addView(card, cardLp);
                    }
                    // A vertical rail runs beside the child column and stops short of its bottom.
                    var section = new android.widget.FrameLayout(this);
                    var rail = new View(section.getContext());
                    rail.setBackgroundColor(getColor(2130771993));
                    var railLp = new android.widget.FrameLayout.LayoutParams(ui.scale(2), -1);
                    railLp.setMarginStart(ui.scale(18));
                    // The 2-wide rail sits at start margin 18, and the cards start at 34, so the
                    // rail runs in the gutter left of the cards. The bottom margin of 34 is what
                    // ends it early.
                    railLp.bottomMargin = ui.scale(34);
                    section.addView(rail, railLp);
                    var treeLp = new android.widget.FrameLayout.LayoutParams(-1, -2);
                    treeLp.setMarginStart(ui.scale(34));
                    section.addView(tree, treeLp);
                    list.addView(section);
                }
            } else {
                // Reached when loaded with an agent but no summary. The message names the lead
                // using the same naming rule as `getHint`.
                var agentName = agent.name;
                var lead = agentName != null && !StringsKt.isBlank(agentName) && !agentName.equalsIgnoreCase(agent.kind)
                    ? agentName : HerdLookups.kindOf(agent.kind).label;
                // For example, "Label's session file can't be read from here, so its subagents
                // aren't shown." Tasks mode says "commands" instead.
                list.addView(ViewFactory.createTextWithDefaults(ui, lead + "'s session file can't be read from here, so its " + (isTasksMode() ? "commands" : "subagents") + " aren't shown.", 18, 2130771973, 0, false, 24));
            }
        }

        // The footer is added only when an agent is found, since both the button and the hold hint
        // need it.
        if (agent != null) {
            var footer = new android.widget.LinearLayout(this);
            footer.setOrientation(android.widget.LinearLayout.VERTICAL);
            // In tasks mode, offer a button to watch the running output.
            if (isTasksMode()) {
                // Pressing the button runs a `DispatchAction` built with this activity and the
                // current agent.
                var watch = ViewFactory.createButtonWithDefaults(
                    ui,
                    "Watch output",
                    2130771977,
                    2130771971,
                    0,
                    new DispatchAction(21, this, agent),
                    8);
                var watchLp = new android.widget.LinearLayout.LayoutParams(-1, -2);
                watchLp.bottomMargin = ui.scale(12);
                footer.addView(watch, watchLp);
            }
            footer.addView(WidgetsKt.createHintRow(ui, "Wheel", "scroll"));
            // Hint for the hold gesture that messages the lead.
            var footerName = agent.name;
            var who = footerName != null && !StringsKt.isBlank(footerName) && !footerName.equalsIgnoreCase(agent.kind)
                ? footerName : HerdLookups.kindOf(agent.kind).label;
            var talkHint = WidgetsKt.createHintRow(ui, "Hold", "message " + who);
            talkHint.setPadding(0, ui.scale(8), 0, 0);
            footer.addView(talkHint);
            root.addView(footer);
        }
        // This replaces the previous tree entirely on every call, which is why the scroll offset
        // is saved and restored above.
        setContentView(root);
    }

    @Override
    public final void onStart() {
        super.onStart();
        var id = getSessionId();
        // Without a session id no job is started, and the screen is drawn once from whatever
        // `state` holds.
        if (id == null) {
            redraw();
            return;
        }
        // The job is launched on `scope` with an empty context and default start. It is stored so
        // `onStop` can cancel it, and the next `onStart` replaces the reference.
        this.subscription = BuildersKt.launch(scope, kotlin.coroutines.EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StatusPoller(this, id, null));
    }

    @Override
    public final void onStop() {
        // The cancel happens before `super.onStop()`. The field keeps the cancelled job until the
        // next `onStart` overwrites it.
        Job job = this.subscription;
        if (job != null) {
            job.cancel(null);
        }
        super.onStop();
    }

    /**
     * Parses both ends as ISO-8601 instants; a null end measures up to now, so a start 90 seconds
     * ago gives 90. Any exception, including a null or malformed start, is caught and gives null.
     * Callers then show an empty duration instead of failing. An end before the start gives a
     * negative count.
     */
    public static Long durationSeconds(String start, String end) {
        Object result;
        try {
            Instant startInstant = Instant.parse(start);
            Instant endInstant = end != null ? Instant.parse(end) : Instant.now();
            // `getSeconds` rounds toward negative infinity. A 1.5-second gap gives 1, and an end
            // half a second before the start gives -1.
            result = Duration.between(startInstant, endInstant).getSeconds();
        } catch (Throwable e) {
            result = null;
        }
        // The value is a boxed `Long` from the try block, or null from the catch.
        return (Long) result;
    }

    /**
     * A running entry gives "running". A finished one with a non-zero exit code, such as 2, gives
     * "exit 2". An exit code of 0, or none at all, gives the raw status, such as "done".
     */
    public static String statusOf(ChildEntry entry) {
        return entry.running
            ? "running"
            : (entry.exitCode != null && entry.exitCode.intValue() != 0 ? "exit " + entry.exitCode : entry.status);
    }
}
