package app.actions;

import agent.AgentCompanion;
import app.chat.ChatConfig;
import realtime.CallbackRegistry;
import speech.ClipResult;

/**
 * Runs the agent calls with the stored config and sink for the registry it is given.
 */
public final class CallsLambda implements L.l_2 {
    public final int kind;
    public final ChatViewModel chat;
    public final ChatConfig config;
    public final ClipResult sink;

    public CallsLambda(ChatViewModel chatViewModel, ChatConfig config, ClipResult clipResult, int kind) {
        this.kind = kind;
        this.chat = chatViewModel;
        this.config = config;
        this.sink = clipResult;
    }

    @Override
    public final Object d(Object arg) {
        int i = this.kind;
        CallbackRegistry calls = (CallbackRegistry) arg;
        // Both branches are identical, so kind does not affect the result.
        switch (i) {
            case 0:
                M.l_2.e(calls, "calls");
                this.chat.store.getClass();
                return AgentCompanion.runCalls(this.config, this.sink, calls);
            default:
                M.l_2.e(calls, "calls");
                this.chat.store.getClass();
                return AgentCompanion.runCalls(this.config, this.sink, calls);
        }
    }
}
