/*
 * Holds the suspended state of TerminalActivity.awaitResult. When resumed, it stores the result,
 * flags itself as resumed, and calls awaitResult again with itself as the continuation.
 */
package app.drawer;

import dev.dalsavik.herdr.ui.TerminalActivity;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class TerminalResumeContinuation extends ContinuationImpl {
    public TerminalActivity activity;
    public Object result;
    public final TerminalActivity owner;
    public int resumeState;

    public TerminalResumeContinuation(TerminalActivity terminalActivity, Continuation<Object> continuationBase) {
        super(continuationBase);
        this.owner = terminalActivity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit marks this as a resumption rather than a fresh call, the flag that
        // Kotlin suspend functions check on entry.
        this.resumeState |= Integer.MIN_VALUE;
        return TerminalActivity.awaitResult(this.owner, this);
    }
}
