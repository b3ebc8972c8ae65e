/*
 * Plays a short hop on the sheep image and opens the chosen screen only when the upward move ends,
 * starting the move back down at the same moment.
 */
package app.drawer;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.terminal.Agent;
import dev.dalsavik.herdr.ui.AgentActivity;
import dev.dalsavik.herdr.ui.DecisionActivity;
import dev.dalsavik.herdr.ui.HerdActivity;

/**
 * Tap on the focused sheep: it hops, then its agent opens (its decision when it waits on an
 * unanswered question).
 */
public final class CardClick implements View.OnClickListener {
    private final HerdActivity activity;
    private final FrameLayout layout;
    private final ImageView sheep;
    private final Agent agent;
    private final int kind;

    public CardClick(HerdActivity activity, FrameLayout layout, ImageView sheep, Agent agent, int kind) {
        this.activity = activity;
        this.layout = layout;
        this.sheep = sheep;
        this.agent = agent;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        // Chosen at tap time: a decision present and not answered opens DecisionActivity; no
        // decision, or an answered one, opens AgentActivity.
        Class<?> screen = agent.decision != null && !agent.answered ? DecisionActivity.class : AgentActivity.class;
        // The lift is 12 scaled by the view factory, taking 90 ms up and 90 ms back down.
        sheep.animate().translationY(-activity.viewFactory().scale(12)).setDuration(90)
                .withEndAction(() -> {
                    sheep.animate().translationY(0f).setDuration(90).start();
                    activity.startActivityForSession(screen, agent.sessionId);
                }).start();
    }
}
