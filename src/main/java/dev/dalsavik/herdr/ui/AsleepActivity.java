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
import java.util.Set;

import app.relay.AgentStore;
import app.relay.ConnectionState;

import app.terminal.Agent;
import app.terminal.AgentState;
import app.terminal.Machine;

import app.drawer.AsleepCheckTask;
import app.drawer.AsleepLongClickListener;
import app.drawer.Briefing;
import app.drawer.KeyguardDismissHandler;
import app.drawer.VoiceActivity;
import app.drawer.ViewFactory;

import app.ui.FontCache;

import kotlin.Pair;
import app.lazy.LazyValue;

import kotlin.collections.CollectionsKt;
import kotlin.Pair;
import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

import app.text.TextFormat;

/**
 * Asleep screen shown over the lock screen that summarizes agents, connected hosts and connection
 * state. Swiping is off; a long press or Back leaves through dismissKeyguard.
 */
public final class AsleepActivity extends VoiceActivity {
    public final LazyValue layoutHelper = new LazyValue(new AsleepCheckTask(this, 0));
    /**
     * Replaced in onCreate and onNewIntent by a map from agent id to state.
     */
    public Object snapshot = MapsKt.emptyMap();
    /**
     * The rebuilt key always starts with a non-empty headline, so it never equals "" and the first
     * onVoiceReady always builds the view.
     */
    public String lastState = "";

    public final ViewFactory getStyler() {
        return (ViewFactory) this.layoutHelper.getValue();
    }
    @Override // app.drawer.VoiceActivity
    public final boolean isSwipeEnabled() {
        return false;
    }

    /**
     * Rebuilds the whole view only when the summary key changes. The battery text is therefore
     * refreshed only on such a change, while the TextClocks tick on their own.
     */
    @Override // app.drawer.VoiceActivity
    public final void onVoiceReady() {
        int i;
        int i2;
        int i3;
        AgentStore agentStore = getSessionState().agents;
        Set set = Briefing.ATTENTION_STATES;
        List listAgentList = agentStore.agentList();
        ArrayList arrayList = new ArrayList();
        Iterator it = listAgentList.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Object next = it.next();
            Agent agent = (Agent) next;
            // Muted agents are left out of both the attention count and the working count.
            if (!agent.muted) {
                arrayList.add(next);
            }
        }
        if (arrayList.isEmpty()) {
            i = 0;
        } else {
            Iterator it2 = arrayList.iterator();
            int i6 = 0;
            while (it2.hasNext()) {
                if (((Agent) it2.next()).state.needsAttention() && (i6 = i6 + 1) < 0) {
                    CollectionsKt.throwCountOverflow();
                    throw null;
                }
            }
            i = i6;
        }
        if (arrayList.isEmpty()) {
            i2 = 0;
        } else {
            Iterator it3 = arrayList.iterator();
            int i7 = 0;
            while (it3.hasNext()) {
                if (((Agent) it3.next()).state == AgentState.WORKING && (i7 = i7 + 1) < 0) {
                    CollectionsKt.throwCountOverflow();
                    throw null;
                }
            }
            i2 = i7;
        }
        // Agents needing attention take priority over working ones, which are only reported when
        // none need attention. For example, 1 gives "1 needs you." and 2 gives "2 need you.".
        Pair summary = i > 0 ? new Pair("Heads up.", i + " " + (i != 1 ? "need" : "needs") + " you.") : i2 > 0 ? new Pair("All quiet.", TextFormat.numberThen(i2, " still working.")) : new Pair("All quiet.", "The herd is resting.");
        String str = (String) summary.getFirst();
        String str2 = (String) summary.getSecond();
        List listMachinesList = agentStore.machines;
        if (listMachinesList == null || !listMachinesList.isEmpty()) {
            Iterator it4 = listMachinesList.iterator();
            i3 = 0;
            // Counts only machines marked connected.
            while (it4.hasNext()) {
                if (((Machine) it4.next()).connected && (i3 = i3 + 1) < 0) {
                    CollectionsKt.throwCountOverflow();
                    throw null;
                }
            }
        } else {
            i3 = 0;
        }
        ConnectionState connectionState = agentStore.connection;
        String mode = getSessionState().getMode();
        // Key is headline, detail, connected host count, connection state and mode. Any other
        // change, such as the battery level, does not trigger a rebuild.
        StringBuilder sb = new StringBuilder();
        sb.append(str);
        sb.append(str2);
        sb.append(i3);

