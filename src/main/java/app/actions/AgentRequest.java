package app.actions;

import app.relay.SessionClient;
import app.terminal.Agent;

import kotlin.jvm.functions.Function1;

import java.util.List;

/**
 * Bridge requests run through an activity's runTask: given the session client, each sends one
 * action for an agent and returns its receipt.
 * <ul>
 * <li>5: an agent command (first argument) for the agent (second).</li>
 * <li>7: approves a reviewed revision (agent, revision).</li>
 * <li>9: a list of prompts sent in order (prompts, agent); the last receipt is returned, and
 * sending stops at the first prompt that was not accepted.</li>
 * </ul>
 */
public final class AgentRequest implements Function1 {
    public final int kind;
    public final Object first;
    public final Object second;

    public AgentRequest(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object value) {
        SessionClient client = (SessionClient) value;
        switch (this.kind) {
            case 5: {
                app.drawer.AgentCommand command = (app.drawer.AgentCommand) this.first;
                Agent agent = (Agent) this.second;
                return client.sendMessage(agent.generation, agent.id, command.text);
            }
            case 7: {
                Agent agent = (Agent) this.first;
                app.terminal.RevisionInfo revision = (app.terminal.RevisionInfo) this.second;
                return client.review(agent.id, revision.revision, null, null, null, true);
            }
            default: {
                List prompts = (List) this.first;
                Agent agent = (Agent) this.second;
                app.terminal.Receipt receipt = null;
                for (Object prompt : prompts) {
                    receipt = client.sendMessage(agent.generation, agent.id, (String) prompt);
                    if (receipt.status != app.terminal.ReceiptStatus.ACCEPTED) break;
                }
                return receipt;
            }
        }
    }
}
