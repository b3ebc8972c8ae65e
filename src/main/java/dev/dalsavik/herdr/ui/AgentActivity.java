/*
 * Shows one agent's detail page and rebuilds it from live data. redraw reads the agent from
 * findSession, the events and summary fields, and the store's connection state. It joins them into
 * a render key and rebuilds the view tree into a fresh page only when that key changes. The page
 * has a header, at most one banner, a connection line, an optional answer button, a grid of
 * actions, subagents and tasks, and recent activity. onResume records this session as active in
 * the store and launches two reads, handing their results to AgentReadResult callbacks. onPause
 * clears the active session only while it still names this screen.
 */
package dev.dalsavik.herdr.ui;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.actions.ActionHandler;
import app.actions.ClickHandler;
import app.actions.DispatchAction;

import app.actions.ActionListener;

import app.drawer.AgentClickListener;
import app.drawer.AgentKind;
import app.drawer.HerdrActivity;
import app.drawer.UsageLimit;
import app.drawer.AgentReadResult;
import app.drawer.GaugeView;
import app.drawer.AgentRead;
import app.drawer.AgentScreenAction;
import app.drawer.ToggleClickListener;
import app.drawer.ViewFactory;

import app.json.HerdUtils;

import app.agent.HerdLookups;

import app.relay.AgentStore;
import app.relay.ConnectionState;

import app.terminal.Agent;
import app.terminal.HerdEvent;
import app.terminal.AgentState;
import app.terminal.AgentSummary;
import app.terminal.ChildEntry;
import app.terminal.Peer;

import app.text.TextFormat;

import app.ui.PageLayout;
import kotlin.Lazy;

import kotlin.LazyKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

/**
 * Holds the loaded events and summary plus the last render key, so a redraw with unchanged inputs
 * does no work.
 */
public final class AgentActivity extends HerdrActivity {
   /**
    * Events for the activity list: null shows "Loading…", an empty list shows "Nothing yet.",
    * otherwise up to twelve rows are drawn.
    */
   public List events;
   /**
    * Summary for this agent. While null, the page omits the activity and model lines, the paused
    * and context banners, the subagent and task section, and the failed-entry line of the failure
    * banner.
    */
   public AgentSummary summary;
   /**
    * Key of the last page built. redraw compares a freshly built key against it before doing any
    * view work.
    */
   public String lastRenderKey = "";
   /**
    * Lazily created from an AgentScreenAction with code 0; views() casts its value to ViewFactory.
    */
   public final Lazy themeHolder;

   public AgentActivity() {
      // Wrapping the provider in a lazy delays building the view kit until views() is first
      // called.
      AgentScreenAction provider = new AgentScreenAction(this, 0);
      this.themeHolder = LazyKt.lazy(provider);
   }

   /**
    * Counts of 1000 or more are cut to whole thousands by integer division and given a "K" suffix.
    * For example, 1999 gives "1K" and 128000 gives "128K", while 999 stays "999".
    */
   public static String formatCount(int count) {
      return count >= 1000 ? TextFormat.withSuffix(count / 1000, "K") : String.valueOf(count);
   }

   @Override
   public final String getHint() {
      // Builds the input hint from the agent's display name. When there is no agent or no display
      // name, it falls back to "this agent", giving "Tell this agent what to do.".
      Agent agent = this.findSession();
      String name;
      if (agent == null || (name = agent.displayName()) == null) {
         name = "this agent";
      }

      return TextFormat.surround("Tell ", name, " what to do.");
   }

