/*
 * Holds the state of one conversation turn. It keeps the fixed turn id, the call registry and the
 * config, along with the conversation key, flags and reply text that other code fills in while the
 * turn runs.
 */
package app.actions;

import kotlin.jvm.internal.Intrinsics;

import app.chat.ChatConfig;
import speech.ChatSink;

public final class ConversationTurn {
    public final long turnId;
    public String conversation;
    public final realtime.CallRegistry calls;
    public final ChatConfig config;

    /**
     * stopped, runId and errorText are volatile so writes are seen across threads. cancelled,
     * pendingTask, speechSink and finished have no such guarantee.
     */
    public volatile boolean stopped;
    public volatile String runId;
    public volatile String errorText;
    public boolean cancelled;
    public java.util.concurrent.Future pendingTask;
    public ChatSink speechSink;
    /**
     * StringBuffer synchronizes each append, so several threads can add to the transcript without
     * extra locking.
     */
    public final StringBuffer transcript = new StringBuffer();
    public boolean finished;

    /**
     * Rejects a null conversation, calls or config before any field is set. The primitive turnId
     * needs no check.
     */
    public ConversationTurn(long turnId, String conversation, realtime.CallRegistry calls, ChatConfig config) {
        Intrinsics.checkNotNullParameter(conversation, "conversation");
        Intrinsics.checkNotNullParameter(calls, "calls");
        Intrinsics.checkNotNullParameter(config, "config");
        this.turnId = turnId;
        this.conversation = conversation;
        this.calls = calls;
        this.config = config;
    }
}
