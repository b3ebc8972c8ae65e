package app.drawer;

import dev.dalsavik.herdr.ui.TerminalActivity;

import app.coroutines.ContinuationBase;

public final class TerminalResumeContinuation extends ContinuationBase {
    public TerminalActivity activity;
    public Object result;
    public final TerminalActivity owner;
    public int resumeState;

    public TerminalResumeContinuation(TerminalActivity terminalActivity, ContinuationBase continuationBase) {
        super(continuationBase);
        this.owner = terminalActivity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit marks a resumption for awaitResult and leaves the other bits of
        // resumeState unchanged.
        this.resumeState |= Integer.MIN_VALUE;
        return TerminalActivity.awaitResult(this.owner, this);
    }
}
