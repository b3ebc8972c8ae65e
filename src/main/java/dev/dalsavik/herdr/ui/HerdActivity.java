/*
 * Builds the herd screen from the session's agent store each time refresh runs. Refresh drops
 * hidden hosts, applies the selected-host filter and picks a selected agent. It then builds a
 * HerdScreen through HerdViewModel and replaces the whole view tree with one of several layouts:
 * pairing prompt, empty pasture, loading, low-battery warning, grouped host cards, single agent
 * cards, or an unreachable-bridge view. A render key made from every input lets unchanged state
 * skip the rebuild. cycleAgent and onBackPressed change the selection fields and call refresh. The
 * stateMap and hostsExpanded fields are written at the end of a render and read during the next
 * one, which drives the sleep hint and the staggered fade-in.
 */
package dev.dalsavik.herdr.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.dalsavik.App;

import app.actions.ClickHandler;
import app.actions.DispatchAction;
import app.actions.ExecutorTask;
import app.actions.SortComparator;

import app.agent.HerdLookups;

import app.json.HerdUtils;
import app.json.HerdViewModel;

import app.relay.AgentStore;
import app.relay.ConnectionState;
import app.relay.FlockComparator;

import app.actions.StatelessFunction;

import app.terminal.Agent;
import app.terminal.AgentState;
import app.terminal.Machine;
import app.terminal.Peer;

import app.text.AgentText;

import app.widgets.ViewHelpers;

import app.widgets.IconButtons;

import app.drawer.AgentCard;
import app.drawer.AgentClick;
import app.drawer.AgentKind;
import app.drawer.HerdrActivity;
import app.drawer.CardClick;
import app.drawer.Flock;
import app.drawer.HerdAction;
import app.drawer.HerdScreen;
import app.drawer.LogoView;
import app.drawer.Placement;
import app.drawer.Step;
import app.drawer.TimeSlot;
import app.drawer.ViewFactory;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import app.lazy.LazyValue;

/**
 * Screen activity that supplies the drawer flag, wheel cycling and redraw hooks to HerdrActivity.
 * All of its rendering goes through refresh.
 */
public final class HerdActivity extends HerdrActivity {
   // Most recently created instance; cleared when that instance is destroyed.
   public static WeakReference<HerdActivity> current = new WeakReference<>(null);

   /**
    * Id of the agent in front. Refresh resets it to the first agent of the filtered list when it
    * is not in that list, or to null when the list is empty.
    */
   public String selectedAgent;
   /**
    * Set by renderAgents to the front sheep's image, so cycleAgent can slide it after a refresh.
    */
   public ImageView focusedView;
   /**
    * Host filter, with null meaning all hosts. Refresh clears it when no visible agent is on that
    * host any more, and onBackPressed clears it too.
    */
   public String selectedHost;
   /**
    * Lets the normal layout render while the store is not LIVE even though a revoke message is
    * set. Refresh resets it to false as soon as the store is LIVE again.
    */
   public boolean showLastKnown;
   // Suppresses the low-battery warning until the device is plugged in again.
   public boolean batteryWarningDismissed;
   /**
    * Running count over every sheep in one renderHosts pass. Fade-in delays therefore keep growing
    * by 30 ms across all host cards, not restarting for each card.
    */
   public int staggerIndex;
   /**
    * Produces the ViewFactory on first use. viewFactory() reads it and casts the result.
    */
   public final LazyValue viewFactoryLazy = new LazyValue(new HerdAction(this, 3));
   /**
    * Render key of the last layout built. Refresh returns early when the new key is equal to it.
    */
   public String lastRenderKey = "";
   /**
    * Typed as Object and cast to Map in showSleepHint. It is replaced only after a full render, so
    * during rendering it still holds the previous render's states.
    */
   public Object stateMap = Collections.emptyMap(); // id -> AgentState from the last render
   /**
    * Peer ids, or agent ids when there is no peer, whose needs-you bounce has already played. This
    * class only adds to it, so each id bounces at most once per activity instance.
    */
   public final LinkedHashSet<String> animatedIds = new LinkedHashSet<>();
   /**
    * Tells whether the last render showed host cards. renderHosts staggers the fade-in only when
    * this is false, which is when the host list is newly appearing.
    */
   public boolean hostsExpanded = true;
   /**
    * Constant returned by isDrawerEnabled.
    */
   public final boolean drawerEnabled = true;
   // Hidden hosts; only those that are still offline are kept.
   public final LinkedHashSet<String> hiddenHosts = new LinkedHashSet<>();

   @Override
   public final boolean isDrawerEnabled() {
      return drawerEnabled;
   }

   @Override
   public final boolean cycleAgent(boolean forward) {
      List<Agent> agents = new ArrayList<>();
      for (Agent agent : getSessionState().agentStore.agents()) {
         String host = selectedHost;
         if (host != null && !agent.host.equals(host)) continue;
         // Hidden hosts' agents are not shown, so the wheel skips them as refresh does.
         if (hiddenHosts.contains(agent.host)) continue;
         agents.add(agent);
      }
      // With no agents this returns false. With one agent it returns true without changing the
      // selection or refreshing.
      if (agents.size() < 2) return !agents.isEmpty();
      int index = -1;
      for (int i = 0; i < agents.size(); i++) {
         if (agents.get(i).id.equals(selectedAgent)) {
            index = i;
            break;
         }
      }
      // An unknown selection counts as index 0, so a forward step lands on index 1.
      if (index < 0) index = 0;
      // floorMod keeps a backward wrap positive. For example, index 0 stepping back with 4 agents
      // gives floorMod(-1, 4) = 3.
      int next = Math.floorMod(index + (forward ? 1 : -1), agents.size());
      selectedAgent = agents.get(next).id;
      refresh();
      View view = focusedView;
      if (view != null) {
         // The sheep starts 14 scaled units below its place when stepping forward, or above it
         // when stepping back, then settles to 0 over 180 ms. This reads focusedView after
         // refresh, so it is the view that refresh just placed when renderAgents ran.
         view.setTranslationY(viewFactory().scale(forward ? 14 : -14));
         view.animate().translationY(0f).setDuration(180).start();
      }
      return true;
   }

