/*
 * Shows a lock-screen "asleep" page that sums up the herd. redraw drops muted agents and counts
 * those needing attention, those working and the connected machines. It then builds a clock, a
 * date with battery, a sheep picture, a message and a status row. A key string made from the
 * summary, host count, connection state and mode is compared with the last one, so the page is
 * rebuilt only when one of these changes. onCreate and onNewIntent each record every agent's state
 * by id, and dismissKeyguard runs the wake task at once when unlocked or hands it to the keyguard
 * dismissal otherwise.
 */
package dev.dalsavik.herdr.ui;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.relay.AgentStore;
import app.relay.ConnectionState;

import app.terminal.Agent;
import app.terminal.AgentState;
import app.terminal.Machine;

import app.drawer.AsleepCheckTask;
import app.drawer.AsleepLongClickListener;
import app.drawer.KeyguardDismissHandler;
import app.drawer.HerdrActivity;
import app.drawer.ViewFactory;

import app.ui.FontCache;

import kotlin.Pair;
import app.lazy.LazyValue;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

import app.text.TextFormat;

public final class AsleepActivity extends HerdrActivity {
    /**
     * The styler is built on first use through getStyler, and every size in redraw passes through
     * its scale methods.
     */
    public final LazyValue layoutHelper = new LazyValue(new AsleepCheckTask(this, 0));
    /**
     * Replaced in onCreate and onNewIntent by a map from agent id to that agent's state at that
     * moment.
     */
    public Object snapshot = MapsKt.emptyMap();
    /**
     * The rebuilt key always starts with a non-empty headline, so it never equals "" and the first
     * redraw always builds the view.
     */
    public String lastState = "";

    public final ViewFactory getStyler() {
        return (ViewFactory) this.layoutHelper.getValue();
    }
    @Override // app.drawer.HerdrActivity
    public final boolean isSwipeEnabled() {
        return false;
    }

