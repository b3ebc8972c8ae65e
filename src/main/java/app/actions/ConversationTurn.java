package app.actions;

import app.chat.ChatConfig;
import speech.ChatSink;

public final class ConversationTurn {
    public final long turnId;
    public String conversation;
    public final U.f_2 input;
    public final ChatConfig sttConfig;

    /**
     * stopped, draftText and errorText are volatile so writes are seen across threads. cancelled,
     * pendingTask, inputState and finished have no such guarantee.
     */
    public volatile boolean stopped;
    public volatile String draftText;
    public volatile String errorText;
    public boolean cancelled;
    public R.f0_2 pendingTask;
    public ChatSink inputState;
    /**
     * StringBuffer synchronizes each call, so separate appends do not corrupt each other.
     */
    public final StringBuffer transcript = new StringBuffer();
    public boolean finished;

    public ConversationTurn(long turnId, String conversation, U.f_2 input, ChatConfig sttConfig) {
        M.l_2.e(conversation, "conversation");
        M.l_2.e(input, "input");
        M.l_2.e(sttConfig, "sttConfig");
        this.turnId = turnId;
        this.conversation = conversation;
        this.input = input;
        this.sttConfig = sttConfig;
    }
}