   @Override
   public final void refresh() {
      AgentStore mainStore = getSessionState().agentStore;
      ConnectionState mainConnection = mainStore.state;
      // Reaching LIVE ends the last-known view, so it lasts for one disconnection at most.
      if (mainConnection == ConnectionState.LIVE) showLastKnown = false;
      Set<String> hidden = hiddenHosts;

      List<Machine> downMachines = new ArrayList<>();
      for (Machine machine : mainStore.machines) {
         if (!machine.connected) downMachines.add(machine);
      }
      List<String> downNames = new ArrayList<>(downMachines.size());
      for (Machine machine : downMachines) downNames.add(machine.name);
      // Keeps only hidden names that belong to machines still down, so a host is shown again once
      // it reconnects. For example, hidden {a, b} with only b down becomes {b}.
      hidden.retainAll(new LinkedHashSet<>(downNames));

      List<Agent> visible = new ArrayList<>();
      for (Agent agent : mainStore.agents()) {
         if (!hidden.contains(agent.host)) visible.add(agent);
      }
      // The host filter is dropped when every agent of that host is hidden or gone, which falls
      // back to the all-hosts view.
      if (selectedHost != null && (visible.isEmpty() || visible.stream().noneMatch(agent -> agent.host.equals(selectedHost)))) {
         selectedHost = null;
      }
      String hostFilter = selectedHost;
      List<Agent> agents;
      if (hostFilter != null) {
         agents = new ArrayList<>();
         for (Agent agent : visible) {
            if (agent.host.equals(hostFilter)) agents.add(agent);
         }
      } else {
         agents = visible;
      }
      List<String> agentIds = new ArrayList<>(agents.size());
      for (Agent agent : agents) agentIds.add(agent.id);
      // The selection is kept only if it is in the filtered list. Otherwise the first agent is
      // selected, or null when there are no agents.
      if (!agentIds.contains(selectedAgent)) {
         Agent first = agents.isEmpty() ? null : agents.get(0);
         selectedAgent = first != null ? first.id : null;
      }
      LocalTime nowTime = LocalTime.now();
      // Registering a null receiver for the sticky battery broadcast returns the last battery
      // intent without registering anything. The result may be null, in which case no warning is
      // built.
      Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      Integer lowBattery = null;
      if (batteryIntent != null) {
         boolean charging = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
         // Plugging in re-arms a warning the user dismissed earlier.
         if (charging) batteryWarningDismissed = false;
         // Level is scaled to a percentage, and Math.max avoids dividing by a zero scale. Level 30
         // with scale 200 gives 15, which warns. A missing level of -1 gives -100, which the
         // battery >= 0 check excludes.
         int battery = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100
               / Math.max(1, batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
         if (!charging && !batteryWarningDismissed && battery >= 0 && battery < 16) lowBattery = battery;
      }
      // Everything that changes the screen goes into the key; an unchanged key skips the re-render.
      String renderKey = java.util.Arrays.<Object>asList(
            selectedHost, mainStore.state, mainStore.state == ConnectionState.LIVE ? null : mainStore.syncedAt, selectedAgent,
            getSessionState().revokeMessage, getSessionState().isPaired(), HerdLookups.slotFor(nowTime),
            mainStore.machines, hidden, showLastKnown, lowBattery,
            kotlin.collections.CollectionsKt.joinToString(agents, ", ", "", "", -1, "...", new StatelessFunction(8)))
            .stream().map(String::valueOf).collect(java.util.stream.Collectors.joining("|"));
      // syncedAt is part of the key only while not LIVE, so sync time changes alone do not rebuild
      // a live screen. The time slot is in the key, so the screen also redraws when the slot
      // changes.
      if (renderKey.equals(lastRenderKey)) return;
      lastRenderKey = renderKey;
      HerdScreen screen;
      // Host mode shows a window of the filtered agents, rotated so that the selected agent comes
      // first.
      if (selectedHost != null) {
         // Host mode: up to 6 sheep starting at the selected one.
         int index = 0;
         for (int i = 0; i < agents.size(); i++) {
            if (agents.get(i).id.equals(selectedAgent)) { index = i; break; }
         }
         // With 8 agents and the selection at index 6, the window holds indices 6, 7, 0, 1, 2, 3.
         int windowSize = Math.min(6, agents.size());
         List<Agent> ring = new ArrayList<>(windowSize);
         for (int i = 0; i < windowSize; i++) {
            ring.add(agents.get((index + i) % agents.size()));
         }
         // Summary is given no offline hosts and a host count of 1, because only one host is on
         // screen.
         kotlin.Pair summary = HerdViewModel.summarize(agents, Collections.emptyList(), 1);
         String title = (String) summary.getFirst();
         String subtitle = (String) summary.getSecond();
         // The first agent of the window, which is the selected one, becomes the focused card.
         List cards = HerdViewModel.buildCards(ring, ring.isEmpty() ? null : ring.get(0));
         screen = new HerdScreen(title, subtitle, cards, Collections.emptyList(), HerdLookups.slotFor(nowTime));
      } else {
         Agent focused = null;
         for (Agent agent : agents) {
            if (agent.id.equals(selectedAgent)) { focused = agent; break; }
         }
         // Falls back to the first agent when the selection is null. Focused stays null only when
         // there are no agents.
         if (focused == null) focused = agents.isEmpty() ? null : agents.get(0);

         // The same set as downMachines above, recomputed here for the summary and for grouping.
         List<Machine> offlineHosts = new ArrayList<>();
         for (Machine machine : mainStore.machines) {
            if (!machine.connected) offlineHosts.add(machine);
         }
         kotlin.Pair summary = HerdViewModel.summarize(agents, offlineHosts, mainStore.machines.size());
         String title = (String) summary.getFirst();
         String subtitle = (String) summary.getSecond();
         TimeSlot slot = HerdLookups.slotFor(nowTime);
         // More than 6 sheep, or sheep on an offline host, are grouped per host.
         boolean grouped = agents.size() > 6;
         if (!grouped) {
            for (Machine machine : offlineHosts) {
               for (Agent agent : agents) {
                  if (agent.machineId.equals(machine.id)) { grouped = true; break; }
               }
               if (grouped) break;
            }
         }
         if (!grouped) {
            List cards = HerdViewModel.buildCards(agents, focused);
            screen = new HerdScreen(title, subtitle, cards, Collections.emptyList(), slot);
         } else {
            // LinkedHashMap keeps hosts in the order their first agent appears, which is the order
            // before sorting.
            Map<String, List<Agent>> byHost = new LinkedHashMap<>();
            for (Agent agent : agents) {
               List<Agent> members = byHost.get(agent.host);
               if (members == null) {
                  members = new ArrayList<>();
                  byHost.put(agent.host, members);
               }
               members.add(agent);
            }
            List<Flock> groups = new ArrayList<>(byHost.size());
            for (Map.Entry<String, List<Agent>> entry : byHost.entrySet()) {
               List<Agent> members = entry.getValue();
               String focusedId = focused != null ? focused.id : null;
               boolean containsFocused = false;
               for (Agent agent : members) {
                  if (agent.id.equals(focusedId)) { containsFocused = true; break; }
               }
               // The flock counts as down when its first member's machineId matches an offline
               // machine.
               Machine down = null;
               for (Machine machine : offlineHosts) {
                  if (machine.id.equals(members.get(0).machineId)) { down = machine; break; }
               }
               groups.add(new Flock(entry.getKey(), members, containsFocused, down));
            }
            List<Flock> sorted = new ArrayList<>(groups);
            // The sorted copy, not the insertion-ordered list, goes to HerdScreen and so sets the
            // card order in renderHosts.
            sorted.sort(new FlockComparator(new FlockComparator(new SortComparator(4), 2), 3));
            screen = new HerdScreen(title, subtitle, Collections.emptyList(), sorted, slot);
         }
      }

      FrameLayout root = new FrameLayout(this);
      // The logo sleeps when unpaired, or when there are no agents and the store is not LIVE. The
      // && binds before ||.
      boolean sleeping = !getSessionState().isPaired() || agents.isEmpty() && mainStore.state != ConnectionState.LIVE;
      root.addView(new LogoView(this, screen.time, sleeping), new FrameLayout.LayoutParams(
         ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      // True while there are agents. The battery warning and the unreachable view clear it, which
      // hides the header title and the hint row.
      boolean immediateTap = !agents.isEmpty();
      Collection<?> flocks = screen.flocks;
      // Whether the status header is drawn on top.
      boolean recovery;
      // Unpaired always wins over every connection state.
      if (!getSessionState().isPaired()) {
         String bridgeError = getSessionState().revokeMessage;
         Context recoveryContext = this;
         ViewFactory recoveryViews = viewFactory();
         // A non-null revokeMessage picks the revoked wording. A null one picks the first-pairing
         // wording.
         String title = bridgeError != null ? "Your bridge let this R1 go." : "Bring your herd here.";
         String body = bridgeError != null ? "It was revoked, so I erased everything from your herd."
               : "Pair a computer that runs Herdr and its agents show up as sheep.";
         // The card's single step is "Pair a host". Its action is HerdAction 6.
         HerdUtils.present(root, recoveryViews, HerdUtils.buildCard(recoveryContext, viewFactory(), title, body,
               new Step("Pair a host", new HerdAction(this, 6)), null, 96));
         recovery = true;
      } else if (agents.isEmpty() && mainStore.state == ConnectionState.LIVE) {
         ImageView sheep = new ImageView(this);
         sheep.setImageResource(2130837563);
         sheep.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
         // Places the sheep at design position x 195, y 230, at 90 by 90, all passed through
         // scale.
         root.addView(sheep, layoutParams(195, 230, 90, 90));
         ViewFactory emptyViews = viewFactory();
         HerdUtils.present(root, emptyViews, HerdUtils.buildEmptyCard(this, viewFactory(), null,
               HerdUtils.titleText(this, "Nothing’s running.", "Give the herd a job?"),
               new Step("New task", new HerdAction(this, 0)),
               new Step("Hosts", new HerdAction(this, 1)), false));
         recovery = true;
      } else if (mainStore.state == ConnectionState.LIVE || getSessionState().revokeMessage == null || showLastKnown) {
         // Empty agents here means not LIVE, because empty-and-live was handled above. A
         // full-screen loading view replaces everything and returns early.
         if (agents.isEmpty()) {
            FrameLayout fullBleed = new FrameLayout(this);
            fullBleed.setBackgroundColor(getColor(2130771970));
            LinearLayout view = new LinearLayout(fullBleed.getContext());
            view.setOrientation(LinearLayout.VERTICAL);
            view.setGravity(Gravity.CENTER_HORIZONTAL);
            ImageView mark = new ImageView(view.getContext());
            mark.setImageResource(2130837563);
            mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            view.addView(mark, new LinearLayout.LayoutParams(
                  viewFactory().scale(140), viewFactory().scale(140)));
            ViewFactory wordmarkViews = viewFactory();
            SpannableStringBuilder brand = new SpannableStringBuilder("HERDR OS");
            // Colours characters 6 to 8 of "HERDR OS", which is "OS", with the accent colour.
            brand.setSpan(new ForegroundColorSpan(getColor(2130771968)), 6, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView wordmark = wordmarkViews.createText(brand, 22, 2130771976, 700, true);
            wordmark.setGravity(Gravity.CENTER);
            wordmark.setLetterSpacing(0.20f);
            wordmark.setContentDescription("Herdr OS");
            wordmark.setPadding(0, viewFactory().scale(22), 0, viewFactory().scale(24));
            view.addView(wordmark);
            // Indeterminate progress: a short bar sweeping back and forth inside a rail.
            View runner = new View(view.getContext());
            runner.setBackground(viewFactory().roundedBackground(2130771968, 2));
            FrameLayout wheel = new FrameLayout(view.getContext());
            wheel.setBackground(viewFactory().roundedBackground(2130771977, 2));
            // Runner 54 wide in a 120 rail, sweeping 0 to 66, so that 54 + 66 = 120 puts it flush
            // with the rail's end at each turn.
            final int runnerWidth = viewFactory().scale(54);
            wheel.addView(runner, new FrameLayout.LayoutParams(runnerWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            wheel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            final int railWidth = viewFactory().scale(120);
            view.addView(wheel, new LinearLayout.LayoutParams(railWidth, viewFactory().scale(3)));
            ObjectAnimator sweep = ObjectAnimator.ofFloat(
                  runner, View.TRANSLATION_X, 0f, viewFactory().scale(66));
            sweep.setDuration(900L);
            // Reverses at each end forever, taking 900 ms per direction.
            sweep.setRepeatMode(ValueAnimator.REVERSE);
            sweep.setRepeatCount(ValueAnimator.INFINITE);
            sweep.start();
            TextView caption = viewFactory().createText("WAKING THE HERD", 14, 2130771973, 500, true);
            caption.setGravity(Gravity.CENTER);
            caption.setLetterSpacing(0.12f);
            caption.setPadding(0, viewFactory().scale(26), 0, 0);
            caption.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            view.addView(caption);
            FrameLayout.LayoutParams captionLp = new FrameLayout.LayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            captionLp.bottomMargin = viewFactory().scale(60);
            fullBleed.addView(view, captionLp);
            // lastRenderKey has already been updated, so the same inputs will not rebuild this
            // screen. stateMap and hostsExpanded stay at their earlier values.
            setContentView(fullBleed);
            return;
         }
         Integer battery = lowBattery;
         // No warning while a sheep is actively working.
         if (battery != null && agents.stream().anyMatch(agent -> agent.state.isActive() && !agent.stale)) battery = null;
         if (battery != null) {
            int percentValue = battery;
            // Removes the logo so the warning replaces the background.
            root.removeAllViews();
            LinearLayout warning = new LinearLayout(this);
            warning.setOrientation(LinearLayout.VERTICAL);
            TextView percent = ViewFactory.createTextWithDefaults(viewFactory(), percentValue + "%", 88, 2130771968, 700, false, 16);
            percent.setLetterSpacing(-0.04f);
            percent.setIncludeFontPadding(false);
            percent.setContentDescription("Battery " + percentValue + " percent");
            warning.addView(percent);
            FrameLayout meter = new FrameLayout(warning.getContext());
            meter.setBackground(viewFactory().roundedBackground(2130771977, 5));
            View fill = new View(meter.getContext());
            fill.setBackground(viewFactory().roundedBackground(2130771968, 5));
            // The fill is percent × 428 / 100 design units, with a minimum of 10. For example, 12%
            // gives 51 units and 1% gives 4, which is raised to 10.
            int fillWidth = viewFactory().scale(percentValue * 428 / 100);
            fillWidth = Math.max(fillWidth, viewFactory().scale(10));
            meter.addView(fill, new FrameLayout.LayoutParams(fillWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            LinearLayout.LayoutParams meterLp = new LinearLayout.LayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT, viewFactory().scale(10));
            meterLp.topMargin = viewFactory().scale(12);
            warning.addView(meter, meterLp);
            FrameLayout.LayoutParams warningLp = new FrameLayout.LayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            warningLp.setMargins(viewFactory().scale(26), viewFactory().scale(26), viewFactory().scale(26), 0);
            root.addView(warning, warningLp);
            // The connected_on_battery preference changes the wording and adds a "Save battery"
            // step.
            boolean staying = getSessionState().prefs.getBoolean("connected_on_battery", false);
            Context warningContext = this;
            ViewFactory warningViews = viewFactory();
            String warningTitle = "I’m getting sleepy.";
            String warningBody = staying ? "Staying connected on battery drains me. Plug me in soon." : "Plug me in soon. I only sync while you look.";
            Step warningAction = new Step("OK", new HerdAction(this, 9));
            Step alternate = staying ? new Step("Save battery", new HerdAction(this, 10)) : null;
            HerdUtils.present(root, warningViews, HerdUtils.buildCard(warningContext, viewFactory(), warningTitle,
                  warningBody, warningAction, alternate, 64));
            // No status header and no hint row are shown over the warning.
            recovery = false;
            immediateTap = false;
         } else {
            // Flocks are non-empty only for grouped all-hosts screens. Otherwise the screen
            // carries cards.
            if (!flocks.isEmpty()) {
               renderHosts(root, screen);
            } else {
               renderAgents(root, screen);
            }
            recovery = true;
         }
      } else {
         // Unreachable view: faded last-known sheep, and a card offering retry and, when there are
         // agents, the last-known view.
         root.removeAllViews();
         LinearLayout frozen = new LinearLayout(this);
         frozen.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
         frozen.setAlpha(0.28f);
         int frozenIndex = 0;
         // Up to three sheep. The second is 84 units and the others 64, with 18 units between
         // them.
         for (Agent agent : agents.subList(0, Math.min(3, agents.size()))) {
            ImageView view = agentView(agent);
            int size = viewFactory().scale(frozenIndex == 1 ? 84 : 64);
            LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(size, size);
            iconLp.setMarginStart(frozenIndex > 0 ? viewFactory().scale(18) : 0);
            frozen.addView(view, iconLp);
            frozenIndex++;
         }
         FrameLayout.LayoutParams frozenLp = new FrameLayout.LayoutParams(
               ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         frozenLp.topMargin = viewFactory().scale(130);
         root.addView(frozen, frozenLp);
         String source = getSessionState().agentStore.syncedAt;
         // Shows the age of the last sync, or says nothing synced when syncedAt is null.
         String ageSuffix = source == null ? "Nothing has synced yet." : "This is from " + HerdUtils.formatAgo(source, false) + ".";
         ViewFactory frozenViews = viewFactory();
         String frozenBody = "The bridge isn’t answering. " + ageSuffix;
         Step retry = new Step("Try again", new HerdAction(this, 7));
         // The last-known step is offered only when there are agents to show.
         Step lastKnown = agents.isEmpty() ? null : new Step("Show last known", new HerdAction(this, 8));
         HerdUtils.present(root, frozenViews, HerdUtils.buildCard(this, viewFactory(),
               "I can’t reach your herd.", frozenBody, retry, lastKnown, 64));
         recovery = true;
         immediateTap = false;
      }
      // The header has a back button in host mode, a summary line, an optional title, and the menu
      // button.
      if (recovery) {
         LinearLayout status = new LinearLayout(this);
         AgentStore activeStore = getSessionState().agentStore;
         if (selectedHost != null) {
            ImageButton back = IconButtons.createIconButton(builder(), 2130837512, "All hosts", 0, new HerdAction(this, 4), 12);
            LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(
                  viewFactory().scale(64), viewFactory().scale(64));
            backLp.setMarginEnd(viewFactory().scale(12));
            status.addView(back, backLp);
         }

         LinearLayout column = new LinearLayout(status.getContext());
         column.setOrientation(LinearLayout.VERTICAL);
         // online counts connected machines. It is compared to hostCount to choose the summary
         // wording.
         int hostCount = activeStore.machines.size(), online = 0;
         for (Machine machine : activeStore.machines) if (machine.connected) ++online;
         String hostSummary;
         // Examples: host mode gives "NAME · 3 SHEEP"; live with 2 of 3 online gives "2 OF 3 HOSTS
         // · 5 SHEEP"; all online gives "3 HOSTS · 5 SHEEP".
         if (selectedHost != null) {
            hostSummary = selectedHost.toUpperCase(Locale.ROOT) + " · " + agents.size() + " SHEEP";
         } else if (!getSessionState().isPaired()) {
            hostSummary = "NOT PAIRED";
         } else if (activeStore.state == ConnectionState.LIVE && online < hostCount) {
            hostSummary = online + " OF " + hostCount + " HOSTS · " + agents.size() + " SHEEP";
         } else if (activeStore.state == ConnectionState.LIVE) {
            hostSummary = hostCount + " " + (hostCount == 1 ? "HOST" : "HOSTS") + " · " + agents.size() + " SHEEP";
         } else {
            // When not live, the line shows the state label, plus the last-seen age when a sync
            // time exists.
            String syncSuffix = activeStore.syncedAt == null ? ""
                  : " · LAST SEEN " + HerdUtils.formatAgo(activeStore.syncedAt, false);
            hostSummary = activeStore.state.label.toUpperCase(Locale.ROOT) + syncSuffix;
         }
         // Live and not-live states pick different text and dot colours for the summary.
         TextView syncing = viewFactory().createText(hostSummary, 13, activeStore.state == ConnectionState.LIVE ? 2130771991 : 2130771973, 600, true);
         int syncColor = activeStore.state != ConnectionState.LIVE ? 2130771975 : 2130771991;
         syncing.setCompoundDrawablesRelativeWithIntrinsicBounds(builder().createOvalDrawable(syncColor, 6), null, null, null);
         syncing.setCompoundDrawablePadding(viewFactory().scale(8));
         syncing.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
         column.addView(syncing);
         // The unpaired title is fixed. Empty-live uses the screen title. Otherwise a title and
         // aside appear only when immediateTap is true, so the unreachable view gets no title.
         if (!getSessionState().isPaired()) {
            TextView title = ViewFactory.createTextWithDefaults(viewFactory(),
                  "The pasture is empty.", 44, 2130771976, 700, false, 16);
            title.setLetterSpacing(-0.02f);
            title.setLineSpacing(0f, 0.95f);
            title.setPadding(0, viewFactory().scale(8), 0, 0);
            column.addView(title);
         } else if (agents.isEmpty() && activeStore.state == ConnectionState.LIVE) {
            TextView title = ViewFactory.createTextWithDefaults(viewFactory(),
                  screen.title, 28, 2130771976, 700, false, 16);
            title.setPadding(0, viewFactory().scale(8), 0, 0);
            column.addView(title);
         } else if (immediateTap) {
            TextView title = viewFactory().createLabelWithAside(screen.title, screen.subtitle, 28, 2130771976, 2130771973);
            title.setPadding(0, viewFactory().scale(8), 0, 0);
            column.addView(title);
         }
         // Weight 1 with zero width lets the column take the space between the back and menu
         // buttons.
         status.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
         ImageButton menu = IconButtons.createIconButton(builder(), 2130837531, "Menu", 0, new HerdAction(this, 5), 12);
         LinearLayout.LayoutParams menuLp = new LinearLayout.LayoutParams(
               viewFactory().scale(56), viewFactory().scale(56));
         ViewHelpers.applyMargin(8, viewFactory(), menuLp);
         status.addView(menu, menuLp);
         FrameLayout.LayoutParams statusLp = new FrameLayout.LayoutParams(
               ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         statusLp.setMargins(viewFactory().scale(26), viewFactory().scale(22), viewFactory().scale(26), 0);
         root.addView(status, statusLp);
      }
      // Stored after the render, so the next refresh's showSleepHint compares each agent against
      // these states.
      Map<String, AgentState> states = new LinkedHashMap<>();
      for (Agent agent : agents) states.put(agent.id, agent.state);
      stateMap = states;
      // Read by the next renderHosts to decide whether to stagger its fade-in.
      hostsExpanded = !flocks.isEmpty();
      // The wheel and tap hints appear only when there is something to cycle and open.
      if (immediateTap && (!flocks.isEmpty() || !((Collection<?>) screen.cards).isEmpty())) {
         LinearLayout hints = new LinearLayout(this);
         hints.addView(hintText("WHEEL", "NEXT SHEEP"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
         hints.addView(hintText("TAP", "OPEN"));
         FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
               ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
         lp.setMargins(viewFactory().scale(26), 0, viewFactory().scale(26), viewFactory().scale(20));
         root.addView(hints, lp);
      }
      // Replaces the whole view tree. Nothing from the previous render is reused.
      setContentView(root);
   }

   /**
    * Positions a child absolutely in a FrameLayout through left and top margins, scaling each
    * design unit. For example, (165, 330, 150, 150) gives a 150-unit square whose corner is at
    * 165, 330.
    */
   public final FrameLayout.LayoutParams layoutParams(int x, int y, int width, int height) {
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewFactory().scale(width),
            viewFactory().scale(height));
      params.leftMargin = viewFactory().scale(x);
      params.topMargin = viewFactory().scale(y);
      return params;
   }

   // Flashes "z z" over a sheep that just went from working to idle.
   public final void showSleepHint(FrameLayout layout, Agent agent, Placement placement) {
      // Needs the previous render's state, so it fires only on the first render after the change.
      // Agents new to the screen have no entry and never match.
      if (agent.state == AgentState.IDLE && ((Map) stateMap).get(agent.id) == AgentState.WORKING) {
         View hint = viewFactory().createText("z z", 14, 2130771973, 700, true);
         hint.setAlpha(0.0f);
         hint.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
         FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
               ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         // The text sits three quarters of the way across the sheep and 6 units above its top. For
         // example, x 100 and size 80 give a left margin of 160.
         params.leftMargin = viewFactory().scale(placement.size * 3 / 4 + placement.x);
         params.topMargin = viewFactory().scale(placement.y - 6);
         layout.addView(hint, params);
         // Alpha keyframes 0, 1, 0, 1 over 600 ms make two flashes, and the text ends fully
         // visible.
         ObjectAnimator.ofFloat(hint, View.ALPHA, 0.0f, 1.0f, 0.0f, 1.0f).setDuration(600L).start();
      }
   }

   /**
    * Sorts the cards, then adds each in turn, so later cards draw on top. The focused card uses
    * fixed front coordinates; the others use their own Placement.
    */
   public final void renderAgents(FrameLayout layout, HerdScreen screen) {
      List<AgentCard> cards = new ArrayList<>((Collection<AgentCard>) screen.cards);
      cards.sort(new SortComparator(3));
      for (AgentCard card : cards) {
         boolean focused = card.focused;
         Agent agent = card.agent;
         if (focused) {
            AgentKind kind = HerdLookups.forKind(agent.kind);
            Placement placement = Placement.FRONT;
            AgentState state = agent.state;
            // This condition sets the ring colour and whether the question bubble appears.
            boolean needsYou = state.isActive() && !agent.stale;
            View ring = new View(this);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setStroke(viewFactory().scale(3), getColor(needsYou ? 2130771968 : 2130771993));
            ring.setBackground(drawable);
            ring.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // The oval spans y 442 to 482, around the bottom of the sheep placed at y 330 with
            // height 150.
            layout.addView(ring, layoutParams(170, 442, 140, 40));
            ImageView sheep = agentView(agent);
            String status = AgentText.statusText(agent);
            String kindName = kind.name;
            String host = agent.host;
            sheep.setContentDescription(kindName + " on " + host + ". " + status + ". Tap to open.");
            // Tapping the front sheep goes through CardClick, which is given the layout and the
            // view. Other sheep use AgentClick.
            sheep.setOnClickListener(new CardClick(this, layout, sheep, agent, 0));
            layout.addView(sheep, layoutParams(165, 330, 150, 150));
            // cycleAgent animates this view after the next wheel step.
            focusedView = sheep;
            // Passes Placement.FRONT so the hint is positioned from the front slot's coordinates.
            showSleepHint(layout, agent, placement);
            LinearLayout caption = new LinearLayout(this);
            caption.setOrientation(LinearLayout.VERTICAL);
            caption.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView name = ViewFactory.createTextWithDefaults(viewFactory(), AgentText.displayName(agent), 22, 2130771976, 700, false, 16);
            name.setGravity(Gravity.CENTER);
            caption.addView(name);
            ViewFactory views = viewFactory();
            String hostUpper = host.toUpperCase(Locale.ROOT);
            String statusUpper = AgentText.statusText(agent).toUpperCase(Locale.ROOT);
            TextView meta = views.createText(hostUpper + " · " + statusUpper, 13, 2130771973, 500, true);
            meta.setGravity(Gravity.CENTER);
            // The host and status line is cut to one line with an ellipsis at the end.
            meta.setMaxLines(1);
            meta.setEllipsize(TextUtils.TruncateAt.END);
            meta.setPadding(0, viewFactory().scale(4), 0, 0);
            caption.addView(meta);
            FrameLayout.LayoutParams captionLp = new FrameLayout.LayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            captionLp.topMargin = viewFactory().scale(486);
            captionLp.setMargins(viewFactory().scale(30), viewFactory().scale(486), viewFactory().scale(30), 0);
            layout.addView(caption, captionLp);
            if (needsYou) {
               // Speech bubble with the agent's question.
               LinearLayout bubbleColumn = new LinearLayout(this);
               bubbleColumn.setOrientation(LinearLayout.VERTICAL);
               bubbleColumn.setGravity(Gravity.CENTER_HORIZONTAL);
               AgentStore store = getSessionState().agentStore;
               String peerId = agent.peerId;
               Peer peer = store.findPeer(peerId);
               String question;
               // The bubble shows the peer's question unless there is no peer or the question is
               // blank. In either case the state label is shown instead.
               if (peer != null) {
                  question = peer.question;
                  if (kotlin.text.StringsKt.isBlank(question)) {
                     question = null;
                  }
                  if (question == null) {
                     question = state.label;
                  }
               } else {
                  question = state.label;
               }
               int bubbleColor = kind.bubbleColor;
               LinearLayout bubble = viewFactory().createBubble(bubbleColor, 16);
               LinearLayout header = new LinearLayout(bubble.getContext());
               header.setGravity(Gravity.CENTER_VERTICAL);
               TextView badge = ViewFactory.createTextWithDefaults(viewFactory(), "!", 13, 2130771992, 800, false, 16);
               badge.setGravity(Gravity.CENTER);
               GradientDrawable dot = new GradientDrawable();
               dot.setShape(GradientDrawable.OVAL);
               dot.setColor(getColor(2130771968));
               badge.setBackground(dot);
               header.addView(badge,
                     new LinearLayout.LayoutParams(viewFactory().scale(18), viewFactory().scale(18)));
               TextView needsLabel = viewFactory().createText("NEEDS YOU", 13, kind.textColor, 700, true);
               needsLabel.setPadding(viewFactory().scale(7), 0, 0, 0);
               header.addView(needsLabel);
               bubble.addView(header);
               TextView ask = ViewFactory.createTextWithDefaults(viewFactory(), question, 18, kind.textColor, 700, false, 16);
               ask.setMaxLines(3);
               ask.setEllipsize(TextUtils.TruncateAt.END);
               ask.setPadding(0, viewFactory().scale(4), 0, 0);
               ask.setLineSpacing(0.0f, 1.05f);
               bubble.addView(ask);
               bubble.setClickable(true);
               bubble.setOnClickListener(new AgentClick(this, agent, 1));
               bubble.setContentDescription(kindName + " asks: " + question);
               bubbleColumn.addView(bubble, new LinearLayout.LayoutParams(
                     ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
               View tail = new View(bubbleColumn.getContext());
               tail.setBackground(viewFactory().roundedBackground(bubbleColor, 2));
               tail.setRotation(45.0f);
               LinearLayout.LayoutParams tailLp = new LinearLayout.LayoutParams(viewFactory().scale(16),
                     viewFactory().scale(16));
               // The negative margin pulls the rotated square up under the bubble, so only its
               // lower half shows as a pointer.
               tailLp.topMargin = -viewFactory().scale(9);
               bubbleColumn.addView(tail, tailLp);
               FrameLayout.LayoutParams bubbleLp = new FrameLayout.LayoutParams(viewFactory().scale(270),
                     ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
               // The bubble is anchored 312 units above the bottom edge, centred and 270 units
               // wide.
               bubbleLp.bottomMargin = viewFactory().scale(312);
               layout.addView(bubbleColumn, bubbleLp);
               Set<String> animated = animatedIds;
               // Without a peer, the agent id is the bounce key instead.
               if (peerId == null) {
                  peerId = agent.id;
               }
               // Bounce only the first time this question is shown.
               if (animated.add(peerId)) {
                  // Lifts the sheep 16 units over 160 ms, then runs ExecutorTask 5 with the sheep.
                  // The bubble column gets ExecutorTask 6 after its layout pass.
                  sheep.animate().translationY(-(float) viewFactory().scale(16)).setDuration(160L)
                        .withEndAction(new ExecutorTask(5, sheep)).start();
                  bubbleColumn.post(new ExecutorTask(6, bubbleColumn));
               }
            }
         } else {
            Placement placement = card.placement;
            showSleepHint(layout, agent, placement);
            View sheep = agentView(agent);
            // Small sheep are dimmed to 80% of their current alpha. A stale sheep goes from 0.5 to
            // 0.4.
            if (placement.size < 60) {
               sheep.setAlpha(sheep.getAlpha() * 0.8f);
            }
            AgentKind kind = HerdLookups.forKind(agent.kind);
            AgentState state = agent.state;
            String label = state.label;
            // Stale agents are announced with a "Last known" prefix.
            String status = agent.stale ? "Last known: " + label : label;
            sheep.setContentDescription(kind.name + " on " + agent.host + ", " + status);
            sheep.setOnClickListener(new AgentClick(this, agent, 0));
            int x = placement.x;
            int y = placement.y;
            int size = placement.size;
            layout.addView(sheep, layoutParams(x, y, size, size));
            // Only sheep at least 70 units across get a kind and state chip below them.
            if (size >= 70) {
               ViewFactory views = viewFactory();
               // Takes the kind name up to its first space, or the whole name when it has no
               // space.
               String kindWord = kotlin.text.StringsKt.substringBefore(HerdLookups.forKind(agent.kind).name, ' ', HerdLookups.forKind(agent.kind).name);
               String kindUpper = kindWord.toUpperCase(Locale.ROOT);
               String labelUpper = label.toUpperCase(Locale.ROOT);
               TextView chip = views.createText(kindUpper + " · " + labelUpper, 13, 2130771973, 600, true);
               chip.setBackground(viewFactory().roundedBackground(2130771977, 14));
               chip.setPadding(viewFactory().scale(9), viewFactory().scale(5), viewFactory().scale(9), viewFactory().scale(5));
               chip.setMaxLines(1);
               chip.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
               FrameLayout.LayoutParams chipLp = new FrameLayout.LayoutParams(
                     ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
               // The chip starts 60 units left of the sheep's centre, clamped to 12 to 340. For
               // example, x 20 with size 70 gives -5, which becomes 12.
               chipLp.leftMargin = viewFactory().scale(HerdUtils.clamp(size / 2 + x - 60, 12, 340));
               // Sits 2 units below the sheep's bottom edge.
               chipLp.topMargin = viewFactory().scale(y + size + 2);
               layout.addView(chip, chipLp);
            }
         }
      }
   }

   /**
    * Adds one card per flock to a vertical list. Reachable hosts' cards open the host; down hosts'
    * cards get a note with retry and hide actions.
    */
   public final void renderHosts(FrameLayout layout, HerdScreen screen) {
      // Reset so the first sheep of this pass starts with no delay.
      staggerIndex = 0;
      List<Flock> flocks = screen.flocks;
      boolean anyDown = false;
      for (Flock flock : flocks) {
         if (flock.down != null) { anyDown = true; break; }
      }
      // When any host is down, the logo background is removed and the list stands alone.
      if (anyDown) {
         layout.removeAllViews();
      }
      LinearLayout list = new LinearLayout(this);
      list.setOrientation(LinearLayout.VERTICAL);
      for (Flock flock : flocks) {
         LinearLayout card = new LinearLayout(list.getContext());
         card.setOrientation(LinearLayout.VERTICAL);
         Machine down = flock.down;
         boolean containsFocused = flock.containsFocused;
         // A down host gets one background. The other cards share a second background only when
         // they hold no focused agent and no host is down; otherwise they get a third.
         card.setBackground(viewFactory().roundedBackground(
               down != null ? 2130771977 : !containsFocused && !anyDown ? 2130771970 : 2130771978, 24));
         card.setPadding(viewFactory().scale(16), viewFactory().scale(14), viewFactory().scale(16), viewFactory().scale(14));
         LinearLayout header = new LinearLayout(card.getContext());
         ViewFactory headerViews = viewFactory();
         String hostName = flock.host;
         String hostUpper = hostName.toUpperCase(Locale.ROOT);
         header.addView(headerViews.createText(hostUpper, 14, !containsFocused && !anyDown ? 2130771973 : 2130771976, 700, true),
               new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
         // Badge priority: needs-you count, then no-answer age for a down host, then LIVE when
         // another host is down, then the sheep count.
         int needing = flock.needsYouCount();
         List<Agent> members = flock.agents;
         String badgeText;
         int badgeColor;
         if (needing > 0) {
            badgeText = flock.needsYouCount() + " NEEDS YOU";
            badgeColor = 2130771968;
         } else if (down != null) {
            String lastSeen = down.lastSeen;
            String ago;
            if (lastSeen != null) {
               Long minutes;
               try {
                  // lastSeen is parsed as an ISO instant. A parse failure leaves no age.
                  minutes = Duration.between(Instant.parse(lastSeen), Instant.now()).toMinutes();
               } catch (Throwable e) {
                  minutes = null;
               }
               String age;
               if (minutes != null) {
                  long value = minutes;
                  // Examples: 45 minutes shows "45 MIN", 150 shows "2 H", 2879 shows "47 H", and
                  // 3000 shows "2 D", since hours are used below 48 hours.
                  if (value < 60L) {
                     age = value + " MIN";
                  } else if (value < 2880L) {
                     age = value / 60 + " H";
                  } else {
                     age = value / 1440 + " D";
                  }
               } else {
                  age = "";
               }
               ago = " · " + age;
            } else {
               ago = "";
            }
            badgeText = "NO ANSWER" + ago;
            badgeColor = 2130771974;
         } else if (anyDown) {
            badgeText = "LIVE";
            badgeColor = 2130771991;
         } else {
            badgeText = members.size() + " SHEEP";
            badgeColor = 2130771973;
         }
         header.addView(viewFactory().createText(badgeText, 13, badgeColor, 700, true));
         card.addView(header);
         LinearLayout row = new LinearLayout(card.getContext());
         row.setPadding(0, viewFactory().scale(8), 0, 0);
         // At most 7 sheep are shown per host card.
         for (Agent agent : members.subList(0, Math.min(7, members.size()))) {
            View sheep = agentView(agent);
            // Staggered fade-in when the host list first appears.
            if (!hostsExpanded) {
               int order = staggerIndex++;
               sheep.setAlpha(0.0f);
               sheep.setTranslationX(-(float) viewFactory().scale(24));
               sheep.animate().alpha(1.0f).translationX(0.0f).setStartDelay(order * 30L).setDuration(400L).start();
            }
            LinearLayout.LayoutParams sheepLp = new LinearLayout.LayoutParams(viewFactory().scale(44),
                  viewFactory().scale(44));
            sheepLp.setMarginEnd(viewFactory().scale(4));
            row.addView(sheep, sheepLp);
         }
         card.addView(row);
         if (down != null) {
            // A single member gets a sentence about its kind and state. Several get a count and
            // the host's last-seen time.
            Agent only = members.size() == 1 ? members.get(0) : null;
            String lead;
            if (only != null) {
               AgentKind kind = HerdLookups.forKind(only.kind);
               String stateText = only.state.label.toLowerCase(Locale.ROOT);
               String at = HerdUtils.formatAgo(only.updatedAt, false);
               // A blank age from formatAgo is treated as absent, so no " at" phrase is added.
               if (kotlin.text.StringsKt.isBlank(at)) {
                  at = null;
               }
               String atSuffix = at == null ? "" : " at " + at;
               lead = "Its " + kind.name + " was " + stateText + atSuffix + ".";
            } else {
               int count = members.size();
               String lastSeen = down.lastSeen;
               String atSuffix = lastSeen == null ? "" : " at " + HerdUtils.formatAgo(lastSeen, false);
               lead = "Its " + count + " sheep were last seen" + atSuffix + ".";
            }
            TextView note = ViewFactory.createTextWithDefaults(viewFactory(),
                  lead + " That’s the last I know; " + (only != null ? "it" : "they") + " may still be running.",
                  16, 2130771973, 500, false, 16);
            note.setLineSpacing(0.0f, 1.15f);
            note.setPadding(0, viewFactory().scale(10), 0, viewFactory().scale(12));
            card.addView(note);
            LinearLayout actions = new LinearLayout(this);
            // Try again runs HerdAction 2 directly from the pill's click.
            TextView retry = viewFactory().createPillButton("Try again", 2130771971, 2130771992, 56, v -> new HerdAction(this, 2).invoke());
            retry.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewFactory().scale(16));
            retry.setPadding(viewFactory().scale(18), 0, viewFactory().scale(18), 0);
            actions.addView(retry);
            // The hide button dispatches action 13 with the down machine.
            TextView hide = HerdUtils.createTextButton(viewFactory(), "Hide " + down.name, new DispatchAction(13, this, down));
            LinearLayout.LayoutParams hideLp = new LinearLayout.LayoutParams(
                  ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ViewHelpers.applyMargin(8, viewFactory(), hideLp);
            actions.addView(hide, hideLp);
            card.addView(actions);
         }
         // Only reachable hosts are clickable, and they open through ClickHandler 4 with the
         // flock.
         if (down == null) {
            card.setClickable(true);
            card.setContentDescription(hostName + ", " + members.size() + " sheep. Tap to open.");
            card.setOnClickListener(new ClickHandler(4, this, flock));
         }
         LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
               ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         cardLp.bottomMargin = viewFactory().scale(12);
         list.addView(card, cardLp);
      }
      FrameLayout.LayoutParams listLp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // The list starts 132 units down when any host is down, and 130 otherwise.
      listLp.setMargins(viewFactory().scale(22), viewFactory().scale(anyDown ? 132 : 130), viewFactory().scale(22), 0);
      layout.addView(list, listLp);
   }

   public final ViewFactory viewFactory() {
      // Created on first call through the lazy value, then returned on every later call.
      return (ViewFactory) viewFactoryLazy.getValue();
   }

   public final TextView hintText(String key, String action) {
      ViewFactory views = viewFactory();
      SpannableStringBuilder text = new SpannableStringBuilder(key + " · " + action);
      // Colours only the key part. For "WHEEL · NEXT SHEEP" that is characters 0 to 5.
      text.setSpan(new ForegroundColorSpan(getColor(2130771968)), 0, key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      TextView view = views.createText(text, 13, 2130771973, 700, true);
      view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      return view;
   }

   public final ImageView agentView(Agent agent) {
      ImageView view = new ImageView(this);
      AgentKind kind = HerdLookups.forKind(agent.kind);
      AgentState state = agent.state;
      // Only IDLE and DISCONNECTED use the idle icon. Every other state uses the active one.
      view.setImageResource(state != AgentState.IDLE && state != AgentState.DISCONNECTED ? kind.activeIcon : kind.idleIcon);
      if (agent.stale) {
         // Stale agents are drawn at half opacity, and callers may dim them further.
         view.setAlpha(0.5f);
      }
      return view;
   }

   /** The screen base re-renders through redraw whenever the herd changes: here that is {@link #refresh()}. */
   @Override
   public final void redraw() {
      refresh();
   }

   @Override
   public final void onBackPressed() {
      // Does nothing when no host is selected. Setting hostsExpanded to true stops the all-hosts
      // list from replaying its fade-in.
      if (selectedHost != null) { selectedHost = null; hostsExpanded = true; refresh(); }
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Taken before the setup check, so current points at this instance even while SetupActivity
      // is shown.
      current = new WeakReference<>(this);
      Context applicationContext = getApplicationContext();
      App app = applicationContext instanceof App ? (App) applicationContext : null;
      // Opens setup only when the application is an App, is not paired, and the setup_seen
      // preference is not set.
      if (app != null && !app.getHerdrConnection().isPaired()
            && !getSharedPreferences("herdr", MODE_PRIVATE).getBoolean("setup_seen", false)) {
         startActivity(new Intent(this, SetupActivity.class));
      }
   }

   @Override
   public final void onDestroy() {
      // Only the instance still held in current unregisters from turns and clears the reference.
      // An older instance destroyed after a newer one was created leaves the newer one untouched.
      if (current.get() == this) {
         app().getTurns().unregister(this);
         current = new WeakReference<>(null);
      }
      super.onDestroy();
   }
}
