package app.actions;

import audio.ClipResult;
import core.RealtimeSession;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Suspend state for TurnRunner.sendUtterance.
public final class UtteranceContinuation extends ContinuationImpl {
    public TurnRunner chat;
    public ConversationState state;
    public RealtimeSession realtimeSession;
    public Object session;
    public Object extra;
    public ClipResult clip;
    public Object result;

    public int label;

    public UtteranceContinuation(TurnRunner runner, ContinuationImpl baseContinuation) {
        super(baseContinuation);
        this.outer = runner;
    }

    public final TurnRunner outer;
    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit marks a resumption from this state, so sendUtterance reads its saved
        // fields instead of the null arguments passed here.
        this.label |= Integer.MIN_VALUE;
        return TurnRunner.sendUtterance(outer, null, null, this);
    }
}