   @Override
   public final void redraw() {
      // Rebuilds the whole page. Every branch ends in setContentView(root) except the early return
      // when the render key is unchanged.
      Agent agent = this.findSession();
      AgentState state = agent != null ? agent.state : null;
      Boolean dimmed = agent != null ? Boolean.valueOf(agent.dimmed) : null;
      String lastPrompt = agent != null ? agent.lastPrompt : null;
      String id = agent != null ? agent.id : null;
      Integer usage = agent != null ? Integer.valueOf(agent.usage) : null;
      List eventList = this.events;
      Integer eventCount = eventList != null ? Integer.valueOf(eventList.size()) : null;
      AgentSummary summary = this.summary;
      ConnectionState connection = this.getSessionState().store.connection;
      // null fields print as "null", so a missing agent still gives a distinct key. Events count
      // only by size, so a new list of the same length does not trigger a rebuild. The summary
      // takes part through its string form.
      String renderKey = "" + state + dimmed + lastPrompt + id + usage + eventCount + summary + connection;
      // Skip rebuilding the page when nothing it shows has changed.
      if (Intrinsics.areEqual(renderKey, this.lastRenderKey)) {
         return;
      }

      // Stored before any views are built, so a repeat call with the same inputs returns at the
      // check above.
      this.lastRenderKey = renderKey;
      PageBuilder pages = this.theme();
      String title;
      // Title choice: a blank title, or one equal to the kind ignoring case, falls back to the
      // kind's label. For example, title "shell" with kind "Shell" shows the label. No agent at
      // all shows "Agent".
      if (agent != null) {
         String kind = agent.kind;
         title = agent.title;
         if (title != null) {
            if (StringsKt.isBlank(title) || title.equalsIgnoreCase(kind)) {
               title = null;
            }

            if (title == null) {
               title = HerdLookups.kindOf(kind).label;
            }
         } else {
            title = HerdLookups.kindOf(kind).label;
         }
      } else {
         title = "Agent";
      }

      // Each redraw makes a new page. The old view tree is replaced as a whole by setContentView,
      // not patched.
      PageLayout page = pages.createPage(title, new AgentScreenAction(this, 2));
      // Points wheel scrolling at the new page's scroll view; without this it would still target
      // the replaced page.
      this.setWheelScrollTarget(page.scroll);
      LinearLayout root = page.root;
      ViewGroup content = page.content;
      // With no agent, only a notice is shown and none of the agent sections are built.
      if (agent == null) {
         content.addView(PageBuilder.createBodyText(this.theme(), "This agent is no longer reported by its machine.", 0.0F, 6));
         this.setContentView(root);
         return;
      }

      LinearLayout header = new LinearLayout(this);
      String kind = agent.kind;
      AgentKind agentKind = HerdLookups.kindOf(kind);
      // Gravity 16 is center_vertical, so the avatar and the text column line up on their middles.
      header.setGravity(16);
      boolean isDimmed = agent.dimmed;
      if (isDimmed) {
         header.setAlpha(0.6F);
      }

      String status = HerdUtils.statusLabel(agent);
      String kindLabel = agentKind.label;
      String name = agent.name;
      String machine = agent.machine;
      header.setContentDescription(kindLabel + ", " + name + ", on " + machine + ". " + status);
      ImageView avatar = new ImageView(header.getContext());
      AgentState agentState = agent.state;
      // The kind's logo is shown while the agent is IDLE, and its icon in every other state.
      avatar.setImageResource(agentState == AgentState.IDLE ? agentKind.logoRes : agentKind.iconRes);
      avatar.setImportantForAccessibility(2);
      ViewGroup.MarginLayoutParams avatarParams = new LinearLayout.LayoutParams(
            this.views().scale(Integer.valueOf(104)), this.views().scale(Integer.valueOf(104)));
      // A negative start margin pulls the avatar 8 scaled units toward the start edge.
      avatarParams.setMarginStart(-this.views().scale(8));
      header.addView(avatar, avatarParams);
      LinearLayout details = new LinearLayout(header.getContext());
      details.setOrientation(1);
      details.setImportantForAccessibility(4);
      details.addView(ViewFactory.createTextWithDefaults(this.views(), HerdUtils.agentNameOf(agent), 22, 2130771976, 700, false, 16));
      ViewFactory subtitleViews = this.views();
      boolean nameBlank = StringsKt.isBlank(name);
      String detail = agent.detail;
      // The subtitle shows the name, or the agent's detail text when the name is blank.
      TextView subtitle = ViewFactory.createTextWithDefaults(subtitleViews, nameBlank ? detail : name, 16, 2130771973, 500, false, 16);
      subtitle.setMaxLines(2);
      TextUtils.TruncateAt end = TextUtils.TruncateAt.END;
      subtitle.setEllipsize(end);
      subtitle.setPadding(0, this.views().scale(3), 0, 0);
      details.addView(subtitle);
      ViewFactory statusViews = this.views();
      String statusText = HerdUtils.statusLabel(agent);
      Locale locale = Locale.ROOT;
      String statusUpper = statusText.toUpperCase(locale);
      // The status is upper-cased with Locale.ROOT, so the result does not depend on the device
      // language. It takes a separate colour only while the state is active and the agent is not
      // dimmed.
      TextView statusView = statusViews.createText(statusUpper, 13, agentState.isActive() && !isDimmed ? 2130771968 : 2130771976, 600, true);
      statusView.setMaxLines(2);
      statusView.setPadding(0, this.views().scale(8), 0, 0);
      details.addView(statusView);
      AgentSummary current = this.summary;
      if (current != null) {
         String activity = current.activity;
         if (activity != null) {
            // The activity text is dropped unless the agent is WORKING and not dimmed.
            if (agentState != AgentState.WORKING || isDimmed) {
               activity = null;
            }

            if (activity != null) {
               TextView activityView = ViewFactory.createTextWithDefaults(this.views(), activity, 14, 2130771976, 500, false, 16);
               activityView.setMaxLines(2);
               activityView.setEllipsize(end);
               activityView.setPadding(0, this.views().scale(4), 0, 0);
               details.addView(activityView);
            }
         }
      }

      ViewFactory locationViews = this.views();
      String machineUpper = machine.toUpperCase(locale);
      String shortCwd = HerdUtils.shortPath(agent.cwd);
      // Location reads as the upper-cased machine, then " · ", then the short working directory.
      // When shortPath returns null, the agent's title is shown instead.
      TextView locationView = locationViews.createText(machineUpper + " · " + (shortCwd == null ? agent.title : shortCwd), 13, 2130771973, 500, true);
      locationView.setMaxLines(1);
      locationView.setEllipsize(end);
      locationView.setPadding(0, this.views().scale(4), 0, 0);
      details.addView(locationView);
      AgentSummary modelSummary = this.summary;
      if (modelSummary != null) {
         Integer used = modelSummary.contextUsed;
         String contextText;
         // Context text example: used 45000 and max 200000 give "45K OF 200K CONTEXT". Used 45000
         // with no max gives "45K CONTEXT". With no used count there is no context text.
         if (used != null) {
            int usedCount = used.intValue();
            Integer max = modelSummary.contextMax;
            if (max != null) {
               int maxCount = max.intValue();
               contextText = formatCount(usedCount) + " OF " + formatCount(maxCount) + " CONTEXT";
               if (contextText == null) {
                  contextText = TextFormat.join(formatCount(usedCount), " CONTEXT");
               }
            } else {
               contextText = TextFormat.join(formatCount(usedCount), " CONTEXT");
            }
         } else {
            contextText = null;
         }

         // Non-null model, provider and context text are joined with " · " and upper-cased. Model
         // "m1" with provider "p" and no context gives "M1 · P". If the result is blank, the model
         // line is not shown.
         String modelLine = CollectionsKt.joinToString(CollectionsKt.listOfNotNull(new String[]{modelSummary.model, modelSummary.provider, contextText}), " · ", "", "", -1, "...", null)
               .toUpperCase(locale);
         if (StringsKt.isBlank(modelLine)) {
            modelLine = null;
         }

         if (modelLine != null) {
            TextView modelView = this.views().createText(modelLine, 13, 2130771973, 500, true);
            modelView.setMaxLines(1);
            modelView.setEllipsize(end);
            modelView.setPadding(0, this.views().scale(4), 0, this.views().scale(4));
            modelView.setContentDescription("Model: " + modelLine + ". Change model");
            modelView.setClickable(true);
            // Tapping the model line runs ClickHandler code 2 with this agent.
            modelView.setOnClickListener(new ClickHandler(2, this, agent));
            details.addView(modelView);
         }
      }

      // A width of 0 with weight 1 makes the text column take all the width left beside the
      // avatar.
      LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
      TextFormat.setMarginStart(6, this.views(), detailsParams);
      header.addView(details, detailsParams);
      LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-1, -2);
      headerParams.bottomMargin = this.views().scale(4);
      header.setLayoutParams(headerParams);
      content.addView(header);
      ViewFactory factory = this.views();
      AgentSummary summaryNow = this.summary;
      // These three listeners are made once and shared by the banner buttons below.
      ActionListener actions = new ActionListener(6, this, agent);
      AgentClickListener openTerminal = new AgentClickListener(this, agent, 8);
      AgentScreenAction waitForReset = new AgentScreenAction(this, 1);
      LinearLayout banner;
      // Banner priority: a failed agent that is not dimmed comes first. Otherwise a paused reason
      // wins, and after that a context fill of at least 85%. With none of these there is no
      // banner.
      if (agentState == AgentState.FAILED && !isDimmed) {
         banner = new LinearLayout(this);
         banner.setOrientation(1);
         banner.setGravity(1);
         banner.setPadding(0, factory.scale(20), 0, factory.scale(16));
         ImageView icon = new ImageView(this);
         icon.setImageResource(HerdLookups.kindOf(kind).iconRes);
         icon.setRotation(-8.0F);
         icon.setImportantForAccessibility(2);
         banner.addView(icon,
               new LinearLayout.LayoutParams(factory.scale(Integer.valueOf(116)), factory.scale(Integer.valueOf(116))));
         TextView stopped = factory.createText("STOPPED UNEXPECTEDLY", 14, 2130771974, 700, true);
         stopped.setLetterSpacing(0.1F);
         stopped.setPadding(0, factory.scale(18), 0, factory.scale(8));
         banner.addView(stopped);
         TextView quit = ViewFactory.createTextWithDefaults(factory, HerdUtils.agentNameOf(agent).concat(" quit mid-task."), 28, 2130771976, 700, false, 16);
         quit.setGravity(17);
         banner.addView(quit);
         // The most recent failed child or task, if any.
         ChildEntry lastFailed;
         // Walks the combined list from its end, children first then tasks, so tasks are checked
         // before children. With children [a failed] and tasks [b done], b is skipped and a is
         // picked. If nothing has status "failed", the result is null.
         if (summaryNow != null) {
            ArrayList entries = new ArrayList(CollectionsKt.plus((java.util.Collection) summaryNow.children, (Iterable) summaryNow.tasks));
            ListIterator iterator = entries.listIterator(entries.size());
            while (true) {
               Object entry;
               if (iterator.hasPrevious()) {
                  entry = iterator.previous();
                  if (!((ChildEntry) entry).status.equals("failed")) {
                     continue;
                  }
               } else {
                  entry = null;
               }

               lastFailed = (ChildEntry) entry;
               break;
            }
         } else {
            lastFailed = null;
         }

         // The failure box has up to two lines: "failed: <label>" when a failed entry exists, then
         // "last: " with the last prompt, or the detail when the prompt is blank.
         String failedLine = lastFailed != null ? "failed: ".concat(lastFailed.label) : null;
         String prompt = agent.lastPrompt;
         TextView failureView = factory.createText(CollectionsKt.joinToString(CollectionsKt.listOfNotNull(new String[]{failedLine, "last: " + (StringsKt.isBlank(prompt) ? detail : prompt)}), "\n", "", "",
               -1, "...", null), 14, 2130771973, 400, true);
         failureView.setBackground(factory.roundedBackground(2130771977, 14));
         failureView.setPadding(factory.scale(14), factory.scale(12), factory.scale(14), factory.scale(12));
         failureView.setLineSpacing(0.0F, 1.2F);
         failureView.setMaxLines(4);
         failureView.setEllipsize(TextUtils.TruncateAt.END);
         LinearLayout.LayoutParams failureParams = new LinearLayout.LayoutParams(-1, -2);
         failureParams.topMargin = factory.scale(18);
         banner.addView(failureView, failureParams);
         // The button reuses the shared openTerminal listener through ActionHandler code 6's
         // sibling code 7.
         TextView terminalButton = ViewFactory.createButtonWithDefaults(factory, "Open terminal", 0, 0, 0, new ActionHandler(7, openTerminal), 14);
         LinearLayout.LayoutParams terminalParams = new LinearLayout.LayoutParams(-1, -2);
         terminalParams.topMargin = factory.scale(18);
         banner.addView(terminalButton, terminalParams);
      } else {
         String pausedReason = summaryNow != null ? summaryNow.pausedReason : null;
         AgentKind claude = AgentKind.CLAUDE;
         // Unlike the failure banner, the paused banner does not check whether the agent is
         // dimmed.
         if (pausedReason != null) {
            String reason = summaryNow.pausedReason;
            banner = new LinearLayout(this);
            banner.setOrientation(1);
            Integer padSmall = 8;
            int topPadding = factory.scale(padSmall);
            Integer padLarge = 16;
            banner.setPadding(0, topPadding, 0, factory.scale(padLarge));
            TextView pausedLabel = factory.createText("OUT OF USAGE · PAUSED MID-TASK", 14, 2130771974, 700, true);
            pausedLabel.setLetterSpacing(0.08F);
            banner.addView(pausedLabel);
            // The reset time comes from capture group 1 of UsageLimit.resetPattern, found in the
            // paused reason. When there is no match or no usable group text, the headline reads
            // "Out of usage." instead of "Resets …".
            Regex resetPattern = UsageLimit.resetPattern;
            // Example: a group 1 value of " 5pm " trims to "5pm" and the headline becomes "Resets
            // 5pm.". An empty group after trimming counts as no match.
            kotlin.text.MatchResult match = resetPattern.find(reason, 0);
            String group;
            String resetTime;
            if (match == null || (group = (String) match.getGroupValues().get(1)) == null
                  || (resetTime = kotlin.text.StringsKt.trim((CharSequence) group).toString()) == null || resetTime.length() <= 0) {
               resetTime = null;
            }

            String headline;
            if (resetTime == null || (headline = TextFormat.surround("Resets ", resetTime, ".")) == null) {
               headline = "Out of usage.";
            }

            TextView headlineView = ViewFactory.createTextWithDefaults(factory, headline, 28, 2130771976, 700, false, 16);
            headlineView.setPadding(0, factory.scale(padSmall), 0, factory.scale(6));
            banner.addView(headlineView);
            TextView reasonView = ViewFactory.createTextWithDefaults(factory, reason, 16, 2130771973, 500, false, 16);
            reasonView.setMaxLines(3);
            reasonView.setEllipsize(end);
            reasonView.setLineSpacing(0.0F, 1.15F);
            banner.addView(reasonView);
            // The wait button runs the shared waitForReset action, an AgentScreenAction with code
            // 1.
            TextView waitButton = ViewFactory.createButtonWithDefaults(factory, "Wait for the reset", 0, 0, 0, new ActionHandler(6, waitForReset), 14);
            LinearLayout.LayoutParams waitParams = new LinearLayout.LayoutParams(-1, -2);
            waitParams.topMargin = factory.scale(18);
            banner.addView(waitButton, waitParams);
            // The extra "Finish on Sonnet" card appears only for the CLAUDE kind; a tap runs
            // ClickHandler code 11 with the shared actions and this agent.
            if (HerdLookups.kindOf(kind) == claude) {
               LinearLayout sonnet = new LinearLayout(this);
               sonnet.setOrientation(1);
               sonnet.setBackground(factory.roundedBackground(2130771977, 20));
               sonnet.setPadding(factory.scale(padLarge), factory.scale(12), factory.scale(padLarge), factory.scale(12));
               sonnet.setMinimumHeight(factory.scale(64));
               sonnet.addView(ViewFactory.createTextWithDefaults(factory, "Finish on Sonnet", 18, 2130771976, 600, false, 16));
               TextView sonnetHint = factory.createText("sends /model sonnet, then continue", 13, 2130771973, 400, true);
               sonnetHint.setPadding(0, factory.scale(3), 0, 0);
               sonnet.addView(sonnetHint);
               sonnet.setClickable(true);
               sonnet.setContentDescription("Finish on Sonnet");
               sonnet.setOnClickListener(new ClickHandler(11, actions, agent));
               LinearLayout.LayoutParams sonnetParams = new LinearLayout.LayoutParams(-1, -2);
               sonnetParams.topMargin = factory.scale(10);
               banner.addView(sonnet, sonnetParams);
            }
         } else {
            Number fill;
            // Fill is used divided by max in float arithmetic, and it is null if either value is
            // missing. A max of 0 with used above 0 gives Infinity, which passes the 85% test. 0
            // of 0 gives NaN, which fails it.
            if (summaryNow != null) {
               Integer used = summaryNow.contextUsed;
               if (used != null) {
                  int usedCount = used;
                  Integer max = summaryNow.contextMax;
                  if (max != null) {
                     fill = (float) usedCount / max.intValue();
                  } else {
                     fill = null;
                  }
               } else {
                  fill = null;
               }
            } else {
               fill = null;
            }

            if (fill != null) {
               // Only warn once the context is at least 85% full.
               if (!(fill.floatValue() >= 0.85F)) {
                  fill = null;
               }

               if (fill != null) {
                  float fraction = fill.floatValue();
                  banner = new LinearLayout(this);
                  banner.setOrientation(1);
                  Integer gap = 16;
                  banner.setPadding(0, factory.scale(gap), 0, factory.scale(gap));
                  // The percentage is capped at 100. For example, 184000 of 200000 gives 0.92 and
                  // then 92. A fill of 1.3 would give 130, shown as 100, and Infinity converts to
                  // the largest int and also shows 100.
                  int percent = 100;
                  int rawPercent = (int) (100 * fraction);
                  if (rawPercent <= 100) {
                     percent = rawPercent;
                  }

                  LinearLayout gaugeRow = new LinearLayout(this);
                  gaugeRow.setGravity(16);
                  ViewGroup gauge = new FrameLayout(this);
                  // The gauge draws the raw fraction uncapped; the kind's icon sits centred over
                  // it (gravity 17).
                  gauge.addView(new GaugeView(this, fraction, factory.scale(Integer.valueOf(10))),
                        new FrameLayout.LayoutParams(-1, -1));
                  ImageView gaugeIcon = new ImageView(this);
                  gaugeIcon.setImageResource(HerdLookups.kindOf(kind).iconRes);
                  gaugeIcon.setImportantForAccessibility(2);
                  gauge.addView(gaugeIcon,
                        new FrameLayout.LayoutParams(factory.scale(Integer.valueOf(62)), factory.scale(Integer.valueOf(62)), 17));
                  gaugeRow.addView(gauge,
                        new LinearLayout.LayoutParams(factory.scale(Integer.valueOf(110)), factory.scale(Integer.valueOf(110))));
                  LinearLayout gaugeText = new LinearLayout(this);
                  gaugeText.setOrientation(1);
                  TextView percentView = ViewFactory.createTextWithDefaults(factory, TextFormat.withSuffix(percent, "%"), 44, 2130771976, 700, false, 16);
                  percentView.setLetterSpacing(-0.02F);
                  gaugeText.addView(percentView);
                  TextView memoryView = factory.createText("MEMORY ALMOST FULL", 14, 2130771968, 700, true);
                  memoryView.setLetterSpacing(0.08F);
                  memoryView.setPadding(0, factory.scale(6), 0, 0);
                  gaugeText.addView(memoryView);
                  ViewGroup.MarginLayoutParams gaugeTextParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
                  gaugeTextParams.setMarginStart(factory.scale(gap));
                  gaugeRow.addView(gaugeText, gaugeTextParams);
                  // Screen readers hear the capped percentage in words rather than the separate
                  // views.
                  gaugeRow.setContentDescription("Context " + percent + " percent full");
                  banner.addView(gaugeRow);
                  TextView warning = ViewFactory.createTextWithDefaults(factory,
                        HerdUtils.titleText(this, HerdUtils.agentNameOf(agent).concat(" will start forgetting how this session began."),
                        "Compacting keeps what matters."), 18, 2130771973, 500, false, 16);
                  warning.setLineSpacing(0.0F, 1.15F);
                  warning.setPadding(0, factory.scale(18), 0, 0);
                  banner.addView(warning);
                  // The compact button is offered only for the CLAUDE kind; it dispatches code 19
                  // through the shared actions.
                  if (HerdLookups.kindOf(kind) == claude) {
                     TextView compactButton = ViewFactory.createButtonWithDefaults(factory, "Compact and keep going", 0, 0, 0, new DispatchAction(19, actions, agent), 14);
                     LinearLayout.LayoutParams compactParams = new LinearLayout.LayoutParams(-1, -2);
                     compactParams.topMargin = factory.scale(20);
                     banner.addView(compactButton, compactParams);
                  }
               } else {
                  banner = null;
               }
            } else {
               banner = null;
            }
         }
      }