    @Override // app.drawer.HerdrActivity
    public final void redraw() {
        int needing;
        int working;
        int connectedHosts;
        AgentStore agentStore = getSessionState().agents;
        List agents = agentStore.agentList();
        ArrayList unmuted = new ArrayList();
        Iterator it = agents.iterator();
        while (true) {
            // Muted agents are dropped here, so neither count below includes them.
            if (!it.hasNext()) {
                break;
            }
            Object next = it.next();
            Agent agent = (Agent) next;
            if (!agent.muted) {
                unmuted.add(next);
            }
        }
        if (unmuted.isEmpty()) {
            needing = 0;
        } else {
            Iterator needingIt = unmuted.iterator();
            int count = 0;
            while (needingIt.hasNext()) {
                // The second test throws only if the int count wraps past its maximum and turns
                // negative.
                if (((Agent) needingIt.next()).state.needsAttention() && (count = count + 1) < 0) {
                    CollectionsKt.throwCountOverflow();
                    throw null;
                }
            }
            needing = count;
        }
        if (unmuted.isEmpty()) {
            working = 0;
        } else {
            Iterator workingIt = unmuted.iterator();
            int count = 0;
            while (workingIt.hasNext()) {
                if (((Agent) workingIt.next()).state == AgentState.WORKING && (count = count + 1) < 0) {
                    CollectionsKt.throwCountOverflow();
                    throw null;
                }
            }
            working = count;
        }
        // Needing attention wins over working. Two needing gives "Heads up." with "2 need you.",
        // and one gives "1 needs you.". With none needing and 3 working, the detail comes from
        // TextFormat.numberThen, and with neither the herd is resting.
        Pair summary = needing > 0 ? new Pair("Heads up.", needing + " " + (needing != 1 ? "need" : "needs") + " you.") : working > 0 ? new Pair("All quiet.", TextFormat.numberThen(working, " still working.")) : new Pair("All quiet.", "The herd is resting.");
        String headline = (String) summary.getFirst();
        String detail = (String) summary.getSecond();
        List machines = agentStore.machines;
        // An empty machine list gives zero hosts without iterating.
        if (machines == null || !machines.isEmpty()) {
            Iterator machineIt = machines.iterator();
            connectedHosts = 0;
            while (machineIt.hasNext()) {
                if (((Machine) machineIt.next()).connected && (connectedHosts = connectedHosts + 1) < 0) {
                    CollectionsKt.throwCountOverflow();
                    throw null;
                }
            }
        } else {
            connectedHosts = 0;
        }
        ConnectionState connectionState = agentStore.connection;
        String mode = getSessionState().getMode();
        // The key holds the headline, detail, host count, connection state and mode. A change in
        // time, date or battery alone does not rebuild the page.
        StringBuilder sb = new StringBuilder();
        sb.append(headline);
        sb.append(detail);
        sb.append(connectedHosts);

        sb.append(connectionState);
        sb.append(mode);
        String key = sb.toString();
        // An equal key means the page on screen is current, so no views are rebuilt.
        if (Intrinsics.areEqual(key, this.lastState)) {
            return;
        }
        // The key is stored first, and then a whole new page replaces the content.
        this.lastState = key;
        LinearLayout page = new LinearLayout(this);
        // Orientation 1 stacks the page's children vertically.
        page.setOrientation(1);
        page.setPadding(getStyler().scale(28), getStyler().scale(28), getStyler().scale(28), getStyler().scale(24));
        page.setLongClickable(true);
        page.setOnLongClickListener(new AsleepLongClickListener(this));
        // The whole page is one long-press target, and its description carries the summary for
        // screen readers.
        page.setContentDescription("Asleep. " + headline + " " + detail + " Long press to wake.");
        TextClock clock = new TextClock(this);
        // TextClock updates itself, so a change of time needs no redraw.
        clock.setFormat24Hour("HH:mm");
        clock.setFormat12Hour("h:mm");
        FontCache fontCache = FontCache.INSTANCE;
        Context clockContext = clock.getContext();
        Intrinsics.checkNotNullExpressionValue(clockContext, "getContext(...)");
        clock.setTypeface(fontCache.getTypeface(clockContext, 700));
        clock.setTextColor(getColor(2130771971));
        clock.setTextSize(0, getStyler().scaleNumber(96));
        clock.setLetterSpacing(-0.05f);
        clock.setIncludeFontPadding(false);
        page.addView(clock);
        // The value is shown as a percentage only when it lies from 0 to 100; any other reading,
        // such as -1, leaves just the date.
        int battery = getSystemService(BatteryManager.class).getIntProperty(4);
        LinearLayout dateRow = new LinearLayout(this);
        TextClock date = new TextClock(dateRow.getContext());
        date.setFormat24Hour("EEE · MMM d");
        date.setFormat12Hour("EEE · MMM d");
        date.setAllCaps(true);
        Context dateContext = date.getContext();
        Intrinsics.checkNotNullExpressionValue(dateContext, "getContext(...)");
        date.setTypeface(fontCache.getDisplayTypeface(dateContext, 600));
        date.setLetterSpacing(0.12f);
        date.setTextColor(getColor(2130771973));
        date.setTextSize(0, getStyler().scaleNumber(13));
        date.setIncludeFontPadding(false);
        dateRow.addView(date);
        if (battery >= 0 && battery < 101) {
            TextView batteryText = getStyler().createText((" · " + battery + "%"), 13, 2130771973, 600, true);
            batteryText.setLetterSpacing(0.12f);
            dateRow.addView(batteryText);
        }
        LinearLayout.LayoutParams dateRowParams = new LinearLayout.LayoutParams(-2, -2);
        dateRowParams.topMargin = getStyler().scale(4);
        page.addView(dateRow, dateRowParams);
        // Shadow, sheep and snore text are stacked in one frame. The shadow sits 180 scaled units
        // down, near the bottom of the 190-unit picture.
        FrameLayout sheepFrame = new FrameLayout(this);
        View shadow = new View(sheepFrame.getContext());
        GradientDrawable shadowShape = new GradientDrawable();
        shadowShape.setShape(1);
        shadowShape.setColor(getColor(2130771977));
        shadow.setBackground(shadowShape);
        FrameLayout.LayoutParams shadowParams = new FrameLayout.LayoutParams(getStyler().scaleNumber(150), getStyler().scaleNumber(14), 1);
        shadowParams.topMargin = getStyler().scale(180);
        sheepFrame.addView(shadow, shadowParams);
        ImageView sheep = new ImageView(sheepFrame.getContext());
        sheep.setImageResource(2130837564);
        // The picture and the snore text are hidden from accessibility, because the page
        // description already speaks the summary.
        sheep.setImportantForAccessibility(2);
        sheepFrame.addView(sheep, new FrameLayout.LayoutParams(getStyler().scaleNumber(190), getStyler().scaleNumber(190), 1));
        TextView snore = ViewFactory.createTextWithDefaults(getStyler(), "z z z", 30, 2130771975, 700, false, 16);
        snore.setImportantForAccessibility(2);
        FrameLayout.LayoutParams snoreParams = new FrameLayout.LayoutParams(-2, -2, 8388613);
        snoreParams.setMarginEnd(getStyler().scale(68));
        // A negative top margin lifts the snore text slightly above the frame's top.
        snoreParams.topMargin = -getStyler().scale(6);
        sheepFrame.addView(snore, snoreParams);
        LinearLayout.LayoutParams sheepParams = new LinearLayout.LayoutParams(-1, getStyler().scaleNumber(196));
        sheepParams.topMargin = getStyler().scale(60);
        page.addView(sheepFrame, sheepParams);
        // Pocket mode gets the catch-up line, and every other mode gets the ping line.
        String sleepLine = getSessionState().getMode().equals("Pocket") ? "I’ll catch up when you wake me." : "I’ll ping you if anyone needs you.";
        ViewFactory detailStyler = getStyler();
        SpannableStringBuilder messageText = new SpannableStringBuilder(headline + " ");
        // The span starts after the headline and its space and ends before the sleep line is
        // appended. For "All quiet." it starts at 11, and flag 33 keeps the colour from spreading
        // to text added later.
        int length = messageText.length();
        messageText.append(detail);
        messageText.setSpan(new ForegroundColorSpan(getColor(2130771971)), length, messageText.length(), 33);
        messageText.append("\n" + sleepLine);
        TextView message = ViewFactory.createTextWithDefaults(detailStyler, messageText, 22, 2130771973, 500, false, 16);
        message.setGravity(17);
        message.setLineSpacing(0.0f, 1.1f);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(-1, -2);
        messageParams.topMargin = getStyler().scale(16);
        page.addView(message, messageParams);
        // A zero-height view with weight 1 takes the spare height, which pushes the status row to
        // the bottom.
        page.addView(new View(this), new LinearLayout.LayoutParams(-1, 0, 1.0f));
        LinearLayout statusRow = new LinearLayout(this);
        statusRow.setGravity(16);
        boolean live = agentStore.connection == ConnectionState.LIVE;
        ViewFactory statusStyler = getStyler();
        String statusText;
        // When live, the row counts connected hosts, such as "1 HOST" or "3 HOSTS". Otherwise it
        // shows the connection label upper-cased with Locale.ROOT, so the result does not depend
        // on the device language.
        if (live) {
            statusText = connectedHosts + " " + (connectedHosts == 1 ? "HOST" : "HOSTS");
        } else {
            statusText = agentStore.connection.label.toUpperCase(Locale.ROOT);
        }
        TextView statusView = statusStyler.createText(statusText, 14, live ? 2130771991 : 2130771973, 600, true);
        // The dot colour and the text colour both switch on the same live test.
        statusView.setCompoundDrawablesRelativeWithIntrinsicBounds(builder().createOvalDrawable(!live ? 2130771975 : 2130771991, 8), null, null, null);
        statusView.setCompoundDrawablePadding(getStyler().scale(8));
        statusRow.addView(statusView, new LinearLayout.LayoutParams(0, -2, 1.0f));
        ViewFactory hintStyler = getStyler();
        SpannableStringBuilder wakeHint = new SpannableStringBuilder("HOLD TO WAKE");
        // The span covers characters 0 to 4, the word HOLD, which gets its own colour.
        wakeHint.setSpan(new ForegroundColorSpan(getColor(2130771968)), 0, 4, 33);
        statusRow.addView(hintStyler.createText(wakeHint, 14, 2130771973, 600, true));
        page.addView(statusRow);
        setContentView(page);
    }

