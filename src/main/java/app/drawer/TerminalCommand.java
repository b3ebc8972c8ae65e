package app.drawer;

import java.util.Collections;

import app.relay.SessionClient;
import app.terminal.Agent;
import app.terminal.Receipt;
import kotlin.jvm.functions.Function1;

/**
 * A terminal request for one agent, run with the session client: kind 0 presses the key named by
 * {@code payload}; kind 1 types the command {@code payload} and enters it.
 */
public final class TerminalCommand implements Function1<SessionClient, Receipt> {
    public final Agent agent;
    public final String payload;
    public final int kind;

    public TerminalCommand(Agent agent, String payload, int kind) {
        this.agent = agent;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public Receipt invoke(SessionClient client) {
        if (kind == 0) {
            return client.sendKeys(agent.generation, agent.sessionId, Collections.singletonList(payload));
        }
        return client.sendMessage(agent.generation, agent.sessionId, payload);
    }
}