      if (banner != null) {
         content.addView(banner);
      }

      PageBuilder statusPages = this.theme();
      String statusLine = this.buildStatusLine();
      ConnectionState liveState = this.getSessionState().store.connection;
      ConnectionState live = ConnectionState.LIVE;
      // Text colour and dot colour both switch on whether the store's connection is LIVE.
      TextView statusLineView = PageBuilder.createLabel(statusPages, statusLine, liveState == live ? 2130771991 : 2130771973, 11.0F, 8);
      statusLineView.setCompoundDrawablesRelativeWithIntrinsicBounds(
            this.theme().createOvalDrawable(this.getSessionState().store.connection != live ? 2130771975 : 2130771991, 7), null,
            null, null);
      statusLineView.setCompoundDrawablePadding(this.theme().dp(6));
      // Live region 1 (polite) makes screen readers announce connection text changes without a
      // tap.
      statusLineView.setAccessibilityLiveRegion(1);
      statusLineView.setPadding(this.theme().dp(4), this.theme().dp(4), 0, this.theme().dp(10));
      content.addView(statusLineView);
      // A pending peer question for this agent adds an answer button, with the question cut to its
      // first 60 characters. It is hidden while the agent is dimmed.
      Peer peer = this.getSessionState().store.peerFor(agent.id);
      if (peer != null && !isDimmed) {
         TextView answerButton = ViewFactory.createButtonWithDefaults(this.views(), "Answer: ".concat(StringsKt.take(peer.question, 60)), 2130771968, 0, 0,
               new AgentClickListener(this, agent, 0), 12);
         LinearLayout.LayoutParams answerParams = new LinearLayout.LayoutParams(-1, -2);
         answerParams.bottomMargin = this.views().scale(12);
         content.addView(answerButton, answerParams);
      }

