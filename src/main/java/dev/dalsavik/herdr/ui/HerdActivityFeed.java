/*
 * Builds an inbox screen with cards for agents that need the user, today's open and done counts,
 * and a timeline of recent herd events. onResume requests the event list on every resume, and
 * onRequestResult stores any List result in events and redraws. redraw reads the agents and
 * machines from herdStore and the stored events. It compares a snapshot of those events and the
 * pending approvals with lastState, and it rebuilds the whole view only when the snapshot differs.
 * Event rows resolve agent and machine ids to names from the current herd, so the same event can
 * read differently after the herd changes.
 */
package dev.dalsavik.herdr.ui;

import kotlin.jvm.internal.Intrinsics;
import app.text.TextFormat;

import app.actions.StatelessFunction;

import app.actions.FailureHandler;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import app.actions.ClickHandler;

import app.json.HerdUtils;

import app.drawer.AgentKind;
import app.drawer.FeedAction;
import app.drawer.StatusTag;
import app.drawer.ViewFactory;
import app.drawer.HerdrActivity;

import app.terminal.Agent;
import app.terminal.AgentState;
import app.terminal.Peer;
import app.terminal.HerdEvent;
import app.terminal.Machine;

import app.agent.HerdLookups;

import kotlin.ResultKt;
import helpers.TimeLabels;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

import kotlin.Pair;
import kotlin.Result;
import app.lazy.LazyValue;
import kotlin.Triple;

import java.util.Collections;

public final class HerdActivityFeed extends HerdrActivity {
    /** Initial capacity of a hash map for {@code size} entries. */
    private static int capacityFor(int size) {
        // For 2 this gives 3, and for 12 it gives 12 / 0.75 + 1 = 17. Callers raise any result
        // below 16 to 16.
        return size < 3 ? size + 1 : (int) (size / 0.75f + 1.0f);
    }

    @Override
    protected void onRequestResult(Object result) {
        // Results that are not lists are ignored, but redraw still runs, and the snapshot check
        // decides whether anything is rebuilt.
        if (result instanceof List) events = (List) result;
        redraw();
    }

    /** "5m" becomes "5m ago"; "just now" is left as it is. */
    private static String withAgo(String age) {
        // Turns "5m" into "5m ago" and leaves "just now" unchanged.
        return age.equals("just now") ? age : age + " ago";
    }

    /**
     * Starts as a fresh Object, which never equals a Pair, so the first redraw always builds the
     * screen.
     */
    public Object lastState = new Object();
    public List events;
    /**
     * The theme is created on first use through theme() and then reused by every later redraw.
     */
    public final LazyValue lazyTheme = new LazyValue(new FeedAction(this, 1));

    public final ViewFactory theme() {
        return (ViewFactory) lazyTheme.getValue();
    }

    @Override public final void onResume() {
        super.onResume();
        request(new StatelessFunction(9), new FailureHandler(8, this));
    }

