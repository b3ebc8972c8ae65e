package app.actions;

import app.relay.SessionClient;
import app.terminal.Agent;

import kotlin.jvm.functions.Function1;

/**
 * A text request for one agent, run through an activity's runTask with the session client.
 * Kinds 0 (a diff hunk) and 2 (terminal lines or a selection) ask the agent to explain the text
 * without changing anything; kind 1 sends the text as a message.
 */
public final class TextAction implements Function1 {
    public final Agent agent;
    public final String text;
    public final int kind;

    public TextAction(Agent agent, String text, int kind) {
        this.agent = agent;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        SessionClient client = (SessionClient) value;
        Agent agent = this.agent;
        if (this.kind == 1) {
            return client.sendMessage(agent.generation, agent.id, this.text);
        }
        return client.explain(agent.generation, agent.id, this.text);
    }
}
