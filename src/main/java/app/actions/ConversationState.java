package app.actions;

import app.chat.ChatConfig;

import realtime.CallbackRegistry;

/** What a voice step works with: the conversation, the config taken at the press, its calls. */
public final class ConversationState {
    public final String conversation;
    public final ChatConfig config;
    public final CallbackRegistry calls;

    public ConversationState(String conversation, ChatConfig config, CallbackRegistry calls) {
        this.conversation = conversation;
        this.config = config;
        this.calls = calls;
    }
}
