package app.actions;

import audio.ClipResult;
import core.RealtimeSession;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Suspend state for ChatViewModel.stepTwo.
public final class FlowContinuationTwo extends ContinuationImpl {
    public ChatViewModel stateOne;
    public ConversationState stateTwo;
    public RealtimeSession stateThree;
    public Object stateFour;
    public Object stateFive;
    public ClipResult stateSix;
    public Object result;

    public int flags;

    public FlowContinuationTwo(ChatViewModel chatViewModel, ContinuationImpl baseContinuation) {
        super(baseContinuation);
        this.outer = chatViewModel;
    }

    public final ChatViewModel outer;
    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit marks a resumption from this state, so stepTwo reads its saved
        // fields instead of the null arguments passed here.
        this.flags |= Integer.MIN_VALUE;
        return ChatViewModel.stepTwo(outer, null, null, this);
    }
}
