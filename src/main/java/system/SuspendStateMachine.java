/*
 * Continuation state that carries result and label back into NetworkWaiter.resume.
 */
package system;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Ref;

/** Continuation for {@link NetworkWaiter}'s suspending call. */
public final class SuspendStateMachine extends ContinuationImpl {
    public Object result;
    public int label;
    public Ref.ObjectRef caller;
    public final NetworkWaiter worker;
    public NetworkWaiter sink;

    public SuspendStateMachine(NetworkWaiter worker, ContinuationImpl completion) {
        super(completion);
        this.worker = worker;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        // Sets the sign bit of label before re-entering resume.
        label |= Integer.MIN_VALUE;
        // Hands this continuation and 0L back to resume.
        return worker.resume(0L, this);
    }
}