    public final void dismissKeyguard() {
        // Both paths use the same task and differ only in when it runs.
        AsleepCheckTask asleepCheckTask = new AsleepCheckTask(this, 1);
        KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
        if (!keyguardManager.isKeyguardLocked()) {
            asleepCheckTask.invoke();
        } else {
            // While the device is locked, the task is not run here but handed to the handler
            // passed to requestDismissKeyguard.
            keyguardManager.requestDismissKeyguard(this, new KeyguardDismissHandler(asleepCheckTask));
        }
    }

    @Override // android.app.Activity
    public final void onBackPressed() {
        dismissKeyguard();
    }

    @Override // android.app.Activity
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this activity appear over the lock screen.
        setShowWhenLocked(true);
        List agents = getSessionState().agents.agentList();
        // With a load factor of 0.75, capacity n*4/3+1 holds every agent without resizing, and
        // never goes below 16; for example, 30 agents give 41. The LinkedHashMap keeps list order,
        // and a repeated id keeps its last state.
        Map states = new LinkedHashMap(Math.max(16, agents.size() * 4 / 3 + 1));
        Iterator it = agents.iterator();
        while (it.hasNext()) {
            Agent agent = (Agent) it.next();
            states.put(agent.id, agent.state);
        }
        this.snapshot = states;
    }

    @Override // android.app.Activity
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        List agents = getSessionState().agents.agentList();
        // Takes the same snapshot as onCreate again when the running activity receives a new
        // intent.
        Map states = new LinkedHashMap(Math.max(16, agents.size() * 4 / 3 + 1));
        Iterator it = agents.iterator();
        while (it.hasNext()) {
            Agent agent = (Agent) it.next();
            states.put(agent.id, agent.state);
        }
        this.snapshot = states;
    }
}
