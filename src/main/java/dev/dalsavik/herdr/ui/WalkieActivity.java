/*
 * Turns spoken words into messages to one chosen agent. redraw rebuilds the whole page from the
 * session's agent store. That page has a row of chips for the visible agents, a status line, an
 * optional answer button and a hold-to-talk button. A chip tap changes channel and redraws.
 * Holding the button drives the app's push-to-talk, and the finished transcript arrives through
 * say. The transcript is then sent to the channel's agent, and the receipt is shown as a notice.
 */
package dev.dalsavik.herdr.ui;

import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.actions.DispatchAction;
import app.drawer.AgentKind;
import app.drawer.ViewFactory;
import app.drawer.HerdrActivity;
import app.drawer.WalkieAction;
import app.json.HerdUtils;
import app.terminal.Agent;
import app.terminal.AgentState;
import dev.dalsavik.PttService;
import dev.dalsavik.R;

/**
 * Walkie-talkie to the herd: pick an agent as the channel, hold the talk button and speak; the
 * words are sent to that agent as a message. An agent waiting on a decision opens the decision
 * screen instead.
 */
public final class WalkieActivity extends HerdrActivity {
    private String channel;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null; redraw then falls back to the first visible agent.
        channel = getSessionId();
    }

    /** Makes {@code sessionId} the agent the next words go to. */
    public void selectChannel(String sessionId) {
        channel = sessionId;
        redraw();
    }

    @Override
    public void redraw() {
        ViewFactory ui = new ViewFactory(this);
        List<Agent> agents = new ArrayList<>();
        // Hidden and archived agents get no chip, but the selected agent below is looked up in the
        // whole store, not in this filtered list.
        for (Agent agent : getSessionState().agentStore.list()) if (!agent.hidden && !agent.archived) agents.add(agent);
        // The fallback fills the channel only while it is unset; a channel that no longer matches
        // a visible agent is kept as it is.
        if (channel == null && !agents.isEmpty()) channel = agents.get(0).sessionId;
        Agent selected = getSessionState().agentStore.find(channel);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(ui.scale(18), ui.scale(18), ui.scale(18), ui.scale(18));
        page.setBackgroundColor(getColor(R.color.bg));
        LinearLayout header = new LinearLayout(this);
        // Weight 1 with zero width lets the title take all the space the Close pill doesn't need.
        header.addView(ui.createTitle("Walkie", 28), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(ui.createPillButton("Close", R.color.raised, R.color.text, 44, v -> new WalkieAction(this, 0).invoke()));
        page.addView(header);

        LinearLayout chips = new LinearLayout(this);
        for (Agent agent : agents) {
            // The channel's chip takes its agent kind's colours; every other chip uses the surface
            // and text colours.
            boolean isChannel = agent.sessionId.equals(channel);
            AgentKind kind = AgentKind.of(agent.kind);
            TextView chip = ui.createPillButton(HerdUtils.agentTitleOf(agent), isChannel ? kind.chipColor : R.color.surface,
                    isChannel ? kind.textColor : R.color.text, 48, v -> selectChannel(agent.sessionId));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMarginEnd(ui.scale(8));
            chips.addView(chip, params);
        }
        HorizontalScrollView chipRow = new HorizontalScrollView(this);
        chipRow.addView(chips);
        page.addView(chipRow);

        status = ui.createText(selected == null ? "No agent to talk to." : "Hold to talk to " + HerdUtils.agentNameOf(selected) + ".",
                20, R.color.text, 500, false);
        status.setPadding(0, ui.scale(16), 0, ui.scale(16));
        // Zero height with weight 1 makes the status line fill the leftover height, which pushes
        // the talk button to the bottom of the page.
        page.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // The answer button appears only while the selected agent's state is APPROVAL_REQUIRED.
        if (selected != null && selected.state == AgentState.APPROVAL_REQUIRED) {
            page.addView(ui.createPillButton("Answer its question", R.color.raised, R.color.text, 52,
                    v -> new DispatchAction(20, this, selected).invoke()));
        }
        TextView talk = ui.createPillButton("Hold to talk", R.color.accent, R.color.on_accent, 96, null);
        // Held, the app's push-to-talk records; its transcript comes back through say.
        talk.setOnTouchListener((view, event) -> {
            // The service instance is read on each event because it can appear after the button is
            // built.
            PttService ptt = PttService.instance;
            // With no service yet, only a DOWN starts push-to-talk; the events that follow in that
            // same press are ignored. With a service running, DOWN sets pressed to true, and UP or
            // CANCEL sets it to false. MOVE is skipped so dragging doesn't toggle the state.
            if (ptt == null && event.getAction() == MotionEvent.ACTION_DOWN) getApp().getTurns().startPushToTalk();
            else if (ptt != null && event.getAction() != MotionEvent.ACTION_MOVE) ptt.setPressed(event.getAction() == MotionEvent.ACTION_DOWN);
            // Returning true keeps every event of the gesture coming to this listener and stops
            // the button's own touch handling.
            return true;
        });
        // A disabled view doesn't pass touches to its OnTouchListener, so the button does nothing
        // while no agent is selected.
        talk.setEnabled(selected != null);
        page.addView(talk);
        setContentView(page);
    }

    /** The words of a push-to-talk press (side button or Hold to talk) go to the channel. */
    @Override
    public void say(String text) {
        sendWords(text);
    }

    private void sendWords(String words) {
        Agent agent = getSessionState().agentStore.find(channel);
        // The agent is looked up again at send time, so a channel whose agent has left the store,
        // or words that are blank, only update the status line.
        if (agent == null || words.isBlank()) {
            status.setText("Nothing came through.");
            return;
        }
        // The status shows the words and their target before the send finishes; the receipt
        // arrives later as a separate notice.
        status.setText("“" + words + "” → " + HerdUtils.agentTitleOf(agent));
        // The message is addressed by the agent's generation and session id as read at this
        // moment. Receipt handling returns Unit because the callback is a Kotlin function called
        // from Java.
        runTask(client -> ((app.relay.SessionClient) client).sendMessage(agent.generation, agent.sessionId, words),
                receipt -> {
                    showNotice(HerdrActivity.describeOutcome((app.terminal.Receipt) receipt));
                    return kotlin.Unit.INSTANCE;
                });
    }
}
