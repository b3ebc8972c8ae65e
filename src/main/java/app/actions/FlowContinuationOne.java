package app.actions;

import audio.ClipResult;
import app.chat.ChatConfig;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Suspend state for ChatViewModel.stepOne.
public final class FlowContinuationOne extends ContinuationImpl {
    public ChatViewModel stateOne;
    public ConversationState stateTwo;
    public ClipResult stateThree;
    public ChatConfig stateFour;
    public Object result;

    public int flags;

    public FlowContinuationOne(ChatViewModel chatViewModel, ContinuationImpl baseContinuation) {
        super(baseContinuation);
        this.outer = chatViewModel;
    }

    public final ChatViewModel outer;
    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit marks a resumption from this state, so stepOne reads its saved
        // fields instead of the null arguments passed here.
        this.flags |= Integer.MIN_VALUE;
        return ChatViewModel.stepOne(outer, null, null, this);
    }
}
