/*
 * Routes clicks from many screens through one listener: the integer kind picks a branch, which
 * casts target and payload to the types that branch expects and acts on them. Most branches open
 * an activity for an agent's session, update a field on the target activity and redraw it, or
 * submit a prompt to send. A mismatched kind, target and payload fails with ClassCastException at
 * click time, so each creator must pair them as its branch reads them.
 */
package app.actions;

import android.view.View;

import dev.dalsavik.ChatsActivity;
import dev.dalsavik.QuickControlsActivity;
import dev.dalsavik.herdr.ui.AgentActivity;
import dev.dalsavik.herdr.ui.DecisionActivity;
import dev.dalsavik.herdr.ui.DelegateActivity;
import dev.dalsavik.herdr.ui.HerdActivity;
import dev.dalsavik.herdr.ui.HerdActivityFeed;
import dev.dalsavik.herdr.ui.HerdListActivity;
import dev.dalsavik.herdr.ui.HerdrSettingsActivity;
import dev.dalsavik.herdr.ui.ModelActivity;
import dev.dalsavik.herdr.ui.TerminalActivity;
import dev.dalsavik.herdr.ui.WalkieActivity;

import java.util.Iterator;
import java.util.List;

import app.chat.ConversationSummary;
import app.chat.SpeechConfig;
import app.drawer.Flock;
import app.drawer.ResultHandler;
import app.drawer.SendPrompt;
import app.drawer.TerminalCommand;
import app.terminal.Agent;
import app.terminal.Choice;
import kotlin.collections.CollectionsKt;
import app.actions.ActionListener;

public final class ClickHandler implements View.OnClickListener {
    /**
     * The receiver of the click's effect; its type depends on kind, a SpeechConfig for kind 8 and
     * otherwise an activity or listener.
     */
    public final Object target;
    /**
     * The clicked item's data, such as an Agent, Flock, model name or command; for kind 8 it holds
     * the settings activity instead.
     */
    public final Object payload;
    public final int kind;

    public ClickHandler(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        // Held locally because kinds 5 and 7 choose between it and AgentActivity.
        Class<DecisionActivity> decisionClass = DecisionActivity.class;
        Object target = this.target;
        Object payload = this.payload;
        int kind = this.kind;
        switch (kind) {
            case 0:
                ChatsActivity chatsActivity = (ChatsActivity) target;
                // Makes the tapped conversation current in history, then closes the chats screen.
                chatsActivity.getApp().getHistory().selectConversation(((ConversationSummary) payload).id);
                chatsActivity.finish();
                return;
            case 1:
                QuickControlsActivity quickControlsActivity = (QuickControlsActivity) target;
                // Stores the payload Boolean as the audio route override before refresh, so the
                // redrawn controls read the new value.
                audio.AudioRouteCheck.setOverride((Boolean) payload);
                quickControlsActivity.refresh();
                return;
            case 2:
                ((AgentActivity) target).startActivityForSession(ModelActivity.class, ((Agent) payload).sessionId);
                return;
            case 3:
                ((DelegateActivity) target).startActivityForSession(ModelActivity.class, ((Choice) payload).sessionId);
                return;
            case 4:
                Flock flock = (Flock) payload;
                HerdActivity herdActivity = (HerdActivity) target;
                herdActivity.selectedHost = flock.host;
                List agents = flock.agents;
                Iterator it = agents.iterator();
                // Pick the first agent that needs attention and is not yet answered, else the first agent.
                Agent waiting = null;
                while (it.hasNext()) {
                    Agent candidate = (Agent) it.next();
                    if (candidate.state.needsAttention() && !candidate.answered) {
                        waiting = candidate;
                        break;
                    }
                }
                Agent selected = waiting;
                // No waiting agent was found, so the first agent is used; a flock with no agents
                // throws IndexOutOfBoundsException here.
                if (selected == null) {
                    selected = (Agent) agents.get(0);
                }
                herdActivity.selectedAgent = selected.id;
                herdActivity.refresh();
                return;
            case 5:
                Agent agent = (Agent) payload;
                // As in case 7, an answered decision goes to AgentActivity.
                Class<?> targetClass = (agent.decision == null || agent.answered) ? AgentActivity.class : decisionClass;
                String sessionId = agent.sessionId;
                ((HerdActivityFeed) target).startActivityForSession(targetClass, sessionId);
                return;
            case 6:
                ((HerdActivityFeed) target).startActivityForSession(AgentActivity.class, (String) payload);
                return;
            case 7:
                Agent agentSnapshot = (Agent) payload;
                // Example: a decision present with answered false opens DecisionActivity; a null
                // decision, or answered true, opens AgentActivity.
                Class<?> activityClass = (agentSnapshot.decision == null || agentSnapshot.answered) ? AgentActivity.class : decisionClass;
                String snapshotSessionId = agentSnapshot.sessionId;
                ((app.drawer.HerdrActivity) target).startActivityForSession(activityClass, snapshotSessionId);
                return;
            case 8:
                boolean enabled = ((SpeechConfig) target).enabled;
                HerdrSettingsActivity activity = (HerdrSettingsActivity) payload;
                // Speech off: only a toast, nothing is sent.
                if (!enabled) {
                    activity.toast("Speech is off in robotOS settings");
                    return;
                } else {
                    // With speech enabled, sends a fixed spoken greeting through the session
                    // state.
                    activity.getSessionState().sendText("Hi. I'll tell you when a sheep needs you.", new CheckValueSupplier(2));
                    return;
                }
            case 9:
                ModelActivity modelActivity = (ModelActivity) target;
                // The picked model name is stored on the activity and render redraws with it.
                modelActivity.selectedModel = (String) payload;
                modelActivity.render();
                return;
            case 10:
                TerminalActivity terminalActivity = (TerminalActivity) target;
                Agent terminalAgent = terminalActivity.currentAgent();
                // With no current agent the click does nothing; otherwise the command runs against
                // that agent and its result goes to a ResultHandler bound to the same activity.
                if (terminalAgent != null) {
                    String command = (String) payload;
                    TerminalCommand terminalCommand = new TerminalCommand(terminalAgent, command, 1);
                    ResultHandler resultHandler = new ResultHandler(terminalActivity, 1);
                    terminalActivity.runCommand(terminalCommand, resultHandler);
                    return;
                }
                return;
            case 11:
                Agent limitedAgent = (Agent) payload;
                String name = limitedAgent.name();
                StringBuilder sb = new StringBuilder();
                // Example: an agent named build on host alpha gives “Sends “/model sonnet”, then
                // “continue”, to build on alpha. Sonnet may have its own limit.”
                sb.append("Sends “/model sonnet”, then “continue”, to ");
                sb.append(name);
                sb.append(" on ");
                String description = sb.append(limitedAgent.machine).append(". Sonnet may have its own limit.").toString();
                // The two prompts go in this order, the model switch before continue, inside one
                // SendPrompt.
                List prompts = CollectionsKt.listOf(new String[]{"/model sonnet", "continue"});
                SendPrompt prompt = new SendPrompt(description, prompts);
                ((ActionListener) target).submit(prompt);
                return;
            default:
                ((WalkieActivity) target).selectChannel(((Agent) payload).sessionId);
                return;
        }
    }
}
