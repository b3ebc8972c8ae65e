package app.actions;

import kotlin.jvm.internal.Intrinsics;

import app.chat.ChatConfig;
import speech.ChatSink;

public final class ConversationTurn {
    public final long turnId;
    public String conversation;
    public final realtime.CallRegistry input;
    public final ChatConfig sttConfig;

    /**
     * stopped, draftText and errorText are volatile so writes are seen across threads. cancelled,
     * pendingTask, inputState and finished have no such guarantee.
     */
    public volatile boolean stopped;
    public volatile String draftText;
    public volatile String errorText;
    public boolean cancelled;
    public java.util.concurrent.Future pendingTask;
    public ChatSink inputState;
    /**
     * StringBuffer synchronizes each call, so separate appends do not corrupt each other.
     */
    public final StringBuffer transcript = new StringBuffer();
    public boolean finished;

    public ConversationTurn(long turnId, String conversation, realtime.CallRegistry input, ChatConfig sttConfig) {
        Intrinsics.checkNotNullParameter(conversation, "conversation");
        Intrinsics.checkNotNullParameter(input, "input");
        Intrinsics.checkNotNullParameter(sttConfig, "sttConfig");
        this.turnId = turnId;
        this.conversation = conversation;
        this.input = input;
        this.sttConfig = sttConfig;
    }
}
