package app.actions;

public final class HandleTurnContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public TurnRunner chat;
    public ConversationTurn turn;
    public Object text;
    public Object extra;
    public Object result;
    public int label;
    public final TurnRunner outer;

    public HandleTurnContinuation(TurnRunner runner, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.outer = runner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit of label tells handleTurn this is a resumption. Its other arguments
        // are null because it reads its state back from this object.
        this.label |= Integer.MIN_VALUE;
        return this.outer.handleTurn(null, null, this);
    }
}
