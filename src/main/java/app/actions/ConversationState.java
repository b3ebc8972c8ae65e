package app.actions;

import app.chat.ChatConfig;

import realtime.CallRegistry;

/** What a voice step works with: the conversation, the config taken at the press, its calls. */
public final class ConversationState {
    public final String conversation;
    public final ChatConfig config;
    public final CallRegistry calls;

    public ConversationState(String conversation, ChatConfig config, CallRegistry calls) {
        this.conversation = conversation;
        this.config = config;
        this.calls = calls;
    }
}