      // Seven actions are laid out in a grid. Each row uses AgentClickListener codes 1 through 7;
      // codes 0 and 8 serve the answer and terminal buttons.
      content.addView(this.theme()
            .createGrid(kotlin.collections.CollectionsKt.listOf(new LinearLayout[]{
               PageBuilder.createSettingRow(this.theme(), "Message", 2130837535, "The conversation", false, new AgentClickListener(this, agent, 1), 8),
               PageBuilder.createSettingRow(this.theme(), "Walkie", 2130837545, "Talk and hear back", false, new AgentClickListener(this, agent, 2), 8),
               PageBuilder.createSettingRow(this.theme(), "Show it", 2130837514, "Send a photo", false, new AgentClickListener(this, agent, 3), 8),
               PageBuilder.createSettingRow(this.theme(), "Terminal", 2130837525, "Live output", false, new AgentClickListener(this, agent, 4), 8),
               PageBuilder.createSettingRow(this.theme(), "Changes", 2130837518, "Review the diff", false, new AgentClickListener(this, agent, 5), 8),
               PageBuilder.createSettingRow(this.theme(), "Files", 2130837531, "Browse the repository", false, new AgentClickListener(this, agent, 6), 8),
               PageBuilder.createSettingRow(this.theme(), "Stop", 2130837541, "Interrupt the agent", false, new AgentClickListener(this, agent, 7), 8)}), 92));
      AgentSummary taskSummary = this.summary;
      if (taskSummary != null) {
         ArrayList tasks = taskSummary.tasks;
         ArrayList children = taskSummary.children;
         // Children come before tasks, so "isChild" below can tell them apart by membership in
         // children.
         ArrayList entries = new ArrayList(CollectionsKt.plus((java.util.Collection) children, (Iterable) tasks));
         if (!entries.isEmpty()) {
            // The two passes split entries on isAgent, keeping the order within each part.
            ArrayList agents = new ArrayList<>();
            for (Object entry : entries) {
               if (((ChildEntry) entry).isAgent) {
                  agents.add(entry);
               }
            }

            ArrayList others = new ArrayList<>();
            for (Object entry : entries) {
               if (!((ChildEntry) entry).isAgent) {
                  others.add(entry);
               }
            }

            // All subagents, then the last three other tasks, newest first.
            ArrayList shown = new ArrayList(CollectionsKt.plus((java.util.Collection) agents, (Iterable) CollectionsKt.asReversed(CollectionsKt.takeLast(others, 3))));
            // Example: five non-agent entries t1 to t5 plus agent entries a1 and a2 show as a1,
            // a2, t5, t4, t3.
            content.addView(this.theme().sectionTitle("Subagents & tasks"));
            for (ChildEntry entry : (ArrayList<ChildEntry>) shown) {
               // Membership uses equals on the entries. A task equal to some child would count as
               // a child.
               boolean isChild = children.contains(entry);
               LinearLayout row = new LinearLayout(this);
               row.setGravity(16);
               row.setMinimumHeight(this.views().scale(56));
               row.setClickable(true);
               // Each row gets a ToggleClickListener with the row and whether it is a child.
               row.setOnClickListener(new ToggleClickListener(this, row, isChild));
               row.setPadding(this.theme().dp(4), this.theme().dp(6), this.theme().dp(4), this.theme().dp(6));
               boolean isAgent = entry.isAgent;
               String entryStatus = entry.status;
               // Agent entries get one status colour, failed non-agents another, and everything
               // else a third.
               int statusColor = isAgent ? 2130771976 : entryStatus.equals("failed") ? 2130771974 : 2130771973;
               ViewFactory rowViews = this.views();
               String entryStatusUpper = entryStatus.toUpperCase(Locale.ROOT);
               row.addView(rowViews.createText(entryStatusUpper, 13, statusColor, 600, true),
                     new LinearLayout.LayoutParams(this.views().scale(Integer.valueOf(96)), -2));
               ViewFactory labelViews = this.views();
               int labelColor = entry.isAgent ? 2130771976 : 2130771973;
               TextView labelView = ViewFactory.createTextWithDefaults(labelViews, entry.label, 16, labelColor, 500, false, 16);
               labelView.setMaxLines(2);
               labelView.setEllipsize(TextUtils.TruncateAt.END);
               row.addView(labelView, new LinearLayout.LayoutParams(0, -2, 1.0F));
               ViewFactory ownerViews = this.views();
               String owner;
               // Owner label: a child shows its agentName, or "agent" when that is null; a task
               // shows "bash".
               if (isChild) {
                  owner = entry.agentName;
                  if (owner == null) {
                     owner = "agent";
                  }
               } else {
                  owner = "bash";
               }

               row.addView(ownerViews.createText(owner, 13, 2130771973, 500, true));
               content.addView(row);
            }
         }
      }

