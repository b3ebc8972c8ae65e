package app.actions;

public final class SuspendContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public ChatViewModel L$0;
    public ConversationTurn p$0;
    public Object L$1;
    public Object L$2;
    public Object result;
    public int label;
    public final ChatViewModel chat;

    public SuspendContinuation(ChatViewModel chatViewModel, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.chat = chatViewModel;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit of label tells handleTurn this is a resumption. Its other arguments
        // are null because it reads its state back from this object.
        this.label |= Integer.MIN_VALUE;
        return this.chat.handleTurn(null, null, this);
    }
}