    @Override public final void redraw() {
        List all = herdStore().herd.agents();
        List attention = new ArrayList();
        for (Object element : all) {
            Agent agent = (Agent) element;
            // Dismissed agents are left out even when their state still needs attention.
            if (agent.state.needsAttention() && !agent.dismissed) attention.add(element);
        }
        List snapshotEvents = this.events;
        // Rebuild only when the events or the open agents' pending approvals change.
        List liveIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(attention, 10));
        Iterator cards = attention.iterator();
        while (cards.hasNext()) {
            Agent pending = (Agent) cards.next();
            // Each key joins the agent id and its approval id, so a new approval on the same agent
            // changes the snapshot and forces a rebuild.
            liveIds.add(pending.id + pending.approvalId);
        }
        Pair snapshot = new Pair(snapshotEvents, liveIds);
        // The Pair is compared component by component with equals, both the events list and the
        // key list.
        if (Intrinsics.areEqual(lastState, snapshot)) return;
        lastState = snapshot;
        java.time.LocalDate today = java.time.LocalDate.now();
        List localEvents = snapshotEvents == null ? Collections.emptyList() : snapshotEvents;
        int doneToday = 0;
        Iterator eventsCursor = localEvents.iterator();
        while (eventsCursor.hasNext()) {
            HerdEvent eventItem = (HerdEvent) eventsCursor.next();
            if (eventItem.type.equals("agent.completed")) {
                Object sameDay;
                try {
                    // Only "agent.completed" events whose time parses as an Instant and falls on
                    // today's date in the device's zone are counted. A time that fails to parse
                    // becomes a Failure, which is then treated as false.
                    sameDay = Intrinsics.areEqual(java.time.Instant.parse(eventItem.time).atZone(java.time.ZoneId.systemDefault()).toLocalDate(), today);
                } catch (Throwable e) {
                    sameDay = ResultKt.createFailure(e);
                }
                if (sameDay instanceof Result.Failure) sameDay = Boolean.FALSE;
                // The increment is checked for wrapping past the int range, so the count cannot
                // silently go negative.
                if ((Boolean) sameDay && ++doneToday < 0) {
                    CollectionsKt.throwCountOverflow();
                    throw null;
                }
            }
        }
        String openPrefix = "TODAY \u00b7 ";
        android.text.SpannableStringBuilder summary = new android.text.SpannableStringBuilder(openPrefix);
        int countStart = summary.length();
        summary.append(attention.size() + " OPEN");
        // The open count is colored only when it is above zero. With 2 open and 1 done, the header
        // reads "TODAY · 2 OPEN · 1 DONE", with "2 OPEN" colored.
        if (!attention.isEmpty()) summary.setSpan(new android.text.style.ForegroundColorSpan(this.getColor(2130771968)), countStart, summary.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        summary.append(" \u00b7 " + doneToday + " DONE");
        android.widget.LinearLayout column = new android.widget.LinearLayout(this);
        column.setOrientation(1);
        int inset = theme().scale(22);
        int bottomInset = theme().scale(18);
        column.setPadding(inset, inset, inset, bottomInset);
        column.addView(theme().createHeaderRow("Inbox", summary, new FeedAction(this, 0)));
        Iterator cursor = attention.iterator();
        while (cursor.hasNext()) {
            final Agent agent = (Agent) cursor.next();
            android.widget.LinearLayout card = new android.widget.LinearLayout(this);
            AgentKind kind = HerdLookups.lookup(agent.kind);
            card.setGravity(16);
            card.setBackground(theme().roundedBackground(2130771996, 24));
            int padH = theme().scale(18);
            int padV = theme().scale(16);
            card.setPadding(padH, padV, padH, padV);
            card.addView(ViewFactory.agentIcon(theme(), kind, 40));
            Peer approval = herdStore().herd.findPeer(agent.approvalId);
            // The question comes from the agent's pending approval when there is one and it is not
            // blank. Otherwise the agent's status text is used, and if that is blank too, the
            // state's label.
            String questionText = (approval == null || StringsKt.isBlank(approval.question)) ? null : approval.question;
            if (questionText == null) {
                String statusText = agent.statusText;
                questionText = StringsKt.isBlank(statusText) ? agent.state.label : statusText;
            }
            String question = questionText;
            android.widget.LinearLayout textCol = new android.widget.LinearLayout(card.getContext());
            textCol.setOrientation(1);
            android.widget.TextView prompt = ViewFactory.createTextWithDefaults(theme(), question, 18, 2130771971, 700, false, 16);
            prompt.setMaxLines(2);
            prompt.setEllipsize(android.text.TextUtils.TruncateAt.END);
            textCol.addView(prompt);
            ViewFactory tokens = theme();
            String kindId = agent.kind;
            String pinnedLabel = agent.label;
            // A pinned label is shown only when it is not null, not blank and not the same as the
            // kind id ignoring case. For example, a label "Claude" on kind "claude" falls back to
            // the kind's display name.
            String serverLabel = (pinnedLabel == null || StringsKt.isBlank(pinnedLabel) || pinnedLabel.equalsIgnoreCase(kindId)) ? HerdLookups.lookup(kindId).displayName : pinnedLabel;
            String updatedAt = agent.updatedAt;
            Object totalDuration;
            try {
                totalDuration = java.time.Duration.between(java.time.Instant.parse(updatedAt), java.time.Instant.now());
            } catch (Throwable e) {
                totalDuration = ResultKt.createFailure(e);
            }
            // An updatedAt that does not parse yields no age, and the age is left out of the meta
            // line.
            if (totalDuration instanceof Result.Failure) totalDuration = null;
            java.time.Duration elapsedDuration = (java.time.Duration) totalDuration;
            String elapsedLabel = elapsedDuration != null ? withAgo(HerdUtils.formatAge(elapsedDuration)) : null;
            String[] origin = new String[3];
            origin[0] = serverLabel;
            String machineLabel = origin[1] = agent.machineName;
            origin[2] = elapsedLabel;
            // Null parts are dropped before joining. With a label, no machine and an age of "5m
            // ago", the line reads "label · 5m ago".
            android.widget.TextView meta = ViewFactory.createTextWithDefaults(tokens, CollectionsKt.joinToString(CollectionsKt.listOfNotNull(origin), " \u00b7 ", "", "", -1, "...", null), 14, 2130771973, 0, true, 8);
            meta.setMaxLines(1);
            meta.setEllipsize(android.text.TextUtils.TruncateAt.END);
            meta.setPadding(0, theme().scale(3), 0, 0);
            textCol.addView(meta);
            android.widget.LinearLayout.LayoutParams textParams = new android.widget.LinearLayout.LayoutParams(0, -2, 1.0f);
            textParams.setMarginStart(theme().scale(14));
            textParams.setMarginEnd(theme().scale(14));
            card.addView(textCol, textParams);
            android.view.View badge = new android.view.View(card.getContext());
            android.graphics.drawable.GradientDrawable badgeShape = new android.graphics.drawable.GradientDrawable();
            badgeShape.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            badgeShape.setColor(this.getColor(2130771968));
            badge.setBackground(badgeShape);
            // A 12-unit dot in the same color as the open count marks each card as pending.
            card.addView(badge, new android.widget.LinearLayout.LayoutParams(theme().scale(12), theme().scale(12)));
            card.setClickable(true);
            card.setContentDescription(kind.displayName + " on " + machineLabel + " asks: " + question);
            // Tapping the card passes this agent to the click handler.
            card.setOnClickListener(new ClickHandler(5, this, agent));
            android.widget.LinearLayout.LayoutParams cardParams = new android.widget.LinearLayout.LayoutParams(-1, -2);
            cardParams.topMargin = theme().scale(14);
            column.addView(card, cardParams);
        }
        // The empty state shows only when no agent needs attention.
        if (attention.isEmpty()) {
            ViewFactory tokens = theme();
            List active = herdStore().herd.agents();
            int sheepWorking = 0;
            if (!active.isEmpty()) {
                Iterator activeCursor = active.iterator();
                while (activeCursor.hasNext()) {
                    Agent working = (Agent) activeCursor.next();
                    // Counts every agent in the WORKING state, not only the open ones, so the
                    // message can say how many are busy.
                    if (working.state == AgentState.WORKING && ++sheepWorking < 0) {
                        CollectionsKt.throwCountOverflow();
                        throw null;
                    }
                }
            }
            android.widget.LinearLayout stateBox = new android.widget.LinearLayout(this);
            stateBox.setOrientation(1);
            stateBox.setGravity(17);
            android.widget.FrameLayout mark = new android.widget.FrameLayout(this);
            android.view.View shadow = new android.view.View(this);
            android.graphics.drawable.GradientDrawable shadowShape = new android.graphics.drawable.GradientDrawable();
            shadowShape.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            shadowShape.setColor(this.getColor(2130771978));
            shadow.setBackground(shadowShape);
            mark.addView(shadow, new android.widget.FrameLayout.LayoutParams(tokens.scale(130), tokens.scale(30), 81));
            android.widget.ImageView sheep = new android.widget.ImageView(this);
            sheep.setImageResource(2130837563);
            sheep.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mark.addView(sheep, new android.widget.FrameLayout.LayoutParams(tokens.scale(120), tokens.scale(120), 1));
            stateBox.addView(mark, new android.widget.LinearLayout.LayoutParams(tokens.scale(140), tokens.scale(132)));
            android.widget.TextView headline = ViewFactory.createTextWithDefaults(tokens, "Nothing needs you.", 28, 2130771976, 700, false, 16);
            headline.setGravity(17);
            headline.setPadding(0, tokens.scale(24), 0, tokens.scale(6));
            stateBox.addView(headline);
            String message;
            if (sheepWorking == 0) message = "The herd is resting. I\u2019ll call you.";
            else {
                // One working agent gets the singular sentence; any other count above zero uses
                // the plural with the number in front.
                message = sheepWorking != 1 ? TextFormat.numberThen(sheepWorking, " sheep are working. I\u2019ll call you.") : "1 sheep is working. I\u2019ll call you.";
            }
            android.widget.TextView body = ViewFactory.createTextWithDefaults(tokens, message, 18, 2130771973, 500, false, 16);
            body.setGravity(17);
            stateBox.addView(body);
            stateBox.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
            column.addView(stateBox, new android.widget.LinearLayout.LayoutParams(-1, theme().scale(470)));
            // The hint appears only when at least one completion happened today.
            if (doneToday > 0) {
                ViewFactory hintTokens = theme();
                String tracker = " DONE TODAY";
                android.text.SpannableStringBuilder tracked = new android.text.SpannableStringBuilder(TextFormat.numberBetween(doneToday, "WHEEL \u00b7 SEE THE ", tracker));
                // The accent color covers the first five characters of the hint.
                tracked.setSpan(new android.text.style.ForegroundColorSpan(this.getColor(2130771968)), 0, 5, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                android.widget.TextView hint = hintTokens.createText(tracked, 13, 2130771973, 600, true);
                hint.setGravity(17);
                column.addView(hint);
            }
        }
        android.widget.TextView earlier = theme().createText("EARLIER", 13, 2130771973, 600, true);
        earlier.setPadding(theme().scale(4), theme().scale(20), 0, theme().scale(4));
        column.addView(earlier);
        // Agent and machine ids in events are resolved to names from the current herd.
        ArrayList rows;
        if (snapshotEvents != null) {
            List agentList = herdStore().herd.agents();
            int agentCapacity = capacityFor(CollectionsKt.collectionSizeOrDefault(agentList, 10));
            // The maps are sized from the list sizes with a floor of 16, and lookups use the ids.
            // If two agents share an id, the later one replaces the earlier.
            LinkedHashMap agentsById = new LinkedHashMap(agentCapacity < 16 ? 16 : agentCapacity);
            for (Object element : agentList) {
                agentsById.put(((Agent) element).id, element);
            }
            List machineList = herdStore().herd.machines;
            int machineCapacity = capacityFor(CollectionsKt.collectionSizeOrDefault(machineList, 10));
            LinkedHashMap machinesById = new LinkedHashMap(machineCapacity < 16 ? 16 : machineCapacity);
            for (Object element : machineList) {
                machinesById.put(((Machine) element).id, element);
            }
            // Questions come from "agent.blocked" events and are keyed by approval id, so an
            // "approval.resolved" event can show the question it closed. If an approval id
            // repeats, the later summary wins.
            ArrayList blocked = new ArrayList();
            Iterator blockedCursor = snapshotEvents.iterator();
            while (blockedCursor.hasNext()) {
                Object element = blockedCursor.next();
                if (((HerdEvent) element).type.equals("agent.blocked")) blocked.add(element);
            }
            int questionCapacity = capacityFor(CollectionsKt.collectionSizeOrDefault(blocked, 10));
            LinkedHashMap questionText = new LinkedHashMap(questionCapacity < 16 ? 16 : questionCapacity);
            for (Object element : blocked) {
                HerdEvent evt = (HerdEvent) element;
                questionText.put(evt.payload.optString("approval_id"), evt.payload.optString("summary"));
            }
            // The timeline is read in reverse list order, so the last event in the list is drawn
            // at the top.
            List newestFirst = CollectionsKt.asReversed(snapshotEvents);
            rows = new ArrayList();
            Iterator timelineCursor = newestFirst.iterator();
            while (timelineCursor.hasNext()) {
                HerdEvent evt = (HerdEvent) timelineCursor.next();
                String agentRef = evt.agentId;
                Agent theAgent = agentRef != null ? (Agent) agentsById.get(agentRef) : null;
                String detail;
                // A known agent gives its machine name. Otherwise the event's machine id is looked
                // up, and if that machine is not in the herd the raw id stays as the detail.
                if (theAgent != null) {
                    detail = theAgent.machineName;
                } else {
                    detail = evt.machineId;
                    if (detail != null) {
                        Machine machine = (Machine) machinesById.get(detail);
                        if (machine != null) detail = machine.name;
                    }
                }
                JSONObject payload = evt.payload;
                // Without a known agent, the kind is read from the payload's "agent" field, so
                // rows for agents no longer in the herd still get an icon and a name.
                String kindId = theAgent != null ? theAgent.kind : payload.optString("agent");
                AgentKind kind = HerdLookups.lookup(kindId);
                String sourceLabel;
                if (theAgent != null) {
                    String pinnedLabel = theAgent.label;
                    sourceLabel = (pinnedLabel == null || StringsKt.isBlank(pinnedLabel) || pinnedLabel.equalsIgnoreCase(theAgent.kind)) ? HerdLookups.lookup(theAgent.kind).displayName : pinnedLabel;
                } else {
                    sourceLabel = kind.displayName;
                }
                String detailText = payload.optString("summary");
                int tagColor = 2130771973;
                android.widget.LinearLayout col;
                // Event types without a case get no row.
                buildRow: {
                    Triple spec;
                    switch (evt.type) {
                        case "agent.started": {
                            String title = payload.optString("title");
                            if (StringsKt.isBlank(title)) title = "Started";
                            // A blank title falls back to "Started".
                            spec = new Triple(title, sourceLabel, new StatusTag(2130771973, "NEW"));
                            break;
                        }
                        case "action.receipt": {
                            // Only the status "accepted" counts as sent; any other status,
                            // including a missing one, shows REFUSED in the other tag color.
                            boolean accepted = Intrinsics.areEqual(payload.optString("status"), "accepted");
                            String kindName = payload.optString("kind");
                            if (StringsKt.isBlank(kindName)) kindName = "action";
                            String action = "You: " + kindName;
                            tagColor = !accepted ? 2130771974 : tagColor;
                            spec = new Triple(action, sourceLabel, new StatusTag(tagColor, accepted ? "SENT" : "REFUSED"));
                            break;
                        }
                        case "machine.connected":
                            // Machine rows put the machine name into the headline and have no
                            // subtitle.
                            spec = new Triple(TextFormat.concat(detail, " came online"), null, new StatusTag(2130771991, "ONLINE"));
                            break;
                        case "machine.disconnected":
                            spec = new Triple(TextFormat.concat(detail, " went offline"), null, new StatusTag(2130771973, "OFFLINE"));
                            break;
                        case "approval.resolved": {
                            // Only the status "expired" marks the approval as expired; any other
                            // status reads as answered, and the source gets " · answered"
                            // appended.
                            boolean expired = Intrinsics.areEqual(payload.optString("status"), "expired");
                            String question = (String) questionText.get(payload.optString("approval_id"));
                            // If no blocked event for this approval id is in the list, the
                            // headline falls back to "A question".
                            if (question == null || StringsKt.isBlank(question)) question = "A question";
                            if (!expired) sourceLabel = sourceLabel.concat(" \u00b7 answered");
                            spec = new Triple(question, sourceLabel, new StatusTag(2130771973, expired ? "EXPIRED" : "ANSWERED"));
                            break;
                        }
                        case "agent.failed": {
                            if (StringsKt.isBlank(detailText)) detailText = "Failed";
                            spec = new Triple(detailText, sourceLabel, new StatusTag(2130771974, "FAILED"));
                            break;
                        }
                        case "agent.completed": {
                            if (StringsKt.isBlank(detailText)) detailText = "Finished";
                            spec = new Triple(detailText, sourceLabel, new StatusTag(2130771991, "DONE"));
                            break;
                        }
                        default:
                            col = null;
                            break buildRow;
                    }
                    String headline = (String) spec.getFirst();
                    String subtitle = (String) spec.getSecond();
                    StatusTag tag = (StatusTag) spec.getThird();
                    // Rows without a subtitle drop the detail too, because machine rows already
                    // show it in the headline. Their second line then holds only the time.
                    if (subtitle == null) detail = null;
                    String when = TimeLabels.format(evt.time, false);
                    // A blank time label is treated as missing and dropped from the joined line.
                    if (StringsKt.isBlank(when)) when = null;
                    String line = CollectionsKt.joinToString(CollectionsKt.listOfNotNull(new String[]{subtitle, detail, when}), " \u00b7 ", "", "", -1, "...", null);
                    col = new android.widget.LinearLayout(this);
                    col.setGravity(android.view.Gravity.CENTER_VERTICAL);
                    col.setPadding(theme().scale(4), theme().scale(12), theme().scale(4), theme().scale(12));
                    col.addView(ViewFactory.agentIcon(theme(), kind, 32));
                    android.widget.LinearLayout text = new android.widget.LinearLayout(col.getContext());
                    text.setOrientation(1);
                    android.widget.TextView what = ViewFactory.createTextWithDefaults(theme(), headline, 16, 2130771971, 500, false, 16);
                    what.setMaxLines(1);
                    what.setEllipsize(android.text.TextUtils.TruncateAt.END);
                    text.addView(what);
                    android.widget.TextView where = ViewFactory.createTextWithDefaults(theme(), line, 13, 2130771973, 0, true, 8);
                    where.setMaxLines(1);
                    where.setEllipsize(android.text.TextUtils.TruncateAt.END);
                    where.setPadding(0, theme().scale(2), 0, 0);
                    text.addView(where);
                    android.widget.LinearLayout.LayoutParams textParams = new android.widget.LinearLayout.LayoutParams(0, -2, 1.0f);
                    textParams.setMarginStart(theme().scale(14));
                    textParams.setMarginEnd(theme().scale(8));
                    col.addView(text, textParams);
                    android.widget.TextView tagView = theme().createText(tag.text, 13, tag.color, 600, true);
                    tagView.setGravity(android.view.Gravity.END);
                    col.addView(tagView);
                    String agentId = evt.agentId;
                    if (agentId != null) {
                        // The row is clickable only when its agent is still in the current herd.
                        final String openId = agentsById.containsKey(agentId) ? agentId : null;
                        if (openId != null) {
                            col.setClickable(true);
                            col.setOnClickListener(new ClickHandler(6, this, openId));
                        }
                    }
                }
                if (col != null) rows.add(col);
            }
        } else {
            rows = null;
        }
        // rows is null only while the events have not loaded yet. An empty list means loaded with
        // nothing to show, which also happens when every event has a type without a case.
        if (rows == null) {
            android.widget.TextView loading = ViewFactory.createTextWithDefaults(theme(), "Loading\u2026", 16, 2130771973, 0, false, 24);
            loading.setPadding(theme().scale(4), theme().scale(12), 0, 0);
            column.addView(loading);
        } else if (rows.isEmpty()) {
            android.widget.TextView quiet = ViewFactory.createTextWithDefaults(theme(), "Nothing has happened yet.", 16, 2130771973, 0, false, 24);
            quiet.setPadding(theme().scale(4), theme().scale(12), 0, 0);
            column.addView(quiet);
        } else {
            Iterator rowCursor = rows.iterator();
            while (rowCursor.hasNext()) column.addView((android.view.View) rowCursor.next());
        }
        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(column);
        // The scroll view is handed to the wheel as its scroll target before it becomes the
        // content.
        setWheelScrollTarget(scroll);
        setContentView(scroll);
    }
}