      content.addView(this.theme().sectionTitle("Activity"));
      List activityEvents = this.events;
      if (activityEvents == null) {
         content.addView(this.theme().note("Loading…"));
      } else {
         // The loop below returns after setContentView once every event is drawn. That means
         // "Nothing yet." is reached only for an empty list.
         if (!activityEvents.isEmpty()) {
            // The last twelve events, newest first.
            List recent = CollectionsKt.takeLast(activityEvents, 12); ListIterator reversed = recent.listIterator(recent.size());
            while (true) {
               if (!reversed.hasPrevious()) {
                  this.setContentView(root);
                  return;
               }

               HerdEvent event = (HerdEvent) reversed.previous();
               LinearLayout row = new LinearLayout(this);
               row.setGravity(16);
               row.setPadding(this.theme().dp(4), this.theme().dp(6), this.theme().dp(4), this.theme().dp(6));
               // Row text falls back from the payload's "summary" to its "kind". If both are
               // blank, it uses the part of the type after the last dot; "agent.started" gives
               // "started".
               String text = event.payload.optString("summary");
               boolean blank = StringsKt.isBlank(text);
               String type = event.type;
               if (blank) {
                  text = event.payload.optString("kind");
                  if (StringsKt.isBlank(text)) {
                     text = StringsKt.substringAfterLast(type, '.', type);
                  }
               }

               // The left label always shows that type suffix, and the right label shows how long
               // ago the event happened.
               row.addView(PageBuilder.createLabel(this.theme(), StringsKt.substringAfterLast(type, '.', type), 2130771968, 10.0F, 8),
                     new LinearLayout.LayoutParams(this.theme().dp(84), -2));
               TextView textView = PageBuilder.createBodyText(this.theme(), text, 14.0F, 4);
               textView.setMaxLines(2);
               textView.setEllipsize(TextUtils.TruncateAt.END);
               row.addView(textView, new LinearLayout.LayoutParams(0, -2, 1.0F));
               row.addView(PageBuilder.createLabel(this.theme(), HerdUtils.formatAgo(event.time, false), 2130771975, 10.0F, 8));
               content.addView(row);
            }
         }

         content.addView(this.theme().note("Nothing yet."));
      }

