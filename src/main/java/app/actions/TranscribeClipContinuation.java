package app.actions;

import audio.ClipResult;
import app.chat.ChatConfig;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Suspend state for TurnRunner.transcribeClip.
public final class TranscribeClipContinuation extends ContinuationImpl {
    public TurnRunner chat;
    public ConversationState state;
    public ClipResult clip;
    public ChatConfig config;
    public Object result;

    public int label;

    public TranscribeClipContinuation(TurnRunner runner, ContinuationImpl baseContinuation) {
        super(baseContinuation);
        this.outer = runner;
    }

    public final TurnRunner outer;
    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit marks a resumption from this state, so transcribeClip reads its saved
        // fields instead of the null arguments passed here.
        this.label |= Integer.MIN_VALUE;
        return TurnRunner.transcribeClip(outer, null, null, this);
    }
}