        sb.append(connectionState);
        sb.append(mode);
        String string = sb.toString();
        if (Intrinsics.areEqual(string, this.lastState)) {
            return;
        }
        this.lastState = string;
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(1);
        linearLayout.setPadding(getStyler().scale(28), getStyler().scale(28), getStyler().scale(28), getStyler().scale(24));
        linearLayout.setLongClickable(true);
        linearLayout.setOnLongClickListener(new AsleepLongClickListener(this));
        // Spoken summary, which also tells the user the long press wakes the screen.
        linearLayout.setContentDescription("Asleep. " + str + " " + str2 + " Long press to wake.");
        TextClock textClock = new TextClock(this);
        // TextClock picks the 24-hour or 12-hour pattern from the system setting. The 12-hour
        // pattern has no AM/PM marker.
        textClock.setFormat24Hour("HH:mm");
        textClock.setFormat12Hour("h:mm");
        FontCache fontCache = FontCache.INSTANCE;
        Context context = textClock.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        textClock.setTypeface(fontCache.getTypeface(context, 700));
        textClock.setTextColor(getColor(2130771971));
        textClock.setTextSize(0, getStyler().scaleNumber(96));
        textClock.setLetterSpacing(-0.05f);
        textClock.setIncludeFontPadding(false);
        linearLayout.addView(textClock);
        int intProperty = getSystemService(BatteryManager.class).getIntProperty(4);
        LinearLayout linearLayout2 = new LinearLayout(this);
        TextClock textClock2 = new TextClock(linearLayout2.getContext());
        textClock2.setFormat24Hour("EEE · MMM d");
        textClock2.setFormat12Hour("EEE · MMM d");
        textClock2.setAllCaps(true);
        Context context2 = textClock2.getContext();
        Intrinsics.checkNotNullExpressionValue(context2, "getContext(...)");
        textClock2.setTypeface(fontCache.getBoldTypeface(context2, 600));
        textClock2.setLetterSpacing(0.12f);
        textClock2.setTextColor(getColor(2130771973));
        textClock2.setTextSize(0, getStyler().scaleNumber(13));
        textClock2.setIncludeFontPadding(false);
        linearLayout2.addView(textClock2);
        // Battery text is added only for values 0 to 100; a negative or larger reading leaves it
        // out.
        if (intProperty >= 0 && intProperty < 101) {
            TextView textCreateText = getStyler().createText((" · " + intProperty + "%"), 13, 2130771973, 600, true);
            textCreateText.setLetterSpacing(0.12f);
            linearLayout2.addView(textCreateText);
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        layoutParams.topMargin = getStyler().scale(4);
        linearLayout.addView(linearLayout2, layoutParams);
        FrameLayout frameLayout = new FrameLayout(this);
        View view = new View(frameLayout.getContext());
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(1);
        gradientDrawable.setColor(getColor(2130771977));
        view.setBackground(gradientDrawable);
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(getStyler().scaleNumber(150), getStyler().scaleNumber(14), 1);
        layoutParams2.topMargin = getStyler().scale(180);
        frameLayout.addView(view, layoutParams2);
        ImageView imageView = new ImageView(frameLayout.getContext());
        imageView.setImageResource(2130837564);
        imageView.setImportantForAccessibility(2);
        frameLayout.addView(imageView, new FrameLayout.LayoutParams(getStyler().scaleNumber(190), getStyler().scaleNumber(190), 1));
        TextView textViewCreateTextWithDefaults$default = ViewFactory.createTextWithDefaults(getStyler(), "z z z", 30, 2130771975, 700, false, 16);
        textViewCreateTextWithDefaults$default.setImportantForAccessibility(2);
        FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(-2, -2, 8388613);
        layoutParams3.setMarginEnd(getStyler().scale(68));
        layoutParams3.topMargin = -getStyler().scale(6);
        frameLayout.addView(textViewCreateTextWithDefaults$default, layoutParams3);
        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-1, getStyler().scaleNumber(196));
        layoutParams4.topMargin = getStyler().scale(60);
        linearLayout.addView(frameLayout, layoutParams4);
        // Mode "Pocket" selects the catch-up message; any other mode selects the ping message.
        String strM = getSessionState().getMode().equals("Pocket") ? "I’ll catch up when you wake me." : "I’ll ping you if anyone needs you.";
        ViewFactory styler = getStyler();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(str + " ");
        int length = spannableStringBuilder.length();
        spannableStringBuilder.append((CharSequence) str2);
        // Span covers only the detail text, starting after the headline and its space. For "All
        // quiet. " that is offset 11 to the end of the detail.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(getColor(2130771971)), length, spannableStringBuilder.length(), 33);
        spannableStringBuilder.append((CharSequence) ("\n" + strM));
        TextView textViewCreateTextWithDefaults$default2 = ViewFactory.createTextWithDefaults(styler, spannableStringBuilder, 22, 2130771973, 500, false, 16);
        textViewCreateTextWithDefaults$default2.setGravity(17);
        textViewCreateTextWithDefaults$default2.setLineSpacing(0.0f, 1.1f);
        LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams5.topMargin = getStyler().scale(16);
        linearLayout.addView(textViewCreateTextWithDefaults$default2, layoutParams5);
        // Zero-height view with weight 1 takes the free space and pushes the status row to the
        // bottom.
        linearLayout.addView(new View(this), new LinearLayout.LayoutParams(-1, 0, 1.0f));
        LinearLayout linearLayout3 = new LinearLayout(this);
        linearLayout3.setGravity(16);
        boolean z = agentStore.connection == ConnectionState.LIVE;
        ViewFactory styler2 = getStyler();
        String str3;
        if (z) {
            // 1 gives "1 HOST" and 2 gives "2 HOSTS".
            str3 = i3 + " " + (i3 == 1 ? "HOST" : "HOSTS");
        } else {
            // Locale.ROOT keeps the uppercase label the same under every device locale.
            str3 = agentStore.connection.label.toUpperCase(Locale.ROOT);
        }
        TextView statusView = styler2.createText(str3, 14, z ? 2130771991 : 2130771973, 600, true);
        statusView.setCompoundDrawablesRelativeWithIntrinsicBounds(builder().createOvalDrawable(!z ? 2130771975 : 2130771991, 8), null, null, null);
        statusView.setCompoundDrawablePadding(getStyler().scale(8));
        linearLayout3.addView(statusView, new LinearLayout.LayoutParams(0, -2, 1.0f));
        ViewFactory styler3 = getStyler();
        SpannableStringBuilder spannableStringBuilder2 = new SpannableStringBuilder("HOLD TO WAKE");
        // Span 0 to 4 colors just "HOLD".
        spannableStringBuilder2.setSpan(new ForegroundColorSpan(getColor(2130771968)), 0, 4, 33);
        linearLayout3.addView(styler3.createText(spannableStringBuilder2, 14, 2130771973, 600, true));
        linearLayout.addView(linearLayout3);
        setContentView(linearLayout);
    }

    /**
     * When the keyguard is not locked the task runs at once. Otherwise the dismiss request carries
     * the task inside KeyguardDismissHandler.
     */
    public final void dismissKeyguard() {
        AsleepCheckTask asleepCheckTask = new AsleepCheckTask(this, 1);
        KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
        if (!keyguardManager.isKeyguardLocked()) {
            asleepCheckTask.invoke();
        } else {
            keyguardManager.requestDismissKeyguard(this, new KeyguardDismissHandler(asleepCheckTask));
        }
    }

    @Override // android.app.Activity
    public final void onBackPressed() {
        // super is not called, so Back never finishes the activity directly; it only tries to
        // dismiss the keyguard.
        dismissKeyguard();
    }

    @Override // android.app.Activity
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this activity appear above the lock screen.
        setShowWhenLocked(true);
        List listAgentList = getSessionState().agents.agentList();
        // Initial capacity is never below 16.
        Map mutableMap = new LinkedHashMap(Math.max(16, listAgentList.size() * 4 / 3 + 1));
        Iterator it = listAgentList.iterator();
        while (it.hasNext()) {
            Agent agent = (Agent) it.next();
            // An agent id seen twice keeps the later state; LinkedHashMap keeps the first
            // insertion position.
            mutableMap.put(agent.id, agent.state);
        }
        this.snapshot = mutableMap;
    }

    @Override // android.app.Activity
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        List listAgentList = getSessionState().agents.agentList();
        // Retakes the snapshot so a reused instance compares against the agents present at this
        // intent, the same as in onCreate.
        Map mutableMap = new LinkedHashMap(Math.max(16, listAgentList.size() * 4 / 3 + 1));
        Iterator it = listAgentList.iterator();
        while (it.hasNext()) {
            Agent agent = (Agent) it.next();
            mutableMap.put(agent.id, agent.state);
        }
        this.snapshot = mutableMap;
    }
}