      this.setContentView(root);
   }

   /** This screen's page kit: the app-wide view kit, plus section titles. */
   public static final class PageBuilder extends app.ui.ViewFactory {
      /**
       * Made by theme() with this activity as its context.
       */
      public PageBuilder(android.content.Context context) {
         super(context);
      }

      /**
       * Passes straight through to the kit's section builder.
       */
      public final TextView sectionTitle(String title) {
         return section(title);
      }
   }

   /**
    * Cached page kit, filled on the first call to theme().
    */
   private PageBuilder pageBuilder;

   /** The page kit, made on first use. */
   public final PageBuilder theme() {
      // Built once and reused, so every redraw shares one kit.
      if (this.pageBuilder == null) {
         this.pageBuilder = new PageBuilder(this);
      }
      return this.pageBuilder;
   }

   /**
    * The connection line: the connection state in words and, while the herd is not live, how long
    * ago it was last synced.
    */
   public final String buildStatusLine() {
      // Example: when not live and a sync time exists, the text is the connection label followed
      // by " · synced " and the formatAgo text. When live, or when no sync time is known, only the
      // label is shown.
      AgentStore store = this.getSessionState().store;
      String label = this.connectionLabel();
      if (store.connection == ConnectionState.LIVE || store.syncedAt == null) {
         return label;
      }
      return label + " · synced " + HerdUtils.formatAgo(store.syncedAt, false);
   }

   /**
    * Forces the lazy value on first call and casts it to ViewFactory.
    */
   public final ViewFactory views() {
      return (ViewFactory) this.themeHolder.getValue();
   }

   @Override
   public final void onPause() {
      // The active session is cleared only when it still equals this screen's id, so a screen that
      // has already taken over keeps its claim. The resume point is then reloaded from the store
      // before super.onPause runs.
      if (Intrinsics.areEqual(this.getSessionState().store.activeSession, this.getSessionId())) {
         AgentStore store = this.getSessionState().store;
         store.activeSession = null;
         store.agentResumePoint = store.load();
      }

      super.onPause();
   }

   @Override
   public final void onResume() {
      // super.onResume runs first. This session id is then written as the store's active session;
      // when the id is null, the resume point is reloaded instead.
      super.onResume();
      AgentStore store = this.getSessionState().store;
      if ((store.activeSession = this.getSessionId()) == null) {
         store.agentResumePoint = store.load();
      }

      String sessionId = this.getSessionId();
      // Without a session id, no reads are started.
      if (sessionId == null) {
         return;
      }

      // Two reads are launched for this session, with their results handed to AgentReadResult
      // codes 2 and 3 on this screen.
      this.launchSend(new AgentRead(0, sessionId), new AgentReadResult(this, 2));
      this.launchSend(new AgentRead(1, this, sessionId), new AgentReadResult(this, 3));
   }
}
