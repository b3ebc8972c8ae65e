/*
 * Renders one agent's pending question and answers it, rebuilding the whole screen in redraw from
 * the current agent, its peer entry in the agent store, and the fields state, receipt, answer and
 * lastStatus. state decides what the middle area holds: option buttons while OPEN with a peer, a
 * sending note in DEFAULT, the last status with an optional re-check afterwards, or a closed
 * notice when the peer is gone. showStatus is where outcomes come in: it stores the text, moves
 * DEFAULT to ANSWERED and redraws before passing the text on.
 */
package dev.dalsavik.herdr.ui;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.actions.ThreeArgAction;
import app.actions.DispatchAction;
import app.drawer.AgentKind;
import app.drawer.DecisionState;
import app.drawer.ViewFactory;
import app.drawer.HerdrActivity;
import app.json.HerdUtils;
import app.terminal.Agent;
import app.terminal.Option;
import app.terminal.Peer;
import app.terminal.Receipt;
import app.terminal.ReceiptStatus;
import dev.dalsavik.R;

/**
 * One agent's open question: the question, the command it is about, and its options. Tapping an
 * option sends it (numbered from 1, as the agent's prompt numbers them); afterwards the agent or
 * its terminal can be opened.
 */
public final class DecisionActivity extends HerdrActivity {
    public DecisionState state = DecisionState.OPEN;
    /** The answer sent and its receipt, once it comes back. */
    public Receipt receipt;
    public Option answer;
    /**
     * Text of the last showStatus call; once set, it replaces the options unless the state is
     * DEFAULT or OPEN with a live peer.
     */
    private String lastStatus;

    @Override
    public void showStatus(String text) {
        lastStatus = text;
        // Only DEFAULT advances; OPEN and ANSWERED stay as they are, so a status that arrives
        // while OPEN with a peer redraws but keeps the option buttons.
        if (state == DecisionState.DEFAULT) state = DecisionState.ANSWERED;
        redraw();
        super.showStatus(text);
    }

    @Override
    public void redraw() {
        ViewFactory ui = new ViewFactory(this);
        Agent agent = findSession();
        // The peer supplies the question, detail and options; null means the store has no open
        // entry for this session.
        Peer peer = agent == null ? null : getSessionState().agentStore.findPeer(agent.sessionId);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(ui.scale(22), ui.scale(22), ui.scale(22), ui.scale(18));
        page.setBackgroundColor(getColor(R.color.bg));
        if (agent == null) {
            page.addView(ui.createTitle("This agent is gone.", 26));
            page.addView(ui.createPillButton("Back", R.color.raised, R.color.text, 60, v -> finish()));
            setContentView(page);
            return;
        }
        AgentKind kind = AgentKind.of(agent.kind);
        page.addView(ui.createText((kind.label + " · " + agent.host).toUpperCase(java.util.Locale.ROOT), 14, R.color.accent, 600, true));
        // Falls back to a generic prompt when there is no peer or its question is blank.
        String question = peer != null && !peer.question.isBlank() ? peer.question
                : HerdUtils.agentNameOf(agent) + " is waiting on you.";
        // Long questions get a smaller title: 81 characters gives size 22, while 80 gives 28.
        TextView title = ui.createTitle(question, question.length() > 80 ? 22 : 28);
        title.setPadding(0, ui.scale(8), 0, ui.scale(8));
        page.addView(title);
        if (peer != null && peer.detail != null && !peer.detail.isBlank()) {
            TextView detail = ui.createText(peer.detail, 15, R.color.text_secondary, 500, false);
            detail.setTypeface(android.graphics.Typeface.MONOSPACE);
            detail.setBackground(ui.roundedBackground(R.color.surface, 16));
            detail.setPadding(ui.scale(12), ui.scale(10), ui.scale(12), ui.scale(10));
            page.addView(detail);
        }
        LinearLayout options = new LinearLayout(this);
        options.setOrientation(LinearLayout.VERTICAL);
        if (state == DecisionState.OPEN && peer != null) {
            for (Option option : peer.options) {
                // Labels are shown 1-based, so index 0 becomes "1. …", and it is the only option
                // drawn in the accent colors.
                TextView button = ui.createPillButton((option.index + 1) + ". " + option.label,
                        option.index == 0 ? R.color.accent : R.color.raised, option.index == 0 ? R.color.on_accent : R.color.text, 56,
                        v -> new ThreeArgAction(this, peer, option, 3).invoke());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = ui.scale(8);
                options.addView(button, params);
            }
        } else if (state == DecisionState.DEFAULT) {
            options.addView(ui.createText("Sending…", 18, R.color.text_secondary, 500, false));
        } else if (lastStatus != null) {
            options.addView(ui.createText(lastStatus, 18, R.color.text, 500, false));
            // An answer neither accepted nor rejected can be looked up again.
            if (receipt != null && receipt.status != ReceiptStatus.ACCEPTED && receipt.status != ReceiptStatus.REJECTED) {
                options.addView(ui.createPillButton("Check status", R.color.accent, R.color.on_accent, 56,
                        v -> new ThreeArgAction(this, receipt, answer, 2).invoke()));
            }
        } else if (peer == null) {
            options.addView(ui.createText("The question isn’t open any more.", 18, R.color.text_secondary, 500, false));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(options);
        page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setWheelScrollTarget(scroll);
        LinearLayout footer = new LinearLayout(this);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        // "Open agent" is always offered; "Terminal" needs the peer, and when both are present
        // their matching 1f weights split the row equally.
        footer.addView(ui.createPillButton("Open agent", R.color.raised, R.color.text, 52, v -> new DispatchAction(9, this, agent).invoke()),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        if (peer != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            params.setMarginStart(ui.scale(8));
            footer.addView(ui.createPillButton("Terminal", R.color.raised, R.color.text, 52, v -> new DispatchAction(10, this, peer).invoke()), params);
        }
        page.addView(footer);
        setContentView(page);
    }
}
